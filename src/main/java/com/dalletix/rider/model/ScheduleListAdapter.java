/*
 * Fills a RecyclerView with one row per ScheduleList, showing a reformatted date, the delivery
 * description and a status text. The status text comes from a linear search of the ScheduleStatus
 * list by id, done on every bind. The fragment, the schedule list and the status list are all
 * passed to the constructor and kept as given. A tap on a row is passed back to the fragment's
 * OnItemClick with that row's position. The schedule list must not be null, because getItemCount
 * and onBindViewHolder read it directly.
 */
package com.dalletix.rider.model;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.dalletix.rider.R;
import com.dalletix.rider.fragment.ScheduleListFragment;
import com.dalletix.rider.util.Support;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ScheduleListAdapter extends RecyclerView.Adapter<ScheduleListAdapter.ViewHolder> {
    /**
     * The adapter keeps the caller's list itself, so rows change only when that list changes and
     * the adapter is told to refresh.
     */
    ArrayList<ScheduleList> scheduleListPojos;
    ScheduleListFragment scheduleListFragment;
    ArrayList<ScheduleStatus> scheduleStatus;
    public ScheduleListAdapter(ScheduleListFragment scheduleListFragment, ArrayList<ScheduleList> scheduleListPojos, ArrayList<ScheduleStatus> scheduleStatus) {
        this.scheduleListPojos=scheduleListPojos;
        this.scheduleListFragment=scheduleListFragment;
        this.scheduleStatus=scheduleStatus;
    }

    @Override
    public com.dalletix.rider.model.ScheduleListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets the RecyclerView add the row itself while the parent
        // still supplies layout params.
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.schedulelist_adapter,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        ScheduleList data=(ScheduleList) scheduleListPojos.get(position);
        // Both formatters are local to each bind, so no formatter state is shared between rows.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("MM-dd-yyyy\nhh:mm a",Locale.US);
        try {
            // For example, a time part of 14:30:00 is printed as 02:30 PM, on a second line below
            // the MM-dd-yyyy date.
            Date date = inputFormat.parse(data.getSheduleDateTime());
            String outputText = outputFormat.format(date);
            holder.ScheduleDate.setText(outputText);
        }catch (Exception ex){
            ex.printStackTrace();
            // A null or badly shaped date lands here; the error is reported through
            // Support.SendErrorLogToServer and binding goes on with the description and status.
            Support.SendErrorLogToServer(FacebookSdk.getApplicationContext(),"android/rider/ScheduleListAdapter",ex,Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
         holder.TxtDescription.setText(data.getDeliveryDescription());
        // The first status with an equal id wins. If none matches, the status view is left empty.
        holder.ScheduleStatus.setText("");
        // Needs a non-null scheduleStatus list; an empty list simply leaves the status text blank.
        for (int i=0;i<scheduleStatus.size();i++){
            if(scheduleStatus.get(i).getScheduleStatusId().equals(data.getScheduleStatusId())){
                holder.ScheduleStatus.setText(scheduleStatus.get(i).getScheduleStatusDescription());
                break;
            }
        }
        holder.Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the position captured when this row was bound.
                scheduleListFragment.OnItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return scheduleListPojos.size();
    }

    /**
     * Looks up the row's views once when it is inflated, so each later bind only sets text and a
     * listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView ScheduleDate;
        TextView TxtDescription;
        TextView ScheduleStatus;
        LinearLayout Layout;

        public ViewHolder(View itemView) {
            super(itemView);
            ScheduleDate=(TextView)itemView.findViewById(R.id.ScheduleDate);
            TxtDescription=(TextView)itemView.findViewById(R.id.TxtDescription);
            ScheduleStatus=(TextView)itemView.findViewById(R.id.ScheduleStatus);
            Layout=(LinearLayout) itemView.findViewById(R.id.Layout);
        }
    }
}
