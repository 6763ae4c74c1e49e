/*
 * Runs MainActivity's default map tab, TrackFragment, under Robolectric against an AppServer that
 * serves five markers and a figures object. setUp builds the server data around the current time
 * in seconds. Tests may grant location and then set a last known GPS fix through setFix before
 * startOnMap builds the activity and waits for the fragment. mapOf reads the fragment's private
 * googleMap field by reflection. tick() moves the main looper 200 ms ahead, which drives the
 * measuring loop between fixes.
 */
package org.evlato.virus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.evlato.virus.models.MarkerItem;
import org.evlato.virus.server.AppServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackFragmentTest {
    /**
     * Seconds in a day; the marker times and now are in seconds, not milliseconds.
     */
    private static final long DAY = 24 * 60 * 60;
    private AppServer server;
    private Application app;
    private long now;
    /**
     * Raised with each fix, so every new fix carries a later time than the one before.
     */
    private long fixTime = 1000;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        now = System.currentTimeMillis() / 1000;
        // The ±600 s around the 5- and 14-day borders keep each marker clearly on one side, so the
        // seconds between setUp and the app's own clock cannot move it into another band. Type 7
        // is the hospital marker; its info counts appear in the info window.
        JSONArray markers = new JSONArray()
                .put(marker("recent", now - 5 * DAY + 600, 1))      // just inside 5 days: high
                .put(marker("week", now - 5 * DAY - 600, 1))        // just past 5 days: medium
                .put(marker("fortnight", now - 14 * DAY + 600, 1))  // just inside 14 days: medium
                .put(marker("old", now - 14 * DAY - 600, 1))        // past 14 days: low
                .put(marker("hospital", now - 30 * DAY, 7)
                        .put("info", new JSONObject().put("lightly", "3").put("deaths", "1")));
        // world_sick 1234567 must show as "1,234,567" and world_recovered 2000 as "2,000".
        JSONObject info = new JSONObject().put("world_sick", 1234567).put("world_recovered", 2000)
                .put("israel_sick", 300).put("israel_recovered", 40).put("quarantine_range", 100);
        server = new AppServer(0, new JSONObject().put("markers", markers).put("info", info).toString().getBytes(StandardCharsets.UTF_8)).start();
        app.getSharedPreferences("MyPref", 0).edit().putBoolean("firstLaunch", false)
                .putString("server_url", server.url()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * endDate is one day after start; the description is the title plus " text", which the
     * info-window check expects.
     */
    private static JSONObject marker(String title, long start, int type) throws Exception {
        return new JSONObject().put("title", title).put("latitude", 31.5).put("longitude", 34.9)
                .put("startDate", start).put("endDate", start + DAY).put("publishedAt", start)
                .put("description", title + " text").put("link", "").put("status", 1).put("type", type);
    }

    private void setFix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(fixTime++);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /**
     * Polls up to 100 times at 50 ms for the first fragment, then runs the looper once more. The
     * cast requires the default tab to be the map.
     */
    private TrackFragment startOnMap(ActivityController<MainActivity> controller) throws Exception {
        MainActivity activity = controller.setup().get();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) break;
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        TrackFragment fragment = (TrackFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(fragment);
        return fragment;
    }

    private static GoogleMap mapOf(TrackFragment fragment) throws Exception {
        // Reflection is used because the fragment exposes no getter for its map.
        Field f = TrackFragment.class.getDeclaredField("googleMap");
        f.setAccessible(true);
        return (GoogleMap) f.get(fragment);
    }

    @Test
    public void mapShowsMarkersByAgeFiguresLegendAndInfoWindow() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setFix(32.5, 35.0);
        TrackFragment fragment = startOnMap(Robolectric.buildActivity(MainActivity.class));
        View root = fragment.getView();
        GoogleMap map = mapOf(fragment);
        assertNotNull(map);

        // The markers are expected in the server's order, so icons[i] matches the i-th marker
        // sent: high, medium, medium, low, hospital.
        List<Marker> markers = map.getMarkers();
        int[] icons = {R.drawable.tv_map_high, R.drawable.tv_map_medium, R.drawable.tv_map_medium,
                R.drawable.tv_map_low, R.drawable.tv_map_hospital};
        assertEquals(icons.length, markers.size());
        for (int i = 0; i < icons.length; i++) {
            MarkerItem item = (MarkerItem) markers.get(i).getTag();
            assertEquals(item.title, icons[i], markers.get(i).getIcon().getResourceId());
            // The marker's title comes from MarkerItem.getTitle(), while its snippet is the raw
            // title field.
            assertEquals(item.getTitle(), markers.get(i).getTitle());
            assertEquals(item.title, markers.get(i).getSnippet());
        }
        assertTrue(map.isMyLocationEnabled());
        // With permission and a fix, the camera centres on the fix (32.5, 35.0) at zoom 8.
        assertEquals(32.5, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(35.0, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(8f, map.getCameraPosition().zoom, 0f);

        assertEquals("1,234,567", ((TextView) root.findViewById(R.id.world_sick_number)).getText().toString());
        assertEquals("2,000", ((TextView) root.findViewById(R.id.world_health_number)).getText().toString());

        // The initial visibility is not fixed; the test only needs one click to change it and a
        // second to restore it.
        View popup = root.findViewById(R.id.info_popup);
        int before = popup.getVisibility();
        root.findViewById(R.id.info_icon).performClick();
        assertTrue(popup.getVisibility() != before);
        root.findViewById(R.id.info_icon).performClick();
        assertEquals(before, popup.getVisibility());

        View window = map.getInfoWindowView(markers.get(4));
        assertEquals("hospital", ((TextView) window.findViewById(R.id.info_window_title)).getText().toString());
        assertEquals("hospital text", ((TextView) window.findViewById(R.id.info_window_description)).getText().toString());
        String counts = ((TextView) window.findViewById(R.id.info_window_counts)).getText().toString();
        // The hospital's counts, 3 light and 1 death, fill exactly two lines.
        assertTrue(counts, counts.contains("3") && counts.contains("1") && counts.split("\n").length == 2);
        // The first marker sends no info, so its window hides the counts view.
        assertEquals(View.GONE, map.getInfoWindowView(markers.get(0)).findViewById(R.id.info_window_counts).getVisibility());
    }

    private void tick() {
        // idleFor runs the delayed tasks due within the next 200 ms; idle then runs whatever those
        // tasks posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void measuringShowsDistanceThenStopAndResets() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setFix(32.0, 34.8);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        TrackFragment fragment = startOnMap(controller);
        TextView text = fragment.getView().findViewById(R.id.measure_text);
        String meter = app.getString(R.string.meter);
        // Before measuring, the text offers a 100-meter measurement.
        String idle = app.getString(R.string.measure) + " 100 " + meter;
        assertEquals(idle, text.getText().toString());

        text.performClick();
        tick();
        // One degree of latitude is about 111195 m (Earth's mean radius 6371 km × π/180), so these
        // fixes lie about 50 m and 150 m north of the start.
        double lat50 = 32.0 + 50 / 111195.0, lat150 = 32.0 + 150 / 111195.0;
        setFix(lat50, 34.8);
        tick();
        // The expected figure comes from the app's own distance formula. The int cast truncates,
        // hence the 49–50 range.
        int d50 = (int) MainActivity.distance(32.0, lat50, 34.8, 34.8, 0, 0);
        assertTrue(d50 >= 49 && d50 <= 50);
        assertEquals(d50 + " " + meter, text.getText().toString());

        setFix(lat150, 34.8);
        tick();
        int d150 = (int) MainActivity.distance(32.0, lat150, 34.8, 34.8, 0, 0);
        // Past 100 m, the text turns into a stop prompt with the distance, shown in colorPrimary.
        assertEquals(app.getString(R.string.stop) + " " + d150 + " " + meter, text.getText().toString());
        assertEquals(app.getResources().getColor(R.color.colorPrimary), text.getCurrentTextColor());

        // restart: the current fix becomes the origin
        fragment.getView().findViewById(R.id.measure_restart).performClick();
        assertEquals(idle, text.getText().toString());
        tick();
        assertEquals("0 " + meter, text.getText().toString());

        // a return to the app keeps measuring
        controller.pause().stop().restart().resume();
        setFix(32.0, 34.8);
        tick();
        assertEquals(app.getString(R.string.stop) + " " + d150 + " " + meter, text.getText().toString());

        // stop: the text is reset and further fixes change nothing
        fragment.getView().findViewById(R.id.measure_stop).performClick();
        setFix(32.0, 34.8);
        tick();
        assertEquals(idle, text.getText().toString());

        // leaving the map tab while measuring ends the loop instead of crashing
        text.performClick();
        tick();
        controller.get().findViewById(R.id.tab_news).performClick();
        tick();
        tick();
    }

    @Test
    public void measuringWithoutPermissionAsksAndMeasuresNothing() throws Exception {
        // No location permission is granted in this test.
        setFix(32.0, 34.8);
        TrackFragment fragment = startOnMap(Robolectric.buildActivity(MainActivity.class));
        TextView text = fragment.getView().findViewById(R.id.measure_text);
        String before = text.getText().toString();
        text.performClick();
        tick();
        // Tapping measure asks for location permission with request code 99.
        assertEquals(99, shadowOf(fragment.getActivity()).getLastRequestedPermission().requestCode);
        // A fix one degree, about 111 km, away must leave the text unchanged.
        setFix(33.0, 34.8);
        tick();
        assertEquals(before, text.getText().toString());
    }
}
