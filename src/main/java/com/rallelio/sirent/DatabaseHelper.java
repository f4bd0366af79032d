/*
 * Defines the local SQLite cache the app keeps: six tables whose table and column names are public
 * constants, so other classes can build queries and ContentValues from the same strings.
 * SQLiteOpenHelper calls onCreate the first time the database file is opened for reading or
 * writing. It calls onUpgrade when the version passed to the constructor is higher than the one
 * stored in the file. Every column except the CurrentUsage row id is TEXT, so callers store
 * numbers, dates and coordinates as strings and convert them when reading back. The upgrade path
 * keeps no data: it drops all six tables and recreates them empty.
 */
package com.rallelio.sirent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Database properties
     */
    public static final String DATABASE_NAME = "SiReNTDB";
    /**
     * Table names; each appears in one CREATE statement and in the drop list of onUpgrade, so a
     * new table must be added in both places.
     */
    public static final String CURRENTUSAGE_TABLE = "CurrentUsage";
    public static final String STATUSALERT_TABLE = "StatusAlert";

    /**
     * COL_ID is shared: it is the autoincrement integer key of CurrentUsage but a TEXT primary key
     * in PSI, Sensors and StatusAlert, where callers supply the value.
     */
    public static final String COL_ID = "Id";
    public static final String COL_TIMEFRAME = "TimeFrame";
    public static final String COL_STARTTIME = "StartTime";
    public static final String COL_SUBJECT = "Subject";
    public static final String COL_DESCRIPTION = "Description";
    public static final String COL_ENDTIME = "EndTime";
    public static final String COL_SEVERITY = "Severity";

    /**
     * Columns of CurrentUsage, whose rows are keyed only by the autoincrement Id, so inserting the
     * same data twice gives two rows.
     */
    public static final String COL_USERID = "UserId";
    public static final String COL_CONTRACTNAME = "ContractName";
    public static final String COL_EFFECTIVEDATE = "EffectiveDate";
    public static final String COL_EXPIRYDATE = "ExpiryDate";
    public static final String COL_TOTALUSAGE = "TotalUsage";
    /**
     * Limit is an SQL keyword, which is why every CREATE statement below wraps identifiers in
     * backticks; any raw query naming this column needs the same quoting.
     */
    public static final String COL_LIMIT = "Limit";
    public static final String COL_REMAININGDAYS = "RemainingDays";

    /**
     * Columns of the Statement table, whose primary key is InvoiceNo rather than Id, so a second
     * row with an existing invoice number is rejected by the key constraint.
     */
    public static final String COL_INVOICENO = "InvoiceNo";
    public static final String COL_CHARGEMONTH = "ChargeMonth";
    public static final String COL_AMOUNTPAYABLE = "AmtPayable";
    public static final String COL_DUEDATE = "DueDate";
    public static final String COL_STATUS = "Status";
    public static final String COL_SUBSCRIPTIONS = "Subscriptions";
    public static final String COL_INVOICETYPE = "InvoiceType";
    public static final String COL_DATEPAID = "DatePaid";
    public static final String STATEMENT_TABLE = "Statement";

    /**
     * Sensors columns; Latitude and Longitude are also reused by the Weather table, while the
     * Coordinate_ columns belong to Sensors only.
     */
    public static final String SENSORS_TABLE = "Sensors";
    public static final String COL_LOCATION = "Location";
    public static final String COL_HEALTH = "Health";
    public static final String COL_LATITUDE = "Latitude";
    public static final String COL_LONGITUDE = "Longitude";
    public static final String COL_COORD_LAT = "Coordinate_Latitude";
    public static final String COL_COORD_LON = "Coordinate_Longitude";
    public static final String COL_COORD_ELHT = "Coordinate_Ellipsoidalht";
    public static final String COL_COORD_X = "Coordinate_X";
    public static final String COL_COORD_Y = "Coordinate_Y";
    public static final String COL_COORD_Z = "Coordinate_Z";
    public static final String COL_COORD_EA = "Coordinate_Easting";
    public static final String COL_COORD_NR = "Coordinate_Northing";
    public static final String COL_GNSS_R = "GNSS_Receiver";
    public static final String COL_GNSS_A = "GNSS_Antenna";
    public static final String COL_IGS_CODE = "IGS_Code";
    public static final String COL_ANTENNA_H = "Antenna_Height";
    public static final String COL_MEASURE_UP_TO = "Measured_Up_To";
    public static final String COL_ANTENNA_INSTALLED_ON = "Antenna_Installed_On";
    public static final String COL_LAST_UPDATED = "Last_Updated";

    /**
     * The PSI table and its value column share the same string, so a query must keep table and
     * column roles apart by position, not by name.
     */
    public static final String PSI_TABLE = "PSI";
    public static final String COL_PSI = "PSI";

    /**
     * Weather rows are keyed by Name, so each forecast area name can appear in only one row.
     */
    public static final String WEATHER_TABLE = "Weather";
    public static final String COL_NAME = "Name";
    public static final String COL_ICON = "Icon";
    public static final String COL_FORECAST = "Forecast";

    /**
     * Table creation statements
     */
    private static final String CREATE_USAGE_TABLE =
            "CREATE TABLE " +
                    "`" + CURRENTUSAGE_TABLE + "` ( " +
                    "`" + COL_ID + "` " + "INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "`" + COL_USERID + "` " + "TEXT, " +
                    "`" + COL_CONTRACTNAME + "` " + "TEXT, " +
                    "`" + COL_EFFECTIVEDATE + "` " + "TEXT, " +
                    "`" + COL_EXPIRYDATE + "` " + "TEXT, " +
                    "`" + COL_TOTALUSAGE + "` " + "TEXT, " +
                    "`" + COL_LIMIT + "` " + "TEXT, " +
                    "`" + COL_REMAININGDAYS + "` " + "TEXT " +
                    ")";

    /**
     * From here on every table declares a TEXT primary key, so the caller's value decides row
     * identity and a repeated key cannot be inserted twice.
     */
    private static final String CREATE_PSI_TABLE =
            "CREATE TABLE " +
                    "`" + PSI_TABLE + "` ( " +
                    "`" + COL_ID + "` " + "TEXT, " +
                    "`" + COL_PSI + "` " + "TEXT, " +
                    "PRIMARY KEY(`" + COL_ID + "`) " +
                    ")";

    /**
     * Sensors has the widest row: twenty TEXT columns keyed by Id.
     */
    private static final String CREATE_SENSORS_TABLE =
            "CREATE TABLE " +
                    "`" + SENSORS_TABLE + "` ( " +
                    "`" + COL_ID + "` " + "TEXT, " +
                    "`" + COL_LOCATION + "` " + "TEXT, " +
                    "`" + COL_HEALTH + "` " + "TEXT, " +
                    "`" + COL_LATITUDE + "` " + "TEXT, " +
                    "`" + COL_LONGITUDE + "` " + "TEXT, " +
                    "`" + COL_COORD_LAT + "` " + "TEXT, " +
                    "`" + COL_COORD_LON + "` " + "TEXT, " +
                    "`" + COL_COORD_ELHT + "` " + "TEXT, " +
                    "`" + COL_COORD_X + "` " + "TEXT, " +
                    "`" + COL_COORD_Y + "` " + "TEXT, " +
                    "`" + COL_COORD_Z + "` " + "TEXT, " +
                    "`" + COL_COORD_EA + "` " + "TEXT, " +
                    "`" + COL_COORD_NR + "` " + "TEXT, " +
                    "`" + COL_GNSS_R + "` " + "TEXT, " +
                    "`" + COL_GNSS_A + "` " + "TEXT, " +
                    "`" + COL_IGS_CODE + "` " + "TEXT, " +
                    "`" + COL_ANTENNA_H + "` " + "TEXT, " +
                    "`" + COL_MEASURE_UP_TO + "` " + "TEXT, " +
                    "`" + COL_ANTENNA_INSTALLED_ON + "` " + "TEXT, " +
                    "`" + COL_LAST_UPDATED + "` " + "TEXT, " +
                    "PRIMARY KEY(`" + COL_ID + "`) " +
                    ")";

    private static final String CREATE_STATEMENT_TABLE =
            "CREATE TABLE " +
                    "`" + STATEMENT_TABLE + "` ( " +
                    "`" + COL_INVOICENO + "` " + "TEXT, " +
                    "`" + COL_CHARGEMONTH + "` " + "TEXT, " +
                    "`" + COL_AMOUNTPAYABLE + "` " + "TEXT, " +
                    "`" + COL_DUEDATE + "` " + "TEXT, " +
                    "`" + COL_STATUS + "` " + "TEXT, " +
                    "`" + COL_SUBSCRIPTIONS + "` " + "TEXT, " +
                    "`" + COL_INVOICETYPE + "` " + "TEXT, " +
                    "`" + COL_DATEPAID + "` " + "TEXT, " +
                    "PRIMARY KEY(`" + COL_INVOICENO + "`) " +
                    ")";

    private static final String CREATE_STATUSALERT_TABLE =
            "CREATE TABLE " +
                    "`" + STATUSALERT_TABLE + "` ( " +
                    "`" + COL_ID + "` " + "TEXT, " +
                    "`" + COL_TIMEFRAME + "` " + "TEXT, " +
                    "`" + COL_STARTTIME + "` " + "TEXT, " +
                    "`" + COL_SUBJECT + "` " + "TEXT, " +
                    "`" + COL_DESCRIPTION + "` " + "TEXT, " +
                    "`" + COL_ENDTIME + "` " + "TEXT, " +
                    "`" + COL_SEVERITY + "` " + "TEXT, " +
                    "PRIMARY KEY(`" + COL_ID + "`) " +
                    ")";

    private static final String CREATE_WEATHER_TABLE =
            "CREATE TABLE " +
                    "`" + WEATHER_TABLE + "` ( " +
                    "`" + COL_NAME + "` " + "TEXT, " +
                    "`" + COL_LATITUDE + "` " + "TEXT, " +
                    "`" + COL_LONGITUDE + "` " + "TEXT, " +
                    "`" + COL_ICON + "` " + "TEXT, " +
                    "`" + COL_FORECAST + "` " + "TEXT, " +
                    "PRIMARY KEY(`" + COL_NAME + "`) " +
                    ")";

    /**
     * Fixes the file name and schema version 1 and passes no CursorFactory; raising this version
     * number is the only thing that makes installed copies run onUpgrade and pick up changed
     * CREATE strings.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    /**
     * Runs once, when the file has no schema yet; SQLiteOpenHelper wraps it in a transaction, so
     * if any CREATE throws, none of the six tables is kept and the next open tries again. Each
     * step logs under the tag track with the constant's name, not the SQL.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_USAGE_TABLE);
        Log.i("track", "created " + "CREATE_USAGE_TABLE");

        db.execSQL(CREATE_PSI_TABLE);
        Log.i("track", "created " + "CREATE_PSI_TABLE");

        db.execSQL(CREATE_SENSORS_TABLE);
        Log.i("track", "created " + "CREATE_SENSORS_TABLE");

        db.execSQL(CREATE_STATEMENT_TABLE);
        Log.i("track", "created " + "CREATE_STATEMENT_TABLE");

        db.execSQL(CREATE_STATUSALERT_TABLE);
        Log.i("track", "created " + "CREATE_STATUSALERT_TABLE");

        db.execSQL(CREATE_WEATHER_TABLE);
        Log.i("track", "created " + "CREATE_WEATHER_TABLE");
    }

    /**
     * Drops every table with IF EXISTS, so a table absent from an older file does not abort the
     * loop, then rebuilds all of them through onCreate. oldVersion and newVersion are ignored, so
     * every upgrade behaves the same and all cached rows are lost.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : new String[]{CURRENTUSAGE_TABLE, PSI_TABLE, SENSORS_TABLE, STATEMENT_TABLE, STATUSALERT_TABLE, WEATHER_TABLE}) {
            db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
        }
        onCreate(db);
    }
}
