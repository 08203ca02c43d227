/*
 * Holds one location fix. LocationProvider fills it from database rows, and fromJson and toJson
 * convert it from and to JSON, both using the same nine keys.
 */
package com.plugin.deliverdd.lib.data.location;

import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class Position {
    public long Id;
    public long StartMessageId;
    /**
     * LocationProvider fills this from the positionTimestamp column, which holds milliseconds.
     */
    public long PositionDate;
    public double Latitude;
    public double Longitude;
    public float Accuracy;
    public double Altitude;
    public float Heading;
    public double Speed;

    @Nullable
    public static Position fromJson(JSONObject obj) {
        // A missing key or a non-numeric value makes the whole result null, even though earlier
        // fields were already set.
        Position pos = new Position();
        try {
            pos.Id = obj.getInt("id");
            pos.StartMessageId = obj.getLong("startMessageId");
            pos.PositionDate = obj.getLong("positionDate");
            pos.Latitude = obj.getDouble("latitude");
            pos.Longitude = obj.getDouble("longitude");
            // JSON numbers are read as double and narrowed to float for accuracy and heading.
            pos.Accuracy = (float) obj.getDouble("accuracy");
            pos.Altitude = obj.getDouble("altitude");
            pos.Heading = (float) obj.getDouble("heading");
            pos.Speed = obj.getDouble("speed");
            return pos;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public JSONObject toJson() {
        // put throws JSONException only for non-finite doubles such as NaN, and in that case null
        // is returned instead of a partial object.
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", Id);
            obj.put("startMessageId", StartMessageId);
            obj.put("positionDate", PositionDate);
            obj.put("latitude", Latitude);
            obj.put("longitude", Longitude);
            obj.put("accuracy", Accuracy);
            obj.put("altitude", Altitude);
            obj.put("heading", Heading);
            obj.put("speed", Speed);
            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
