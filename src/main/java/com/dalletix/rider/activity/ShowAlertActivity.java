/*
 * Shows a message from the "message" extra, or "Server Error" when there are no extras, and plays
 * a notification sound. The device_time message is handled differently: it closes by itself once
 * automatic time is on, and its button opens the system date settings. Back is blocked for any
 * message while automatic time is off.
 */
package com.dalletix.rider.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dalletix.rider.R;
import com.dalletix.rider.util.Support;

public class ShowAlertActivity extends AppCompatActivity {
    TextView txtMessage, btnDismiss;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showalert);
        txtMessage = (TextView) findViewById(R.id.txtMessage);
        btnDismiss = (TextView) findViewById(R.id.btnDismiss);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            txtMessage.setText(extras.getString("message"));
        } else {
            txtMessage.setText("Server Error");
        }

        if (txtMessage.getText().toString().equals(getResources().getString(R.string.device_time)) && Support.isTimeAutomatic(getApplicationContext())) {
            finish();
        } else {
            // The sound plays only when the screen stays open.
            Support.playNotificationSound(getApplicationContext(), "Other");
        }
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For any other message the button closes the screen. For device_time it opens the
                // date settings instead, so the screen closes only through the onResume check.
                if (!txtMessage.getText().toString().equals(getResources().getString(R.string.device_time))) {
                    finish();
                } else {
                    startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back works only when automatic time is on, whatever message is shown.
        if (Support.isTimeAutomatic(getApplicationContext())) {
            super.onBackPressed();
        }
    }

}
