/*
 * Drives the settings screen through the stub Device after signing in with
 * MenuPageActivityTest.signIn. The first test checks three things about picking Español: it stores
 * the language id and name in preferences, it relabels the screen and the local label database,
 * and it relabels the drawer once the menu comes back. The second test checks that a "false"
 * ShowChangeLanguageInAndroid preference leaves the language spinner hidden and empty.
 */
package com.dalletix.rider.fragment;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalletix.rider.R;
import com.dalletix.rider.activity.ChangePasswordActivity;
import com.dalletix.rider.activity.MenuPageActivityTest;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.util.Support;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * JUnit builds a new instance for each test, so each test gets a fresh Device that writes to
     * standard output.
     */
    private final Device device = new Device(System.out);

    @After
    public void stopBackend() {
        Backend.stop();
    }

    /**
     * Casts whatever the Device finds for the id, so an id that is not a TextView fails with a
     * ClassCastException.
     */
    private String text(String id) {
        return ((TextView) device.find(id)).getText().toString();
    }

    @Test
    public void changingTheLanguageReloadsTheLabelsAndChangePasswordOpens() throws Exception {
        MenuPageActivityTest.signIn(device);
        device.run("menu settings");
        // Both conditions are awaited because the asserts below read the spinner's count, which
        // stays 0 until its items are loaded.
        device.waitUntil(() -> "Settings".equals(text("txt_Title")) && ((Spinner) device.find("SpnLanguage")).getCount() > 0);
        assertEquals("Settings", text("txt_Title"));
        Spinner languages = (Spinner) device.find("SpnLanguage");
        assertEquals(2, languages.getCount());
        assertEquals("English", languages.getSelectedItem());

        device.run("choose SpnLanguage Español");
        device.waitUntil(() -> "Ajustes".equals(text("txt_Title")));
        // The language id is kept as the string "2", not as a number.
        assertEquals("2", Support.GetPref(device.current(), "CurrentLanguageId"));
        assertEquals("Español", Support.GetPref(device.current(), "CurrentLanguageName"));
        assertEquals("Ajustes", text("txt_Title"));
        assertEquals("Cambiar contraseña", text("BtnChangePassword"));
        // Reading a label from the database shows that the Spanish labels were stored there, not
        // only set on the visible views.
        DBAdapter db = new DBAdapter(device.current(), device.current().getFilesDir().getAbsolutePath());
        assertEquals("Ayuda y reglas", db.GetLabel("Help_and_rules"));
        // the drawer takes the new labels the next time the menu resumes
        device.run("tap BtnChangePassword");
        assertEquals(ChangePasswordActivity.class, device.current().getClass());
        device.run("back");
        NavigationView nav = (NavigationView) device.current().findViewById(R.id.navigation_view);
        assertEquals("Cerrar sesión", nav.getMenu().findItem(R.id.nav_exit).getTitle().toString());
    }

    @Test
    public void withoutTheEnterpriseSwitchNoLanguageIsOffered() throws Exception {
        MenuPageActivityTest.signIn(device);
        // Set after sign-in but before the settings page opens, so the value is in place when the
        // page is built.
        Support.SetPref(device.current(), "ShowChangeLanguageInAndroid", "false");
        device.run("menu settings");
        // The change-password button is awaited instead of the spinner, since here the spinner's
        // count stays 0 and a wait on it would never be met.
        device.waitFor("BtnChangePassword");
        Spinner languages = (Spinner) device.current().findViewById(R.id.SpnLanguage);
        assertEquals(View.GONE, languages.getVisibility());
        assertEquals(0, languages.getCount());
    }
}
