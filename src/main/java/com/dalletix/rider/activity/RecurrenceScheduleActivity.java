/*
 * Lists the recurring schedules stored locally for one date and lets the rider either start a new
 * schedule from one or delete it. The date arrives as the "date" intent extra and drives the
 * database query. The rows are shown in a vertical RecyclerView. The two public position-based
 * methods act on the same list the adapter holds, so each change appears after
 * notifyDataSetChanged.
 */
package com.dalletix.rider.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalletix.rider.R;
import com.dalletix.rider.adapter.AdapterRecurrenceSchedule;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.ScheduleRecurrence;
import com.dalletix.rider.util.Support;

import java.util.ArrayList;

public class RecurrenceScheduleActivity extends AppCompatActivity {

    RecyclerView recyclerRecurrence;
    AdapterRecurrenceSchedule adapterRecurrenceSchedule;
    ArrayList<ScheduleRecurrence> scheduleRecurrences;
    DBAdapter db;
    TextView txtRecurrenceTitle;
    ImageView imgClose;
    String date;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recurrence_schedule_list);
        recyclerRecurrence = (RecyclerView)findViewById(R.id.recyclerRecurrence);
        txtRecurrenceTitle = (TextView) findViewById(R.id.txtRecurrenceTitle);
        imgClose = (ImageView)findViewById(R.id.imgClose);
        try
        {
            db = new DBAdapter(this, getFilesDir().getAbsolutePath());
            db.prepareDatabase();
            // The localized title replaces the layout text only when the label exists. An empty
            // label keeps the layout's default text.
            if (!db.GetLabel("you_have_recurrence_schedule_on_this_day").isEmpty())
                txtRecurrenceTitle.setText(db.GetLabel("you_have_recurrence_schedule_on_this_day"));
        } catch (Exception e) {
            Support.SendErrorLogToServer(this, "android/rider/RecurrenceScheduleActivity", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
        Bundle bundle = getIntent().getExtras();
        // Without this extra, date stays null and that null is passed to the query.
        if (bundle != null && bundle.containsKey("date"))
        {
            date = bundle.getString("date");
        }
        scheduleRecurrences = db.AccessRecurrenceSchedule(date);
        adapterRecurrenceSchedule = new AdapterRecurrenceSchedule(RecurrenceScheduleActivity.this, scheduleRecurrences);
        recyclerRecurrence.setLayoutManager(new LinearLayoutManager(this));
        recyclerRecurrence.setItemAnimator(new DefaultItemAnimator());
        recyclerRecurrence.setAdapter(adapterRecurrenceSchedule);

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    /**
     * Opens ScheduleActivity with the chosen recurrence as the "recurrence" extra, then closes
     * this list so that going back does not return to it.
     */
    public void onClickCreate(int position) {
        Intent createSchedule = new Intent(this,ScheduleActivity.class);
        createSchedule.putExtra("recurrence", scheduleRecurrences.get(position));
        startActivity(createSchedule);
        finish();
    }

    public void onClickRemove(int position) {
        // The row is read for its id before it is removed from the list. Reversing the two steps
        // would delete the next row's record, or fail for the last position.
        db.RemoveRecurrenceSchedule(scheduleRecurrences.get(position).id);
        scheduleRecurrences.remove(position);
        adapterRecurrenceSchedule.notifyDataSetChanged();
        // Closes the screen once the last recurrence for the date is removed, since nothing
        // remains to choose.
        if (scheduleRecurrences.isEmpty())
            finish();
    }
}
