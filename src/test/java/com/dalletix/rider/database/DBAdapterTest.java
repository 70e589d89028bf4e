/*
 * Builds the app's local database in the application's files directory and checks its label table.
 * After prepareDatabase the DalleTixRider.db file is not empty and the language table holds no
 * rows. Two labels with the same name are then inserted, and GetLabel returns the second one's
 * translation. An unknown name gives an empty string.
 */
package com.dalletix.rider.database;

import android.content.Context;

import com.dalletix.rider.model.LabelPojo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    @Test
    public void preparedDatabaseKeepsOneTranslationPerLabel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String dir = context.getFilesDir().getAbsolutePath();
        DBAdapter db = new DBAdapter(context, dir);
        db.prepareDatabase();
        assertTrue(new File(dir, "DalleTixRider.db").length() > 0);
        assertTrue(db.IsLanguageTableEmpty());

        db.Insert_Language(label(1, "btnLogin", "Sign in"));
        db.Insert_Language(label(2, "btnLogin", "Entrar"));

        assertEquals("Entrar", db.GetLabel("btnLogin"));
        assertEquals("", db.GetLabel("missing"));
        assertFalse(db.IsLanguageTableEmpty());
    }

    /**
     * Makes the label id 100 times the language id, so 1 gives 100 and 2 gives 200, and the two
     * test rows differ in both ids while sharing one name.
     */
    private static LabelPojo label(long languageId, String name, String translation) {
        LabelPojo label = new LabelPojo();
        label.LanguageLabelId = languageId * 100;
        label.LanguageId = languageId;
        label.LabelName = name;
        label.LabelTranslation = translation;
        return label;
    }
}
