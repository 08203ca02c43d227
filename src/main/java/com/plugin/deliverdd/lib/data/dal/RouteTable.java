/*
 * Table and column names for the routes table, which MySQLiteHelper creates and clears; it shares
 * the startMessageId column name with positions.
 */
package com.plugin.deliverdd.lib.data.dal;

public class RouteTable {
    public static final String TableName="routes";

    public static final String Id ="_id";
    public static final String StartMessageId ="startMessageId";
    public static final String StartTimestamp ="startTimestamp";
    public static final String StopTimestamp ="stopTimestamp";
    public static final String Kilometers ="kilometers";
    public static final String Calories ="calories";
}
