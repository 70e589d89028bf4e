/*
 * Builds the drawer's settings view: onCreateView fills the host toolbar's title and unread badge,
 * opens the label database, creates the loader dialog and, if allowed, starts FetchLanguageList.
 * The list response fills two parallel lists and the spinner, and a spinner pick that differs from
 * the stored language calls ChangeLanguage, whose success calls SetLabels again. Both requests
 * share one loader dialog, so CreateLoader must run before either request starts. Every callback
 * checks isAdded before touching views, because the fragment may be gone when a reply arrives.
 */
package com.dalletix.rider.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.activity.ChangePasswordActivity;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.LabelPojo;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings screen of the drawer. It opens ChangePasswordActivity and, when the enterprise allows
 * it (preference "ShowChangeLanguageInAndroid" is "true"), lets the rider pick the app language:
 * the languages come from {AccessURL}/api/language, and a new choice loads that language's labels
 * with WebServices.FetchLanguageLabels into DBAdapter before CurrentLanguageId/CurrentLanguageName
 * are changed, as the login screens do.
 */
public class SettingsFragment extends Fragment {
    /**
     * Label store read by SetLabels and the error alert, and written by ChangeLanguage; it must be
     * set before SetLabels runs.
     */
    DBAdapter db;
    Dialog pDialog;
    TextView Title;
    Spinner SpnLanguage;
    Button BtnChangePassword;
    /**
     * Holds the server's language IDs in the same order as LanguageNames, so a spinner position
     * indexes both lists.
     */
    ArrayList<String> LanguageIds = new ArrayList<>();
    /**
     * Built in step with LanguageIds and used directly as the adapter's data, so spinner position
     * i shows LanguageNames[i].
     */
    ArrayList<String> LanguageNames = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // The application object stored here also supplies the bearer token that getHeaders reads
        // later.
        Vars.Static_OBJ = (AppController) getActivity().getApplicationContext();

