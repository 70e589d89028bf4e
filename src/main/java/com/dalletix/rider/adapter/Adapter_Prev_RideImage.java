/*
 * Lists ride images with remove buttons for the multi-stop map fragment, using the same row layout
 * as the schedule-screen image list. mContext is captured in onCreateViewHolder and then used by
 * download_Image during binding. The remove button appears only while rideStatus is 0, and its
 * click passes the bound position to the fragment's RemoveImage.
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
import com.dalletix.rider.fragment.MultiStopMapFragment;
import com.dalletix.rider.model.RideImage;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Adapter_Prev_RideImage extends RecyclerView.Adapter<Adapter_Prev_RideImage.MyViewHolder> {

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
    /**
     * rideStatus is fixed at construction and applies to every row alike.
     */
    Context mContext;  Activity act; long rideStatus;
    MultiStopMapFragment mapFragmentMultiStop;

    public Adapter_Prev_RideImage(ArrayList<RideImage> imageURLList, Activity act, MultiStopMapFragment frag, long rideStatus) {
        this.imageURLList = imageURLList;
        this.mapFragmentMultiStop=frag;
        this.act=act;
        this.rideStatus=rideStatus;
    }
    @Override
    public Adapter_Prev_RideImage.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_prev_photos, parent, false);
        mContext = parent.getContext();
        return new Adapter_Prev_RideImage.MyViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(Adapter_Prev_RideImage.MyViewHolder holder, final int position) {
        String imageUrl=imageURLList.get(position).getRideImageUrl();
        String rideImageId=imageURLList.get(position).getRideImageId();

        download_Image(holder.img_Image,imageUrl,rideImageId);

        // Both branches set visibility so a recycled holder cannot carry over the state of the row
        // it showed before.
        if(rideStatus==0){
            holder.imgbtn_Remove_Image.setVisibility(View.VISIBLE);
        }
     else {
            holder.imgbtn_Remove_Image.setVisibility(View.GONE);
        }

        holder.imgbtn_Remove_Image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When no fragment was supplied, the click does nothing instead of throwing.
                if(mapFragmentMultiStop!=null)
                    mapFragmentMultiStop.RemoveImage(position);
            }
        });



    }

    @Override
    public int getItemCount() {
        return imageURLList.size();
    }

    private void download_Image(ImageView imagev,String imageUrl,String imageId)
    {
        // An id of "0" means imageUrl is a local file path; otherwise it is loaded as a URL. In
        // both cases app_logo shows until Picasso finishes loading.
        if(imageId.equals("0")){
            Picasso.with(mContext)
                    .load(new File(imageUrl))
                    .fit()
                    .placeholder(R.drawable.app_logo)
                    .into(imagev);
        }
        else{
            Picasso.with(mContext)
                    .load(imageUrl)
                    .fit()
                    .placeholder(R.drawable.app_logo)
                    .into(imagev);
        }

    }
}
