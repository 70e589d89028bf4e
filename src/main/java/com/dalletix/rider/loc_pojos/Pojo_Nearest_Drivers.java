/*
 * Holds one nearby driver's id, device id, rating and distance, and offers two comparators for
 * ordering such entries. Both comparators turn the difference between two values into an int
 * scaled by 10000, so lists sort ascending by distance or by rating.
 */
package com.dalletix.rider.loc_pojos;

import android.util.Log;

import com.dalletix.rider.util.Support;

import java.util.Comparator;

public class Pojo_Nearest_Drivers {

    String rating;
    String driver_id;
    String device_id;
    double distance;

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getDriver_id() {
        return driver_id;
    }

    public void setDriver_id(String driver_id) {
        this.driver_id = driver_id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Example: distances 1.25 and 1.2 give 0.05 × 10000 rounded = 500, so the first sorts after
     * the second; differences below 0.00005 round to 0 and count as equal. Every comparison logs
     * its result at error level.
     */
    public static Comparator<Pojo_Nearest_Drivers> SortByDistance = new Comparator<Pojo_Nearest_Drivers>() {
        @Override
        public int compare(Pojo_Nearest_Drivers s1, Pojo_Nearest_Drivers s2) {
            int Condition = Integer.parseInt("" + Math.round((Support.StringToDouble(String.valueOf(s1.getDistance())) - Support.StringToDouble(String.valueOf(s2.getDistance()))) * 10000.0));
            Log.e("Result", "" + Condition);
            return Condition;
        }
    };

    public static Comparator<Pojo_Nearest_Drivers> SortByRating = new Comparator<Pojo_Nearest_Drivers>() {
        @Override
        public int compare(Pojo_Nearest_Drivers s1, Pojo_Nearest_Drivers s2) {
            // Rating is stored as text, so it goes through Support.StringToDouble before the same
            // scaled subtraction used for distance.
            int Condition = Integer.parseInt("" + Math.round((Support.StringToDouble(String.valueOf(s1.getRating())) - Support.StringToDouble(String.valueOf(s2.getRating()))) * 10000.0));
            Log.e("Result", "" + Condition);
            return Condition;
        }
    };

}
