/*
 * Shows the photos attached to a ride and loads each one with Picasso. An image whose id is "0" is
 * read from a local file path; any other id means the path is loaded as a URL. The remove button
 * is visible only while rideStatus is 0 and forwards the row position to
 * AddRideImageActivity.RemoveImage.
 */
package com.dalletix.rider.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalletix.rider.R;
import com.dalletix.rider.activity.AddRideImageActivity;
import com.dalletix.rider.model.RideImage;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AdapterRideImages extends RecyclerView.Adapter<AdapterRideImages.MyViewHolder> {

	Context mContext;
	Activity act;
	/**
	 * Only 0 enables removal; any other value hides the remove button on every row.
	 */
	long rideStatus;
	private List<RideImage> imageURLList;

	public class MyViewHolder extends RecyclerView.ViewHolder {
		ImageView img_Image, imgbtn_Remove_Image;


		public MyViewHolder(View view) {
			super(view);
			imgbtn_Remove_Image = (ImageView) view.findViewById(R.id.imgbtn_Remove_Image);
			img_Image = (ImageView) view.findViewById(R.id.img_Image);
		}
	}


	public AdapterRideImages(ArrayList<RideImage> imageURLList, Activity act, long rideStatus) {
		this.imageURLList = imageURLList;
		this.act = act;
		this.rideStatus = rideStatus;
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_ride_images, parent, false);

		// Kept for download_Image; onCreateViewHolder always runs before the first bind, so the
		// field is set by the time Picasso needs it.
		mContext = parent.getContext();
		return new MyViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, final int position) {
		final String imageUrl = imageURLList.get(position).getRideImageUrl();
		final String rideImageId = imageURLList.get(position).getRideImageId();

		download_Image(holder.img_Image, imageUrl, rideImageId);

		// The visibility is set in both branches because recycled rows keep whatever state the
		// previous item left.
		if (rideStatus == 0) {
			holder.imgbtn_Remove_Image.setVisibility(View.VISIBLE);
		} else {
			holder.imgbtn_Remove_Image.setVisibility(View.GONE);
		}

		// The cast requires the act passed to the constructor to be an AddRideImageActivity.
		holder.imgbtn_Remove_Image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AddRideImageActivity) act).RemoveImage(position);
			}
		});
	}

	@Override
	public int getItemCount() {
		return imageURLList.size();
	}

	// an id of "0" means the image is loaded from a local file path, otherwise from a URL
	private void download_Image(final ImageView profileView, String ImageUrl, String condition) {

		if (condition.equals("0")) {
			// fit() scales the image to the ImageView's measured size, so loading waits until the
			// view is laid out, and app_logo is shown until then.
			Picasso.with(mContext)
					.load(new File(ImageUrl)) // This is the source
					.fit()
					.placeholder(R.drawable.app_logo)
					.into(profileView); // This is your ImageView
		} else {
			Picasso.with(mContext)
					.load(ImageUrl) // This is the source
					.fit()
					.placeholder(R.drawable.app_logo)
					.into(profileView); // This is your ImageView
		}
	}
}
