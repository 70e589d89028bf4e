/*
 * Supplies exactly two pager pages, both HelpRulesPager instances given the full document list. A
 * "type" argument of "help" or "rules" tells them apart. Tab titles come from database labels and
 * fall back to the raw key when the database could not be opened.
 */
package com.dalletix.rider.help;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Document;
import com.dalletix.rider.util.Support;

import java.util.ArrayList;

public class HelpRulesFragmentAdapter extends FragmentPagerAdapter {

    /*Local Variables*/
    private DBAdapter db;
    /**
     * The same list reference is handed to both pages through their arguments.
     */
    private ArrayList<Document> documents;

    public HelpRulesFragmentAdapter(Activity activity, FragmentManager fm, ArrayList<Document> documents) {
        super(fm);
        this.documents = documents;
        try {
            db = new DBAdapter(activity, activity.getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        } catch (Exception e) {
            Support.SendErrorLogToServer(activity, "android/rider/HelpRulesFragAdapter", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle;
        Fragment fragment = null;
        // Position 0 gives the help page and 1 the rules page; any other position would return
        // null, but getCount keeps the pager within 0–1.
        if (position == 0) {
            fragment = new HelpRulesPager();
            bundle = new Bundle();
            bundle.putString("type", "help");
            // putSerializable needs a Serializable container, which is why the field is an
            // ArrayList rather than a List.
            bundle.putSerializable("document", documents);
            fragment.setArguments(bundle);
        } else if (position == 1) {
            fragment = new HelpRulesPager();
            bundle = new Bundle();
            bundle.putString("type", "rules");
            bundle.putSerializable("document", documents);
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence Title = null;
        if (position == 0) {
            Title = GetName("HELP");
        } else if (position == 1) {
            Title = GetName("RULES");
        }
        return Title;
    }

    private String GetName(String Name) {
        // db stays null when opening it failed in the constructor, so the raw key, e.g. "HELP", is
        // used as the title.
        if (db == null) {
            return Name;
        }
        return db.GetLabel(Name);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
