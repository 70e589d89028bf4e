/*
 * Asks the rider to rate the app and records the answer both on the server and in local
 * preferences. Each of the four options calls UpdateRatingStatus and then finishes. The feedback
 * option first opens the store listing. UpdateRatingStatus fetches the current rider, changes one
 * rating field, saves the same value as a preference, and sends the changed rider back. The back
 * button is disabled, so the rider must leave through one of the options.
 */
package com.dalletix.rider.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dalletix.rider.AppController;
import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.Rider;
import com.dalletix.rider.service.WebServices;
import com.dalletix.rider.util.Support;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class RatingActivity extends AppCompatActivity implements View.OnClickListener {

    TextView TxtSkip,TxtLater,TxtGiveFeedback,TxtNo;
    /**
     * Opened in onCreate and used later only to look up the timeout message text.
     */
    DBAdapter db;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);
        TxtSkip = (TextView) findViewById(R.id.TxtSkip);
        TxtLater = (TextView) findViewById(R.id.TxtLater);
        TxtGiveFeedback = (TextView) findViewById(R.id.TxtGiveFeedback);
        TxtNo = (TextView) findViewById(R.id.TxtNo);

        try

        {
            // The database lives under the app's files directory. A failure here is logged to the
            // server and the screen still opens.
            db=new DBAdapter(getApplicationContext(),getApplicationContext().getFilesDir().getAbsolutePath());
            db.prepareDatabase();
        }
        catch (Exception e)
        {
            Support.SendErrorLogToServer(getApplicationContext(),"android/rider/ScheduleActivity",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        // Underlines the Skip label by spanning the whole four-character word.
        SpannableString content = new SpannableString("Skip");
        content.setSpan(new UnderlineSpan(), 0, "Skip".length(), 0);
        TxtSkip.setText(content);
        TxtSkip.setOnClickListener(this);
        TxtLater.setOnClickListener(this);
        TxtGiveFeedback.setOnClickListener(this);
        TxtNo.setOnClickListener(this);
    }

    /**
     * The empty body swallows the back press, so the screen can only be left through its options.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.TxtSkip:
                // Skip and No both store "false" as the rated flag through the non-later path of
                // UpdateRatingStatus. finish() runs right after the update starts and does not
                // wait for its callbacks.
                UpdateRatingStatus("","false");
                finish();
                break;
            case R.id.TxtLater:
                // Schedules the prompt seven days from now. Calendar.add rolls over month and year
                // ends, so adding 7 days to the 28th of a 30-day month gives the 5th of the next
                // month. Locale.US keeps ASCII digits in the yyyy-MM-ddTHH:mm:ss string that
                // becomes AppRatingNextShow.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_YEAR, 7);
                Date date = c.getTime();
                String currentDateString = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date);
                UpdateRatingStatus("later",currentDateString);
                // "Later" only records the next show date
                finish();
                break;
            case R.id.TxtNo:
                UpdateRatingStatus("","false");
                finish();
                break;
            case R.id.TxtGiveFeedback:
                String packageName = getPackageName();
                try {
                    // Tries the store app's market scheme first. If no installed app handles it,
                    // the same listing is opened through its https web address.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException ignored) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
                // Marks the app as rated once a store page has been launched, whether or not a
                // review is actually left.
                UpdateRatingStatus("","true");
                finish();
                break;
        }
    }

    /**
     * When type is "later", IsRated holds a date string and goes to AppRatingNextShow. Any other
     * type writes IsRated to IsAppRated as "true" or "false". The rider is read fresh from the
     * server first, so the update sends back every other field as the server returned it.
     */
    private void UpdateRatingStatus(final String type, final String IsRated)
    {
        WebServices.AccessRider(RatingActivity.this,new AppController.JSONObjectCallback()
        {
            @Override
            public void onSuccess(JSONObject responseObject)
            {
                try
                {
                    // Maps the whole response onto Rider with Gson. A mismatch throws
                    // JsonParseException, which is only logged, and no update is sent.
                    final Rider User = new Gson().fromJson(responseObject.toString(),new TypeToken<Rider>(){}.getType());
                    if (type.equals("later"))
                    {
                        User.AppRatingNextShow =IsRated;
                        // The preference key matches the field name, so the local copy and the
                        // server record hold the same value.
                        Support.SetPref(getApplicationContext(),"AppRatingNextShow",IsRated);
                    }
                    else
                    {
                        User.IsAppRated =IsRated;
                        Support.SetPref(getApplicationContext(),"IsAppRated",IsRated);
                    }
                    WebServices.UpdateRider(RatingActivity.this, User, new AppController.JSONObjectCallback() {
                        // Nothing is left to do on success, since the preference was already
                        // written before the request.
                        @Override
                        public void onSuccess(JSONObject responseObject)
                        {

                        }

                        @Override
                        public void onError(VolleyError error)
                        {
                            // Only a timeout is shown to the user. Other errors from the update
                            // pass silently, as they do in the fetch handler below.
                            if (error instanceof TimeoutError)
                                Support.ShowAlert(RatingActivity.this,db.GetLabel("Connection_Timeout_Try_Again"));
                        }
                    });
                }
                catch (JsonParseException ex)
                {
                    Support.SendErrorLogToServer(RatingActivity.this, "android/rider/Rating/UpdateRider", ex, Thread.currentThread().getStackTrace()[2].getLineNumber());
                }
            }

            @Override
            public void onError(VolleyError error)
            {
                if (error instanceof TimeoutError)
                    Support.ShowAlert(RatingActivity.this,db.GetLabel("Connection_Timeout_Try_Again"));
            }
        });
    }
}