        // The toolbar belongs to the host activity, as in the other drawer fragments.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        Title = (TextView) toolbar.findViewById(R.id.txt_Title);
        ImageView Notification = (ImageView) toolbar.findViewById(R.id.img_Notification);
        TextView TxtUnReadNotificationCount = (TextView) toolbar.findViewById(R.id.TxtUnReadNotificationCount);
        // A count of zero hides the badge; any other count is shown as text, e.g. 3 becomes "3".
        if (Vars.NotificationUnreadCount == 0) {
            TxtUnReadNotificationCount.setVisibility(View.GONE);
        } else {
            TxtUnReadNotificationCount.setVisibility(View.VISIBLE);
            // Joined with "" because TextView.setText(int) would read the number as a resource ID.
            TxtUnReadNotificationCount.setText(Vars.NotificationUnreadCount + "");
        }
        Notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vars.Static_OBJ.setLastActivity("Notification");
                Support.RedirectIntoNotification(getActivity());
            }
        });

        // Database failures are only logged to the server, so the view is still returned.
        try {
            db = new DBAdapter(getActivity(), getActivity().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        } catch (Exception e) {
            Support.SendErrorLogToServer(getActivity(), "android/rider/SettingsFragment", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        // Runs before any request so that showProgressDialog and hideProgressDialog find a dialog.
        CreateLoader();

        SpnLanguage = (Spinner) rootView.findViewById(R.id.SpnLanguage);
        BtnChangePassword = (Button) rootView.findViewById(R.id.BtnChangePassword);
        // Called only after the button lookup, since it writes the button's text.
        SetLabels();

        BtnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
            }
        });

        // Only the exact text "true" shows the language picker; any other stored value hides the
        // spinner.
        if (Support.GetPref(getActivity(), "ShowChangeLanguageInAndroid").equals("true")) {
            FetchLanguageList();
        } else {
            SpnLanguage.setVisibility(View.GONE);
        }
        return rootView;
    }

    // An empty label keeps the text from the layout.
    private void SetLabels() {
        // Each label is read twice: once to test for empty and once to set it.
        if (!db.GetLabel("Settings").isEmpty()) Title.setText(db.GetLabel("Settings"));
        if (!db.GetLabel("Change_Password").isEmpty()) BtnChangePassword.setText(db.GetLabel("Change_Password"));
    }

    private void FetchLanguageList() {
        // With no network it returns at once, the loader is never shown and the spinner stays
        // empty.
        if (Support.IsNetworkNotConnected(getActivity())) return;
        showProgressDialog();
        // A GET with no body whose reply must be a JSON array of objects that each carry
        // LanguageId and Name.
        JsonArrayRequest request = new JsonArrayRequest(Support.GetPref(getActivity(), "AccessURL") + "/api/language",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The loader is dismissed before the isAdded check, so it does not stay on
                        // screen if the fragment has gone.
                        hideProgressDialog();
                        if (!isAdded()) return;
                        try {
                            // Cleared first so a repeated fetch replaces the lists instead of
                            // adding duplicates.
                            LanguageIds.clear();
                            LanguageNames.clear();
                            // getString throws on a missing key; the catch below then logs the
                            // error, and no adapter is set for that reply.
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject language = response.getJSONObject(i);
                                LanguageIds.add(language.getString("LanguageId"));
                                LanguageNames.add(language.getString("Name"));
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, LanguageNames);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            SpnLanguage.setAdapter(adapter);
                            // indexOf gives -1 when the stored ID is not in the list, and the
                            // spinner then keeps its default first row.
                            int current = LanguageIds.indexOf(Support.GetPref(getActivity(), "CurrentLanguageId"));
                            if (current >= 0) SpnLanguage.setSelection(current, false);
                            // The listener is attached after the initial setSelection.
                            SpnLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // The spinner also reports its first selection; only a new language is loaded.
                                    if (!LanguageIds.get(position).equals(Support.GetPref(getActivity(), "CurrentLanguageId"))) {
                                        // For example, with stored ID "1", picking the row whose
                                        // ID is "3" calls ChangeLanguage("3", that row's name).
                                        ChangeLanguage(LanguageIds.get(position), LanguageNames.get(position));
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                        } catch (Exception e) {
                            Support.SendErrorLogToServer(getActivity(), "android/rider/SettingsFragment/FetchLanguageList", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                if (!isAdded()) return;
                Support.ResetSSLException(getActivity(), error);
                Support.SendErrorLogToServer(getActivity(), "android/rider/SettingsFragment/FetchLanguageList URL : /api/language", error, Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Bearer " + Vars.Static_OBJ.getToken());
                return params;
            }
        };
        // Zero retries with backoff 1.0 gives one attempt that times out after Vars.NetworkTimeout
        // milliseconds.
        request.setRetryPolicy(new DefaultRetryPolicy(Vars.NetworkTimeout, 0, 1.0f));
        // With caching off, each fetch goes to the server rather than reusing an earlier reply.
        request.setShouldCache(false);
        AppController.getInstance().addToRequestQueueHigh(request);
    }

    /**
     * The stored language changes only after all labels are saved, so a failed load leaves the old
     * language in place.
     */
    private void ChangeLanguage(final String languageId, final String languageName) {
        if (Support.IsNetworkNotConnected(getActivity())) return;
        showProgressDialog();
        WebServices.FetchLanguageLabels(languageId, getActivity(), new AppController.JSONArrayCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                hideProgressDialog();
                if (!isAdded()) return;
                try {
                    // The anonymous TypeToken keeps the generic element type that erasure would
                    // drop, so Gson builds LabelPojo items rather than maps.
                    Type listType = new TypeToken<ArrayList<LabelPojo>>() {
                    }.getType();
                    ArrayList<LabelPojo> labels = new Gson().fromJson(response.toString(), listType);
                    for (int i = 0; i < labels.size(); i++) {
                        // Each label from the reply goes to db.Insert_Language one at a time
                        // before the preferences change.
                        db.Insert_Language(labels.get(i));
                    }
                    Support.SetPref(getActivity(), "CurrentLanguageId", languageId);
                    Support.SetPref(getActivity(), "CurrentLanguageName", languageName);
                    // Re-reads the title and button labels from the database that has just been
                    // filled.
                    SetLabels();
                } catch (Exception e) {
                    Support.SendErrorLogToServer(getActivity(), "android/rider/SettingsFragment/FetchLanguageLabels", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError error) {
                hideProgressDialog();
                if (!isAdded()) return;
                // The spinner goes back to the language still in use.
                int current = LanguageIds.indexOf(Support.GetPref(getActivity(), "CurrentLanguageId"));
                if (current >= 0) SpnLanguage.setSelection(current, false);
                // A timeout shows the stored timeout label; any other error shows the text that
                // CatchVolleyError returns.
                if (error instanceof TimeoutError) {
                    Support.ShowAlert(getActivity(), db.GetLabel("Connection_Timeout_Try_Again"));
                } else {
                    Support.ShowAlert(getActivity(), Support.CatchVolleyError(error));
                }
            }
        });
    }

    public void CreateLoader() {
        // Not cancelable, so the back key cannot dismiss the loader while a request is running.
        pDialog = new Dialog(getActivity(), R.style.Transparentprogress);
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setCancelable(false);
        pDialog.setContentView(R.layout.pop_progress);
    }

    /**
     * The isShowing checks make both calls safe to repeat, since every callback path calls
     * hideProgressDialog.
     */
    private void showProgressDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
