/*
 * Opens the one SQLite database shared by the position, route and geofence providers, and creates
 * its three tables from the column names in the table classes when the database is first made.
 * Callers get the shared helper through getInstance and then a connection through
 * getWritableDatabase, which returns one cached connection until that connection is closed.
 * ClearAll empties positions and routes but leaves geofences in place.
 */
package com.plugin.deliverdd.lib.data.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper  extends SQLiteOpenHelper {
    /**
     * Created by the first getInstance call and kept afterwards, so later calls ignore their
     * Context argument.
     */
    private  static MySQLiteHelper INSTANCE;
    public  static  final String DATABASE_NAME = "Deliverdd.db";
    /**
     * Version passed to SQLiteOpenHelper; raising it makes existing databases go through
     * onUpgrade, whose body is empty.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * Connection cached by getWritableDatabase and onCreate and closed by close.
     */
    private SQLiteDatabase _database;

    public MySQLiteHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static MySQLiteHelper getInstance(Context ctx)
    {
        if(INSTANCE == null)
        {
            INSTANCE = new MySQLiteHelper(ctx);
        }
        return INSTANCE;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Reopens through the base class only when nothing is cached or the cached connection was
        // closed, so providers that call this before every operation share one connection.
        if(_database == null || !_database.isOpen())
        {
            _database = super.getWritableDatabase();
        }
        return _database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Keeps the connection that SQLiteOpenHelper passes in while it creates the database.
        _database = db;
        db.execSQL(getCreatePositionsTableQuery());
        db.execSQL(getCreateRoutesTableQuery());
        db.execSQL(getCreateGeoFenceTableQuery());

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Builds the positions table: an autoincrement _id plus seven not-null columns, with
     * startMessageId as an integer and the timestamp, coordinates, accuracy, heading and speed as
     * reals.
     */
    private String getCreatePositionsTableQuery()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("create table ");
        sb.append(PositionTable.TableName);
        sb.append(" (");

        sb.append(PositionTable.Id);
        sb.append(" integer primary key autoincrement, ");

        sb.append(PositionTable.StartMessageId);
        sb.append(" integer not null, ");

        sb.append(PositionTable.PositionTimestamp);
        sb.append(" real not null , ");

        sb.append(PositionTable.Latitude);
        sb.append(" real not null, ");

        sb.append(PositionTable.Longitude);
        sb.append(" real not null, ");

        sb.append(PositionTable.Accuracy);
        sb.append(" real not null, ");

        sb.append(PositionTable.Heading);
        sb.append(" real not null, ");

        sb.append(PositionTable.Speed);
        sb.append(" real not null);");
        return sb.toString();
    }


    /**
     * Routes require only startMessageId and startTimestamp; stopTimestamp, kilometers and
     * calories may be null.
     */
    private String getCreateRoutesTableQuery()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("create table ");
        sb.append(RouteTable.TableName);
        sb.append(" (");

        sb.append(RouteTable.Id);
        sb.append(" integer primary key autoincrement, ");

        sb.append(RouteTable.StartMessageId);
        sb.append(" integer not null, ");

        sb.append(RouteTable.StartTimestamp);
        sb.append(" real not null , ");

        sb.append(RouteTable.StopTimestamp);
        sb.append(" real null, ");

        sb.append(RouteTable.Kilometers);
        sb.append(" integer null, ");


        sb.append(RouteTable.Calories);
        sb.append(" integer null);");
        return sb.toString();
    }

    /**
     * Geofence columns; visited is an integer column, and GeoFenceProvider reads it back as true
     * only when it equals 1.
     */
    private String getCreateGeoFenceTableQuery()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("create table ");
        sb.append(GeoFenceTable.TableName);
        sb.append(" (");

        sb.append(GeoFenceTable.Id);
        sb.append(" integer primary key autoincrement, ");

        sb.append(GeoFenceTable.Radius);
        sb.append(" integer not null, ");

        sb.append(GeoFenceTable.Identifier);
        sb.append(" integer not null, ");

        sb.append(GeoFenceTable.Latitude);
        sb.append(" real not null , ");

        sb.append(GeoFenceTable.Longitude);
        sb.append(" real null, ");

        sb.append(GeoFenceTable.Visited);
        sb.append(" integer null);");
        return sb.toString();
    }

    /**
     * Deletes every row but keeps the table and its schema.
     */
    private String getClearPositionsQuery()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("delete from ");
        sb.append(PositionTable.TableName);
        sb.append(";");
        return sb.toString();
    }

    private String getClearRoutesQuery()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("delete from ");
        sb.append(RouteTable.TableName);
        sb.append(";");
        return sb.toString();
    }

    @Override
    public synchronized void close() {
        // Closes the cached connection before the base class closes its own.
        _database.close();
        super.close();
    }

    public void ClearAll()
    {
        // The two deletes run as separate statements on the shared connection, so if the second
        // fails, positions is already empty.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(getClearPositionsQuery());
        db.execSQL(getClearRoutesQuery());
    }
}
