/*
 * A circular area given by a centre and a radius in metres. parse builds it from a JSON object,
 * and inRadius tests a device location against it.
 */
package com.plugin.deliverdd.lib.data.geofence;

import android.location.Location;

import org.json.JSONObject;

public class GeoFence {
    public long Identifier;
    public double Latitude;
    public double Longitude;
    public int Radius;
    public boolean Visited = false;

    public boolean inRadius(Location location)
    {
        // Wraps the centre in a Location so that the platform distanceTo can give the distance in
        // metres.
        Location geofenceLocation = new Location("a");
        geofenceLocation.setLatitude(Latitude);
        geofenceLocation.setLongitude(Longitude);

        float distance = geofenceLocation.distanceTo(location);
        // The comparison is strict, so a location exactly Radius metres away counts as outside.
        return distance < Radius;
    }

    public static GeoFence parse(JSONObject json)
    {
        // Any missing or mistyped key returns null instead of a partly filled fence; Visited is
        // not read and stays false.
        try {
            GeoFence gf = new GeoFence();
            gf.Radius = json.getInt("radius");
            gf.Identifier = json.getLong("id");
            gf.Latitude = json.getDouble("latitude");
            gf.Longitude = json.getDouble("longitude");
            return gf;
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
