/*
 * Plain data holder for one route: the id of its database row, the message that started it, its
 * start and end times, its distance and its calories, with getters, setters and a JSON form.
 * RouteProvider fills the fields from cursor columns and writes them back by id.
 */
package com.plugin.deliverdd.lib.data.route;

import org.json.JSONObject;

public class Route {

	public long getId() {
		return _id;
	}

	public void setId(long id) {
		this._id = id;
	}

	public long _id;
	public long _startMessageId;
	public long _startTime;
	public long _endTime;
	public float _kilometers;
	public double _calories;
	
	public long getStartMessageId() {
		return _startMessageId;
	}
	
	public void setStartMessageId(long startMessageId) {
		this._startMessageId = startMessageId;
	}

	public long getStartTime() {
		return _startTime;
	}

	public void setStartTime(long startTime) {
		this._startTime = startTime;
	}

	public long getEndTime() {
		return _endTime;
	}

	public void setEndTime(long endTime) {
		this._endTime = endTime;
	}	
	
	public float  getKilometers() {
		return _kilometers;
	}

	public void setKilometers(float kil) {
		this._kilometers = kil;
	}

	public double getCalories() {
		return _calories;
	}
	
	public void setCalories(double cal) {
		this._calories = cal;
	}
	
	/**
	 * Returns null rather than a partly filled object when any put fails; org.json rejects NaN or
	 * infinite numbers, so such a calories or kilometers value gives null.
	 */
	public JSONObject toJson() {
		JSONObject json = null;
		
		try
		{
			json = new JSONObject();
			json.put("id", _id);
			json.put("calories", _calories);
			json.put("endTime", _endTime);
			json.put("startTime", _startTime);
			json.put("startMessageId", _startMessageId);
			json.put("kilometers", _kilometers);

		}catch(Exception ex){
			json = null;
		}
		return json;
	}
}
