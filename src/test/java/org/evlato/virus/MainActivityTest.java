package org.evlato.virus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import org.evlato.virus.models.Company;
import org.evlato.virus.models.ConsumerSurvey;
import org.evlato.virus.models.EmployeeSurvey;
import org.evlato.virus.models.SelfSurvey;
import org.evlato.virus.server.AppServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainActivityTest {

    private AppServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new AppServer(0, AppServer.defaultData()).start();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MyPref", 0).edit().putBoolean("firstLaunch", false)
                .putString("server_url", server.url()).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> content() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    interface Check { boolean ok(); }

    private void waitFor(Check check) throws InterruptedException {
        for (int i = 0; i < 200 && !check.ok(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(check.ok());
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void startShowsMapThenNewsWithServerListsAndLinkOpensBrowser() throws Exception {
        assertTrue(content() instanceof TrackFragment);
        activity.findViewById(R.id.tab_news).performClick();
        waitFor(() -> content() instanceof NewsFragment);
        NewsFragment news = (NewsFragment) content();
        assertEquals(2, news.items.size());
        assertEquals(2, news.cities_patients.size());
        activity.openLink(news.items.get(0).link);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://news.example.org/1", started.getDataString());
    }

    @Test
    public void offlineGivesEmptyLists() throws Exception {
        server.stop();
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).edit()
                .putString("server_url", server.url()).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> content() != null);
        activity.findViewById(R.id.tab_news).performClick();
        waitFor(() -> content() instanceof NewsFragment);
        assertTrue(((NewsFragment) content()).items.isEmpty());
    }

    @Test
    public void selfSurveySavedOnceADayFoundAgainAndPosted() throws Exception {
        assertNull(activity.getSelfSurvey(false));
        SelfSurvey s = new SelfSurvey();
        Calendar c = Calendar.getInstance();
        s.str_date = c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
        s.temp = 36.6;
        activity.updateSelfSurvey(s);
        assertNotEquals(-1, s.id);
        s.status = "ok";
        activity.updateSelfSurvey(s);
        SelfSurvey today = activity.getSelfSurvey(true);
        assertEquals(s.id, today.id);
        assertEquals("ok", today.status);
        assertEquals(36.6, today.temp, 0.001);

        s.id = -1;
        s.str_date = "1/1/2000";
        activity.updateSelfSurvey(s);
        assertNull(activity.getSelfSurvey(true));
        assertEquals("1/1/2000", activity.getSelfSurvey(false).str_date);

        activity.postReport(new JSONObject().put("temp", 36.6));
        activity.sendEvent("scanning", null);
        waitFor(() -> server.reports().size() == 1 && server.events().size() == 1);
        JSONObject report = new JSONObject(server.reports().get(0));
        assertEquals(activity.getTvuId(), report.getString("tvuid"));
        assertEquals(36.6, report.getJSONObject("report").getDouble("temp"), 0.001);
        assertEquals("scanning", new JSONObject(server.events().get(0)).getString("name"));
    }

    @Test
    public void businessModeAndCompanyDetails() throws Exception {
        View docTab = activity.findViewById(R.id.tab_documentation);
        assertEquals(View.GONE, docTab.getVisibility());
        activity.updateCompanyDetails(new Company("Acme", "51", "Sales", "Dana"));
        activity.updateCompanyDetails(new Company("Acme2", "52", "Sales", "Dana"));
        Company company = activity.getCompanyDetails();
        assertEquals("Acme2", company.name);
        activity.changeAppMode(true);
        assertTrue(activity.getAppBusinessMode());
        assertEquals(View.VISIBLE, docTab.getVisibility());
        waitFor(() -> content() instanceof SettingsFragment);
        activity.changeAppMode(false);
        assertEquals(View.GONE, docTab.getVisibility());
    }

    @Test
    public void employeeAndConsumerSurveysAddEditCheckOutDeleteExport() throws Exception {
        EmployeeSurvey e = new EmployeeSurvey();
        e.name = "Avi";
        e.employee_id = "123";
        e.tvuid = "scanned";
        e.check_in = System.currentTimeMillis();
        activity.updateEmployeeSurvey(e);
        EmployeeSurvey edit = new EmployeeSurvey();
        edit.id = e.id;
        edit.name = "Avi B";
        edit.employee_id = "123";
        edit.check_in = e.check_in;
        activity.updateEmployeeSurvey(edit);
        ArrayList<EmployeeSurvey> employees = activity.getEmployeeSurveys(true);
        assertEquals(1, employees.size());
        assertEquals("Avi B", employees.get(0).name);
        assertEquals("123", employees.get(0).employee_id);
        assertEquals("scanned", employees.get(0).tvuid);

        ConsumerSurvey old = new ConsumerSurvey();
        old.name = "Yesterday";
        old.check_in = System.currentTimeMillis() - 2 * 86400000L;
        activity.updateConsumerSurvey(old);
        ConsumerSurvey cs = new ConsumerSurvey();
        cs.name = "Rina";
        cs.phone = "0501234567";
        cs.check_in = System.currentTimeMillis();
        activity.updateConsumerSurvey(cs);
        cs.check_out = System.currentTimeMillis();
        activity.updateConsumerSurvey(cs);
        ArrayList<ConsumerSurvey> consumers = activity.getConsumerSurveys(true);
        assertEquals(1, consumers.size());
        assertNotEquals(-1, consumers.get(0).check_out);
        assertEquals(2, activity.getConsumerSurveys(false).size());

        activity.exportSurveys(4);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String csv = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(csv.contains("\"Rina\",\"0501234567\""));
        assertFalse(csv.contains("Yesterday"));

        activity.deleteEmployeeSurvey(e.id);
        activity.deleteConsumerSurvey(cs.id);
        assertTrue(activity.getEmployeeSurveys(true).isEmpty());
        assertTrue(activity.getConsumerSurveys(true).isEmpty());
    }

    @Test
    public void languageChangeSavesLocaleAndLandsOnSettings() throws Exception {
        activity.changeAppLocal("en");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("en", RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0)
                .getString("app_locale", null));
        activity = controller.get();
        waitFor(() -> content() instanceof SettingsFragment);
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity.getResources().getConfiguration().getLayoutDirection());
    }

    @Test
    public void introModesLocationHistoryExportAndDistance() throws Exception {
        activity.loadingIntro(3);
        Intent intro = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals(3, intro.getExtras().getInt("mode"));

        assertNull(activity.getLastLocation());
        activity.saveLocation(31.0, 34.0, 1000L);
        activity.saveLocation(32.5, 35.5, 2000L);
        JSONObject last = activity.getLastLocation();
        assertEquals(32.5, last.getDouble("latitude"), 0);
        assertEquals(35.5, last.getDouble("longitude"), 0);
        activity.export();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("32.5,35.5,2000"));

        // one degree of latitude is about 111.2 km; the height difference adds by Pythagoras
        assertEquals(111195, MainActivity.distance(0, 1, 0, 0, 0, 0), 10);
        assertEquals(500, MainActivity.distance(32, 32, 34, 34, 0, 500), 0.001);
    }
}
