/*
 * Reads and writes route rows in a SQLite table through a shared helper instance. startRoute
 * inserts a row with the start message id and the current time, and finishRoute stamps the stop
 * time on it; update rewrites the times, distance and calories by row id. Lookups build SQL
 * strings and turn the first cursor row into a Route through CreateRoute, giving null when no row
 * matches.
 */
package com.plugin.deliverdd.lib.data.route;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.util.Log;

import com.plugin.deliverdd.lib.data.dal.MySQLiteHelper;
import com.plugin.deliverdd.lib.data.dal.RouteTable;

import java.util.ArrayList;
import java.util.Date;

public class RouteProvider {

	private MySQLiteHelper _dbHelper;
	/**
	 * Each database method sets this again from the helper before using it, so no call relies on a
	 * value left by an earlier one.
	 */
	private SQLiteDatabase _database;
		
	public RouteProvider(Context context){
        this._dbHelper = MySQLiteHelper.getInstance(context);
	}

	/**
	 * Returns null when no row has this start message id; if several rows do, only the first row
	 * the cursor returns is read.
	 */
	public Route getRoute(int startMessageId) {
		Log("Getting route for start message: " + startMessageId);
		String query = "SELECT * FROM " + RouteTable.TableName + " WHERE startMessageId = " + startMessageId;
		return this.QuerySingleRoute(query);
	}
	
	public ArrayList<Route> GetAllRoutes(){
		_database = _dbHelper.getWritableDatabase();
		String query = "SELECT * FROM " + RouteTable.TableName;
		Cursor c = _database.rawQuery(query, null);
		ArrayList<Route> listResponse = new ArrayList<Route>();
		// On an empty table moveToFirst leaves the cursor past the last row, so the loop is
		// skipped and an empty list is returned.
		c.moveToFirst();
		while (!c.isAfterLast()){
			Route route = new Route();
			route._id = c.getLong(c.getColumnIndex(RouteTable.Id));
			route._calories = c.getDouble(c.getColumnIndex(RouteTable.Calories));
			route._kilometers = c.getFloat(c.getColumnIndex(RouteTable.Kilometers));
			route._startTime = c.getLong(c.getColumnIndex(RouteTable.StartTimestamp));
			route._endTime = c.getLong(c.getColumnIndex(RouteTable.StopTimestamp));
			route._startMessageId = c.getLong(c.getColumnIndex(RouteTable.StartMessageId));
			listResponse.add(route);
			
			c.moveToNext();
		}
		c.close();
		return listResponse;
	}
	
	public Route startRoute(long startMessageId) {
		Log.i(getClass().getName(), "Starting route for start message: " + startMessageId);

		_database = _dbHelper.getWritableDatabase();
		long milliseconds = new Date().getTime();
		
		ContentValues cv = new ContentValues();
		cv.put(RouteTable.StartMessageId, startMessageId);
		cv.put(RouteTable.StartTimestamp, milliseconds);

		// insert gives the new row id, or -1 if the insert fails, and that value becomes the route
		// id; kilometers, calories and end time stay zero in the returned object.
		long newId = _database.insert(RouteTable.TableName, null,cv);
		
		Route route = new Route();
		route.setStartMessageId(startMessageId);
		route.setStartTime(milliseconds);
		route.setId(newId);
		Log.i(this.getClass().getName(), "Returning new route with id: " + newId);
		return route;
	}

	public void finishRoute(Route route) {
		Log.i(getClass().getName(), "Finishing route with id: " + route.getId());
		
		_database = _dbHelper.getWritableDatabase();
		long milliseconds = new Date().getTime();
		
		ContentValues cv = new ContentValues();
		cv.put(RouteTable.StopTimestamp, milliseconds);
		
		// Rows are matched by start message id rather than by _id, so every row that shares that
		// start message id gets the same stop time.
		_database.update(RouteTable.TableName, cv, "startMessageId = " + route.getStartMessageId(), null);
		route.setEndTime(milliseconds);
		Log.i(getClass().getName(), "Route with id: " + route.getId() + " finished");
	}
	
	public void update(Route route) {
		Log.i(this.getClass().getName(), "Updating route with id: " + route.getId());
		try {
			
			_database = _dbHelper.getWritableDatabase();
			
			ContentValues cv = new ContentValues();
			cv.put(RouteTable.StartTimestamp, route.getStartTime());
			cv.put(RouteTable.StopTimestamp, route.getEndTime());
			cv.put(RouteTable.Kilometers, route.getKilometers());
			cv.put(RouteTable.Calories, route.getCalories());
			
			// The start message id is not among the written columns, so this method cannot change
			// it.
			_database.update(RouteTable.TableName, cv, "_id = " + route.getId(), null);
		} catch(Exception ex) {
			Log.i(this.getClass().getName(), "Error Updating route");
		}
		Log.i(this.getClass().getName(), "Finished updating route with id: " + route.getId());
	}

	public Route getUnfinishedRoute() {
		Log.i(this.getClass().getName(), "Getting unfinished route");
		// Sorting by _id descending puts the most recently inserted row first, and
		// QuerySingleRoute reads only that row, or returns null on an empty table.
		String query = "SELECT * FROM " + RouteTable.TableName + " ORDER BY _id desc";
		Route route = this.QuerySingleRoute(query);
		if(route == null) {
			Log.i(this.getClass().getName(), "No unfinshed route found");
		}else {
			Log.i(this.getClass().getName(), "Unfinshed route found with id: " + route.getId());
		}
		return route;
	}

	private Route QuerySingleRoute(String query){
		Route responseRoute = null;
		_database = _dbHelper.getWritableDatabase();
		Cursor c = _database.rawQuery(query, null);
		// This must come before CreateRoute, which reads the current row and never moves the
		// cursor itself.
		c.moveToFirst();
		responseRoute = this.CreateRoute(c);
		c.close();
	
		return responseRoute;
	}
	
	@Nullable
	private Route CreateRoute(Cursor c){
		Route route = null;
		// An empty result gives null; otherwise each column is read from the cursor's current row.
		if (c != null && c.getCount() == 0){
			return route;
		}
		try{
			route = new Route();
			route.setStartTime(c.getLong(c.getColumnIndex(RouteTable.StartTimestamp)));
			route.setEndTime(c.getLong(c.getColumnIndex(RouteTable.StopTimestamp)));
			route.setStartMessageId(c.getLong(c.getColumnIndex(RouteTable.StartMessageId)));
			route.setId(c.getLong(c.getColumnIndex(RouteTable.Id)));
			route.setKilometers(c.getFloat(c.getColumnIndex(RouteTable.Kilometers)));
			route.setCalories(c.getDouble(c.getColumnIndex(RouteTable.Calories)));

		}catch(Exception ex){
			Log.e(this.getClass().getName(), "Error reading cursor", ex);
			// A failed column read is logged with its stack trace and then rethrown to the caller.
			throw ex;
		} 
		return route;
	}
	
	private void Log(String message){
		Log.i(getClass().getName(), message );
	}
}
