/*
 * Checks two sensing paths under Robolectric. A state-refresh task creates one shared
 * StateHandler, writes device_state rows and keeps that handler on later runs. The engagement tags
 * return -2 until a token exists, and they store rows only while the stored config has collection
 * enabled.
 */
package com.lorvivel.devicedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.lorvivel.android.database.provider.LorvivelContentProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SdkSensingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void stateRefreshTaskCreatesSharedHandlerOnceAndUpdatesIt() {
        // Clearing the static singleton first lets the test see the task create it; an instance
        // left over from an earlier test would otherwise pass the checks without this task doing
        // anything.
        StateHandler.instance = null;
        BaseTaskImpl task = new BaseTaskImpl(app, (JSONObject) null);
        task.execute();
        StateHandler first = StateHandler.instance;
        assertNotNull(first);
        assertSame(app, first.context);
        assertTrue(DataCollectionUtils.countTableRows(app, "device_state") > 0);
        // A second task, built from an Intent rather than JSON, must reuse the handler the first
        // one created instead of replacing it.
        new BaseTaskImpl(app, new android.content.Intent()).execute();
        assertSame(first, StateHandler.instance);
    }

    @Test
    public void engagementTagsAnswerMinusTwoBeforeReadyAndStoreOnlyWhileCollecting() {
        Robolectric.setupContentProvider(LorvivelContentProvider.class, LorvivelContentProvider.getAuthority(app));
        AppSettings settings = AppSettings.getInstance(app);
        // Before a token is set, both tags return -2, the not-ready answer.
        assertEquals(-2, LorvivelUtils.tagEngagementPush(app));
        assertEquals(-2, LorvivelUtils.tagEngagementSession(app, true));

        settings.setToken("token-1");
        settings.edit().putString(AppSettings.KEY_CONFIG, "{\"enabled\":false}").commit();
        // With a token but collection disabled, the tag still returns 0. The two-row count below
        // shows that this call stored nothing.
        assertEquals(0, LorvivelUtils.tagEngagementPush(app));

        settings.edit().putString(AppSettings.KEY_CONFIG, "{\"enabled\":true}").commit();
        assertEquals(0, LorvivelUtils.tagEngagementPush(app));
        assertEquals(0, LorvivelUtils.tagEngagementSession(app, false));
        // Ordering by id puts the push row written first ahead of the session row.
        try (Cursor cursor = app.getContentResolver().query(DataCollectionUtils.buildTableUri(app,
                EngagementSender.TABLE_NAME, null, null, null), null, null, null, "id")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(PushEngagementEvent.RECORD_TYPE, cursor.getInt(cursor.getColumnIndexOrThrow("record_type")));
            assertEquals("5.6.14", cursor.getString(cursor.getColumnIndexOrThrow("sdk_version")));
            cursor.moveToNext();
            SessionEngagementEvent session = new SessionEngagementEvent(app, true);
            // fromCursor replaces the constructor's true with the stored false, which shows the
            // session flag survives the round trip through the table.
            session.fromCursor(cursor);
            assertEquals(false, session.sessionStart);
        }
    }
}
