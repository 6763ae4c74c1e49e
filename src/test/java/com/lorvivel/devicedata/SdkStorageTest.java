/*
 * Exercises the SDK's storage layer through its content provider. The tests cover generic insert,
 * query, count and delete helpers, and table URIs that carry query parts. They also check
 * device-state logging with its notification and filter rules, device-idle rows with the
 * battery-saver broadcast, typed user attributes, and discovered devices with their state JSON.
 * setUp registers the provider before each test so every DataCollectionUtils call resolves to it.
 */
package com.lorvivel.devicedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;


import com.lorvivel.android.database.provider.LorvivelContentProvider;
import com.lorvivel.android.service.DeviceIdleService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
public class SdkStorageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Without the provider registered under its authority, content-resolver calls in these
        // tests would find no provider to answer them.
        Robolectric.setupContentProvider(LorvivelContentProvider.class, LorvivelContentProvider.getAuthority(app));
    }

    /**
     * Counts the rows of table that match selection. When no args are given, the selection args go
     * in as null rather than an empty array. The cursor is closed before the count is returned.
     */
    private int count(String table, String selection, String... args) {
        QueryParams.QueryBuilder b = new QueryParams.QueryBuilder(table);
        b.selection = selection;
        b.selectionArgs = args.length == 0 ? null : args;
        Cursor c = DataCollectionUtils.queryTable(app, b.build());
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void providerInsertQueryCountDelete() {
        // insertRow returns the new row id, so on the empty table of a fresh test the three
        // inserts return 1, 2 and 3.
        for (int i = 1; i <= 3; i++) {
            assertEquals(i, DataCollectionUtils.insertRow(app, "device_state",
                    StateValuesFactory.create(app, "s" + i, "v" + i, "continuous")));
        }
        // Excluding s2 leaves s1 and s3. Ordering by id DESC with a limit of 1 then keeps only s3.
        QueryParams.QueryBuilder b = new QueryParams.QueryBuilder("device_state");
        b.selection = "state_name != ?";
        b.selectionArgs = new String[]{"s2"};
        b.orderBy = "id DESC";
        b.setLimit(1);
        Cursor c = DataCollectionUtils.queryTable(app, b.build());
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("s3", c.getString(c.getColumnIndex("state_name")));
        c.close();
        // Three rows are counted; deleting by state name removes exactly one, leaving two.
        assertEquals(3L, DataCollectionUtils.countTableRows(app, "device_state"));
        assertEquals(1, DataCollectionUtils.deleteRows(app, "device_state", "state_name = ?", new String[]{"s1"}));
        assertEquals(2L, DataCollectionUtils.countTableRows(app, "device_state"));
        // An empty table name or null values insert nothing and return 0. A query on an empty
        // table name returns null instead of a cursor.
        assertEquals(0, DataCollectionUtils.insertRow(app, "", new ContentValues()));
        assertEquals(0, DataCollectionUtils.insertRow(app, "device_state", null));
        assertNull(DataCollectionUtils.queryTable(app, new QueryParams.QueryBuilder("").build()));
    }

    @Test
    public void uriRules() {
        // The arguments after the table are group by, having and limit, and parseQueryUri reads
        // them back. The limit -3 comes back null, while the limit 20 below comes back as "20".
        Uri uri = DataCollectionUtils.buildTableUri(app, "device_idle", "state_name", null, "-3");
        assertEquals(LorvivelContentProvider.getAuthority(app), uri.getAuthority());
        QueryParams p = DataCollectionUtils.parseQueryUri(uri);
        assertEquals("device_idle", p.tableName);
        assertEquals("state_name", p.groupBy);
        assertNull(p.having);
        assertNull(p.limit);
        assertEquals("20", DataCollectionUtils.parseQueryUri(
                DataCollectionUtils.buildTableUri(app, "t", null, null, "20")).limit);
    }

    @Test
    public void deviceStatesStoredAndFiltered() {
        // Setting the ringer to silent must produce a ringerMode row with the value silent.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        DataCollectionUtils.logAllDeviceStates(app);
        assertEquals(1, count("device_state", "state_name = ? AND value = ?", "ringerMode", "silent"));
        assertEquals(1, count("device_state", "state_name = ?", "screenOrientation"));
        assertEquals(1, count("device_state", "state_name = ?", "storageData"));
        // One full pass writes more than five state rows in all.
        assertTrue(count("device_state", null) > 5);

        // notifications switched off for the app stay off whatever an open channel group says
        DataCollectionUtils.deleteRows(app, "device_state", null, null);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.createNotificationChannelGroup(new NotificationChannelGroup("g", "Group"));
        // The app-level off switch is set after the group exists, so the notifications row must
        // report no permission despite the group.
        shadowOf(notifications).setNotificationsEnabled(false);
        DataCollectionUtils.logAllDeviceStates(app);
        assertEquals(1, count("device_state", "state_name = ? AND value = ?", "notifications", "no permission granted"));

        DataCollectionUtils.deleteRows(app, "device_state", null, null);
        // Filters are stored as JSON under KEY_FILTERS, and collector_black_list names the
        // collectors to skip.
        AppSettings.getInstance(app).preferences.edit()
                .putString(AppSettings.KEY_FILTERS, "{\"collector_black_list\":[\"device_state\"]}").commit();
        DataCollectionUtils.logAllDeviceStates(app);
        // Only one row survives the black list, and it is storageData, so that state is written
        // even when device_state is filtered out.
        assertEquals(1, count("device_state", null));
        assertEquals(1, count("device_state", "state_name = ?", "storageData"));
    }

    @Test
    public void deviceIdleRowsOncePerSecondAndBatterySaver() {
        DeviceIdleTable table = DeviceIdleTable.getInstance();
        // All three calls fall in the same second, 1_700_000_000 (500 ms and 900 ms past it). The
        // repeated idle=true reading is not stored again, but the switch to false is, which gives
        // two rows: one idle=1 and one idle=0.
        table.insertDeviceIdle(app, 1_700_000_000_500L, true);
        table.insertDeviceIdle(app, 1_700_000_000_900L, true);
        table.insertDeviceIdle(app, 1_700_000_000_900L, false);
        assertEquals(2, count("device_idle", null));

        PowerManager pm = app.getSystemService(PowerManager.class);
        shadowOf(pm).setIsDeviceIdleMode(true);
        // The receiver reads the shadowed idle mode and writes one more idle=1 row. Together with
        // the first insert that makes two, hence the minus one in the check.
        DeviceIdleReceiver receiver = new DeviceIdleReceiver(null);
        receiver.onReceive(app, new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        assertEquals(1, count("device_idle", "device_idle_mode = ?", "1") - 1);

        // the running DeviceIdleService hears the power-save broadcast
        Robolectric.buildService(DeviceIdleService.class).create();
        shadowOf(pm).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        // Broadcasts are queued on the main looper; until it is idled, the service's handler has
        // not run and no row exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("device_state", "state_name = ? AND value = ? AND source = ?", "batterySaver", "on", "onChange"));

        // Removing records older than 7 drops the two rows at the fixed past timestamps and keeps
        // the row the receiver just wrote.
        table.deleteOldRecords(app, 7);
        assertEquals(1, count("device_idle", null));
    }

    @Test
    public void userAttributesRoundTripInIdOrder() throws Exception {
        // One attribute of each of the ten types, in the order whose ids (1 to 10) are checked
        // below.
        UserAttribute[] attrs = {new AttributeInt(), new AttributeIntArray(), new AttributeFloat(),
                new AttributeFloatArray(), new AttributeString(), new AttributeStringArray(),
                new AttributeBoolean(), new AttributeBooleanArray(), new AttributeDate(), new AttributeDateArray()};
        Date date = new Date(1_700_000_000_000L);
        attrs[0].set("a0", 7);
        attrs[1].set("a1", new int[]{1, 2});
        attrs[2].set("a2", 1.5f);
        attrs[3].set("a3", new float[]{0.5f, 2f});
        attrs[4].set("a4", "x");
        attrs[5].set("a5", new String[]{"p", "q"});
        attrs[6].set("a6", true);
        attrs[7].set("a7", new boolean[]{true, false});
        attrs[8].set("a8", date);
        attrs[9].set("a9", new Date[]{date, date});
        for (UserAttribute a : attrs) {
            LorvivelUtils.setUserAttribute(app, a);
        }
        // Loading from 0 returns all ten attributes, each with its concrete class and value, with
        // ids following insertion order.
        List<UserAttribute> back = LorvivelUtils.loadUserAttributes(app, 0);
        assertEquals(10, back.size());
        for (int i = 0; i < 10; i++) {
            assertEquals(i + 1, back.get(i).id);
            assertEquals(attrs[i].getClass(), back.get(i).getClass());
            assertEquals(attrs[i].value(), back.get(i).value());
        }
        // The int array comes back as its comma-joined text, "1,2", rather than as an array.
        assertEquals("1,2", back.get(1).value());
        // Loading from 8 returns only two attributes, the ones stored after id 8.
        assertEquals(2, LorvivelUtils.loadUserAttributes(app, 8).size());
    }

    @Test
    public void discoveredDevicesAndStateJson() throws Exception {
        DiscoveredDevice d = new DiscoveredDevice();
        d.nuid = "n1";
        d.timestamp = 1000L;
        d.mac = "aa:bb";
        d.ip = "192.168.1.20";
        d.state = 1;
        List<DiscoveredDevice> list = new ArrayList<>();
        list.add(d);
        // Saving returns true and writes one row whose mac, ip and state columns match the
        // object's fields.
        assertTrue(LorvivelUtils.saveDiscoveredDevices(app, list));
        assertEquals(1L, DataCollectionUtils.countTableRows(app, "lorvivel_discovered_devices"));
        assertEquals(1, count("lorvivel_discovered_devices", "mac = ? AND ip = ? AND state = ?", "aa:bb", "192.168.1.20", "1"));

        StateSnapshot snapshot = new StateSnapshot();
        snapshot.devices = list;
        snapshot.network = new NetworkSnapshot();
        snapshot.network.nuid = "net";
        snapshot.network.gatewayIp = "192.168.1.1";
        snapshot.network.timestamp = 1_700_000_000_999L;
        // The devices go into a devices array, and the single network goes into a networks array
        // with its gateway under gatewayip.
        JSONObject json = LorvivelUtils.buildStateJson(snapshot);
        assertEquals("aa:bb", json.getJSONArray("devices").getJSONObject(0).getString("mac"));
        assertEquals("192.168.1.1", json.getJSONArray("networks").getJSONObject(0).getString("gatewayip"));
        // The JSON timestamp is in whole seconds: 1_700_000_000_999 ms becomes 1_700_000_000, with
        // the fraction dropped.
        assertEquals(1_700_000_000L, json.getLong("timestamp"));
        assertEquals(3232235777L, LorvivelUtils.ipToLong("192.168.1.20"));
    }
}
