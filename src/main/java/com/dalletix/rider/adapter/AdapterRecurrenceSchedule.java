/*
 * RecyclerView adapter for a list of recurring schedules. Each row shows pickup, drop-off, vehicle
 * class and description from a ScheduleRecurrence, with localized headings and button text read
 * from DBAdapter. Taps on Create and Delete go to the hosting RecurrenceScheduleActivity together
 * with the row's position. The adapter keeps the list it was given, so getItemCount follows later
 * changes to that list, and the RecyclerView redraws only after it is notified of them.
 */
package com.dalletix.rider.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalletix.rider.R;
import com.dalletix.rider.activity.RecurrenceScheduleActivity;
import com.dalletix.rider.database.DBAdapter;
import com.dalletix.rider.model.ScheduleRecurrence;
import com.dalletix.rider.util.Support;

import java.util.ArrayList;

public class AdapterRecurrenceSchedule extends RecyclerView.Adapter<AdapterRecurrenceSchedule.MyViewHolder> {

	private Activity activity;
	private DBAdapter db;
	private ArrayList<ScheduleRecurrence> scheduleRecurrences;

	/**
	 * Opens the label database once per adapter so that every bind can read heading text; a
	 * failure is reported to the server under the activity's path.
	 */
	public AdapterRecurrenceSchedule(Activity activity, ArrayList<ScheduleRecurrence> scheduleRecurrences) {
		this.activity = activity;
		this.scheduleRecurrences = scheduleRecurrences;
		try {
			db = new DBAdapter(activity, activity.getFilesDir().getAbsolutePath());
			db.prepareDatabase();
		} catch (Exception e) {
			Support.SendErrorLogToServer(activity,"android/rider/RecurrenceScheduleActivity",e,Thread.currentThread().getStackTrace()[2].getLineNumber());
		}
	}

	/**
	 * Looks up each row's views once, when the row is inflated, so binding only sets text and
	 * listeners.
	 */
	public class MyViewHolder extends RecyclerView.ViewHolder {
		TextView txtPickup, txtDestination, txtVehicleClass, txtReference, txtCreate, txtRemove;
		TextView txtPickupHead, txtDestinationHead, txtVehicleClassHead, txtReferenceHead;

		public MyViewHolder(View view) {
			super(view);
			txtPickup = (TextView) view.findViewById(R.id.txtPickup);
			txtDestination = (TextView) view.findViewById(R.id.txtDestination);
			txtVehicleClass = (TextView) view.findViewById(R.id.txtVehicleClass);
			txtReference = (TextView) view.findViewById(R.id.txtReference);
			txtCreate = (TextView) view.findViewById(R.id.txtCreate);
			txtRemove = (TextView) view.findViewById(R.id.txtRemove);

			txtPickupHead = (TextView) view.findViewById(R.id.txtPickupHead);
			txtDestinationHead = (TextView) view.findViewById(R.id.txtDestinationHead);
			txtVehicleClassHead = (TextView) view.findViewById(R.id.txtVehicleClassHead);
			txtReferenceHead = (TextView) view.findViewById(R.id.txtReferenceHead);
		}
	}


	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated with attachToRoot false because the RecyclerView attaches the row itself.
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_recurrence_schedule, parent, false);

		return new MyViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final MyViewHolder holder, final int position) {
		final ScheduleRecurrence scheduleRecurrence = scheduleRecurrences.get(position);
		holder.txtPickup.setText(scheduleRecurrence.pickup_location);
		holder.txtDestination.setText(scheduleRecurrence.drop_location);
		holder.txtReference.setText(scheduleRecurrence.description);
		holder.txtVehicleClass.setText(scheduleRecurrence.vehicle_class_name);

		//Labels
		holder.txtPickupHead.setText(db.GetLabel("Pickup_location"));
		holder.txtDestinationHead.setText(db.GetLabel("Dropoff_location"));
		holder.txtVehicleClassHead.setText(db.GetLabel("Vehicle_Class"));
		holder.txtReferenceHead.setText(db.GetLabel("Description"));

		holder.txtCreate.setText(db.GetLabel("Create_Schedule"));
		holder.txtRemove.setText(db.GetLabel("Delete"));

		// The listener sends the position captured at bind time. The cast means the Activity
		// passed to the constructor must be a RecurrenceScheduleActivity.
		holder.txtCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((RecurrenceScheduleActivity) activity).onClickCreate(position);
			}
		});

		holder.txtRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((RecurrenceScheduleActivity) activity).onClickRemove(position);
			}
		});
	}

	@Override
	public int getItemCount() {
		return scheduleRecurrences.size();
	}
}
