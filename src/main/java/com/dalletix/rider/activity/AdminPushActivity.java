/*
 * Shows an admin message pushed to the rider and closes when it is dismissed. The title and body
 * come from the "subject" and "message" extras, and without an extras bundle holding both keys the
 * activity finishes at once.
 */
package com.dalletix.rider.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.util.Support;

public class AdminPushActivity extends AppCompatActivity {

    TextView btnDismiss;
    TextView txtHead;
    TextView txtMessage;
    DBAdapter db;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_push);

        btnDismiss = (TextView) findViewById(R.id.btnDismiss);
        txtHead = (TextView) findViewById(R.id.txtHead);
        txtMessage = (TextView) findViewById(R.id.txtMessage);

        // If the database can't be opened, db is set to null and the button falls back to the
        // literal "Ok".
        try {
            db = new DBAdapter(getApplicationContext(), getApplicationContext().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        } catch (Exception e) {
            db = null;
            Support.SendErrorLogToServer(getApplicationContext(), "android/rider/AdminPushActivity", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            if (bundle.containsKey("subject") && bundle.containsKey("message")) {
                txtHead.setText(bundle.getString("subject"));
                txtMessage.setText(bundle.getString("message"));
            }
            else
            {
                // finish() does not end onCreate, so the dismiss button below is still set up.
                finish();
            }
        } else {
            finish();
        }

        btnDismiss.setText(db != null ? db.GetLabel("Ok") : "Ok");
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });
    }
}
