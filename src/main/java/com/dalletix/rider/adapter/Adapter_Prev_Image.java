/*
 * Shows one row per RideImage, with a thumbnail and a remove button, and sends remove clicks back
 * to the ScheduleActivity passed in. onCreateViewHolder inflates the row and stores the parent's
 * context in mContext. download_Image later hands that context to Picasso, so binding relies on a
 * holder having been created first. onBindViewHolder loads the image, wires removal by position
 * and hides the button for certain schedule statuses.
 */
package com.dalletix.rider.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalletix.rider.R;
import com.dalletix.rider.activity.ScheduleActivity;
import com.dalletix.rider.model.RideImage;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Adapter_Prev_Image extends RecyclerView.Adapter<Adapter_Prev_Image.MyViewHolder> {

     public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imgbtn_Remove_Image;
        ImageView img_Image;
        public MyViewHolder(View view) {
            super(view);
            imgbtn_Remove_Image = view.findViewById(R.id.imgbtn_Remove_Image);
            img_Image = view.findViewById(R.id.img_Image);

        }
    }

    private List<RideImage> imageURLList;
    Context mContext;
    /**
     * scheduleStatusId must not be null, since every bind calls equals on it.
     */
    ScheduleActivity ScheduleActivity; String scheduleStatusId;
    public Adapter_Prev_Image(ArrayList<RideImage> imageURLList, String scheduleStatusId,ScheduleActivity ScheduleActivity) {
        this.imageURLList = imageURLList;
        this.ScheduleActivity=ScheduleActivity;
        this.scheduleStatusId=scheduleStatusId;
    }
    @Override
    public Adapter_Prev_Image.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_prev_photos, parent, false);
        mContext = parent.getContext();
        return new Adapter_Prev_Image.MyViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(Adapter_Prev_Image.MyViewHolder holder, final int position) {
        String imageUrl=imageURLList.get(position).getRideImageUrl();
        String rideImageId=imageURLList.get(position).getRideImageId();
        download_Image(holder.img_Image,imageUrl,rideImageId);

        holder.imgbtn_Remove_Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The call goes to the field rather than the type, because Java prefers a variable
                // over a type of the same name; the position passed is the one captured when this
                // row was bound.
                ScheduleActivity.RemoveImage(position);
            }
        });
     // The button is hidden for status "2", "3", "4", "8" or "10" and shown for any other; setting
     // both branches keeps a recycled row from keeping the previous row's visibility.
     if(scheduleStatusId.equals("2") ||  scheduleStatusId.equals("3") ||
                scheduleStatusId.equals("4")||scheduleStatusId.equals("8")|| scheduleStatusId.equals("10") ){
         holder.imgbtn_Remove_Image.setVisibility(View.GONE);
     }
     else {
         holder.imgbtn_Remove_Image.setVisibility(View.VISIBLE);
     }
    }

    @Override
    public int getItemCount() {
        return imageURLList.size();
    }

    private void download_Image(ImageView imagev,String imageUrl,String imageId)
    {
        // An id of "0" marks the url as a local file path, which is loaded through a File; any
        // other id loads the string as a remote URL. A null id throws here.
        if(imageId.equals("0")){
            Picasso.with(mContext)
                    .load(new File(imageUrl))
                    .fit()
                    .into(imagev);
        }
        else {
            Picasso.with(mContext)
                    .load(imageUrl)
                    .fit()
                    .into(imagev);
        }

    }
}
