/*
 * Supplies Google Maps info-window contents for markers, showing the title and snippet cut at the
 * first underscore. One view is inflated once in the constructor and refilled for each marker.
 * getInfoWindow returns null, so the map keeps its default frame and asks getInfoContents for the
 * inner view.
 */
package com.dalletix.rider.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.dalletix.rider.R;

public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final View myContentsView;

    public MarkerInfoWindowAdapter(FragmentActivity activity) {
        myContentsView = activity.getLayoutInflater().inflate(R.layout.custom_info_contents, null);
    }

    @Override
    public View getInfoContents(Marker marker) {

        String title = marker.getTitle(); String s="";
        String snippet = marker.getSnippet();  String l="";
        // Only the part before the first "_" is shown
        if(title.contains("_")){
            // For "Pickup_2" the title shown is "Pickup"; a title starting with "_" gives an empty
            // string. A null title throws at the contains check.
            s= title.split("_")[0];
            TextView tvTitle = myContentsView.findViewById(R.id.title);
            tvTitle.setText(s);
        }
        else
        {
            TextView tvTitle = myContentsView.findViewById(R.id.title);
            tvTitle.setText(title);
        }
        if(snippet.contains("_")){
            // The snippet is cut the same way, and a marker without a snippet throws at the
            // contains check.
            l= snippet.split("_")[0];
            TextView tvSnippet = myContentsView.findViewById(R.id.snippet);
            tvSnippet.setText(l);
        }
        else
        {
            TextView tvSnippet = myContentsView.findViewById(R.id.snippet);
            tvSnippet.setText(snippet);
        }

        return myContentsView;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }
}
