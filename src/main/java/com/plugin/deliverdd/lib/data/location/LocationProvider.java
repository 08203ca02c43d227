/*
 * Records location fixes for a route in the positions table and reads them back. AddPosition tags
 * each fix with the route's startMessageId, and GetPositions selects rows by the same value, so
 * fixes saved under one route come back only for a route with that id. Both methods go through the
 * connection cached by the shared helper.
 */
package com.plugin.deliverdd.lib.data.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.plugin.deliverdd.lib.data.dal.MySQLiteHelper;
import com.plugin.deliverdd.lib.data.dal.PositionTable;
import com.plugin.deliverdd.lib.data.route.Route;

import java.util.ArrayList;

public class LocationProvider {
    private SQLiteDatabase _database;
    private MySQLiteHelper _dbHelper;

    public LocationProvider(Context ctx) {
        _dbHelper = MySQLiteHelper.getInstance(ctx);
    }

    /**
     * route is dereferenced for the log line and for its startMessageId, so it must not be null.
     */
    public void AddPosition(Route route, Location location) {
        Log.i(getClass().getName(), "Adding position for route: " + route.getId());
        _database = _dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PositionTable.StartMessageId, route.getStartMessageId());
        // The fix time in epoch milliseconds goes into a real column, and GetPositions reads it
        // back as a long.
        values.put(PositionTable.PositionTimestamp, location.getTime());
        values.put(PositionTable.Latitude, location.getLatitude());
        values.put(PositionTable.Longitude, location.getLongitude());
        values.put(PositionTable.Accuracy, location.getAccuracy());
        // The bearing in degrees is stored in the heading column.
        values.put(PositionTable.Heading, location.getBearing());
        values.put(PositionTable.Speed, location.getSpeed());
        _database.insert(PositionTable.TableName, null, values);
        Log.i(getClass().getName(), "Position Added");
    }

    public ArrayList<Position> GetPositions(Route currentRoute) {
        _database = _dbHelper.getWritableDatabase();
        // Selects only the fixes saved with this route's startMessageId; with no ORDER BY, the
        // query sets no row order.
        String selectQuery = "SELECT * FROM " + PositionTable.TableName
                + " WHERE " + PositionTable.StartMessageId + "=" + currentRoute._startMessageId;

        Cursor cursor = _database.rawQuery(selectQuery, null);

        ArrayList<Position> result = new ArrayList<>();
        // When nothing matches, the cursor starts after the last row and an empty list is
        // returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Position position = new Position();
            // Id and Altitude are not read, so they stay 0 in every returned Position.
            position.StartMessageId  = cursor.getLong(cursor.getColumnIndex(PositionTable.StartMessageId));
            position.Accuracy = cursor.getFloat(cursor.getColumnIndex(PositionTable.Accuracy));
            position.Latitude = cursor.getDouble(cursor.getColumnIndex(PositionTable.Latitude));
            position.Longitude = cursor.getDouble(cursor.getColumnIndex(PositionTable.Longitude));
            position.Speed = cursor.getDouble(cursor.getColumnIndex(PositionTable.Speed));
            position.PositionDate = cursor.getLong(cursor.getColumnIndex(PositionTable.PositionTimestamp));
            position.Heading = cursor.getFloat(cursor.getColumnIndex(PositionTable.Heading));
            result.add(position);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }


}
