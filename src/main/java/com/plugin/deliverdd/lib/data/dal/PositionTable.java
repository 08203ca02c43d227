/*
 * Table and column names for stored GPS fixes; MySQLiteHelper builds the positions table from them
 * and LocationProvider uses them in inserts and queries that group rows by startMessageId.
 */
package com.plugin.deliverdd.lib.data.dal;

public class PositionTable {

    public static final String TableName="positions";

    public static final String Id ="_id";
    public static final String StartMessageId ="startMessageId";
    public static final String PositionTimestamp ="positionTimestamp";
    public static final String Latitude ="latitude";
    public static final String Longitude ="longitude";
    public static final String Accuracy ="accuracy";
    public static final String Heading ="heading";
    public static final String Speed ="speed";
}
