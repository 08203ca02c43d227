/*
 * Table and column names for the geofences table, used by MySQLiteHelper to create it and by
 * GeoFenceProvider to read and write rows.
 */
package com.plugin.deliverdd.lib.data.dal;

public class GeoFenceTable {
    public static final String TableName="geofences";

    public static final String Id ="_id";
    public static final String Identifier ="identifier";

    public static final String Latitude ="latitude";
    public static final String Longitude ="longitude";
    public static final String Radius ="radius";
    public static final String Visited ="visited";
}
