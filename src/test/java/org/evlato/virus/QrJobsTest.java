/*
 * Runs MainActivity under Robolectric against a local AppServer and checks the own-QR screen, the
 * scan results and the recording of scanned people. setUp writes the settings and grants the
 * camera before the activity is built, then waits for the first fragment. scan() taps a scan
 * button, answers the scanner activity with a QR result or a cancel, and returns any new popup.
 * nextEvent() reads the server's events strictly in order through the shared counter seenEvents.
 * Tokens are built the way the app reads them: ConfigHelper.generateQrCode gives the plain text
 * and encrypt wraps it.
 */
package org.evlato.virus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.evlato.virus.models.ConsumerSurvey;
import org.evlato.virus.models.EmployeeSurvey;
import org.evlato.virus.models.SelfSurvey;
import org.evlato.virus.server.AppServer;
import org.evlato.virus.utils.ConfigHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** Own QR, scan and scan-to-record, run from MainActivity against a local server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class QrJobsTest {
    /**
     * Builds tokens for the scans and decrypts the QR the app draws, so both sides use the same
     * ConfigHelper rules.
     */
    private final ConfigHelper helper = new ConfigHelper();
    private AppServer server;
    /**
     * Index of the first server event that nextEvent has not read yet; any read beyond it must
     * wait for the server.
     */
    private int seenEvents = 0;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server's data is an empty JSON object; url() gives the address the app is pointed at
        // below.
        server = new AppServer(0, "{}".getBytes(StandardCharsets.UTF_8)).start();
        // commit() writes at once, so the activity built afterwards already sees the server
        // address, the user's name and phone, and business mode.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putBoolean("firstLaunch", false)
                .putString("server_url", server.url())
                .putString("user_full_name", "Dana").putString("user_phone", "0501234567")
                .putBoolean("appBusinessMode", true)
                .commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first fragment is not in place right after setup(), so the test waits for
        // fragment_container to hold one.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls up to 250 times: it runs the main looper's pending work, tests the condition, then
     * sleeps 20 ms so other threads such as the server can progress. That gives about 5 s of
     * sleeping before it fails.
     */
    private static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.ok()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Day and month are not zero-padded, so day 5 of month 3 gives "5/3/" followed by the year,
     * the form the tokens carry.
     */
    private static String today() {
        return new SimpleDateFormat("d/M/yyyy", Locale.US).format(new Date());
    }

    /**
     * Zero fever history and zero contact; ConfigHelperTest shows that a 1 in either one bars
     * entry with code 3.
     */
    private static SelfSurvey survey(String date) {
        SelfSurvey s = new SelfSurvey();
        s.str_date = date;
        s.temp_history = 0;
        s.proximity_covid = 0;
        return s;
    }

    /**
     * Someone else's token: owner "owner-tv", name "Noa" and a phone that the approved scan later
     * checks against the logs.
     */
    private String token(SelfSurvey s) {
        return helper.encrypt(helper.generateQrCode("owner-tv", "Noa", "0529999999", s));
    }

    private View open(int tabId) {
        activity.findViewById(tabId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment's view is taken after each click, so a tab opened again gives the newly
        // built screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    private JSONObject nextEvent() throws Exception {
        waitFor(() -> server.events().size() > seenEvents);
        return new JSONObject(server.events().get(seenEvents++));
    }

    /** Taps the scan button and answers the scanner activity; returns the popup shown, or null. */
    private PopupWindow scan(View screen, int buttonId, String contents) {
        // The latest popup before the tap; if it is still the latest afterwards, the scan showed
        // no popup and null is returned.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        screen.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        // receiveResult must get the intent the button started so that the result reaches the
        // matching request.
        Intent started = shadow.getNextStartedActivityForResult().intent;
        Intent data = null;
        if (contents != null) {
            data = new Intent(Intents.Scan.ACTION);
            data.putExtra(Intents.Scan.RESULT, contents);
            data.putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        }
        // Null contents act as a cancelled scan: RESULT_CANCELED with no data.
        shadow.receiveResult(started, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow after = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return after == before ? null : after;
    }

    private static String message(PopupWindow popup) {
        return ((TextView) popup.getContentView().findViewById(R.id.qr_message)).getText().toString();
    }

    @Test
    public void ownQrShowsAndDecodesToTheToken() throws Exception {
        // Before any self survey exists, the QR tab shows the missing-details view instead of a
        // code.
        View screen = open(R.id.tab_qr);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.missing_details).getVisibility());

        activity.updateSelfSurvey(survey(today()));
        screen = open(R.id.tab_qr);
        ImageView qr = screen.findViewById(R.id.qr_iv);
        assertEquals(View.VISIBLE, qr.getVisibility());
        // The QR image is read back as pixels and decoded with ZXing, so the test checks the drawn
        // code and not just a stored string.
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        String plain = helper.decrypt(text);
        // The decoded token must carry this device's id, the settings' name and phone, and today's
        // survey.
        assertEquals(helper.generateQrCode(activity.getTvuId(), "Dana", "0501234567", survey(today())), plain);
    }

    @Test
    public void scanResultsGiveTheirPopupAndEvent() throws Exception {
        View screen = open(R.id.tab_qr);
        SelfSurvey barred = survey(today());
        barred.dry_cough = 1;
        // The plain text's version is changed to 9 before encrypting, so the token still decrypts
        // but fails the version check with code 1.
        String otherVersion = helper.encrypt(helper.generateQrCode("t", "n", "p", survey(today()))
                .replace("qrVer=1", "qrVer=9"));
        // Parallel arrays: plain text gives -1 (invalid), version 9 gives 1, a long-past date
        // gives 2 (expired), and dry_cough=1 gives 3 (not allowed).
        String[] contents = {"just some text", otherVersion, token(survey("1/1/2020")), token(barred)};
        int[] codes = {-1, 1, 2, 3};
        int[] texts = {R.string.qr_invalid, R.string.qr_unmatched_protocol, R.string.qr_expired, R.string.qr_not_allowed};

        PopupWindow approved = scan(screen, R.id.scanner_rl, token(survey(today())));
        assertEquals(activity.getString(R.string.qr_approved), message(approved));
        assertEquals("scanning", nextEvent().getString("name"));
        JSONObject result = nextEvent();
        assertEquals("scanResult", result.getString("name"));
        // The scanResult value is the token's plain text, with the date's slashes URL-encoded as
        // %2F.
        assertTrue(result.getString("value").startsWith("qrVer=1&date=" + today().replace("/", "%2F")));
        // The scanned person's phone must appear in no log line.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("0529999999"));
        for (int i = 0; i < codes.length; i++) {
            PopupWindow popup = scan(screen, R.id.scanner_rl, contents[i]);
            assertEquals(activity.getString(texts[i]), message(popup));
            assertEquals("scanning", nextEvent().getString("name"));
            // Codes above zero send scanning, scanResult and then the error event; the invalid
            // text sends no scanResult, only scanning and errCode=-1.
            if (codes[i] > 0) assertEquals("scanResult", nextEvent().getString("name"));
            assertEquals("errCode=" + codes[i], nextEvent().getString("value"));
        }
        // A cancelled scan shows no popup and sends only the scanning event.
        assertNull(scan(screen, R.id.scanner_rl, null));
        assertEquals("scanning", nextEvent().getString("name"));
        // The wait gives late events time to arrive; none may come after those already read.
        Thread.sleep(300);
        assertEquals(seenEvents, server.events().size());
    }

    @Test
    public void approvedScanRecordsEmployeeOrConsumer() throws Exception {
        // The documentation tab needs business mode, which setUp turned on.
        View screen = open(R.id.tab_documentation);
        SelfSurvey answered = survey(today());
        PopupWindow popup = scan(screen, R.id.scan_employee_rl, token(answered));
        // a second scan while the first popup is open: each popup keeps its own person and buttons
        PopupWindow expired = scan(screen, R.id.scan_employee_rl,
                helper.encrypt(helper.generateQrCode("t2", "Gil", "0520000000", survey("1/1/2020"))));
        // Only the approved popup's button reads as the employee-submit text, and clicking it
        // records Noa; closing the expired popup adds nobody, so the list holds exactly 1.
        TextView button = popup.getContentView().findViewById(R.id.btn_close);
        assertEquals(activity.getString(R.string.employee_survey_submit), button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
        assertTrue(expired.isShowing());
        expired.getContentView().findViewById(R.id.btn_close).performClick();
        assertFalse(expired.isShowing());
        ArrayList<EmployeeSurvey> employees = activity.getEmployeeSurveys(true);
        assertEquals(1, employees.size());
        assertEquals("Noa", employees.get(0).name);
        // The scanned phone is stored as employee_id, and the symptom answer is stored as "no".
        assertEquals("0529999999", employees.get(0).employee_id);
        assertEquals("owner-tv", employees.get(0).tvuid);
        assertEquals("no", employees.get(0).symptoms);
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.employees_recycler_view)).getAdapter().getItemCount());

        // Switches the screen to the consumer list before scanning with the consumer button.
        screen.findViewById(R.id.consumers_button).performClick();
        scan(screen, R.id.scan_consumer_rl, token(answered)).getContentView().findViewById(R.id.btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<ConsumerSurvey> consumers = activity.getConsumerSurveys(true);
        assertEquals(1, consumers.size());
        assertEquals("0529999999", consumers.get(0).phone);
        assertEquals("owner-tv", consumers.get(0).tvuid);
        // Scanning the same token as a consumer records its phone, owner and proximity_covid value
        // from the survey.
        assertEquals(0, consumers.get(0).proximity_covid);
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.consumers_recycler_view)).getAdapter().getItemCount());
    }
}
