package com.lorvivel.devicedata;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.service.location.LocationHandlerJob;
import com.lorvivel.android.service.location.LocationHandlerService;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.attributes.InvalidUserAttributeException;
import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.resources.sensors.SensorType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the data collection code: input checks, network and device state
 * lookups, engagement and attribute storage, and location hand-off.
 */
public class LorvivelUtils {

    public static Reporter createDefault() {
        return new DefaultReporter();
    }

    public static long ipToLong(String ipAddr) {
        String[] addrArray = ipAddr.split("\\.");
        return ((((long) ((long) Integer.parseInt(addrArray[0]) * 16777216
                + (long) Integer.parseInt(addrArray[1]) * 65536
                + (long) Integer.parseInt(addrArray[2]) * 256
                + Integer.parseInt(addrArray[3]))) >> 8) << 8) + 1;
    }

    /**
     * Returns the receiver for the state alert action that belongs to this app's own package,
     * matched ignoring case. Returns null when there is none or the lookup throws.
     */
    public static ComponentName getHostLorvivelStateReceiver(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo info = ctx.getApplicationInfo();
            String hostPackage = null;
            if (info != null) {
                hostPackage = info.packageName;
            }

            List<ResolveInfo> receivers = pm.queryBroadcastReceivers(new Intent("com.lorvivel.android.ACTION_LORVIVEL_STATE_ALERT"), 0);

            if (receivers != null && !receivers.isEmpty()) {
                for (ResolveInfo receiver : receivers) {
                    if (receiver.activityInfo.packageName.equalsIgnoreCase(hostPackage)) {
                        return new ComponentName(ctx, receiver.activityInfo.name);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            Logger.getInstance(ctx).logException(Logger.Level.ERROR, Logger.Category.UTILS, "Utils", "getHostLorvivelStateReceiver()", e);
        }
        return null;
    }

    /**
     * A valid key has 1 to 32 characters, each a letter, digit, underscore or hyphen. Null and
     * empty keys fail.
     */
    public static boolean isValidKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        if (!key.matches("^[a-zA-Z0-9_-]+$")) {
            return false;
        }
        return key.length() <= 32;
    }

    /**
     * Null and empty values pass. Any other value passes only up to 4096 characters.
     */
    public static boolean isValidValue(String value) {
        return TextUtils.isEmpty(value) || value.length() <= 4096;
    }

    public static boolean isAirplaneModeOn(Context context) {
        ContentResolver cr = context.getApplicationContext().getContentResolver();
        return cr != null && Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    public static boolean isConnectedToRouter(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // getNetworkInfo can return null on a device without Wi-Fi. The resulting
                // exception is caught below, so the method reports false.
                return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            }
        } catch (Exception e) {
            Logger.getInstance(context.getApplicationContext()).logException(Logger.Level.ERROR, Logger.Category.UTILS, "com.lorvivel.android.utils.Utils", "isConnectedToRouter()", e);
        }
        return false;
    }

