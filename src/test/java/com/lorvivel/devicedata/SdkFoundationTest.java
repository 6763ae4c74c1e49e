/*
 * Robolectric tests of the SDK's base pieces: credential storage, the server-time offset, time
 * helpers, config and filter parsing, calls blocked by config, and the cipher. setUp registers the
 * content provider under its authority and clears the SecretStore singleton. As a result each test
 * starts with no cached secrets and has a database behind its queries.
 */
package com.lorvivel.devicedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;


import com.lorvivel.android.database.provider.LorvivelContentProvider;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class SdkFoundationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Without this registration, queries and writes through the provider's authority would not
        // reach a provider.
        Robolectric.setupContentProvider(LorvivelContentProvider.class, LorvivelContentProvider.getAuthority(app));
        SecretStore.instance = null;
    }

    /**
     * Writes the raw config JSON that the gated calls read.
     */
    private void storeConfig(String json) {
        AppSettings.getInstance(app).preferences.edit().putString(AppSettings.KEY_CONFIG, json).commit();
    }

    @Test
    public void credentialsRoundTripThroughSecretStoreAndSettings() {
        CredentialManager cm = new CredentialManager();
        cm.setValue(app, "tok-1", 2);
        cm.setValue(app, "fcm-1", 1);
        cm.setValue(app, "secret-1", 3);
        // An empty value does not overwrite slot 2, which still reads "tok-1".
        cm.setValue(app, "", 2);
        assertEquals("tok-1", cm.getValue(app, 2));
        assertEquals("fcm-1", cm.getValue(app, 1));
        assertEquals("secret-1", cm.getValue(app, 3));
        // Slot 9 was never set and reads null.
        assertNull(cm.getValue(app, 9));
        assertTrue(DataCollectionUtils.isSdkReady(app));
        // stored encrypted in the settings store
        assertNotEquals("secret-1", AppSettings.getInstance(app).preferences.getString("KEY_APP_SECRET", null));

        // collection off: only the settings are written, and read back from there
        storeConfig("{\"enabled\":false}");
        // With collection disabled, the value is expected to be stored only in the settings, and
        // getValueFromSource reads it back from there.
        cm.setValue(app, "fcm-2", 1);
        assertEquals("fcm-2", cm.getValueFromSource(app, 1));
        assertNull(SecretStore.getInstance().getValue(app, 4));
    }

    @Test
    public void serverTimeOffsetKeptOnlyBeyondThreeDays() {
        LorvivelTimeStampUtil tsu = LorvivelTimeStampUtil.getInstance();
        long now = System.currentTimeMillis();
        // setTime takes seconds and getTime returns milliseconds. A server four days ahead is kept
        // as an offset, within 5 s.
        tsu.setTime(app, (now + 4L * 24 * 3600 * 1000) / 1000, true);
        assertEquals(now + 4L * 24 * 3600 * 1000, tsu.getTime(app), 5000);
        // A one-hour difference is dropped, and getTime falls back to the device clock.
        tsu.setTime(app, (now + 3600 * 1000) / 1000, true);
        assertEquals(System.currentTimeMillis(), tsu.getTime(app), 5000);
        // A null context also gives the device clock.
        assertEquals(System.currentTimeMillis(), tsu.getTime(null), 5000);
    }

    @Test
    public void timeHelpers() {
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        // Noon today is today; noon yesterday is not.
        assertTrue(TimeUtils.isToday(app, noon.getTimeInMillis()));
        noon.add(Calendar.DAY_OF_YEAR, -1);
        assertFalse(TimeUtils.isToday(app, noon.getTimeInMillis()));
        long now = System.currentTimeMillis();
        // One second ago counts as recent. A minute in the future does not, and neither does 301 s
        // ago, so the window is shorter than 301 s.
        assertTrue(TimeUtils.isRecent(now - 1000));
        assertFalse(TimeUtils.isRecent(now + 60000));
        assertFalse(TimeUtils.isRecent(now - 301000));
        // 200 days after the epoch falls in mid-1970, which is still 1970 in any time zone.
        assertEquals("1970", TimeUtils.formatTime(200L * 24 * 3600 * 1000, "yyyy"));
        // Elapsed realtime in nanoseconds (milliseconds × 1,000,000) converts to about the current
        // wall-clock time.
        long wall = TimeUtils.elapsedToWallClock(android.os.SystemClock.elapsedRealtime() * 1000000L);
        assertEquals(System.currentTimeMillis(), wall, 1000);
    }

    @Test
    public void configRules() {
        // A null config enables everything and allows every feature.
        DataCollectionConfig none = new DataCollectionConfig(new Config(null), app);
        assertTrue(none.isEnabled());
        assertTrue(none.isFeatureAllowed("engagements"));
        DataCollectionConfig listed = new DataCollectionConfig(
                new Config("{\"collector_black_list\":[\"wifi\",\"user_attr\"]}"), app);
        assertTrue(listed.isEnabled());
        assertFalse(listed.isCollectorAllowed("wifi"));
        assertTrue(listed.isCollectorAllowed("bt"));
        assertFalse(listed.isFeatureAllowed("user_attr"));
    }

    @Test
    public void filterRules() {
        // A null filter allows everything, and a missing config value reads -1.
        DataTypeFilter none = new DataTypeFilter(null, app);
        assertTrue(none.isEnabled());
        assertTrue(none.isAllowed("idles"));
        assertTrue(none.isSyncAllowed(SyncSource.ScheduledSync));
        assertEquals(-1L, none.getConfigValue("max_secondary_sync"));
        DataTypeFilter f = new StateFeatureFilter("{\"enabled\":false,\"collector_black_list\":[\"idles\"],"
                + "\"sync_black_list\":[\"ScheduledSync\"],\"max_secondary_sync\":7200000}", app);
        assertFalse(f.isEnabled());
        // isEnabled(type) is false for a black-listed type. For battery it is expected to be true
        // even though enabled is false.
        assertFalse(f.isEnabled("idles"));
        assertTrue(f.isEnabled("battery"));
        assertFalse(f.isSyncAllowed(SyncSource.ScheduledSync));
        assertTrue(f.isSyncAllowed(SyncSource.SilentPush));
        // Numeric config values are read as long.
        assertEquals(7200000L, f.getConfigValue("max_secondary_sync"));
    }

    @Test
    public void gatedCallsDoNothingWhenBlocked() throws Exception {
        UserAttribute attr = new AttributeString();
        attr.set("plan", "gold");
        storeConfig("{\"collector_black_list\":[\"user_attr\",\"engagements\"]}");
        // Blocked first by the black list and then by enabled:false, so nothing is stored and the
        // load returns zero attributes.
        LorvivelUtils.setUserAttribute(app, attr);
        storeConfig("{\"enabled\":false}");
        LorvivelUtils.setUserAttribute(app, attr);
        assertEquals(0, LorvivelUtils.loadUserAttributes(app, 0).size());
    }

    @Test
    public void cipherRoundTripAndBadInput() {
        CipherHelper cipher = CipherHelper.getInstance(app);
        // The ciphertext differs from the input and decrypts back. Input that cannot be decrypted,
        // or null, yields null rather than an exception.
        String enc = cipher.encrypt("hello");
        assertNotEquals("hello", enc);
        assertEquals("hello", cipher.decrypt(enc));
        assertNull(cipher.decrypt("not-base64-cipher"));
        assertNull(cipher.decrypt(null));
    }
}
