package com.dalletix.rider.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalletix.rider.R;
import com.dalletix.rider.fragment.NotificationFragment;
import com.dalletix.rider.model.Notice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists Notice rows. Taps and long presses pass the row position to the NotificationFragment given
 * to the constructor.
 */
public class Adapter_Notification extends RecyclerView.Adapter<Adapter_Notification.MyViewHolder>  {

     public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView txt_Header;
        TextView txt_Date;
        TextView txt_Description;
        LinearLayout linear_Notification;
        public MyViewHolder(View view) {
            super(view);
            txt_Header = view.findViewById(R.id.txt_Header);
            txt_Date = view.findViewById(R.id.txt_Date);
            txt_Description = view.findViewById(R.id.txt_Description);
            linear_Notification = view.findViewById(R.id.linear_Notification);
        }
    }
    private List<Notice> listNotification;
    Context mContext;
    NotificationFragment frag; Activity act;
    public Adapter_Notification(ArrayList<Notice> listNotification, NotificationFragment frag,boolean IsSelectionEnabled) {
        this.listNotification = listNotification;
        this.frag = frag;
        this.IsSelectionEnabled = IsSelectionEnabled;
    }
    @Override
    public Adapter_Notification.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_notification, parent, false);
        mContext = parent.getContext();
        return new Adapter_Notification.MyViewHolder(itemView);
    }
    boolean IsSelectionEnabled;

    @Override
    public void onBindViewHolder(final Adapter_Notification.MyViewHolder holder, final int position) {
        final Notice notice = listNotification.get(position);
        String subject = listNotification.get(position).Subject;
        String description = listNotification.get(position).Notification;
        String registeredDate="";

        // RegisteredDate is parsed as "yyyy-MM-dd'T'HH:mm:ss" and shown as "MM-dd-yyyy hh:mm:ss
        // a". For example, "2020-03-05T14:07:09" becomes "03-05-2020 02:07:09 PM". The US locale
        // keeps the digits and AM/PM fixed whatever the device language.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
        Date date_formation;
        try {
            date_formation = df.parse(listNotification.get(position).RegisteredDate);
            SimpleDateFormat finalDate = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a", java.util.Locale.US);
            registeredDate = finalDate.format(date_formation);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Null read and cancel dates become "", so the checks below only need to test for
        // emptiness.
        String readDate=(listNotification.get(position).ReadDate==null)?"":listNotification.get(position).ReadDate;
        String cancelDate=(listNotification.get(position).CancelationDate==null)?"":listNotification.get(position).CancelationDate;
        holder.txt_Header.setText(subject);
        holder.txt_Date.setText(registeredDate);
        holder.txt_Description.setText(description);
        // A row with any cancellation date is hidden. Its typeface, colour and background are left
        // as they were.
        if(!cancelDate.isEmpty()){
         holder.linear_Notification.setVisibility(View.GONE);
        }
        else {
            // An empty read date means unread, shown bold and black; a read row is normal and
            // grey. Both branches set all three fields because holders are reused between rows.
            if (readDate.equals("")) {
                holder.txt_Header.setTypeface(holder.txt_Header.getTypeface(), Typeface.BOLD);
                holder.txt_Date.setTypeface(holder.txt_Date.getTypeface(), Typeface.BOLD);
                holder.txt_Description.setTypeface(holder.txt_Description.getTypeface(), Typeface.BOLD);
                holder.txt_Header.setTextColor(Color.BLACK);
                holder.txt_Date.setTextColor(Color.BLACK);
                holder.txt_Description.setTextColor(Color.BLACK);
            } else {
                holder.txt_Header.setTypeface(holder.txt_Header.getTypeface(), Typeface.NORMAL);
                holder.txt_Date.setTypeface(holder.txt_Date.getTypeface(), Typeface.NORMAL);
                holder.txt_Description.setTypeface(holder.txt_Description.getTypeface(), Typeface.NORMAL);
                holder.txt_Header.setTextColor(Color.GRAY);
                holder.txt_Date.setTextColor(Color.GRAY);
                holder.txt_Description.setTextColor(Color.GRAY);
            }
            // Selected notices get the PrimaryLight background and the rest get white, so a reused
            // holder never keeps another row's highlight.
            if (notice.IsSelected) {
                holder.linear_Notification.setBackgroundColor(frag.getResources().getColor(R.color.PrimaryLight));
            } else {
                holder.linear_Notification.setBackgroundColor(frag.getResources().getColor(R.color.white));
            }
        }

        holder.linear_Notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position passed is the one captured when this row was bound.
                frag.UpdateReadList(position);
            }
        });

        holder.linear_Notification.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Selection mode is switched on before the fragment is told. Returning true
                // consumes the long press, so the click listener does not also fire.
                IsSelectionEnabled = true;
                frag.OnLongClick(position);
                return true;
            }
        });

    }
    @Override
    public int getItemCount() {

        return listNotification.size();
    }
}
