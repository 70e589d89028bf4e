/*
 * Lets a rider send a suggestion or report to the administration as a subject and a message text.
 * Once both fields are filled and the network check passes, the text is wrapped in a
 * SuggestNotification with two timestamps and posted. Success shows a toast and closes the screen;
 * failure shows an alert. Labels come from the local database, and a loader dialog built at the
 * end of onCreate covers the request.
 */
package com.dalletix.rider.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.SuggestNotification;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.Support;
import com.dalletix.rider.util.Vars;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONObject;

public class NotificationReportActivity extends AppCompatActivity implements View.OnClickListener {
    TextView TxtSubmit;
    EditText EdtSubject, EdtNotification;
    DBAdapter db;
    Dialog pDialog;
    Toolbar toolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_report);

        TxtSubmit = (TextView) findViewById(R.id.TxtSubmit);
        EdtSubject = (EditText) findViewById(R.id.EdtSubject);
        EdtNotification = (EditText) findViewById(R.id.EdtNotification);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView txt_Title = (TextView) toolbar.findViewById(R.id.txt_Title);
        ImageView img_Notification = (ImageView) toolbar.findViewById(R.id.img_Notification);
        TextView TxtUnReadNotificationCount = (TextView) toolbar.findViewById(R.id.TxtUnReadNotificationCount);

        // The badge is hidden at zero and otherwise shows the shared unread count, set once when
        // the screen is created.
        if (Vars.NotificationUnreadCount == 0) {
            TxtUnReadNotificationCount.setVisibility(View.GONE);
        } else if (Vars.NotificationUnreadCount != 0) {
            TxtUnReadNotificationCount.setVisibility(View.VISIBLE);
            TxtUnReadNotificationCount.setText("" + Vars.NotificationUnreadCount);
        }

        img_Notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Support.RedirectIntoNotification(NotificationReportActivity.this);
            }
        });

        //---- Setting Toolbar -------

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // If database setup throws, the error is logged and the screen is closed, since the
        // labels below cannot be read.
        try {
            // DB initialize...
            db = new DBAdapter(getApplicationContext(), getApplicationContext().getFilesDir().getAbsolutePath());
            db.prepareDatabase();

            txt_Title.setText(db.GetLabel("Suggest_Report_Notification"));
        } catch (Exception e) {
            Support.SendErrorLogToServer(getApplicationContext(), "android/rider/NotificationReportActivity/db", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
            finish();
            return;
        }

        TxtSubmit.setText(db.GetLabel("Submit"));
        EdtSubject.setHint(db.GetLabel("Subject"));
        EdtNotification.setHint(db.GetLabel("Notification"));

        TxtSubmit.setOnClickListener(this);
        // The loader is built last, after the database step, so an early finish skips it. onClick
        // relies on it being in place.
        CreateLoader();
    }

    /**
     * Builds a title-less, non-cancelable loader from the shared progress layout, so it stays up
     * until the request callback or error handler hides it.
     */
    public void CreateLoader() {
        pDialog = new Dialog(this, R.style.Transparentprogress);
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setCancelable(false);
        pDialog.setContentView(R.layout.pop_progress);
    }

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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.TxtSubmit:
                // The subject is checked before the message, and only the first empty field gets
                // an error.
                if (EdtSubject.getText().toString().isEmpty()) {
                    EdtSubject.setError(db.GetLabel("Enter_Subject"));
                } else if (EdtNotification.getText().toString().isEmpty()) {
                    EdtNotification.setError(db.GetLabel("Enter_Notification"));
                } else {
                    // INTERNET CONNECTION
                    if (Support.IsNetworkNotConnected(NotificationReportActivity.this)) {
                        return;
                    }

                    try {
                        showProgressDialog();
                        // Both formats use Locale.US, so digits and separators stay ASCII whatever
                        // the device locale. Both read the same Calendar instant, so the date-only
                        // field matches the day of the full timestamp.
                        SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        SimpleDateFormat SDF1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        Calendar CAL = new GregorianCalendar();

                        SuggestNotification obj = new SuggestNotification();
                        // The flags are string values marking the report as addressed to the
                        // administration and not sent by a driver. The sender id is the rider id
                        // turned into a string.
                        obj.Administration = "true";
                        obj.Driver = "false";
                        obj.DriverRiderId = "" + Vars.Static_OBJ.getRiderId();
                        obj.RegisteredDate = SDF.format(CAL.getTime());
                        obj.InitialDate = SDF1.format(CAL.getTime());
                        obj.Subject = EdtSubject.getText().toString();
                        obj.Notification = EdtNotification.getText().toString();


                        // On success a toast confirms and the screen closes. On error,
                        // Support.CatchVolleyError turns the failure into the alert text.
                        WebServices.SuggestNotification(NotificationReportActivity.this, obj, new AppController.JSONObjectCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                hideProgressDialog();
                                Toast.makeText(NotificationReportActivity.this, db.GetLabel("Suggestion_Sent_Successfully"), Toast.LENGTH_SHORT).show();
                                finish();
                            }

                            @Override
                            public void onError(VolleyError error) {
                                hideProgressDialog();
                                Support.ShowAlert(NotificationReportActivity.this, Support.CatchVolleyError(error));
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        hideProgressDialog();
                        Support.ShowAlert(NotificationReportActivity.this, e.getMessage());
                        Support.SendErrorLogToServer(getApplicationContext(), "android/rider/NotificationReport/SuggestNotification", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
                    }

                }
                break;
        }
    }
}