    public static boolean isDataCollectionEnabled(Context context) {
        AppSettings settings = AppSettings.getInstance(context);
        Config config = settings.getConfig();
        DataCollectionConfig dataCollectionConfig = new DataCollectionConfig(config,context);
        return dataCollectionConfig.isEnabled();
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // isInteractive exists from API 20. Older releases only offer isScreenOn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                return pm.isInteractive();
            }
            return pm.isScreenOn();
        }
        return false;
    }

    public static boolean isLorvivelEnabled(Context context) {
        return AppSettings.getInstance(context).isEnabled();
    }

    public static boolean isMobileDataEnabled(Context context) {
        // Starts as true, so any reflection failure counts as mobile data being on.
        boolean result = true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            Class cmClass = Class.forName(cm.getClass().getName());
            // getMobileDataEnabled is not public API, so it is looked up and made accessible by
            // reflection.
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            result = (Boolean) method.invoke(cm);
        } catch (Exception ignored) {
        }
        return result;
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // The return value reflects only the active network. The sensor broadcasts below are
            // side effects, sent only when nothing is connected.
            result = activeNetwork != null && activeNetwork.isConnected();
            if (!result) {
                if (!isWifiEnabled(context)) {
                    SensorsManager.getInstance().broadcastSensorState(context.getApplicationContext(), SensorType.wifi, false);
                }

                if (!isMobileDataEnabled(context)) {
                    SensorsManager.getInstance().broadcastSensorState(context.getApplicationContext(), SensorType.network, false);
                }
            }
        } catch (Exception e) {
            if (context != null) {
                Logger.getInstance(context.getApplicationContext()).logException(Logger.Level.ERROR, Logger.Category.UTILS, "com.lorvivel.android.utils.Utils", "isNetworkAvailable()", e);
            }
        }
        return result;
    }

    /**
     * True only when the device runs O or later and the app also targets O or later. An unreadable
     * target stays at -1 and gives false.
     */
    public static boolean isOreoAndSDKTarget26(Context context) {
        boolean supported = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ApplicationInfo applicationInfo = context.getApplicationContext().getApplicationInfo();
                int appTargetSdkVersion = -1;
                if (applicationInfo != null) {
                    appTargetSdkVersion = applicationInfo.targetSdkVersion;
                }
                if (appTargetSdkVersion >= Build.VERSION_CODES.O) {
                    supported = true;
                }
            }
        } catch (Exception e) {
            Logger.getInstance(context).logException(Logger.Level.ERROR, Logger.Category.UTILS, "Utils", "isOreoAndSDKTarget26", e);
            return false;
        }
        return supported;
    }

    public static boolean isLorvivelApp(Context context) {
        return "com.lorvivel.weave"
                .equals(context.getPackageName())
                || "com.lorvivel.weave.staging".equals(context.getPackageName());
    }

    /**
     * Check if Wifi is on or not.
     *
     * @param context - Context to check if Wi-Fi is enabled
     * @return true or false
     */
    public static boolean isWifiEnabled(Context context) {
        // Settings.Global exists from API 17. Older releases ask WifiManager instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return manager != null && manager.isWifiEnabled();
        }

        try {
            // A missing "wifi_on" setting is caught and reported as Wi-Fi off.
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_ON) != 0;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void loadNativeSqlite(Context context) {
        context = context.getApplicationContext();
        // An app installed under /data/app loads the library from its normal library path.
        if (context.getApplicationInfo().sourceDir.startsWith("/data/app")) {
            System.loadLibrary("sqliteX");
        } else {
            // Use the system native library dir when present, otherwise extract the library from the APK into files/libs
            String apk = context.getApplicationInfo().sourceDir;
            File libs = new File(context.getApplicationInfo().nativeLibraryDir);
            File destination = new File(context.getFilesDir() + File.separator + "libs");
            String fileName = String.format("lib%s.so", "sqliteX");
            File destinationFile = new File(destination, fileName);

            // If the system library dir exists, any copy extracted earlier is deleted and the
            // system copy is loaded. Otherwise the library is extracted from the APK once and the
            // extracted file is reused on later calls.
            if (libs.exists()) {
                if (destination.exists()) {
                    DataCollectionUtils.deleteRecursively(destination);
                }
                System.loadLibrary("sqliteX");
            } else {
                try {
                    if (!destinationFile.exists()) {
                        DataCollectionUtils.extractNativeLibrary(apk, "sqliteX", destination);
                    }
                    // Only IOException is caught. A load failure from System.load propagates to
                    // the caller.
                    System.load(destinationFile.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static SensorProvider createSensorProvider(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new SensorProvider(new LollipopSensorSource(context));
        } else {
            return new SensorProvider(new LegacySensorSource(context));
        }
    }

    /**
     * Returns -2 when the SDK is not ready. Every other path returns 0, including when engagements
     * are blocked or collection is disabled. The checks run in this order: feature allowed, SDK
     * ready, collection enabled.
     */
    public static int tagEngagementPush(Context context) {
        AppSettings settings = AppSettings.getInstance(context);
        Config config = settings.getConfig();
        DataCollectionConfig dataCollectionConfig = new DataCollectionConfig(config,context);

        if (dataCollectionConfig.isFeatureAllowed("engagements")) {

            if (!DataCollectionUtils.isSdkReady(context)) {
                return -2;
            }

            if (!isDataCollectionEnabled(context)) {
                logEngagementDisabled(context,"tagEngagementPush");
                return 0;
            }

            String version = getAppVersion(context);
            PushEngagementEvent engagementEvent = new PushEngagementEvent(context);

            engagementEvent.sdkVersion = "5.6.14";
            engagementEvent.appVersion = version;

            EngagementSender sender = new EngagementSender();
            sender.send(context, engagementEvent);
        } else {
            Logger.write(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT,
                    "LorvivelEngagementHelper", "tagEngagementFeature()", "Doesn't collect engagements according to collector black list");
        }

        return 0;
    }

    public static void storeBatteryLevel(Context context)
    {
        // With a null receiver nothing is registered. The call only returns the last sticky
        // battery intent, or null.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (intent != null)
        {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE,-1);

            // Missing extras default to -1, and a zero scale would divide by zero, so both cases
            // skip the write. The stored value is a fraction: level 45 with scale 100 stores 0.45.
            if (level >= 0 && scale > 0)
            {
                AppSettings.getInstance(context).edit().putFloat("com.lorvivel.android.KEY_BATTERY_LEVEL", (float) level / (float) scale).commit();
            }
        }
    }

    public static List<UserAttribute> loadUserAttributes(Context context, int orderId) throws InvalidUserAttributeException {
        QueryParams.QueryBuilder builder = new QueryParams.QueryBuilder("lorvivel_user_attributes");
        builder.setFilter(orderId);
        // Rows come back newest id first. The loop walks from the last row backwards, so the list
        // ends up in ascending id order.
        builder.orderBy = "id DESC";
        Cursor cursor = DataCollectionUtils.queryTable(context, builder.build());
        if (cursor == null) {
            return new ArrayList<>();
        }
        int rowCount = cursor.getCount();
        List<UserAttribute> userAttributeArrayList = new ArrayList<>(rowCount);

        if (rowCount == 0) {
            cursor.close();
            return userAttributeArrayList;
        }

        cursor.moveToLast();
        do {
            UserAttribute attribute = null;
            String name = cursor.getString(cursor.getColumnIndex("param_name"));
            int typeId = cursor.getInt(cursor.getColumnIndex("value_type"));
            String valueArrayString = cursor.getString(cursor.getColumnIndex("value_array"));
            boolean valueArray = Boolean.parseBoolean(valueArrayString);
            String value = cursor.getString(cursor.getColumnIndex("param_value"));

            // Array values are stored joined with commas, so they are split on commas here.
            String[] values = new String[0];
            if (valueArray) {
                values = value.split(",");
            }
            // Type ids: 1 float, 2 int, 3 string, 4 boolean, 5 date. A row with any other id
            // leaves attribute null and is skipped.
            switch (typeId) {
                case 2: {
                    if (valueArray) {
                        attribute = new AttributeIntArray();
                        int[] valuesArrayInt = new int[values.length];
                        for (int p = 0; p < values.length; p++) {
                            valuesArrayInt[p] = Integer.parseInt(values[p]);
                        }
                        attribute.set(name, valuesArrayInt);
                    } else {
                        attribute = new AttributeInt();
                        attribute.set(name, Integer.parseInt(value));
                    }
                    break;
                }
                case 1: {
                    if (valueArray) {
                        attribute = new AttributeFloatArray();
                        float[] valuesArrayFloat = new float[values.length];
                        for (int p = 0; p < values.length; p++) {
                            valuesArrayFloat[p] = Float.parseFloat(values[p]);
                        }
                        attribute.set(name, valuesArrayFloat);
                    } else {
                        attribute = new AttributeFloat();
                        attribute.set(name, Float.parseFloat(value));
                    }
                    break;
                }
                case 3: {
                    if (valueArray) {
                        attribute = new AttributeStringArray();
                        attribute.set(name, values);
                    } else {
                        attribute = new AttributeString();
                        attribute.set(name, value);
                    }
                    break;
                }
                case 4: {
                    if (valueArray) {
                        attribute = new AttributeBooleanArray();
                        boolean[] valuesArrayBoolean = new boolean[values.length];
                        for (int p = 0; p < values.length; p++) {
                            valuesArrayBoolean[p] = Boolean.parseBoolean(values[p]);
                        }
                        attribute.set(name, valuesArrayBoolean);
                    } else {
                        attribute = new AttributeBoolean();
                        attribute.set(name, Boolean.parseBoolean(value));
                    }
                    break;
                }
                case 5: {
                    // This pattern matches the text Date.toString produces. Locale.US keeps day
                    // and month names parseable whatever the device locale is.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.US);

                    if (valueArray) {
                        attribute = new AttributeDateArray();
                        Date[] valuesArrayDate = new Date[values.length];
                        Calendar calendar = Calendar.getInstance();
                        for (int p = 0; p < values.length; p++) {
                            try {
                                calendar.setTimeInMillis(dateFormat.parse(values[p]).getTime());
                                valuesArrayDate[p] = calendar.getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        attribute.set(name, valuesArrayDate);
                    } else {
                        attribute = new AttributeDate();
                        try {
                            attribute.set(name, dateFormat.parse(value));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
            if (attribute != null) {
                attribute.id = cursor.getInt(cursor.getColumnIndex("id"));
            }
            if (attribute != null) {
                userAttributeArrayList.add(attribute);
            }
        } while (cursor.moveToPrevious());

        cursor.close();
        return userAttributeArrayList;
    }

    public static boolean hasStepDetector(Context context) {
        // The step detector feature constant exists from KitKat.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR);
    }

    public static String getGatewayIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                String gateway = "";
                try {

                    int ipAddress = dhcpInfo.gateway;
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    DataOutputStream dataOut = new DataOutputStream(byteOut);
                    dataOut.writeInt(ipAddress);
                    dataOut.flush();
                    byte[] addressBytes = byteOut.toByteArray();
                    String ipAddressString = InetAddress.getByAddress(addressBytes).getHostAddress();
                    String[] splitIpAddress = ipAddressString.split("\\.");
                    for (int i = splitIpAddress.length - 1; i >= 0; i--) {
                        gateway += splitIpAddress[i];
                        if (i != 0) {
                            gateway += ".";
                        }
                    }

                    return gateway;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns null when there is no WifiManager, no DHCP info, or the conversion throws.
        return null;
    }

    public static String getWifiMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo == null) {
                return null;
            }
            return connectionInfo.getMacAddress();
        }

        return null;
    }

    /**
     * A value ending in "_nomap" is not mapped: "room_nomap" gives false and "room" gives true.
     */
    public static boolean shouldMap(String value) {
        return !value.endsWith("_nomap");
    }

    public static void logEngagementDisabled(Context context, String method) {
        Logger.write(context, Logger.Level.DEBUG, Logger.Category.ENGAGEMENT, Logger.Type.DEFAULT,
                "LorvivelEngagementHelper", method, "Remote configuration data collection is disabled, Engagement is ignored");
    }

    public static void reportLocation(final Context context,
                                      String action,
                                      Location location) {
        SystemMonitor monitor = new SystemMonitor();

        // The monitor starts before any other work. It ends either with finish on success or with
        // submit after an error.
        monitor.start(context, MonitorAction.DATA_COLLECTION, SystemMonitor.ActionType.LOCATION_ONGOING);

        CollectorManager.setState(context, 2);
        CollectionStateLogger.logStart(context, "LOCATION");

        LocationsLoggingTableHandler.LocationSource locationSource = null;
        SyncSource syncSource = null;

        // Each known action sets where the location came from and which sync source it triggers.
        switch (action) {
            case "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.LOCATION_UPDATE":
                locationSource = LocationsLoggingTableHandler.LocationSource.continuous;
                syncSource = SyncSource.LocationUpdate;
                break;
            case "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.IMMEDIATE_LOCATION_UPDATE":
                locationSource = LocationsLoggingTableHandler.LocationSource.onDemand;
                syncSource = SyncSource.LocationUpdate;
                break;
            case "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_DEFAULT_WITH_SYNC":
                locationSource = LocationsLoggingTableHandler.LocationSource.onDemand;
                syncSource = SyncSource.LocationUpdate;
                break;
            case "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_APP_FOREGROUND_WITH_SYNC":
                locationSource = LocationsLoggingTableHandler.LocationSource.onDemand;
                syncSource = SyncSource.AppGoesToTheForeground;
                break;
            case "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_SILENT_PUSH_WITH_SYNC":
                locationSource = LocationsLoggingTableHandler.LocationSource.onDemand;
                syncSource = SyncSource.SilentPush;
                break;
            case "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.OTHER_APPS":
                locationSource = LocationsLoggingTableHandler.LocationSource.otherApps;
                syncSource = SyncSource.LocationUpdate;
                break;
        }

        if (location != null) {
            String logEvent;
            // From O, background execution limits restrict starting services, so the location goes
            // to a job instead. Job extras accept only PersistableBundle, which is why the
            // location is converted first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Context appContext = context.getApplicationContext();
                // The receiving side gets the source back by ordinal, so the order of
                // LocationSource constants must match on both sides.
                int sourceOrdinal = locationSource.ordinal();
                JobScheduler jobScheduler = (JobScheduler) appContext.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (jobScheduler != null) {
                    PersistableBundle locationBundle = PersistableLocation.from(location).toBundle();
                    PersistableBundle extras = new PersistableBundle();
                    extras.putPersistableBundle("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", locationBundle);
                    extras.putInt("LOCATION_UPDATE_SOURCE", sourceOrdinal);
                    extras.putString("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE",
                            "LorvivelLocationHelper : onNewLocationReported");
                    if (syncSource != null && syncSource != SyncSource.NotDefined) {
                        // The job sends the force flag as int 1, while the service intent below
                        // sends it as boolean true.
                        extras.putInt("com.lorvivel.android.EXTRA_FORCE_SYNC", 1);
                        extras.putInt("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", syncSource.ordinal());
                    }
                    ComponentName jobService = new ComponentName(appContext, LocationHandlerJob.class);
                    // A fixed job id means a new schedule replaces a pending job with the same id
                    // instead of queueing another one.
                    JobInfo.Builder builder = new JobInfo.Builder(802160646, jobService);
                    builder.setExtras(extras);
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
                    // A zero override deadline lets the job run as soon as possible without
                    // waiting on other constraints.
                    builder.setOverrideDeadline(0L);
                    jobScheduler.schedule(builder.build());
                }
                logEvent = "scheduled JobService";
            } else {
                Context appContext = context.getApplicationContext();
                int sourceOrdinal = locationSource.ordinal();
                Intent intent = new Intent(appContext, LocationHandlerService.class);
                if (syncSource != null && syncSource != SyncSource.NotDefined) {
                    intent.putExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", true);
                    intent.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", syncSource.ordinal());
                }
                intent.putExtra("LOCATION_UPDATE_SOURCE", sourceOrdinal);
                intent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE",
                        "LorvivelLocationHelper : onNewLocationReported");
                // Location is Parcelable, so the service path passes it as is.
                intent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", location);
                appContext.startService(intent);
                logEvent = "started service";
            }
            Logger.getInstance(context).log(Logger.Level.INFO, Logger.Category.DATA, Logger.Type.LOCATION, "LorvivelLocationHelper", "onNewLocationReported()", logEvent);
            monitor.finish(context, SystemMonitor.Info.COMPLETE);
        } else {
            monitor.setError("Received location is null", 123098, SystemMonitor.Info.NO_DATA);
            monitor.submit(context);
        }

        Logger.write(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "GoogleLocationReceiver", "onReceive()", "Location Received");
    }

    public static String intToIp(final int address) {
        String ip = "";
        for (int i = 0; i < 4; i++) {
            ip = new StringBuilder().append(ip)
                    .append((address >> (i * 8)) & 0xFF)
                    .append(".").toString();
        }

        // Drops the trailing dot left by the loop.
        ip = ip.substring(0, ip.length() - 1);
        return ip;
    }

    public static boolean saveDiscoveredDevices(Context context, List<DiscoveredDevice> devices) {
        int size = devices.size();
        List<ContentValues> valuesList = new ArrayList<>(size);
        for (DiscoveredDevice d : devices) {
            ContentValues values = new ContentValues();
            values.put("nuid", d.nuid);
            values.put("timestamp", d.timestamp);
            values.put("mac", d.mac);
            values.put("ip", d.ip);
            values.put("state", d.state);
            valuesList.add(values);
        }
        for (int i = 0, valuesListSize = valuesList.size(); i < valuesListSize; i++) {
            ContentValues v = valuesList.get(i);
            if (v != null) {
                DataCollectionUtils.insertRow(context, "lorvivel_discovered_devices", v);
            }
        }
        return true;
    }

    public static String getArpHardwareAddress(Context context, String ip) {
        String hw = "00:00:00:00:00:00";
        // From API 29 the ARP table is not read, and the all-zero placeholder is returned
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return hw;
        }

        BufferedReader reader = null;
        try {
            if (ip != null) {
                // Dots are escaped so the IP matches literally rather than as "any character".
                String ipRegex = ip.replace(".", "\\.");

                Pattern pattern = Pattern.compile(String.format(
                        "^%s\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$", ipRegex));
                reader = new BufferedReader(new FileReader("/proc/net/arp"), 8192);

                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.matches()) {
                        hw = matcher.group(1);
                        break;
                    }
                }
            } else {
                Logger.write(context, Logger.Level.DEBUG, Logger.Category.UTILS, Logger.Type.NETWORK, "NetworkUtils", "getHardwareAddress", "IP is null");
            }
        } catch (IOException e) {
            Logger.writeException(context, Logger.Level.DEBUG, Logger.Category.UTILS, "NetworkUtils", "getHardwareAddress", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.writeException(context, Logger.Level.DEBUG, Logger.Category.UTILS, "NetworkUtils", "getHardwareAddress", e);
                }
            }
        }

        return hw;
    }

    /**
     * Uses the same gates and return codes as tagEngagementPush: -2 when the SDK is not ready, 0
     * otherwise.
     */
    public static int tagEngagementSession(Context context, boolean sessionStart) {
        AppSettings settings = AppSettings.getInstance(context);
        Config config = settings.getConfig();
        DataCollectionConfig dataCollectionConfig = new DataCollectionConfig(config,context);
        if (dataCollectionConfig.isFeatureAllowed("engagements")) {

            if (!DataCollectionUtils.isSdkReady(context)) {
                return -2;
            }

            if (!isDataCollectionEnabled(context)) {
                logEngagementDisabled(context,"tagEngagementSession");
                return 0;
            }

            String version = getAppVersion(context);
            SessionEngagementEvent event = new SessionEngagementEvent(context, sessionStart);

            event.sdkVersion = "5.6.14";
            event.appVersion = version;

            EngagementSender sender = new EngagementSender();
            sender.send(context, event);
        } else {
            Logger.write(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT,
                    "LorvivelEngagementHelper", "tagEngagementFeature()", "Doesn't collect engagements according to collector black list");
        }

        return 0;
    }

    /**
     * Returns the placeholder when no interface owns the address or the interface has no hardware
     * address. Name lookup and socket errors propagate.
     */
    public static String getHardwareAddress(String ip) throws SocketException, UnknownHostException {
        String mac = "00:00:00:00:00:00";
        InetAddress address = InetAddress.getByName(ip);
        if (address != null) {
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
            if (networkInterface != null) {
                byte[] macBuffer = networkInterface.getHardwareAddress();
                if (macBuffer == null) {
                    return mac;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : macBuffer) {
                    // Masking with 0xFF stops sign extension; without it the byte 0xA4 would print
                    // as "ffffffa4". Single digits get a leading zero, so bytes {0x0A, 0xFF} give
                    // "0a:ff".
                    String macStringSuffix = Integer.toHexString(b & 0xFF);
                    if (macStringSuffix.length() == 1) {
                        macStringSuffix = "0".concat(macStringSuffix);
                    }
                    sb.append(macStringSuffix.concat(":"));
                }
                if (sb.length() > 0) {
                    // Removes the trailing colon.
                    sb.deleteCharAt(sb.length() - 1);
                }
                mac = sb.toString();
            }
        }

        return mac;
    }

    public static JSONObject buildStateJson(StateSnapshot snapshot) throws JSONException {
        JSONObject root = new JSONObject();
        // Devices
        List<DiscoveredDevice> devices = snapshot.devices;
        JSONArray array = new JSONArray();
        for (DiscoveredDevice device : devices) {
            JSONObject obj = new JSONObject();
            // putOpt leaves out keys whose value is null, while state is always written.
            obj.putOpt("nuid", device.nuid);
            obj.putOpt("mac", device.mac);
            obj.putOpt("ip", device.ip);
            obj.put("state", device.state);
            array.put(obj);
        }
        root.putOpt("devices", array);
        // Networks
        JSONArray arrayNetworks = new JSONArray();
        NetworkSnapshot network = snapshot.network;
        JSONObject objNetwork = new JSONObject();
        objNetwork.put("nuid", network.nuid);
        objNetwork.put("netaddress", network.netAddress);

        objNetwork.put("internetip", network.netAddress);

        objNetwork.put("gatewayip", network.gatewayIp);
        objNetwork.put("gatewaymac", network.gatewayMac);
        objNetwork.put("dnsip", network.dnsIp);
        arrayNetworks.put(objNetwork);
        root.put("networks", arrayNetworks);
        // The timestamp is converted from milliseconds to seconds by integer division: 1500 ms
        // gives 1.
        root.put("timestamp", snapshot.network.timestamp / 1000);

        return root;
    }

    /**
     * The write happens only when collection is enabled and "user_attr" is allowed. The columns
     * match what loadUserAttributes reads.
     */
    public static void setUserAttribute(Context context, UserAttribute userAttribute) {
        AppSettings settings = AppSettings.getInstance(context);
        Config config = settings.getConfig();
        DataCollectionConfig dataCollectionConfig = new DataCollectionConfig(config,context);
        boolean isKillSwitchEnabled = dataCollectionConfig.isEnabled();
        boolean isBlackListCollectorsAllowed = dataCollectionConfig.isFeatureAllowed("user_attr");
         if (isKillSwitchEnabled && isBlackListCollectorsAllowed) {
            Context appContext = context.getApplicationContext();
            ContentValues contentValues = new ContentValues();
            if (userAttribute != null) {
                contentValues.put("param_name", userAttribute.name);
                contentValues.put("value_type", userAttribute.typeId());
                // The boolean is stored as text ("true" or "false") so Boolean.parseBoolean can
                // read it back.
                contentValues.put("value_array", String.valueOf(userAttribute.valueArray()));
                contentValues.put("param_value", userAttribute.value());
            }
            DataCollectionUtils.insertRow(appContext, "lorvivel_user_attributes", contentValues);
        } else {
            Logger.write(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT,
                    "LorvivelUserAttributesWrapper", "setLorvivelUserAttribute", "Remote configuration data collection is disabled, Attribute is ignored");
        }
    }

    /**
     * Falls back to "UnknownVersion" when the package cannot be found.
     */
    public static String getAppVersion(Context context)
    {
        String versionName;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "UnknownVersion";
        }

        return versionName;
    }

    /**
     * Sender and receiver must share the same SyncSource constant order. A missing extra or an
     * out-of-range ordinal both give ErrorCantExtractSource.
     */
    public static SyncSource getSyncSource(Intent intent) {
        if (intent == null) {
            return SyncSource.ErrorCantExtractSource;
        }

        SyncSource source;
        try {
            int sourceOrdinal = intent.getIntExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", SyncSource.ErrorCantExtractSource.ordinal());
            source = SyncSource.values()[sourceOrdinal];
        } catch (Exception e) {
            e.printStackTrace();
            source = SyncSource.ErrorCantExtractSource;
        }

        return source;
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void dataCollectionWithSync(@NonNull final Context context, final SyncSource syncSource) {
        // Location collection is requested at once. Wi-Fi and Bluetooth are added below only if
        // their collectors are allowed.
        DataProviderManager.getInstance().requestCollection(true, DataProvider.DataType.LOCATION, syncSource);

        final TimedDataProvider timedWifiProvider = new TimedDataProvider(context, DataProvider.DataType.WIFI, new DataProviderListener() {

            @Override
            public void onDataCollected() {
                AppSettings settings = AppSettings.getInstance(context);
                Config config = settings.getConfig();
                DataCollectionConfig dataCollectionConfig = new DataCollectionConfig(config,context);
                // The Wi-Fi collector permission is checked again when data arrives, so a config
                // change made after the provider was registered still blocks the sync.
                boolean isAllowed = dataCollectionConfig.isCollectorAllowed("wifi");
                if (isAllowed) {
                    SyncManager.getInstance().sync(context, true, syncSource, new SyncType[]{
                            SyncType.WIFI,
                            SyncType.SILENT_PUSH_A_POINTS
                    });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Logger.write(context, Logger.Level.ERROR, Logger.Category.NETWORK, Logger.Type.CALLBACK, "Utils", "dataCollectionWithSync", message);
            }
        });

        final ScheduledDataProvider timedBluetoothProvider = new ScheduledDataProvider(context, DataProvider.DataType.BLUETOOTH, new DataProviderListener() {
            @Override
            public void onDataCollected() {
                // The Bluetooth result syncs without rechecking the config.
                SyncManager.getInstance().sync(context, true, syncSource, new SyncType[]{SyncType.SILENT_PUSH_A_POINTS});
            }

            @Override
            public void onError(int errorCode, String message) {
                Logger.write(context, Logger.Level.ERROR, Logger.Category.NETWORK, Logger.Type.CALLBACK, "Utils", "dataCollectionWithSync", message);
            }
        });

        AppSettings settings = AppSettings.getInstance(context);
        Config config = settings.getConfig();
        DataCollectionConfig dataCollectionConfig = new DataCollectionConfig(config,context);
        boolean isWiFiAllowed = dataCollectionConfig.isCollectorAllowed("wifi");
        if (isWiFiAllowed) {
            DataProviderManager.addProvider(timedWifiProvider);
        }
        settings = AppSettings.getInstance(context);
        config = settings.getConfig();
        dataCollectionConfig = new DataCollectionConfig(config, context);
        boolean isBluetoothAllowed = dataCollectionConfig.isCollectorAllowed("bt");
        if (isBluetoothAllowed) {
            DataProviderManager.addProvider(timedBluetoothProvider);
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void toggleForegroundService(final boolean activate, final Context context) {
        Intent lorvivelForeground = new Intent(context, ForegroundService.class);
        lorvivelForeground.setAction("com.lorvivel.START_FOREGROUND");
        lorvivelForeground.putExtra("activate_foreground", activate);
        // From O both directions go through startForegroundService. The "activate_foreground"
        // extra tells the service which state was requested.
        if (activate) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(lorvivelForeground);
            } else {
                context.startService(lorvivelForeground);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(lorvivelForeground);
            } else {
                context.stopService(lorvivelForeground);
            }
        }

        ContentValues values = StateValuesFactory.create(context, "foregroundFeature", activate + "", Consts.Source.onChange.name());
        Context appContext = context.getApplicationContext();
        // The state record is written on a new thread using the application context.
        Thread jobWriter = new Thread(new ValuesWriterTask(appContext, values));
        jobWriter.start();
    }

    /**
     * True if any argument is null or empty. No arguments gives false.
     */
    public static boolean isAnyEmpty(@NonNull String... strings) {
        for (String string : strings) {
            if (TextUtils.isEmpty(string)) {
                return true;
            }
        }
        return false;
    }

}
