/*
 * Holds one list entry: an entity number, location and region text, latitude and longitude, date
 * and time strings and comments, plus an optional name and scientific name.
 */
package com.jalnorel.core.data;

public class ListRecord {
	private String _name;
	private String _scientificName;
	private String _location;
	private String _region;
	private String _date;
	private String _time;
	private String _comments;
	private float _latitude;
	private float _longitude;
	private int _entity;
	
	public ListRecord(int entity, String name, String scientificName, String location, String region, float latitude, float longitude, String date, String time, String comments) {
		_entity = entity;
		_name = name;
		_scientificName = scientificName;
		_location = location;
		_region = region;
		_latitude = latitude;
		_longitude = longitude;
		_date = date;
		_time = time;
		_comments = comments;
	}
	
	/**
	 * This constructor leaves the name and scientific name unset, so their getters return null for
	 * such records.
	 */
	public ListRecord(int entity, String location, String region, float latitude, float longitude, String date, String time, String comments) {
		_entity = entity;
		_location = location;
		_region = region;
		_latitude = latitude;
		_longitude = longitude;
		_date = date;
		_time = time;
		_comments = comments;
	}
	
	public int getEntity() { return _entity; }	
	public String getName() { return _name; }
	public String getScientificName() { return _scientificName; }
	public String getLocation() { return _location; }
	public String getRegion() { return _region; }	
	public float getLatitude() { return _latitude; }
	public float getLongitude() { return _longitude; }
	public String getDate() { return _date; }
	public String getTime() { return _time; }
	public String getComments() { return _comments; }	
}
