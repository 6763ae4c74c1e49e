/*
 * Hosts a six-tab screen and acts as the shared service object its fragments call into for
 * settings, the local SQLite data, sharing and server calls. onCreate applies the saved locale,
 * wires the tabs, then starts one background GET whose result fills the news, markers and info
 * collections on the UI thread; only after that does showTab create fragments, passing them those
 * collections. Location fixes, company details and three survey tables live in the database and
 * are read back as CSV exports, JSON or model objects. Posts to the server run on the same single
 * background thread as the initial load, so they run after it.
 */
package org.evlato.virus;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import org.evlato.virus.data.TrackvirusDbHelper;
import org.evlato.virus.data.UserLocations;
import org.evlato.virus.data.Surveys;
import org.evlato.virus.models.Company;
import org.evlato.virus.models.ConsumerSurvey;
import org.evlato.virus.models.EmployeeSurvey;
import org.evlato.virus.models.EventItem;
import org.evlato.virus.models.MarkerItem;
import org.evlato.virus.models.SelfSurvey;
import org.evlato.virus.models.Survey;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's start: hosts the six screens behind a tab bar, owns the local database and talks to
 * the app's server (MyPref "server_url").
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Each value is also the index into tabs, matching the order of the views built in onCreate.
     */
    public static final int TAB_MAP = 0, TAB_NEWS = 1, TAB_QR = 2, TAB_SURVEY = 3, TAB_DOCUMENTATION = 4, TAB_SETTINGS = 5;
    private static final String KEY_TAB = "current_tab";
    private static final String KEY_BUSINESS_MODE = "appBusinessMode";
    private static final String KEY_TVUID = "tvuid";

    /**
     * One thread, so the data load and every post run one at a time in submission order, never on
     * the UI thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private SharedPreferences pref;
    private TrackvirusDbHelper dbHelper;
    private View loader;
    private View[] tabs;
    /**
     * Kept across a recreate through KEY_TAB in onSaveInstanceState.
     */
    private int currentTab = TAB_MAP;
    /**
     * False until applyServerData runs; while false, showTab only updates tab selection and
     * creates no fragment.
     */
    private boolean dataLoaded = false;

    /**
     * Refilled by applyServerData and handed to NewsFragment; cleared on every apply, so a failed
     * load leaves them empty.
     */
    private final ArrayList<EventItem> news = new ArrayList<>();
    private final ArrayList<EventItem> flights = new ArrayList<>();
    private final ArrayList<EventItem> transportation = new ArrayList<>();
    private final ArrayList<EventItem> cities = new ArrayList<>();
    /**
     * Filled from the server "markers" array and passed with info to TrackFragment.
     */
    private final ArrayList<MarkerItem> markers = new ArrayList<>();
    /**
     * Holds only those of the five figure keys the server sent, each as an Integer.
     */
    private final Map<String, Object> info = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first: it assigns pref, which the business-mode and firstLaunch checks below
        // read, and it sets the locale before the layout is inflated.
        checkAppLocale();
        // Fragments restored after a recreate would lack the data they keep in fields, so none is
        // restored: each show creates a new one.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        dbHelper = new TrackvirusDbHelper(this);
        loader = findViewById(R.id.main_loader);
        tabs = new View[]{findViewById(R.id.tab_map), findViewById(R.id.tab_news), findViewById(R.id.tab_qr),
                findViewById(R.id.tab_survey), findViewById(R.id.tab_documentation), findViewById(R.id.tab_settings)};
        // tab is a final copy of i so each listener keeps its own index.
        for (int i = 0; i < tabs.length; i++) {
            final int tab = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTab(tab);
                }
            });
        }
        // The documentation tab is shown only in business mode.
        tabs[TAB_DOCUMENTATION].setVisibility(getAppBusinessMode() ? View.VISIBLE : View.GONE);
        if (savedInstanceState != null) currentTab = savedInstanceState.getInt(KEY_TAB, TAB_MAP);
        // A survey screen needs an attached window for its popup, so it is never the first content.
        if (currentTab == TAB_SURVEY) currentTab = TAB_MAP;

        // firstLaunch defaults to true, so an unset flag opens the intro in mode 1; nothing here
        // clears it.
        if (pref.getBoolean("firstLaunch", true)) loadingIntro(1);

        showLoader(true);
        // Asynchronous; its UI-thread callback calls showTab(currentTab), which creates the first
        // fragment.
        loadServerData();
        // Runs alongside the load; it returns at once without a location permission.
        storeCurrentLocation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TAB, currentTab);
    }

    @Override
    protected void onDestroy() {
        // Queued tasks still finish; applyServerData checks isFinishing and isDestroyed before
        // touching fragments.
        executor.shutdown();
        dbHelper.close();
        super.onDestroy();
    }

    //apply the saved language, as IntroActivity does
    private void checkAppLocale() {
        // The only place pref is assigned, so every pref read depends on this having run.
        pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Falls back to "he" when no language has been chosen.
        String appLocale = pref.getString("app_locale", "he");
        Locale locale = new Locale(appLocale);
        Configuration config = new Configuration(getResources().getConfiguration());
        Locale.setDefault(locale);
        config.locale = locale;
        // Layout direction follows the locale, so a right-to-left language flips the layout.
        config.setLayoutDirection(locale);
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    private void showTab(int tab) {
        // Without business mode the documentation tab falls back to the map, for restored state as
        // well as clicks.
        if (tab == TAB_DOCUMENTATION && !getAppBusinessMode()) tab = TAB_MAP;
        currentTab = tab;
        // Selection is updated even before data arrives, so the highlighted tab matches
        // currentTab.
        for (int i = 0; i < tabs.length; i++) tabs[i].setSelected(i == tab);
        // applyServerData calls showTab again with the latest currentTab once the data is in.
        if (!dataLoaded) return;
        Fragment fragment;
        switch (tab) {
            case TAB_NEWS:
                fragment = NewsFragment.newInstance(news, flights, transportation, cities);
                break;
            case TAB_QR:
                fragment = new QrFragment();
                break;
            case TAB_SURVEY:
                fragment = new SurveyFragment();
                break;
            case TAB_DOCUMENTATION:
                fragment = new DocumentationFragment();
                break;
            case TAB_SETTINGS:
                fragment = new SettingsFragment();
                break;
            default:
                // TAB_MAP and any unknown index show the map with the current markers and figures.
                fragment = TrackFragment.newInstance(markers, info);
        }
        showLoader(true);
        // A new fragment replaces the old one each time; allowing state loss lets the commit go
        // through after onSaveInstanceState.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    public void showLoader(boolean show) {
        if (loader != null) loader.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void goToSelfReport() {
        showTab(TAB_SURVEY);
    }

    public void loadingIntro(int mode) {
        Intent intent = new Intent(this, IntroActivity.class);
        intent.putExtra("mode", mode);
        startActivity(intent);
    }

    public void changeAppLocale(String appLocale) {
        // commit writes synchronously, so the new language is stored before the activity
        // recreates.
        pref.edit().putString("app_locale", appLocale).commit();
        // Saved by onSaveInstanceState during recreate, so the settings tab reopens in the new
        // language.
        currentTab = TAB_SETTINGS;
        checkAppLocale();
        // onCreate then runs again and checkAppLocale applies the stored language.
        recreate();
    }

    public boolean getAppBusinessMode() {
        return pref.getBoolean(KEY_BUSINESS_MODE, false);
    }

    public void changeAppMode(boolean business) {
        pref.edit().putBoolean(KEY_BUSINESS_MODE, business).apply();
        // Hides or shows the documentation tab at once; showTab(TAB_SETTINGS) then rebuilds the
        // settings screen.
        tabs[TAB_DOCUMENTATION].setVisibility(business ? View.VISIBLE : View.GONE);
        showTab(TAB_SETTINGS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only on request code 99 when the first permission was granted; a denial or empty
        // result does nothing.
        if (requestCode == 99 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            storeCurrentLocation();
            // Rebuilds the map tab so a new TrackFragment is created after the grant.
            if (currentTab == TAB_MAP) showTab(TAB_MAP);
        }
    }

    public void openLink(String link) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    public void sharing() {
        shareText(getString(R.string.app_name), getString(R.string.main_share_text) + " https://org.example/app/");
    }

    public void report() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.main_report_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " 1.31");
        startActivity(Intent.createChooser(intent, getString(R.string.main_report)));
    }

    public void export() {
        StringBuilder csv = new StringBuilder("lat,lng,time\n");
        // Columns 0, 1 and 2 of the projection are read as lat, lng and time, oldest fix first; an
        // empty table shares only the header.
        Cursor c = dbHelper.getReadableDatabase().query(UserLocations.UserLocation.TABLE_NAME, UserLocations.projection,
                null, null, null, null, UserLocations.UserLocation.COLUMN_NAME_TIME + " ASC");
        while (c.moveToNext()) csv.append(c.getDouble(0)).append(',').append(c.getDouble(1)).append(',').append(c.getLong(2)).append('\n');
        c.close();
        shareText(getString(R.string.app_name), csv.toString());
    }

    public void exportSurveys(int type) {
        StringBuilder csv = new StringBuilder();
        // 3 exports employee surveys and 4 consumer surveys, both limited to today's check-ins;
        // any other type shares nothing.
        if (type == 3) {
            csv.append("name,employee_id,tvuid,check_in,check_out,temp,temp_history,symptoms,proximity_covid,status,covid_test\n");
            // The second column holds the employee id for employee rows and the phone for consumer
            // rows.
            for (EmployeeSurvey s : getEmployeeSurveys(true)) csvRow(csv, s, s.employee_id);
        } else if (type == 4) {
            csv.append("name,phone,tvuid,check_in,check_out,temp,temp_history,symptoms,proximity_covid,status,covid_test\n");
            for (ConsumerSurvey s : getConsumerSurveys(true)) csvRow(csv, s, s.phone);
        } else {
            return;
        }
        shareText(getString(R.string.app_name), csv.toString());
    }

    private static void csvRow(StringBuilder csv, Survey s, String key) {
        // Text fields go through csvField; numeric fields are written bare, unquoted.
        csv.append(csvField(s.name)).append(',').append(csvField(key)).append(',').append(csvField(s.tvuid)).append(',')
                .append(s.check_in).append(',').append(s.check_out).append(',').append(s.temp).append(',')
                .append(s.temp_history).append(',').append(csvField(s.symptoms)).append(',').append(s.proximity_covid).append(',')
                .append(csvField(s.status)).append(',').append(csvField(s.covid_test)).append('\n');
    }

    private static String csvField(String value) {
        // A null becomes an empty, unquoted field.
        if (value == null) return "";
        // Quotes are doubled inside quotes, so a"b becomes "a""b" and commas in text stay inside
        // one field.
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    private void shareText(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, subject));
    }

    public String getTvuId() {
        // Created lazily on the first call and then reused, so every request carries the same id
        // for this install.
        String id = pref.getString(KEY_TVUID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes in the background, but the in-memory value is visible to the next call
            // at once.
            pref.edit().putString(KEY_TVUID, id).apply();
        }
        return id;
    }

    public JSONObject getLastLocation() {
        // Newest by time, with the highest _id breaking ties; the limit of 1 returns a single row.
        Cursor c = dbHelper.getReadableDatabase().query(UserLocations.UserLocation.TABLE_NAME, UserLocations.projection,
                null, null, null, null, UserLocations.UserLocation.COLUMN_NAME_TIME + " DESC, " + UserLocations.UserLocation._ID + " DESC", "1");
        try {
            // An empty table gives null.
            if (!c.moveToFirst()) return null;
            JSONObject location = new JSONObject();
            location.put("latitude", c.getDouble(0));
            location.put("longitude", c.getDouble(1));
            return location;
        } catch (Exception e) {
            return null;
        } finally {
            c.close();
        }
    }

    /**
     * Stores the last fix of the fused location client (the one TrackFragment uses) in user_locations
     * when it is newer than every stored fix, so each onCreate does not repeat the same fix.
     */
    private void storeCurrentLocation() {
        // Either the fine or the coarse permission is enough to continue.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.getFusedLocationProviderClient(getBaseContext()).getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // A null last fix is skipped, as is a fix when any stored row has the same
                        // or a later time.
                        if (location != null && DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), UserLocations.UserLocation.TABLE_NAME,
                                UserLocations.UserLocation.COLUMN_NAME_TIME + " >= ?", new String[]{Long.toString(location.getTime())}) == 0) {
                            // Runs on the UI thread, since the listener is registered with this
                            // activity.
                            saveLocation(location.getLatitude(), location.getLongitude(), location.getTime());
                        }
                    }
                });
    }

    /**
     * Package-private; inserts one row without any duplicate check.
     */
    void saveLocation(double lat, double lng, long time) {
        ContentValues values = new ContentValues();
        values.put(UserLocations.UserLocation.COLUMN_NAME_LAT, lat);
        values.put(UserLocations.UserLocation.COLUMN_NAME_LNG, lng);
        values.put(UserLocations.UserLocation.COLUMN_NAME_TIME, time);
        dbHelper.getWritableDatabase().insert(UserLocations.UserLocation.TABLE_NAME, null, values);
    }

    /** Metres between two points (haversine), with the height difference added by Pythagoras. */
    public static double distance(double lat1, double lat2, double lon1, double lon2, double el1, double el2) {
        // Kilometres here; the result is scaled to metres below.
        final int R = 6371; // radius of the earth in km
        double latDistance = Math.toRadians(lat2 - lat1);
        double lonDistance = Math.toRadians(lon2 - lon1);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        // c is the central angle in radians.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // Example: points 0.01 degrees of latitude apart give c of about 0.000174533 and about
        // 1112 m.
        double distance = R * c * 1000;
        double height = el1 - el2;
        // Height difference 100 m with that 1112 m ground distance gives about 1116.5 m.
        return Math.sqrt(Math.pow(distance, 2) + Math.pow(height, 2));
    }

    public Company getCompanyDetails() {
        // Newest row by _id; updateCompanyDetails keeps at most one row anyway.
        Cursor c = dbHelper.getReadableDatabase().query(org.evlato.virus.data.Company.CompanyDetails.TABLE_NAME,
                org.evlato.virus.data.Company.projection, null, null, null, null,
                org.evlato.virus.data.Company.CompanyDetails._ID + " DESC", "1");
        try {
            // Null when no company has been saved.
            if (!c.moveToFirst()) return null;
            return new Company(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
        } finally {
            c.close();
        }
    }

    public void updateCompanyDetails(Company company) {
        ContentValues values = new ContentValues();
        values.put(org.evlato.virus.data.Company.CompanyDetails.COLUMN_COMPANY_NAME, company.name);
        values.put(org.evlato.virus.data.Company.CompanyDetails.COLUMN_COMPANY_ID, company.company_id);
        values.put(org.evlato.virus.data.Company.CompanyDetails.COLUMN_COMPANY_DEPARTMENT, company.department);
        values.put(org.evlato.virus.data.Company.CompanyDetails.COLUMN_COMPANY_EMPLOYEE, company.employee);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // one company only: replace whatever is there
        db.beginTransaction();
        try {
            // An exception in delete or insert skips setTransactionSuccessful, so endTransaction
            // rolls both back.
            db.delete(org.evlato.virus.data.Company.CompanyDetails.TABLE_NAME, null, null);
            db.insert(org.evlato.virus.data.Company.CompanyDetails.TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Fields shared by all three survey tables; callers add their own phone or employee_id column.
     */
    private static ContentValues surveyValues(Survey s) {
        ContentValues v = new ContentValues();
        v.put(Surveys.Base.COLUMN_NAME, s.name);
        v.put(Surveys.Base.COLUMN_TEMP_HISTORY, s.temp_history);
        v.put(Surveys.Base.COLUMN_SYMPTOMS, s.symptoms);
        v.put(Surveys.Base.COLUMN_PROXIMITY_COVID, s.proximity_covid);
        v.put(Surveys.Base.COLUMN_CHECK_IN, s.check_in);
        v.put(Surveys.Base.COLUMN_CHECK_OUT, s.check_out);
        v.put(Surveys.Base.TIRED, s.tired);
        v.put(Surveys.Base.DRY_COUGH, s.dry_cough);
        v.put(Surveys.Base.PHLEGM, s.phlegm);
        v.put(Surveys.Base.HEADACHE, s.headache);
        v.put(Surveys.Base.TROUBLE_BREATHING, s.trouble_breathing);
        v.put(Surveys.Base.JOINT_PAIN, s.joint_pain);
        v.put(Surveys.Base.SORE_THROAT, s.sore_throat);
        v.put(Surveys.Base.TEMP, s.temp);
        v.put(Surveys.Base.STATUS, s.status);
        v.put(Surveys.Base.COVID_TEST, s.covid_test);
        // edits come as new objects without the scanned tvuid: keep the stored one then
        if (s.tvuid != null || s.id == -1) v.put(Surveys.Base.COLUMN_TVUID, s.tvuid);
        // A new survey with a null tvuid stores null; an edited one with a null tvuid keeps the
        // stored value.
        return v;
    }

    /** Reads the columns shared by the projections (0 _id ... 18 covid_test; 3 is phone or employee_id). */
    private static void readSurvey(Cursor c, Survey s) {
        // Index-based: every survey projection must keep this column order.
        s.id = c.getInt(0);
        s.name = c.getString(1);
        s.tvuid = c.getString(2);
        // Column 3 is skipped here; each caller reads it into its own field.
        s.temp_history = c.getInt(4);
        s.symptoms = c.getString(5);
        s.proximity_covid = c.getInt(6);
        s.check_in = c.getLong(7);
        s.check_out = c.getLong(8);
        s.tired = c.getInt(9);
        s.dry_cough = c.getInt(10);
        s.phlegm = c.getInt(11);
        s.headache = c.getInt(12);
        s.trouble_breathing = c.getInt(13);
        s.joint_pain = c.getInt(14);
        s.sore_throat = c.getInt(15);
        s.temp = c.getDouble(16);
        s.status = c.getString(17);
        s.covid_test = c.getString(18);
    }

    private int saveSurvey(String table, Survey s, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // -1 marks a survey not yet stored.
        if (s.id == -1) {
            // The new row id is written back, so a second save updates that row; an insert that
            // returns -1 leaves id at -1.
            s.id = (int) db.insert(table, null, values);
        } else {
            // Matches by _id; an id with no row updates nothing.
            db.update(table, values, Surveys.Base._ID + " = ?", new String[]{String.valueOf(s.id)});
        }
        return s.id;
    }

    private Cursor querySurveys(String table, String[] projection, boolean daily) {
        String selection = null;
        String[] args = null;
        if (daily) {
            // Start of today in local time.
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            Calendar end = (Calendar) start.clone();
            // Midnight of the next day, so the range covers exactly one local calendar day.
            end.add(Calendar.DAY_OF_MONTH, 1);
            // Half-open range: a check-in at the next midnight belongs to tomorrow.
            selection = Surveys.Base.COLUMN_CHECK_IN + " >= ? AND " + Surveys.Base.COLUMN_CHECK_IN + " < ?";
            args = new String[]{String.valueOf(start.getTimeInMillis()), String.valueOf(end.getTimeInMillis())};
        }
        // Oldest check-in first; without daily, every row is returned.
        return dbHelper.getReadableDatabase().query(table, projection, selection, args, null, null, Surveys.Base.COLUMN_CHECK_IN + " ASC");
    }

    public SelfSurvey getSelfSurvey(boolean today) {
        // Reads only the newest self survey by _id, whatever its date.
        Cursor c = dbHelper.getReadableDatabase().query(Surveys.Self.TABLE_NAME, Surveys.projectionSelfSurvey,
                null, null, null, null, Surveys.Self._ID + " DESC", "1");
        try {
            if (!c.moveToFirst()) return null;
            SelfSurvey s = new SelfSurvey();
            readSurvey(c, s);
            s.phone = c.getString(3);
            // Column 19 holds the date string used for the today check.
            s.str_date = c.getString(19);
            if (today) {
                Calendar calendar = Calendar.getInstance();
                // Built without zero padding, like "d/M/yyyy", so day 5 of month 3 gives "5/3/"
                // followed by the year.
                String currDate = calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
                // The stored string must match exactly; an older survey gives null.
                if (!currDate.equals(s.str_date)) return null;
            }
            return s;
        } finally {
            c.close();
        }
    }

    public void updateSelfSurvey(SelfSurvey survey) {
        ContentValues values = surveyValues(survey);
        values.put(Surveys.Self.COLUMN_PHONE, survey.phone);
        values.put(Surveys.Self.STR_DATE, survey.str_date);
        // The id returned by saveSurvey is ignored; the survey object already carries it.
        saveSurvey(Surveys.Self.TABLE_NAME, survey, values);
    }

    public ArrayList<EmployeeSurvey> getEmployeeSurveys(boolean daily) {
        ArrayList<EmployeeSurvey> list = new ArrayList<>();
        Cursor c = querySurveys(Surveys.Employee.TABLE_NAME, Surveys.projectionEmployeeSurvey, daily);
        while (c.moveToNext()) {
            EmployeeSurvey s = new EmployeeSurvey();
            readSurvey(c, s);
            // Column 3 is employee_id in this projection.
            s.employee_id = c.getString(3);
            list.add(s);
        }
        c.close();
        return list;
    }

    public ArrayList<ConsumerSurvey> getConsumerSurveys(boolean daily) {
        ArrayList<ConsumerSurvey> list = new ArrayList<>();
        Cursor c = querySurveys(Surveys.Consumer.TABLE_NAME, Surveys.projectionConsumerSurvey, daily);
        while (c.moveToNext()) {
            ConsumerSurvey s = new ConsumerSurvey();
            readSurvey(c, s);
            // Column 3 is phone in this projection.
            s.phone = c.getString(3);
            list.add(s);
        }
        c.close();
        return list;
    }

    public void updateEmployeeSurvey(EmployeeSurvey survey) {
        ContentValues values = surveyValues(survey);
        values.put(Surveys.Employee.COLUMN_EMPLOYEE_ID, survey.employee_id);
        saveSurvey(Surveys.Employee.TABLE_NAME, survey, values);
    }

    public void updateConsumerSurvey(ConsumerSurvey survey) {
        ContentValues values = surveyValues(survey);
        values.put(Surveys.Consumer.COLUMN_PHONE, survey.phone);
        saveSurvey(Surveys.Consumer.TABLE_NAME, survey, values);
    }

    public void deleteEmployeeSurvey(int id) {
        // Deleting an id with no row removes nothing and raises no error.
        dbHelper.getWritableDatabase().delete(Surveys.Employee.TABLE_NAME, Surveys.Employee._ID + " = ?", new String[]{String.valueOf(id)});
    }

    public void deleteConsumerSurvey(int id) {
        dbHelper.getWritableDatabase().delete(Surveys.Consumer.TABLE_NAME, Surveys.Consumer._ID + " = ?", new String[]{String.valueOf(id)});
    }

    private String serverUrl() {
        // The default comes from resources when no server_url is stored.
        String url = pref.getString("server_url", getString(R.string.server_url_default));
        // Removes one trailing slash, so appending "/data" gives a single separator.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** One GET of the lists, markers and figures; offline the lists stay empty. */
    private void loadServerData() {
        // Built on the UI thread before queuing, from the URL stored at that moment.
        final String url = serverUrl() + "/data";
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject data = null;
                try {
                    // Any network, HTTP-status or JSON error leaves data null.
                    data = new JSONObject(request("GET", url, null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A final copy is needed for the inner Runnable.
                final JSONObject result = data;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Also runs with null, so the screen still leaves the waiting state when
                        // offline.
                        applyServerData(result);
                    }
                });
            }
        });
    }

    private void applyServerData(JSONObject data) {
        // All collections are cleared first, so a reload never mixes old and new items.
        news.clear();
        flights.clear();
        transportation.clear();
        cities.clear();
        markers.clear();
        info.clear();
        if (data != null) {
            readEvents(data.optJSONArray("news"), news);
            readEvents(data.optJSONArray("flights"), flights);
            readEvents(data.optJSONArray("transportation"), transportation);
            readEvents(data.optJSONArray("cities"), cities);
            JSONArray m = data.optJSONArray("markers");
            // The null check in the loop condition skips a missing array; non-object entries are
            // skipped.
            for (int i = 0; m != null && i < m.length(); i++) {
                JSONObject o = m.optJSONObject(i);
                if (o != null) markers.add(new MarkerItem(o));
            }
            JSONObject figures = data.optJSONObject("info");
            // Only these five figures are copied; other keys in "info" are ignored.
            String[] keys = {"world_sick", "world_recovered", "israel_sick", "israel_recovered", "quarantine_range"};
            for (String key : keys) {
                // optInt gives 0 for a present but non-numeric value.
                if (figures != null && figures.has(key)) info.put(key, Integer.valueOf(figures.optInt(key)));
            }
        }
        // Set even after a failed load, so tabs then show empty data.
        dataLoaded = true;
        // The callback can arrive after the activity has finished; no fragment is committed then.
        if (isFinishing() || isDestroyed()) return;
        showTab(currentTab);
    }

    private static void readEvents(JSONArray array, ArrayList<EventItem> into) {
        // A null array adds nothing.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) into.add(new EventItem(o));
        }
    }

    public void postReport(JSONObject report) {
        JSONObject body = new JSONObject();
        try {
            body.put("tvuid", getTvuId());
            // JSONObject.NULL keeps the "report" key present with a JSON null.
            body.put("report", report == null ? JSONObject.NULL : report);
        } catch (Exception e) {
            // A JSON error drops the report without sending anything.
            return;
        }
        post("/report", body);
    }

    public void sendEvent(String name, String value) {
        JSONObject body = new JSONObject();
        try {
            body.put("tvuid", getTvuId());
            body.put("name", name);
            body.put("value", value == null ? JSONObject.NULL : value);
        } catch (Exception e) {
            return;
        }
        post("/event", body);
    }

    private void post(String path, final JSONObject body) {
        // The URL is fixed when the post is queued, not when it runs.
        final String url = serverUrl() + path;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fire and forget: the response body is discarded and errors are only printed.
                    request("POST", url, body.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static String request(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Connect timeout 5 s and read timeout 10 s, so a dead server fails the load instead
            // of hanging the thread.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (body != null) {
                // Only a non-null body turns the request into one with output.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 throws: 204 passes, 304 and 404 throw.
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code + " for " + url);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) buffer.write(chunk, 0, n);
            in.close();
            // Reads the whole response in 4096-byte chunks, then decodes it as UTF-8.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
