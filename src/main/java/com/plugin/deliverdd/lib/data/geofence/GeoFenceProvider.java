/*
 * Stores and loads geofences in the shared SQLite database, mapping each GeoFence field to one
 * column of the geofences table. Every method fetches the connection again from the shared helper
 * before using it, so the methods need no setup beyond construction and may be called in any
 * order. Fences are matched by their identifier, not by the autoincrement row id.
 */
package com.plugin.deliverdd.lib.data.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.plugin.deliverdd.lib.data.dal.GeoFenceTable;
import com.plugin.deliverdd.lib.data.dal.MySQLiteHelper;

import java.util.ArrayList;

public class GeoFenceProvider {
    /**
     * Last connection obtained from the helper; each method reassigns it.
     */
    private SQLiteDatabase _database;
    private MySQLiteHelper _dbHelper;

    public GeoFenceProvider(Context ctx)
    {
        _dbHelper = MySQLiteHelper.getInstance(ctx);
    }

    public void add(GeoFence geoFence)
    {
        Log.i(getClass().getName(), "Adding geofence : " + geoFence.Identifier);
        _database = _dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(GeoFenceTable.Identifier, geoFence.Identifier);
        values.put(GeoFenceTable.Latitude, geoFence.Latitude);
        values.put(GeoFenceTable.Longitude, geoFence.Longitude);
        values.put(GeoFenceTable.Radius, geoFence.Radius);
        // The boolean is bound as 1 or 0 in the integer column, and all() maps 1 back to true.
        values.put(GeoFenceTable.Visited, geoFence.Visited);

        // Adding the same identifier twice creates two rows, because the identifier column has no
        // unique constraint; the insert result is not checked.
        _database.insert(GeoFenceTable.TableName,null,values);
        Log.i(getClass().getName(), "Geofence Added");
    }

    public void update(GeoFence geoFence)
    {
        Log.i(getClass().getName(), "Finished updating geofence with id: " + geoFence.Identifier);
        _database = _dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(GeoFenceTable.Identifier, geoFence.Identifier);
        values.put(GeoFenceTable.Latitude, geoFence.Latitude);
        values.put(GeoFenceTable.Longitude, geoFence.Longitude);
        values.put(GeoFenceTable.Radius, geoFence.Radius);
        values.put(GeoFenceTable.Visited, geoFence.Visited);
        // Updates every row whose identifier equals the fence's; when no row matches, the table is
        // left unchanged and no error is raised.
        _database.update(GeoFenceTable.TableName,values,GeoFenceTable.Identifier + " = "+geoFence.Identifier,null);
        Log.i(getClass().getName(), "Finished updating geofence with id: " + geoFence.Identifier);
    }

    public ArrayList<GeoFence> all()
    {
        _database = _dbHelper.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + GeoFenceTable.TableName;
        Cursor cursor = _database.rawQuery(selectQuery, null);
        ArrayList<GeoFence> geoFences = new ArrayList<GeoFence>();
        // On an empty table the cursor is already after the last row, so the loop is skipped and
        // an empty list is returned.
        cursor.moveToFirst();

        while (cursor.isAfterLast() == false)
        {
            GeoFence geofence = new GeoFence();
            // Column indexes are looked up by name, so the loop does not depend on the column
            // order that SELECT * returns.
            geofence.Identifier = cursor.getLong(cursor.getColumnIndex(GeoFenceTable.Identifier));
            geofence.Radius = cursor.getInt(cursor.getColumnIndex(GeoFenceTable.Radius));
            // Any value other than 1, including a null column, reads as not visited.
            geofence.Visited = (1==cursor.getInt(cursor.getColumnIndex(GeoFenceTable.Visited)));
            geofence.Latitude = cursor.getDouble(cursor.getColumnIndex(GeoFenceTable.Latitude));
            geofence.Longitude = cursor.getDouble(cursor.getColumnIndex(GeoFenceTable.Longitude));
            geoFences.add(geofence);
            cursor.moveToNext();
        }
        cursor.close();

        return geoFences;
    }

    public void clear()
    {
        _database = _dbHelper.getWritableDatabase();
        // A null where-clause deletes every row but keeps the table.
        _database.delete(GeoFenceTable.TableName,null,null);
        Log.i(getClass().getName(), "Geofences Cleared");
    }
}
