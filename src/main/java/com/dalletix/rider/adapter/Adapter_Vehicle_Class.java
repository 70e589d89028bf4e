/*
 * Renders vehicle class rows with a loading-mode text, a fare, a minimum fare and a picture, and
 * routes a row tap to whichever screen created the adapter. The three-argument constructor sets
 * the multi-stop fragment. The two-argument one leaves it null, and the click handler then casts
 * the Activity to ScheduleActivity, so that constructor needs a ScheduleActivity. Styling depends
 * on whether the row is last: the divider is hidden, and a user-loading row gets a rounded bottom
 * background.
 */
package com.dalletix.rider.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalletix.rider.R;
import com.dalletix.rider.activity.ScheduleActivity;
import com.dalletix.rider.fragment.MultiStopMapFragment;
import com.dalletix.rider.model.VehicleClass;
import com.dalletix.rider.util.Support;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class Adapter_Vehicle_Class extends RecyclerView.Adapter<Adapter_Vehicle_Class.MyViewHolder> {

    private ArrayList<VehicleClass> listVehicleClass;
    /**
     * This stays null when the two-argument constructor is used, and that switches click handling
     * to the activity.
     */
    private  MultiStopMapFragment mapFragmentMultiStop;
    private Activity context;

    public Adapter_Vehicle_Class(Activity context,  MultiStopMapFragment frag,ArrayList<VehicleClass> listVehicleClass) {
        this.context = context;
        this.listVehicleClass=listVehicleClass;
        this.mapFragmentMultiStop=frag;
    }
    public Adapter_Vehicle_Class(Activity context,ArrayList<VehicleClass> listVehicleClass) {
        this.context = context;
        this.listVehicleClass=listVehicleClass;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView= LayoutInflater.from(context).inflate(R.layout.list_vehicle, parent,false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        VehicleClass vc=listVehicleClass.get(position);
        // Rows where the user loads get gray styling and their own texts; the others get green
        // styling.
        if(vc.isUserLoading()){
            holder.txt_UserLoad.setText("You load it");
            holder.txt_hint.setText("* Driver comes over and you load it");
            // Only a user-loading row in the last position gets the rounded-bottom drawable;
            // earlier user-loading rows get a plain gray colour.
            if(position==listVehicleClass.size()-1)
            holder.Container.setBackground(context.getResources().getDrawable(R.drawable.round_bottom_corner_graytrans));
            else
                holder.Container.setBackgroundColor(context.getResources().getColor(R.color.gray_border_extra_light));
        }
        else{
            holder.txt_UserLoad.setText("Driver Helps you load it");
            holder.txt_hint.setText("* Driver comes over and help you load it");
            holder.Container.setBackgroundColor(context.getResources().getColor(R.color.green_border_extra_light));
        }
        // A fare of 12.5 reads "$ 12.50 p/ half hour". String.format uses the default locale, so
        // the decimal separator can differ by device.
        holder.txt_price.setText("$ " +String.format("%.2f",vc.getVehicleFare())+" p/ half hour");
        holder.txt_minimum_price.setText("($ "+ String.format("%.2f",vc.getMinimumFare())+" is the minimum fare)");

        // The stored "AccessURL" preference is prefixed to the vehicle's image path to form the
        // address Picasso loads.
        Picasso.with(context)
                .load(Support.GetPref(context,"AccessURL")+listVehicleClass.get(position).getImageUrl())
                .fit()
                .into(holder.img_Vehicle_Class);
        holder.Container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment takes precedence when present; otherwise context must be a
                // ScheduleActivity or the cast throws ClassCastException.
                if(mapFragmentMultiStop!=null) mapFragmentMultiStop.onClickVehicleItem(position);
                else  ((ScheduleActivity)context).onClickVehicleItem(position);
            }
        });

       // With three rows, only position 2 hides its divider line; the others show it again in case
       // the holder was recycled.
       if(position==listVehicleClass.size()-1) holder.viewLine.setVisibility(View.GONE);
       else holder.viewLine.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return listVehicleClass.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView txt_UserLoad;TextView txt_price; TextView txt_minimum_price; LinearLayout Container;
        TextView txt_hint;ImageView img_Vehicle_Class; View viewLine;
        MyViewHolder(View view) {
            super(view);
            viewLine= view.findViewById(R.id.viewLine);
            txt_UserLoad= view.findViewById(R.id.txt_UserLoad);
            txt_price= view.findViewById(R.id.txt_price);
            txt_minimum_price= view.findViewById(R.id.txt_minimum_price);
            Container= view.findViewById(R.id.Container);
            txt_hint = view.findViewById(R.id.txt_hint);
            img_Vehicle_Class = view.findViewById(R.id.img_Vehicle_Class);

        }
    }
}
