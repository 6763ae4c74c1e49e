/*
 * End-to-end Robolectric tests of MainActivity against a local AppServer loaded with its default
 * data. Each test starts with firstLaunch off and server_url pointing at that server, so the
 * activity opens straight onto its content fragment. The tests click tabs and views found by id
 * and fill in popups. They then read results back from the fragments, the activity's stored
 * surveys, the reports the server received and the text of share intents. Loads finish
 * asynchronously, so waitFor polls a condition while draining the main looper, and open, popup and
 * firstRow idle the looper before they read any views.
 */
package org.evlato.virus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.evlato.virus.models.ConsumerSurvey;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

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
        // Preferences are committed before the activity is built, so its first start already sees
        // firstLaunch off and the server's url.
        app.getSharedPreferences("MyPref", 0).edit().putBoolean("firstLaunch", false)
                .putString("server_url", server.url()).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits until some fragment fills the container, so every test begins from a loaded
        // screen.
        waitFor(() -> content() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    interface Check { boolean ok(); }

    /**
     * Polls up to 200 times at 25 ms each, about five seconds in all, and idles the main looper
     * after each sleep so that posted results get delivered. The final assertion fails the test if
     * the condition never held.
     */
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
        // Stopping the server while keeping its url makes every load fail, and the lists must then
        // come out empty.
        server.stop();
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).edit()
                .putString("server_url", server.url()).commit();
        // A fresh activity is built so that it reads the unreachable url from its first start.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> content() != null);
        activity.findViewById(R.id.tab_news).performClick();
        waitFor(() -> content() instanceof NewsFragment);
        assertTrue(((NewsFragment) content()).items.isEmpty());
        // Even offline, switching to the cities view must show its description text.
        press(content().getView(), R.id.countries_button);
        assertEquals(activity.getString(R.string.cities_desc), text(content().getView(), R.id.fragment_desc));
    }

    /**
     * Remembers the current fragment and waits for a different one that has a view. A click on the
     * tab already shown must therefore also put a new fragment in place, or the wait times out.
     */
    private View open(int tab) throws InterruptedException {
        Fragment before = content();
        activity.findViewById(tab).performClick();
        waitFor(() -> content() != before && content().getView() != null);
        return content().getView();
    }

    private static View popup() {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the content of the most recent popup window, so a popup must have been opened
        // just before.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void press(View root, int... ids) {
        for (int id : ids) root.findViewById(id).performClick();
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Idles first so the RecyclerView lays out its rows; if the list has no rows, getChildAt(0)
     * returns null.
     */
    private static View firstRow(View screen, int list) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) screen.findViewById(list)).getChildAt(0);
    }

    /**
     * The started activity is a chooser that wraps the real send intent as EXTRA_INTENT, so the
     * text is read from that inner intent. Each call also consumes one started activity.
     */
    private String sharedText() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The field of a CSV's only row under the header's column name, unquoted. */
    private static String csvCell(String csv, String column) {
        // Requires exactly a header line and one data row; the message argument puts the whole CSV
        // into any failure. Both rows are split on plain commas, so the method only handles cells
        // without commas. For a header "name,symptoms" and a row "\"Avi B\",yes", the column
        // "name" yields Avi B.
        String[] lines = csv.split("\n");
        assertEquals(csv, 2, lines.length);
        int at = Arrays.asList(lines[0].split(",")).indexOf(column);
        assertNotEquals(lines[0], -1, at);
        return lines[1].split(",")[at].replace("\"", "");
    }

    private void recreate() throws InterruptedException {
        // Recreating through the same controller is what makes the later controller.get() return
        // the new instance rather than the old one.
        controller.recreate();
        activity = controller.get();
        waitFor(() -> content() != null);
    }

    @Test
    public void surveySubmitSavesOneRowADayAndPostsTheReport() throws Exception {
        // An older survey dated 1/1/2000 is stored first. The screen still shows its temperature,
        // yet the first submit today must create a row with a different id.
        SelfSurvey earlier = new SelfSurvey();
        earlier.str_date = "1/1/2000";
        earlier.temp = 36.6;
        activity.updateSelfSurvey(earlier);
        View screen = open(R.id.tab_survey);
        assertEquals("36.6", text(screen, R.id.temp_val));
        type(screen, R.id.temp_val, "37.5");
        press(screen, R.id.isolation_question_no, R.id.temp_question_no, R.id.feeling_well, R.id.covid_test_no,
                R.id.tired, R.id.survey_submit);
        SelfSurvey today = activity.getSelfSurvey(true);
        assertNotEquals(earlier.id, today.id);
        assertEquals("feeling_well", today.status);
        assertEquals(1, today.tired);
        assertEquals(37.5, today.temp, 0);
        // The comma decimal "38,5" must be read as 38.5. This second submit on the same day
        // updates today's row, so its id stays the same, and pressing tired again sets it back to
        // 0.
        type(screen, R.id.temp_val, "38,5");
        press(screen, R.id.tired, R.id.survey_submit);
        assertEquals(today.id, activity.getSelfSurvey(true).id);
        assertEquals(0, activity.getSelfSurvey(true).tired);
        assertEquals(38.5, activity.getSelfSurvey(true).temp, 0);

        // Each submit posts one report, so two are expected; the first report carries the first
        // answers, 37.5 and tired 1.
        waitFor(() -> server.reports().size() == 2);
        JSONObject report = new JSONObject(server.reports().get(0));
        assertEquals(activity.getTvuId(), report.getString("tvuid"));
        JSONObject answers = report.getJSONObject("report");
        assertEquals(37.5, answers.getDouble("temp"), 0);
        assertEquals("no", answers.getString("covid_test"));
        assertEquals(0, answers.getInt("proximity_covid"));
        assertEquals(1, answers.getJSONObject("symptoms").getInt("tired"));
    }

    @Test
    public void businessPopupSavesCompanyShowsDocumentationAndSwitchesBack() throws Exception {
        View docTab = activity.findViewById(R.id.tab_documentation);
        // The documentation tab starts hidden under the private profile.
        assertEquals(View.GONE, docTab.getVisibility());
        press(open(R.id.tab_settings), R.id.business_mode_tv);
        View popup = popup();
        type(popup, R.id.company_name, "Acme");
        press(popup, R.id.submit);
        // Submitting with only the company name shows missing_params and keeps the tab hidden; the
        // id and department fields must be filled too.
        assertEquals(activity.getString(R.string.missing_params), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, docTab.getVisibility());
        type(popup, R.id.company_id, "51");
        type(popup, R.id.company_department, "Sales");
        press(popup, R.id.submit);
        assertEquals(View.VISIBLE, docTab.getVisibility());

        View screen = open(R.id.tab_settings);
        // Once the profile is saved, the settings entry reads profile_update, and its popup
        // reopens with the saved values filled in.
        assertEquals(activity.getString(R.string.profile_update), text(screen, R.id.business_mode_tv));
        press(screen, R.id.business_mode_tv);
        popup = popup();
        assertEquals("Acme", text(popup, R.id.company_name));
        type(popup, R.id.company_name, "Acme2");
        press(popup, R.id.submit);
        screen = open(R.id.tab_documentation);
        // Editing only the name keeps the saved department, as both header lines show.
        assertEquals(activity.getString(R.string.company) + " Acme2", text(screen, R.id.company_name));
        assertEquals(activity.getString(R.string.department) + " Sales", text(screen, R.id.department));

        press(open(R.id.tab_settings), R.id.business_mode_tv);
        press(popup(), R.id.private_profile);
        // Choosing the private profile in the popup hides the documentation tab again.
        assertEquals(View.GONE, docTab.getVisibility());
    }

    @Test
    public void documentationPopupsAddEditDeleteCheckoutAndExport() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).edit().putBoolean("appBusinessMode", true).commit();
        // Business mode is switched on through preferences before recreating, so the new activity
        // starts with the documentation tab available.
        recreate();
        ConsumerSurvey earlier = new ConsumerSurvey();
        earlier.name = "Earlier";
        // This entry was checked in two days ago (2 × 86,400,000 ms earlier). The counts below
        // expect it left out of today's totals, so they count only the entries this test adds.
        earlier.check_in = System.currentTimeMillis() - 2 * 86400000L;
        activity.updateConsumerSurvey(earlier);
        View screen = open(R.id.tab_documentation);

        press(screen, R.id.document_employee_rl);
        View popup = popup();
        type(popup, R.id.employee_name, "Avi");
        press(popup, R.id.temp_res_no, R.id.symptoms_res_yes, R.id.isolation_res_no, R.id.submit);
        // Without an employee id the submit is refused with missing_params. Adding the id and
        // submitting again stores the entry.
        assertEquals(activity.getString(R.string.missing_params), ShadowToast.getTextOfLatestToast());
        type(popup, R.id.employee_id, "123");
        press(popup, R.id.submit);
        press(firstRow(screen, R.id.employees_recycler_view), R.id.edit_click);
        popup = popup();
        assertEquals("123", text(popup, R.id.employee_id));
        type(popup, R.id.employee_name, "Avi B");
        press(popup, R.id.submit);
        // The edit changed the existing entry rather than adding a second one, so the count is
        // still 1.
        assertEquals("1 " + activity.getString(R.string.daily_survey), text(screen, R.id.employees_survey_count));
        press(screen, R.id.export_employee_daily_survey_tv);
        String csv = sharedText();
        assertEquals("Avi B", csvCell(csv, "name"));
        assertEquals("yes", csvCell(csv, "symptoms"));
        press(firstRow(screen, R.id.employees_recycler_view), R.id.edit_click);
        // Delete is reached through the first row's edit popup and brings the count back to 0.
        press(popup(), R.id.delete);
        assertEquals("0 " + activity.getString(R.string.daily_survey), text(screen, R.id.employees_survey_count));

        press(screen, R.id.consumers_button, R.id.document_consumer_rl);
        popup = popup();
        type(popup, R.id.name, "Rina");
        type(popup, R.id.phone, "050");
        press(popup, R.id.temp_res_no, R.id.symptoms_res_no, R.id.isolation_res_no, R.id.submit);
        press(firstRow(screen, R.id.consumers_recycler_view), R.id.edit_click);
        popup = popup();
        type(popup, R.id.phone, "0501234567");
        press(popup, R.id.submit);
        // Checkout keeps the entry in the day's count but drops it from the active count. The
        // export must then carry a check_out value other than -1.
        press(firstRow(screen, R.id.consumers_recycler_view), R.id.checkout);
        assertEquals("1 " + activity.getString(R.string.daily_survey), text(screen, R.id.consumers_survey_count));
        assertEquals("0 " + activity.getString(R.string.active_daily_survey), text(screen, R.id.consumers_survey_active));
        press(screen, R.id.export_consumer_daily_survey_tv);
        csv = sharedText();
        assertEquals("0501234567", csvCell(csv, "phone"));
        assertEquals("no", csvCell(csv, "symptoms"));
        assertNotEquals("-1", csvCell(csv, "check_out"));
    }

    @Test
    public void pickingEnglishInTheSpinnerReopensSettingsInEnglish() throws Exception {
        Spinner languages = open(R.id.tab_settings).findViewById(R.id.language_spinner);
        // The spinner starts at position 1. Selecting position 0 must store "en" and bring the
        // settings screen back in English with a left-to-right layout.
        assertEquals(1, languages.getSelectedItemPosition());
        languages.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("en", RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0)
                .getString("app_locale", null));
        // The activity reference is read from the controller again after the language change,
        // before the settings screen is checked.
        activity = controller.get();
        waitFor(() -> content() instanceof SettingsFragment && content().getView() != null);
        View screen = content().getView();
        assertEquals("Switch to business profile", text(screen, R.id.business_mode_tv));
        assertEquals(0, ((Spinner) screen.findViewById(R.id.language_spinner)).getSelectedItemPosition());
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity.getResources().getConfiguration().getLayoutDirection());
    }

    @Test
    public void settingsExportSharesEachFixOnceAcrossRecreates() throws Exception {
        // The first fix has time 2000 and survives two recreates, and a newer fix with time 3000
        // is then set and recreated once. The export must hold one row for each distinct fix: a
        // header plus exactly two rows, never the same fix twice.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.5);
        fix.setLongitude(35.5);
        fix.setTime(2000);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        recreate();
        recreate();
        Location newer = new Location(fix);
        newer.setTime(3000);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, newer);
        recreate();
        press(open(R.id.tab_settings), R.id.export_tv);
        assertEquals("lat,lng,time\n32.5,35.5,2000\n32.5,35.5,3000\n", sharedText());
    }
}
