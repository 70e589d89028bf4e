/*
 * Plain holder for start and end latitude and longitude, all kept as strings.
 */
package com.dalletix.rider.activity;

class RiderCoordinates
{
    String InitialLatitude,InitialLongitude,FinalLatitude,FinalLongitude;
}
