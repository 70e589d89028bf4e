/*
 * Lists the stops of a multi-stop route by address and forwards taps to the MultiStopMapFragment
 * by position. Tapping an address calls onLocationUpdate, and an add icon shown only on the final
 * row calls onLocationAdd. The holder also takes part in touch-helper selection through
 * ItemTouchHelperViewHolder, highlighting the row while it is selected and clearing the highlight
 * afterwards.
 */
package com.dalletix.rider.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalletix.rider.R;
import com.dalletix.rider.fragment.MultiStopMapFragment;
import com.dalletix.rider.model.LocationPojo;
import com.dalletix.rider.util.ItemTouchHelperViewHolder;

import java.util.ArrayList;

public class Location_List_Adapter extends RecyclerView.Adapter<Location_List_Adapter.MyViewHolder> {
    private ArrayList<LocationPojo> listLocation;
    Context mContext;
    MultiStopMapFragment frag;
    Activity act;
    /**
     * The list is kept by reference, so later changes the caller makes to it appear after the
     * adapter is notified.
     */
    public Location_List_Adapter(Activity act,ArrayList<LocationPojo> listQoute,MultiStopMapFragment frag) {
        this.act = act;
        this.listLocation = listQoute;
        this.frag = frag;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View contactView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_location, parent, false);
        mContext = parent.getContext();
        // Return a new holder instance
        Location_List_Adapter.MyViewHolder viewHolder = new Location_List_Adapter.MyViewHolder(contactView);
        return viewHolder;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        RelativeLayout relative_Location;
        TextView txt_Location_Name;
        ImageView img_Remove,img_addLocation;
       public MyViewHolder(View view) {
           super(view);
           // relative_Location is looked up by the id RelativeLayout inside list_location.
           relative_Location=view.findViewById(R.id.RelativeLayout);
           img_addLocation=view.findViewById(R.id.img_addLocation);
           txt_Location_Name=view.findViewById(R.id.txtLocation);
        }

        @Override
        public void onItemSelected() {
            // Light gray marks the row while it is selected.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Colour 0 is fully transparent, which removes the selection highlight.
            itemView.setBackgroundColor(0);
        }
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        LocationPojo model = listLocation.get(position);
        holder.txt_Location_Name.setText(model.Address);
        // With three stops only position 2 shows the add icon; both branches are set so a recycled
        // row doesn't keep a stale icon.
        if(!listLocation.isEmpty() && listLocation.size()-1==position)
            holder.img_addLocation.setVisibility(View.VISIBLE);
        else
            holder.img_addLocation.setVisibility(View.GONE);

        holder.img_addLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // frag must not be null, since neither the constructor nor these listeners check
                // it.
                frag.onLocationAdd(position);
            }
        });
        holder.txt_Location_Name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                frag.onLocationUpdate(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listLocation.size();
    }
}
