/*
 * Shows a list of document titles passed in through the fragment arguments and, when a row is
 * tapped, loads that document's HTML text into a web view. The "type" argument picks the subset:
 * "help" keeps documents whose type id is not 1 and puts a demo row first, while any other value
 * keeps only type id 1. TypeDocument holds the kept documents in row order, so the click handler
 * can map a row position back to a document. The local database is used only for the demo row's
 * label and may be absent.
 */
package com.dalletix.rider.help;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalletix.rider.R;
import com.dalletix.rider.activity.ShowDemoActivity;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Document;
import com.dalletix.rider.util.Support;

import java.util.ArrayList;

public class HelpRulesPager extends Fragment {

    /**
     * Mode read from the "type" argument; it stays null when no arguments are given, which is
     * harmless because the list then has no rows to tap.
     */
    String type;
    /**
     * Null when opening or preparing the database failed; the demo label then falls back to its
     * raw key.
     */
    DBAdapter db;
    ArrayList<Document> Alldocuments;
    /**
     * Documents shown as rows, in the same order as their titles in the adapter; in help mode row
     * n maps to index n - 1 because of the demo row.
     */
    ArrayList<Document> TypeDocument;
    ListView lstHelp;
    WebView webvHelp;
    private ArrayAdapter<String> listAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_helprules_pager, container, false);
        lstHelp = (ListView) view.findViewById(R.id.lstHelp);
        webvHelp = (WebView) view.findViewById(R.id.webvHelp);
        Alldocuments = new ArrayList<Document>();
        TypeDocument = new ArrayList<Document>();
        Bundle result = getArguments();
        lstHelp = (ListView) view.findViewById(R.id.lstHelp);

        webvHelp = (WebView) view.findViewById(R.id.webvHelp);
        // Starts the web view empty until a row is tapped.
        webvHelp.loadUrl("about:blank");

        try {
            db = new DBAdapter(getActivity(), getActivity().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        } catch (Exception e) {
            // A failed database leaves the screen usable, since only the demo label lookup depends
            // on it; the reported line number is taken from the calling stack frame.
            db = null;
            Support.SendErrorLogToServer(getActivity(), "android/rider/HelpRulesFrag", e,
                    Thread.currentThread().getStackTrace()[2].getLineNumber());
        }

        // Rows use the platform one-line layout, with the text size forced to 12 dp on every bind.
        listAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                return view;
            }
        };

        lstHelp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int pos, long id) {

                // In help mode the first row opens the ride demo, so documents are shifted by one
                if (type.equals("help") && pos == 0) {
                    startActivity(new Intent(getActivity(), ShowDemoActivity.class));
                } else if (type.equals("help")) {
                    // Example: tapping row 3 shows TypeDocument index 2. The HTML is passed in as
                    // data with no encoding given.
                    webvHelp.loadData(TypeDocument.get(pos - 1).DocumentText, "text/html", null);
                } else {
                    webvHelp.loadData(TypeDocument.get(pos).DocumentText, "text/html", null);
                }

                listAdapter.notifyDataSetChanged();
            }
        });

        if (result != null) {
            type = result.getString("type");
            Alldocuments = (ArrayList<Document>) result.getSerializable("document");
            if (type.equals("help")) {
                // Uses the label from the database when it is available, otherwise shows the key
                // itself.
                listAdapter.add(db != null ? db.GetLabel("Show_Ride_Demo") : "Show_Ride_Demo");
                for (int i = 0; i < Alldocuments.size(); i++) {
                    Document doc = Alldocuments.get(i);
                    if (doc.DocumentTypeId != 1) {
                        TypeDocument.add(doc);
                        listAdapter.add(doc.DocumentTitle);
                    }
                }
            } else {
                for (int i = 0; i < Alldocuments.size(); i++) {
                    Document doc = Alldocuments.get(i);
                    if (doc.DocumentTypeId == 1) {
                        TypeDocument.add(doc);
                        listAdapter.add(doc.DocumentTitle);
                    }
                }
            }
        }

        lstHelp.setAdapter(listAdapter);
        return view;
    }

}
