/*
 * Lists the rider's favourite destinations. Each row shows the saved name and an address that
 * Support.GetAddress looks up from the destination coordinates on every bind. A row's background
 * reflects its FavRide.IsSelected flag, so a change to that flag shows only after the row is
 * rebound. A tap or long press is forwarded to FavoritesFragment with the row's position.
 */
package com.dalletix.rider.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalletix.rider.R;
import com.dalletix.rider.fragment.FavoritesFragment;
import com.dalletix.rider.model.FavRide;
import com.dalletix.rider.util.Support;

import java.util.ArrayList;
import java.util.List;

public class Adapter_Favourites extends RecyclerView.Adapter<Adapter_Favourites.MyViewHolder> {

	Activity act;
	Context mContext;
	private List<FavRide> favRides;
	FavoritesFragment frag;
	/**
	 * Starts from the constructor argument and is set to true by any long press.
	 */
	boolean IsSelectionEnabled;

	public class MyViewHolder extends RecyclerView.ViewHolder {
		TextView txt_Header, txt_Description;
		LinearLayout linear_Favourites;


		public MyViewHolder(View view) {
			super(view);
			txt_Header = (TextView) view.findViewById(R.id.txt_Header);
			txt_Description = (TextView) view.findViewById(R.id.txt_Description);

			linear_Favourites = (LinearLayout) view.findViewById(R.id.linear_Favourites);
		}
	}


	public Adapter_Favourites(Activity act, FavoritesFragment frag, ArrayList<FavRide> favRides, boolean isFavSelected) {
		this.favRides = favRides;
		this.frag = frag;
		IsSelectionEnabled = isFavSelected;
		this.act = act;
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_favourites, parent, false);

		mContext = parent.getContext();
		return new MyViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final MyViewHolder holder, final int position) {
		FavRide favRide = favRides.get(position);
		String FavName = favRide.FavoriteDestinyName;
		// The address lookup runs during binding, so it repeats each time a row scrolls back into
		// view.
		String Description = Support.GetAddress(act, favRide.DestinationLatitude, favRide.DestinationLongitude);

		// populate data
		holder.txt_Header.setText(FavName);
		holder.txt_Description.setText(Description);

		//set background
		if (favRide.IsSelected) {
			holder.linear_Favourites.setBackgroundColor(frag.getResources().getColor(R.color.PrimaryLight));
		} else {
			holder.linear_Favourites.setBackgroundColor(frag.getResources().getColor(R.color.white));
		}

		//click listeners
		holder.linear_Favourites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frag.OnItemClick(position);
			}
		});

		holder.linear_Favourites.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the normal click listener does not
				// also fire for the same touch.
				IsSelectionEnabled = true;
				frag.OnLongClick(position);
				return true;
			}
		});
	}

	@Override
	public int getItemCount() {
		return favRides.size();
	}
}
