/*
 * Opens the app's SQLite database file and creates or rebuilds its five tables. Each CREATE and
 * DROP statement is built from the names in the contract classes, so the schema matches their
 * projections. SQLiteOpenHelper calls onCreate the first time the file is opened, and it calls
 * onUpgrade or onDowngrade when the stored version differs from DATABASE_VERSION. Both version
 * paths drop the company table and the three survey tables and then rerun onCreate, so their rows
 * are lost while user_locations is kept. Every CREATE uses IF NOT EXISTS, so onCreate can run
 * again over a table that was not dropped.
 */
package org.evlato.virus.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TrackvirusDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "TrackVirus.db";

    /**
     * Changing this number, up or down, makes SQLiteOpenHelper run onUpgrade or onDowngrade the
     * next time an existing database is opened, which empties the survey and company tables.
     */
    public static final int DATABASE_VERSION = 16;

    /**
     * Each table declares _ID as INTEGER PRIMARY KEY, which SQLite treats as the row id and fills
     * in when an insert leaves it out.
     */
    private static final String SQL_CREATE_USER_LOCATIONS =
            "CREATE TABLE IF NOT EXISTS " + UserLocations.UserLocation.TABLE_NAME + " (" +
                    UserLocations.UserLocation._ID + " INTEGER PRIMARY KEY," +
                    UserLocations.UserLocation.COLUMN_NAME_LAT + " REAL," +
                    UserLocations.UserLocation.COLUMN_NAME_LNG + " REAL," +
                    UserLocations.UserLocation.COLUMN_NAME_TIME + " INTEGER)";

    private static final String SQL_CREATE_COMPANY =
            "CREATE TABLE IF NOT EXISTS " + Company.CompanyDetails.TABLE_NAME + " (" +
                    Company.CompanyDetails._ID + " INTEGER PRIMARY KEY," +
                    Company.CompanyDetails.COLUMN_COMPANY_NAME + " TEXT," +
                    Company.CompanyDetails.COLUMN_COMPANY_ID + " TEXT," +
                    Company.CompanyDetails.COLUMN_COMPANY_DEPARTMENT + " TEXT," +
                    Company.CompanyDetails.COLUMN_COMPANY_EMPLOYEE + " TEXT)";

    /**
     * Symptom flags, temp_history and the check-in and check-out times are INTEGER, temp is REAL
     * and the rest are TEXT. The column order matches Surveys.projectionConsumerSurvey.
     */
    private static final String SQL_CREATE_CONSUMER_SURVEYS =
            "CREATE TABLE IF NOT EXISTS " + Surveys.Consumer.TABLE_NAME + " (" +
                    Surveys.Consumer._ID + " INTEGER PRIMARY KEY," +
                    Surveys.Consumer.COLUMN_NAME + " TEXT," +
                    Surveys.Consumer.COLUMN_TVUID + " TEXT," +
                    Surveys.Consumer.COLUMN_PHONE + " TEXT," +
                    Surveys.Consumer.COLUMN_TEMP_HISTORY + " INTEGER," +
                    Surveys.Consumer.COLUMN_SYMPTOMS + " TEXT," +
                    Surveys.Consumer.COLUMN_PROXIMITY_COVID + " TEXT," +
                    Surveys.Consumer.COLUMN_CHECK_IN + " INTEGER," +
                    Surveys.Consumer.COLUMN_CHECK_OUT + " INTEGER," +
                    Surveys.Consumer.TIRED + " INTEGER," +
                    Surveys.Consumer.DRY_COUGH + " INTEGER," +
                    Surveys.Consumer.PHLEGM + " INTEGER," +
                    Surveys.Consumer.HEADACHE + " INTEGER," +
                    Surveys.Consumer.TROUBLE_BREATHING + " INTEGER," +
                    Surveys.Consumer.JOINT_PAIN + " INTEGER," +
                    Surveys.Consumer.SORE_THROAT + " INTEGER," +
                    Surveys.Consumer.TEMP + " REAL," +
                    Surveys.Consumer.STATUS + " TEXT," +
                    Surveys.Consumer.COVID_TEST + " TEXT)";

    /**
     * Same columns as the consumer table, phone included, with str_date added last as TEXT.
     */
    private static final String SQL_CREATE_SELF_SURVEYS =
            "CREATE TABLE IF NOT EXISTS " + Surveys.Self.TABLE_NAME + " (" +
                    Surveys.Self._ID + " INTEGER PRIMARY KEY," +
                    Surveys.Self.COLUMN_NAME + " TEXT," +
                    Surveys.Self.COLUMN_TVUID + " TEXT," +
                    Surveys.Self.COLUMN_PHONE + " TEXT," +
                    Surveys.Self.COLUMN_TEMP_HISTORY + " INTEGER," +
                    Surveys.Self.COLUMN_SYMPTOMS + " TEXT," +
                    Surveys.Self.COLUMN_PROXIMITY_COVID + " TEXT," +
                    Surveys.Self.COLUMN_CHECK_IN + " INTEGER," +
                    Surveys.Self.COLUMN_CHECK_OUT + " INTEGER," +
                    Surveys.Self.TIRED + " INTEGER," +
                    Surveys.Self.DRY_COUGH + " INTEGER," +
                    Surveys.Self.PHLEGM + " INTEGER," +
                    Surveys.Self.HEADACHE + " INTEGER," +
                    Surveys.Self.TROUBLE_BREATHING + " INTEGER," +
                    Surveys.Self.JOINT_PAIN + " INTEGER," +
                    Surveys.Self.SORE_THROAT + " INTEGER," +
                    Surveys.Self.TEMP + " REAL," +
                    Surveys.Self.STATUS + " TEXT," +
                    Surveys.Self.COVID_TEST + " TEXT," +
                    Surveys.Self.STR_DATE + " TEXT)";

    /**
     * Like the consumer table, but with employee_id TEXT in place of phone.
     */
    private static final String SQL_CREATE_EMPLOYEE_SURVEYS =
            "CREATE TABLE IF NOT EXISTS " + Surveys.Employee.TABLE_NAME + " (" +
                    Surveys.Employee._ID + " INTEGER PRIMARY KEY," +
                    Surveys.Employee.COLUMN_NAME + " TEXT," +
                    Surveys.Employee.COLUMN_TVUID + " TEXT," +
                    Surveys.Employee.COLUMN_EMPLOYEE_ID + " TEXT," +
                    Surveys.Employee.COLUMN_TEMP_HISTORY + " INTEGER," +
                    Surveys.Employee.COLUMN_SYMPTOMS + " TEXT," +
                    Surveys.Employee.COLUMN_PROXIMITY_COVID + " TEXT," +
                    Surveys.Employee.COLUMN_CHECK_IN + " INTEGER," +
                    Surveys.Employee.COLUMN_CHECK_OUT + " INTEGER," +
                    Surveys.Employee.TIRED + " INTEGER," +
                    Surveys.Employee.DRY_COUGH + " INTEGER," +
                    Surveys.Employee.PHLEGM + " INTEGER," +
                    Surveys.Employee.HEADACHE + " INTEGER," +
                    Surveys.Employee.TROUBLE_BREATHING + " INTEGER," +
                    Surveys.Employee.JOINT_PAIN + " INTEGER," +
                    Surveys.Employee.SORE_THROAT + " INTEGER," +
                    Surveys.Employee.TEMP + " REAL," +
                    Surveys.Employee.STATUS + " TEXT," +
                    Surveys.Employee.COVID_TEST + " TEXT)";

    private static final String SQL_DELETE_USER_LOCATIONS =
            "DROP TABLE IF EXISTS " + UserLocations.UserLocation.TABLE_NAME;

    /**
     * IF EXISTS lets these drops run on a database where the table was never created.
     */
    private static final String SQL_DELETE_COMPANY =
            "DROP TABLE IF EXISTS " + Company.CompanyDetails.TABLE_NAME;

    private static final String SQL_DELETE_CONSUMER_SURVEYS =
            "DROP TABLE IF EXISTS " + Surveys.Consumer.TABLE_NAME;

    private static final String SQL_DELETE_SELF_SURVEYS =
            "DROP TABLE IF EXISTS " + Surveys.Self.TABLE_NAME;

    private static final String SQL_DELETE_EMPLOYEE_SURVEYS =
            "DROP TABLE IF EXISTS " + Surveys.Employee.TABLE_NAME;

    /**
     * Passing null as the factory gives default cursors. The file is only opened or created when a
     * readable or writable database is first requested.
     */
    public TrackvirusDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table declares a foreign key, so the creation order carries no dependency.
        db.execSQL(SQL_CREATE_COMPANY);
        db.execSQL(SQL_CREATE_CONSUMER_SURVEYS);
        db.execSQL(SQL_CREATE_SELF_SURVEYS);
        db.execSQL(SQL_CREATE_EMPLOYEE_SURVEYS);
        db.execSQL(SQL_CREATE_USER_LOCATIONS);
    }

    /**
     * Ignores both version numbers: any version change drops company and the three survey tables
     * and recreates them empty. user_locations is not dropped, so its rows survive and the IF NOT
     * EXISTS in onCreate leaves that table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_COMPANY);
        db.execSQL(SQL_DELETE_CONSUMER_SURVEYS);
        db.execSQL(SQL_DELETE_SELF_SURVEYS);
        db.execSQL(SQL_DELETE_EMPLOYEE_SURVEYS);
        // Must run after the drops so the tables come back with the current schema.
        onCreate(db);
    }

    /**
     * Sends a lower stored version through the same drop-and-recreate path; without this override,
     * SQLiteOpenHelper's default throws on a downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
