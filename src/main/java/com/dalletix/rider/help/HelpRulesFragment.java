/*
 * Shows help and rules documents in two swipeable tabs. When the view is created, the fragment
 * opens the label database, sets up the host toolbar and builds a transparent loader. It then
 * sends one authenticated GET that returns a JSON array of documents. Gson turns the response into
 * Document objects, which go to a HelpRulesFragmentAdapter bound to the ViewPager and tab strip.
 * The pending request and any open dialogs are torn down in onDestroyView. A preference listener,
 * active only between onResume and onPause, shows the scheduled-trip notification.
 */
package com.dalletix.rider.help;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.activity.ShowDemoActivity;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Document;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class HelpRulesFragment extends Fragment {
    SharedPreferences sharedpreferences;
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    /*local Variables*/
    Dialog pDialog;
    DBAdapter db;
    private AlertDialog.Builder alertBuilder;
    private AlertDialog alertDialog;
    ArrayList<Document> documents;
    /**
     * Holds the most recent request so onDestroyView can cancel it before the view goes away.
     */
    private JsonArrayRequest helpRequest;

    TabLayout HelpRulesTab;
    ViewPager HelpRulesViewPager;
    LinearLayout LinearShowRideDemo;
    HelpRulesFragmentAdapter helpRulesFragmentAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_helprules, container, false);


        sharedpreferences = getActivity().getSharedPreferences("EasyRider", Context.MODE_PRIVATE);

        HelpRulesTab = (TabLayout) view.findViewById(R.id.HelpRulesTab);
        HelpRulesViewPager = (ViewPager) view.findViewById(R.id.HelpRulesViewPager);
        LinearShowRideDemo = (LinearLayout) view.findViewById(R.id.LinearShowRideDemo);
        documents = new ArrayList<>();

        //create database
        try {
            db = new DBAdapter(getActivity(), getActivity().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        } catch (Exception e) {
            Support.SendErrorLogToServer(getActivity(), "android/rider/HelpRules", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        alertBuilder = new AlertDialog.Builder(getActivity());
        // Must be set before a request is sent, because getHeaders reads the bearer token from
        // Vars.Static_OBJ.
        Vars.Static_OBJ = (AppController) getActivity().getApplicationContext();
        Support.GetStaticValues(getActivity());

        Toolbar TxtToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        TextView txt_Title = (TextView) TxtToolbar.findViewById(R.id.txt_Title);
        ImageView img_Notification = (ImageView) TxtToolbar.findViewById(R.id.img_Notification);
        txt_Title.setText(db.GetLabel("Help_and_rules"));

        TextView TxtUnReadNotificationCount = (TextView) TxtToolbar.findViewById(R.id.TxtUnReadNotificationCount);
        if (Vars.NotificationUnreadCount == 0)
            TxtUnReadNotificationCount.setVisibility(View.GONE);
        else {
            TxtUnReadNotificationCount.setVisibility(View.VISIBLE);
            TxtUnReadNotificationCount.setText("" + Vars.NotificationUnreadCount);
        }
        img_Notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vars.Static_OBJ.setLastActivity("Notification");
                Support.RedirectIntoNotification(getActivity());
            }
        });
        // Only shows the alert for the trigger key; this screen does not reload anything in
        // response.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

                // listen for specific key
                if (key.equals("Pref_Trigger_Schedule_Time")) {
                    String msg = Support.GetPref(getActivity(), "Pref_Trigger_Schedule_Message");
                    String msg_type = Support.GetPref(getActivity(), "Pref_Trigger_Schedule_Type");
                    Support.AlertNotification(getActivity(), msg, msg_type);
                }
            }
        };
        // The loader must exist before FetchDetails, since showProgressDialog dereferences
        // pDialog.
        CreateLoader();
        // Documents load once per view creation; onResume does not reload them.
        FetchDetails();
        LinearShowRideDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ShowDemoActivity.class));
            }
        });

        return view;
    }

    /**
     * When offline it returns before showing the loader, and the tab strip is only made visible on
     * a successful load.
     */
    void FetchDetails() {
        if (Support.IsNetworkNotConnected(getActivity())) {
            return;
        }
        showProgressDialog();
        ListHelp(new AppController.JSONArrayCallback() {
            @Override
            public void onSuccess(JSONArray result) {
                try {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<Document>>() {
                    }.getType();
                    // Gson builds an ArrayList for the List type token, which matches the
                    // ArrayList the adapter constructor takes.
                    documents = gson.fromJson(result.toString(), listType);
                    helpRulesFragmentAdapter = new HelpRulesFragmentAdapter(getActivity(), getChildFragmentManager(), documents);
                    HelpRulesViewPager.setAdapter(helpRulesFragmentAdapter);
                    helpRulesFragmentAdapter.notifyDataSetChanged();
                    // Tabs are created from the adapter's page titles, so the adapter must be set
                    // on the pager first.
                    HelpRulesTab.setupWithViewPager(HelpRulesViewPager);
                    hideProgressDialog();
                    HelpRulesTab.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    Support.SendErrorLogToServer(getActivity(), "android/rider/HelpRulesFragment/ListHelp", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    Log.e("errorDocument", ex.toString());
                    ShowAlert(db.GetLabel("Please_Try_Again"));
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.e("errorDocument", error.toString());
                // The alert text is the readable message Support.CatchVolleyError derives from the
                // error.
                ShowAlert(Support.CatchVolleyError(error));
            }
        });
    }

    /**
     * The URL is the stored AccessURL preference plus a fixed path and query. Success is passed
     * straight to the callback. On error the SSL state is reset through Support, the callback
     * runs, and then the error is reported with only the path, not the host.
     */
    public void ListHelp(final AppController.JSONArrayCallback callback) {
        String url = Support.GetPref(getActivity(), "AccessURL") + "/api/documentbyapp?type=true&rider=true";
        JsonArrayRequest strReq = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Support.ResetSSLException(getActivity(), error);
                callback.onError(error);
                Support.SendErrorLogToServer(getActivity(), "android/rider/HelpRulesFragment/ListHelp", "URL : " + "/api/documentbyapp?type=true&rider=true" + " Error : " + Support.CatchVolleyError(error), Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Built when Volley sends the request, so the token is whatever Vars.Static_OBJ
                // holds at that moment.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                return headers;
            }

        };

        // Adding request to request queue
        int socketTimeout = Vars.NetworkTimeout;
        // A retry count of 0 with backoff 1.0 means exactly one attempt, limited by
        // Vars.NetworkTimeout milliseconds.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0F);
        strReq.setRetryPolicy(policy);
        // Caching is off so every fetch reaches the server rather than a stored response.
        strReq.setShouldCache(false);
        helpRequest = strReq;
        AppController.getInstance().addToRequestQueueHigh(strReq);
    }

    /**
     * Uses a transparent themed dialog with no title and the pop_progress layout. Being
     * non-cancelable, it closes only through hideProgressDialog, ShowAlert or onDestroyView.
     */
    public void CreateLoader() {
        pDialog = new Dialog(getActivity(), R.style.Transparentprogress);
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setCancelable(false);
        pDialog.setContentView(R.layout.pop_progress);
    }

    /*Progress Loader*/
    private void showProgressDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /*Show the Alert*/
    public void ShowAlert(String Message) {
        // The loader is closed first so the alert is not shown over a spinner; the builder is
        // reused and a new dialog is created on each call.
        hideProgressDialog();
        alertBuilder.setTitle(db.GetLabel("Alert"));
        alertBuilder.setMessage(Message);
        alertBuilder.setPositiveButton(db.GetLabel("Ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Registers the listener; the document list is not refreshed here.
     */
    @Override
    public void onResume() {
        super.onResume();
        Support.GetStaticValues(getActivity());
        sharedpreferences.registerOnSharedPreferenceChangeListener(listener);

    }

    @Override
    public void onPause() {
        sharedpreferences.unregisterOnSharedPreferenceChangeListener(listener);
        super.onPause();
    }

    /**
     * Cancelling the Volley request stops its callbacks from touching views that are being
     * destroyed. The dialogs are dismissed so they do not outlive the fragment's window.
     */
    @Override
    public void onDestroyView() {
        if (helpRequest != null) {
            helpRequest.cancel();
        }
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onDestroyView();
    }
}
