/*
 * Binds a list of Ride2 records into card rows that show the ride time, fare, tip and status. Each
 * header label is looked up by key through a DBAdapter opened in the constructor. onBindViewHolder
 * reformats the requested date, formats the tip and flags disputed rides before filling the views.
 * Card taps go back to the owning RidesFragment by position. Any failure while binding is printed
 * and sent to the server through Support rather than thrown, so one bad ride leaves its row
 * unfilled without stopping the list.
 */
package com.dalletix.rider.adapter;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalletix.rider.R;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.fragment.RidesFragment;
import com.dalletix.rider.model.Ride2;
import com.dalletix.rider.util.Support;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RidesListAdapter extends RecyclerView.Adapter<RidesListAdapter.ViewHolder>
{
    RidesFragment ridesFragment;
    ArrayList<Ride2> rides;
    Activity activity;
    /**
     * Opened once here and shared by every bind to resolve localized header labels via GetLabel.
     */
    DBAdapter db;

    public RidesListAdapter(Activity activity, RidesFragment ridesFragment, ArrayList<Ride2> rides
    )
    {
        // Setup failures are only printed, so db can stay unset; later binds that call GetLabel
        // then end in onBindViewHolder's own catch.
        try
        {
            this.activity = activity;
            this.ridesFragment = ridesFragment;
            this.rides = rides;
            this.db = new DBAdapter(activity, activity.getFilesDir().getAbsolutePath());
            this.db.prepareDatabase();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated with the parent for layout parameters but not attached, as RecyclerView
        // attaches rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_ride_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        try
        {
            final Ride2 ride = rides.get(position);
            String DateRequested = ride.RequestedDate;
            Date date = null;
            String dispute = "";

            // RequestedDate is expected with a literal T between date and time and 24-hour hours;
            // it is rewritten below as month-day-year with 12-hour hours and an AM/PM marker, both
            // in US locale so the marker text does not depend on the device language.
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

            try
            {
                date = input.parse(DateRequested);                 // parse input
            } catch (ParseException e)
            {
                e.printStackTrace();
                Support.SendErrorLogToServer(activity,"android/rider/RidesListAdapter", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
            }
            SimpleDateFormat output = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a", Locale.US);
            String currentDate = output.format(date);

            // Any positive DisputeId marks the ride, and the star is then appended to the status
            // text as " - *".
            if (ride.DisputeId > 0)
            {
                dispute = "*";
            }

            // Concatenation turns a null reference into the text "null", so that string is what
            // gets tested; otherwise the value is parsed back and shown with two decimals, e.g.
            // 2.5 becomes "$ 2.50".
            String tipValue = "" + ride.TipValue;
            if (tipValue != null && !tipValue.equals("null"))
            {
                tipValue = String.format("$ %.2f", Support.StringToDouble(tipValue));
            } else
            {
                tipValue = "$ 0.00";
            }

            holder.txtDateTimeHead.setText(db.GetLabel("DateTime"));
            holder.txtDateTime.setText(currentDate);

            holder.txtFareHead.setText(db.GetLabel("Fare"));
            // The fare is shown as stored, with no rounding, unlike the tip.
            holder.txtFare.setText("$ " + ride.RideFare);

            holder.txtTipHead.setText(db.GetLabel("Tip"));
            holder.txtTip.setText(tipValue);

            holder.txtDisputeHead.setText(db.GetLabel("Status_e_Dispute"));
            if(!dispute.isEmpty())
            {
                holder.txtDispute.setText(ride.StatusRideDescription + " - " + dispute);
            }else
            {
                holder.txtDispute.setText(ride.StatusRideDescription);
            }

            // A fresh listener is set on every bind so a recycled card reports the position it was
            // last bound to.
            holder.Layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ridesFragment.OnItemClick(position);
                }
            });
        } catch (Exception e)
        {
            e.printStackTrace();
            Support.SendErrorLogToServer(activity, "android/rider/RideListAdapter", e, Thread.currentThread().getStackTrace()[2].getLineNumber());
        }
    }

    @Override
    public int getItemCount()
    {
        return rides.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView txtDateTimeHead, txtFareHead, txtTipHead, txtDisputeHead, txtDateTime, txtFare , txtTip , txtDispute;
        CardView Layout;

        public ViewHolder(View itemView)
        {
            super(itemView);
            txtDateTimeHead = (TextView) itemView.findViewById(R.id.txtDateTimeHead);
            txtFareHead = (TextView) itemView.findViewById(R.id.txtFareHead);
            txtTipHead = (TextView) itemView.findViewById(R.id.txtTipHead);
            txtDisputeHead = (TextView) itemView.findViewById(R.id.txtDisputeHead);

            txtDateTime = (TextView) itemView.findViewById(R.id.txtDateTime);
            txtFare = (TextView) itemView.findViewById(R.id.txtFare);
            txtTip = (TextView) itemView.findViewById(R.id.txtTip);
            txtDispute = (TextView) itemView.findViewById(R.id.txtDispute);

            Layout = (CardView) itemView.findViewById(R.id.Container);
        }
    }
}
