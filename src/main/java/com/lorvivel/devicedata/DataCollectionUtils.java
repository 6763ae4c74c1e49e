/*
 * Gathers the shared helpers for data collection. Two parallel factories turn an intent extra or a
 * JSON "command" field into one of twelve command classes. dispatchCommand and executeCommand then
 * run that command through a JobScheduler job carrying its JSON on API 26+, or through a started
 * service below that. logAllDeviceStates calls the collect*State readers with saving off, gates
 * each through a StateFeatureFilter built from the SettingsManager filters, saves the non-null
 * results in one batch, then stores storage sizes separately and stamps the run time in
 * preferences. buildTableUri encodes the table name and the group-by, having and limit values into
 * a content Uri, and parseQueryUri decodes them back into QueryParams.
 */
package com.lorvivel.devicedata;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.core.os.BuildCompat;
import androidx.core.os.ConfigurationCompat;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.coordinate.CoordinatorJob;
import com.lorvivel.android.coordinate.CoordinatorService;
import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.database.provider.LorvivelContentProvider;
import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.android.receiver.RunningModeBroadcastReceiver;
import com.lorvivel.android.service.CommandJob;
import com.lorvivel.android.service.RunningModeService;
import com.lorvivel.android.service.StateAlertJob;
import com.lorvivel.android.service.StateAlertService;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.dashboard.activity.TransparentPermissionActivity;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.standalonesdk.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.DatabaseUtils;
import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Static helpers for dispatching commands, coordinator and state-alert work, reading device states
 * into ContentValues, reaching the LorvivelContentProvider through Uris, and posting notifications.
 * The class keeps no state of its own. Anything persistent goes through SettingsManager,
 * StateValuesFactory or the content provider.
 */
public class DataCollectionUtils {

    /**
     * Creates the command described by the command code extra of the intent
     *
     * @return the command or null for an unknown code
     */
    public static Command createCommandFromIntent(Context context, Intent intent) {
        // A null intent returns null before any extra is read, so callers get the same result as
        // for an unknown code.
        if (intent == null) {
            return null;
        }
        Command command = null;
        // A missing extra reads as -1, which matches no case, so it falls to default and null
        // comes back, as does any code outside these twelve. For example, an extra of 8 builds a
        // CommandCode8 from the intent. Adding a code means adding it here and in
        // createCommandFromJson.
        switch (intent.getIntExtra("com.lorvivel.android.EXTRA_COMMAND", -1)) {
            case 1:
                command = new CommandCode1(context, intent);
                break;
            case 8:
                command = new CommandCode8(context, intent);
                break;
            case 18:
                command = new CommandCode18(context, intent);
                break;
            case 24:
                command = new CommandCode24(context, intent);
                break;
            case 26:
                command = new CommandCode26(context, intent);
                break;
            case 28:
                command = new CommandCode28(context, intent);
                break;
            case 55:
                command = new CommandCode55(context, intent);
                break;
            case 56:
                command = new CommandCode56(context, intent);
                break;
            case 57:
                command = new CommandCode57(context, intent);
                break;
            case 62:
                command = new CommandCode62(context, intent);
                break;
            case 63:
                command = new CommandCode63(context, intent);
                break;
            case 64:
                command = new CommandCode64(context, intent);
                break;
            default:
                break;
        }
        return command;
    }

    /**
     * Schedules a job to handle a command (API 26+) or starts the service with the intent
     */
    public static void dispatchCommand(Context applicationContext, Intent intent) {
        // From O onward the command runs in a JobScheduler job. Below O the unchanged intent goes
        // to startService, so both paths accept the same intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = applicationContext.getApplicationContext();
            JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext()
                    .getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                // Dispatch the command
                Command command = createCommandFromIntent(context, intent);
                if (command != null) {
                    // The command crosses into the job as a JSON string because a
                    // PersistableBundle holds only simple types such as strings, not an Intent.
                    String commandJsonString = command.toJson().toString();
                    if (!TextUtils.isEmpty(commandJsonString)) {

                        ComponentName commandJobComponent = new ComponentName(
                                context.getApplicationContext(), CommandJob.class);
                        // The job id is 802160650 plus the command type, so each type gets its own
                        // id. For example, type 8 gives 802160658. Scheduling an id that is
                        // already pending replaces that job, so two commands of the same type
                        // queued close together leave only the later one.
                        int commandJobId = 802160650 + command.commandType;
                        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(commandJobId, commandJobComponent);
                        // A zero override deadline lets the job run as soon as the scheduler
                        // allows. NETWORK_TYPE_NONE adds no network constraint, so any
                        // connectivity check is left to the command itself.
                        jobInfoBuilder.setOverrideDeadline(0L);
                        jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);

                        // send required data to create command at the job
                        PersistableBundle commandJobParams = new PersistableBundle();
                        // The bundle key is the short "EXTRA_COMMAND", not the intent extra name
                        // used in createCommandFromIntent, so anything reading the job extras must
                        // use this exact key.
                        commandJobParams.putString("EXTRA_COMMAND", commandJsonString);
                        jobInfoBuilder.setExtras(commandJobParams);

                        // All parameters are set, schedule the job
                        jobScheduler.schedule(jobInfoBuilder.build());
                    }
                }
            }
        } else {
            // Below O the original intent is started as a service through the application context,
            // without building a Command here.
            applicationContext.getApplicationContext().startService(intent);
        }
    }


    /**
     * @see BaseTableHandler.Priority
     */
    public static final BaseTableHandler.Priority getDefaultPriority() {
        // Returns HIGH, the same value getCommandPriority returns.
        return BaseTableHandler.Priority.HIGH;
    }


    /**
     * Whether data collection is enabled in the settings
     */
    public static boolean isDataCollectionEnabled(Context context) {
        // Reads the flag from the SettingsManager singleton on each call, so a settings change is
        // seen at once.
        return SettingsManager.getInstance(context).isDataCollectionEnabled();
    }

    /**
     * Whether the SDK holds its server token, which it needs to talk to its server.
     */
    public static boolean isSdkReady(Context context) {
        // Only emptiness is checked: a null or empty value from credential slot 2 makes this
        // false, and any non-empty value makes it true.
        return !TextUtils.isEmpty(new CredentialManager().getValue(context, 2));
    }

    /**
     * The new mode is stored with the current timestamp first. The notification then offers the
     * opposite mode, first without a button and, about a second later, with it. The calling thread
     * is blocked for that second.
     */
    public static void toggleRunningMode(Context context, boolean runningMode) {
        // Persist the running state
        RunningModeManager.getInstance().setRunningMode(context,
                LorvivelTimeStampUtil.getInstance().getTime(context), runningMode);
        // nextRunningMode is the mode the button will switch to. For example, runningMode true
        // gives false, which shows the pause icon and the stop description.
        boolean nextRunningMode = !runningMode;

        // Show the notification without the button first
        showRunningModeNotification(context, nextRunningMode, false);
        // An interrupt ends the wait early and is swallowed, so the notification with the button
        // is then posted at once.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }

        // Show button to allow user to toggle state
        showRunningModeNotification(context, nextRunningMode, true);
    }

    /**
     * @see BaseTableHandler.Priority
     */
    public static BaseTableHandler.Priority getCommandPriority() {
        // Commands use HIGH priority, the same as getDefaultPriority.
        return BaseTableHandler.Priority.HIGH;
    }



    /**
     * Starts the coordinator job (API 26+) or the coordinator service
     */
    public static void startCoordination(Context context) {
        // On O and later this schedules the coordinator job with start set to true. Below O it
        // does what startCoordinatorService(context, true) does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            scheduleCoordinationJob(context, true);
        } else {
            Intent coordinationIntent = new Intent(context, CoordinatorService.class);
            coordinationIntent.putExtra("com.lorvivel.COORDINATION_ACTION", true);
            context.startService(coordinationIntent);
        }
    }

    /**
     * Deletes depth-first. listFiles returns null for a plain file or an unreadable directory, and
     * then only the path itself is deleted. The results of delete are not checked.
     */
    public static void deleteRecursively(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Children are removed before their parent because File.delete removes a directory
                // only when it is empty.
                if (file.isDirectory())
                    deleteRecursively(file);
                else
                    file.delete();
            }
        }
        // The argument itself is deleted last, once its contents are gone.
        dir.delete();
    }

    /**
     * Collects all the device's states and saves them together, followed by the storage data
     */
    public static void logAllDeviceStates(Context context) {
        // start the state collector
        CollectorManager.getInstance(context).start(context);

        // Every collector below gets the application context, so none of them holds on to an
        // activity or service context.
        Context appContext = context.getApplicationContext();

        /*
         * Collect data states and store them in this list.
         * At the end of the method, the whole list is saved to the db
         */
        List<ContentValues> stateValuesList = new ArrayList<ContentValues>();
        /* All the calls are sequential */
        StateFeatureFilter stateFeatureFilter = new StateFeatureFilter(SettingsManager.getInstance(context).getFilters(), context);
        // "device_state" is the master key. When it is disabled no state enters the batch, but the
        // storage section and the timestamp below still run.
        if (stateFeatureFilter.isEnabled("device_state")) {
            // Each collector is passed shouldLog false, so it only builds values and the whole
            // list is saved once below. A collector returns null when its own key is disabled or
            // its reading fails.
            stateValuesList.add(collectLocationProvidersState(appContext, false));
            stateValuesList.add(collectBluetoothState(appContext, false));
            stateValuesList.add(collectBatteryState(appContext, false));

            // Mobile data
            ContentValues mobileDataValue = null;
            // A fresh StateFeatureFilter is built for each key, so each check reads the filters
            // from SettingsManager again.
            if (new StateFeatureFilter(SettingsManager.getInstance(appContext).getFilters(), appContext)
                    .isEnabled("mobileData")) {
                ContentResolver contentResolver = appContext.getApplicationContext().getContentResolver();
                // -1 is the fallback when the resolver is null or the setting is absent. Only 0
                // and 1 produce a value, so any other number leaves mobileDataValue null and it is
                // dropped later.
                int state = -1;
                if (contentResolver != null) {
                    // Below JELLY_BEAN_MR1 the mobile_data setting is read from Settings.Secure,
                    // and from then on from Settings.Global.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        state = Settings.Secure.getInt(contentResolver, "mobile_data", -1);
                    } else {
                        state = Settings.Global.getInt(contentResolver, "mobile_data", -1);
                    }
                }
                switch (state) {
                    case 0:
                        mobileDataValue = StateValuesFactory.create(
                                appContext,
                                "mobileData",
                                "off",
                                Consts.Source.continuous.name());
                        break;
                    case 1:
                        mobileDataValue = StateValuesFactory.create(
                                appContext,
                                "mobileData",
                                "on",
                                Consts.Source.continuous.name());
                        break;
                }
            }
            // Adding null is allowed here. Nulls are stripped before the batch is saved.
            stateValuesList.add(mobileDataValue);
            // The telephony reader is the only one that takes its source as an argument, and here
            // it gets continuous like the rest.
            stateValuesList.add(collectTelephonyServiceState(appContext, Consts.Source.continuous, false));

            // Device
            stateValuesList.add(new StateFeatureFilter(SettingsManager.getInstance(appContext).getFilters(), appContext)
                    .isEnabled("device")
                    ? StateValuesFactory.create(appContext, "device", "on", Consts.Source.continuous.name())
                    : null);
            stateValuesList.add(collectRingerModeState(appContext, false));
            stateValuesList.add(collectSoundModeState(appContext, false));
            stateValuesList.add(collectEarphonesState(appContext, false));
            stateValuesList.add(collectMusicState(appContext, false));
            stateValuesList.add(collectScreenOrientationState(appContext, false));

            // Device language
            ContentValues deviceLanguageValue = null;
            if (new StateFeatureFilter(SettingsManager.getInstance(appContext).getFilters(), appContext)
                    .isEnabled("deviceLanguage")) {
                try {
                    // Takes the first locale of the current configuration, whose toString gives a
                    // form such as "en_US". A throw from an empty locale list is caught below.
                    String currentLanguage = ConfigurationCompat.getLocales
                            (appContext.getResources().getConfiguration()).get(0).toString();
                    if (!currentLanguage.isEmpty()) {
                        deviceLanguageValue = StateValuesFactory.create(
                                appContext,
                                "deviceLanguage",
                                currentLanguage,
                                Consts.Source.continuous.name());
                    }
                } catch (Throwable throwable) {
                    // A failure is logged at DEBUG and the language state is skipped for this run.
                    // The other states are unaffected.
                    Logger.log(appContext.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA,
                            Logger.Type.DEFAULT, "DeviceStateLogger", "logDeviceLanguage()",
                            new StringBuilder("Throwable:").append(throwable.getMessage()).toString());
                }
            }
            stateValuesList.add(deviceLanguageValue);

            // Keyboard languages
            ContentValues keyboardLanguageValue = null;
            // The try also wraps the filter check, so any throwable in this block skips only the
            // keyboard state.
            try {
                if (new StateFeatureFilter(SettingsManager.getInstance(appContext).getFilters(), appContext)
                        .isEnabled("keyboardLanguage")) {
                    InputMethodManager imeManager = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    StringBuilder keyboardLanguages = new StringBuilder();
                    if (imeManager != null) {
                        if (imeManager.getCurrentInputMethodSubtype() != null) {
                            String currentKeyboardLanguage = imeManager.getCurrentInputMethodSubtype().getLocale();
                            if (!currentKeyboardLanguage.isEmpty()) {
                                // The current subtype's locale comes first and the last subtype's
                                // locale follows after a comma, for example "en_US,fr_FR". If only
                                // the last one is non-empty, the value starts with the comma, as
                                // in ",fr_FR".
                                keyboardLanguages.append(currentKeyboardLanguage);
                            }
                        }
                        if (imeManager.getLastInputMethodSubtype() != null) {
                            String lastKeyboardLanguage = imeManager.getLastInputMethodSubtype().getLocale();
                            if (!lastKeyboardLanguage.isEmpty()) {
                                keyboardLanguages.append(",");
                                keyboardLanguages.append(lastKeyboardLanguage);
                            }
                        }
                        // When both locales are missing or empty, no value is created and the slot
                        // stays null.
                        if (!keyboardLanguages.toString().isEmpty()) {
                            keyboardLanguageValue = StateValuesFactory.create(
                                    appContext,
                                    "keyboardLanguage",
                                    keyboardLanguages.toString(),
                                    Consts.Source.continuous.name());
                        }
                    }
                }
            } catch (Throwable throwable) {
                Logger.log(appContext.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA,
                        Logger.Type.DEFAULT, "DeviceStateLogger", "logKeyboardLanguages()",
                        new StringBuilder("Throwable:").append(throwable.getMessage()).toString());
            }
            stateValuesList.add(keyboardLanguageValue);

            // Ignoring battery optimization
            ContentValues ignoringBatteryOptimizationValue = null;
            // isIgnoringBatteryOptimizations exists only from API 23 (M), so older devices record
            // nothing for this key.
            if (new StateFeatureFilter(SettingsManager.getInstance(appContext).getFilters(), appContext)
                    .isEnabled("ignoringBatteryOptimization")
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Context applicationContext = appContext.getApplicationContext();
                PowerManager powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    ignoringBatteryOptimizationValue = StateValuesFactory.create(
                            appContext,
                            "ignoringBatteryOptimization",
                            powerManager.isIgnoringBatteryOptimizations(applicationContext.getPackageName()) ?
                                    "on" : "off",
                            Consts.Source.continuous.name());
                }
            }
            stateValuesList.add(ignoringBatteryOptimizationValue);

            // Power save mode
            ContentValues powerSaveModeValue = null;
            // isPowerSaveMode is read under the same M-or-later guard, giving "on" or "off".
            if (new StateFeatureFilter(SettingsManager.getInstance(appContext).getFilters(), appContext)
                    .isEnabled("devicePowerSaveMode")
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager powerManager = (PowerManager) appContext.getApplicationContext()
                        .getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    powerSaveModeValue = StateValuesFactory.create(
                            appContext,
                            "devicePowerSaveMode",
                            powerManager.isPowerSaveMode() ? "on" : "off",
                            Consts.Source.continuous.name());
                }
            }
            stateValuesList.add(powerSaveModeValue);

            // Device idle
            ContentValues deviceIdleValue = null;
            // isDeviceIdleMode also needs API 23 (M). It reports "on" only while the device is in
            // idle mode.
            if (new StateFeatureFilter(SettingsManager.getInstance(appContext).getFilters(), appContext)
                    .isEnabled("deviceIdle")
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager powerManager = (PowerManager) appContext.getApplicationContext()
                        .getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    deviceIdleValue = StateValuesFactory.create(
                            appContext,
                            "deviceIdle",
                            powerManager.isDeviceIdleMode() ? "on" : "off",
                            Consts.Source.continuous.name());
                }
            }
            stateValuesList.add(deviceIdleValue);

            // Location permission
            ContentValues locationPermissionValue = null;
            if (new StateFeatureFilter(SettingsManager.getInstance(appContext).getFilters(), appContext)
                    .isEnabled("locationPermissionGranted")) {
                // String.valueOf gives "true" or "false" from the fine-location check.
                String locationPermissionState = String.valueOf(
                        ActivityCompat.checkSelfPermission(appContext.getApplicationContext(),
                                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

                // granted only while in use
                if (isAndroidQOrLater()
                        && locationPermissionState.equals("true")
                        && ActivityCompat.checkSelfPermission(appContext,
                        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // From Q, fine location that is granted without background location is
                    // recorded as "in_use". The value is therefore one of "true", "false" or
                    // "in_use".
                    locationPermissionState = "in_use";
                }

                locationPermissionValue = StateValuesFactory.create(
                        appContext,
                        "locationPermissionGranted",
                        locationPermissionState,
                        Consts.Source.continuous.name());
            }
            stateValuesList.add(locationPermissionValue);
            // Wi-Fi follows the same filter, null and batch rules as the other collectors.
            stateValuesList.add(collectWifiState(appContext, false));

            // Carrier info
            ContentValues carrierInfoValue = null;
            if (new StateFeatureFilter(SettingsManager.getInstance(appContext).getFilters(), appContext)
                    .isEnabled("carrierInfo")) {
                Context applicationContext = appContext.getApplicationContext();
                TelephonyManager tm = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                // The phone type picks the carrier-info class: GSM and CDMA get their own classes,
                // and any other type falls to BaseCarrierInfo.
                int phoneType = tm.getPhoneType();
                BaseCarrierInfo baseCarrierInfo;
                switch (phoneType) {
                    case TelephonyManager.PHONE_TYPE_GSM:
                        baseCarrierInfo = new GsmCarrierInfo(applicationContext.getApplicationContext());
                        break;
                    case TelephonyManager.PHONE_TYPE_CDMA:
                        baseCarrierInfo = new CdmaCarrierInfo(applicationContext.getApplicationContext());
                        break;

                    default:
                        baseCarrierInfo = new BaseCarrierInfo(applicationContext.getApplicationContext());
                }
                // The carrier info object is stored as its string form, whatever structure getInfo
                // returns.
                carrierInfoValue = StateValuesFactory.create(
                        appContext,
                        "carrierInfo",
                        baseCarrierInfo.getInfo().toString(),
                        Consts.Source.continuous.name());
            }
            stateValuesList.add(carrierInfoValue);

            // Notifications
            ContentValues notificationsValue = null;
            if (new StateFeatureFilter(SettingsManager.getInstance(appContext).getFilters(), appContext)
                    .isEnabled("notifications")) {
                Context applicationContext = appContext.getApplicationContext();

                // check if notifications from app are enabled
                NotificationManagerCompat manager = NotificationManagerCompat.from(applicationContext);
                // The app-wide notification switch is read first. Channel groups can only turn
                // this result off.
                boolean areNotificationsEnabled = manager.areNotificationsEnabled();

                // check the channel groups too, a blocked group disables the notifications
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    NotificationManager notificationManager = (NotificationManager) applicationContext
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        // From P a blocked channel group also counts as disabled. The result is
                        // the app switch ANDed with each group being unblocked, and the loop stops
                        // at the first blocked group.
                        for (NotificationChannelGroup group : notificationManager.getNotificationChannelGroups()) {
                            areNotificationsEnabled = areNotificationsEnabled && !group.isBlocked();
                            if (!areNotificationsEnabled) {
                                break;
                            }
                        }
                    }
                }

                // at this point we know if notifications are enabled
                String notificationState;
                // There are three outcomes: "sound and alert permissions", "alert Permission
                // Granted" or "no permission granted".
                if (areNotificationsEnabled) {
                    notificationState = "sound and alert permissions";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationManager notificationManager = (NotificationManager) applicationContext
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            // Channels are scanned in the order returned, and the first one with
                            // importance NONE or LOW decides. Channels of other importances keep
                            // the default. For example, importances DEFAULT, LOW, NONE give "alert
                            // Permission Granted", because LOW is met first.
                            for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
                                int importance = channel.getImportance();
                                if (importance == NotificationManager.IMPORTANCE_NONE) {
                                    notificationState = "no permission granted";
                                    break;
                                } else if (importance == NotificationManager.IMPORTANCE_LOW) {
                                    notificationState = "alert Permission Granted";
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Notifications switched off for the app, or a blocked group, record "no
                    // permission granted" without looking at the channels.
                    notificationState = "no permission granted";
                }

                notificationsValue = StateValuesFactory.create(
                        appContext, "notifications", notificationState, Consts.Source.continuous.name());
            }
            stateValuesList.add(notificationsValue);
        } else {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT,
                    "DeviceStateLogger", "logAllStates()", "Doesn't collect state logs according to collector black list");

        }

        // remove(null) drops one null and returns true while any remains, so the empty loop strips
        // every null. saveStates then gets only real values, possibly an empty list.
        while (stateValuesList.remove(null)) {
        }

        // save all the states to the db
        StateValuesFactory.getInstance().saveStates(appContext, stateValuesList);

        // Storage data is gated separately from the "device_state" master key, so it can be
        // collected even when the master key is off.
        StateFeatureFilter dataStateFeatureFilter = new StateFeatureFilter(SettingsManager.getInstance(appContext).getFilters(), appContext);
        // Storage data is saved on its own through logDeviceState, outside the batch above, and
        // has its own filter key.
        if (dataStateFeatureFilter.isEnabled("storageData")) {
            // The storage JSON is an array of size objects built with buildSizeJson.
            Context applicationContext = appContext.getApplicationContext();

            /*
             * Database collect data section
             */
            JSONArray valueListJson = new JSONArray();
            JSONObject jsonObject;

            // Get Database size
            File databaseFile = applicationContext.getDatabasePath("lorvivel_db.db");
            // The database file size goes in as megabytes, and "rows" comes from DatabaseStats. If
            // the put fails, the entry is kept without the row count.
            jsonObject = DataCollectionUtils.buildSizeJson(databaseFile.getPath(), databaseFile.length(), true);
            try {
                jsonObject.put("rows", DatabaseStats.getRowCount(applicationContext));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            valueListJson.put(jsonObject);

            /*
             * Size of the entire package folder
             */
            try {
                // The total is the sum of the lengths of the regular files found under the app's
                // data directory. Directories add nothing themselves.
                long totalSize = 0;
                PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                String packageDirName = packageInfo.applicationInfo.dataDir;


                File packageDir = new File(packageDirName);
                // Unreadable subdirectories and entries that throw are skipped inside
                // listFilesRecursively, so the sum covers only what could be listed.
                List<File> packageFiles = listFilesRecursively(packageDir);

                for (int i = 0; i < packageFiles.size(); i++) {
                    totalSize += packageFiles.get(i).length();
                }
                // The name "totalFolderSize" is passed with isFile true, so it lands under the
                // "file" key and is converted to megabytes.
                jsonObject = DataCollectionUtils.buildSizeJson("totalFolderSize", totalSize, true);
                valueListJson.put(jsonObject);

            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the array holds only the database entry.
                e.printStackTrace();
            }

            // The stored value is the array's JSON text, for example
            // [{"file":"...","size":1.431,"rows":120},{"file":"totalFolderSize","size":12.5}].
            ContentValues storageValue = StateValuesFactory.create(
                    appContext,
                    "storageData",
                    valueListJson.toString(),
                    Consts.Source.continuous.name());

            // Storage data is saved on its own right away, after the batch.
            logDeviceState(appContext, storageValue);
        }

        // The timestamp is written whatever the filters allowed, so hasIntervalPassed with
        // "KEY_LOG_DEVICE_STATE" measures from the end of the last run.
        SettingsManager settingsManager = SettingsManager.getInstance(appContext);
        long currentTimeMillis = LorvivelTimeStampUtil.getInstance().getTime(appContext);
        // apply() writes the preference asynchronously. The value is visible in memory at once,
        // even before it reaches disk.
        settingsManager.preferences.edit().putLong("KEY_LOG_DEVICE_STATE", currentTimeMillis).apply();
    }


    /**
     * Create a Uri for the requested table
     * For example: if your provider is "com.example.myprovider.someprovider"
     * and the table is "mytable" the content Uri for it
     * will be constructed like so: "content://com.example.myprovider.someprovider/mytable"
     *
     * @return Uri for the requested table
     */
    public static Uri buildTableUri(Context context, @NonNull String tableName, @Nullable String groupBy,
                                    @Nullable String having, @Nullable String limit) {
        // The table name becomes the single path segment, which parseQueryUri reads back as the
        // last segment.
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(LorvivelContentProvider.getAuthority(context))
                .appendPath(tableName);
        if (!TextUtils.isEmpty(groupBy)) {
            uriBuilder.appendQueryParameter("KEY_GROUP_BY", groupBy);
        }
        if (!TextUtils.isEmpty(having)) {
            uriBuilder.appendQueryParameter("KEY_HAVING", having);
        }
        if (!TextUtils.isEmpty(limit)) {
            uriBuilder.appendQueryParameter("KEY_LIMIT", limit);
        }
        return uriBuilder.build();
    }

    /**
     * Creates the base content Uri of the LorvivelContentProvider
     *
     * @return Uri of the provider
     */
    public static Uri buildContentUri(Context context) {
        // The base Uri has only scheme and authority, with no table path. countTableRows uses it
        // to reach the provider itself.
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(LorvivelContentProvider.getAuthority(context));
        return uriBuilder.build();
    }

    /**
     * Copies resource content to a file destination.
     *
     * @param context         The context for opening the input stream of the resource
     * @param destinationFile the file to copy the resource to
     * @param raw             the raw resource id
     * @return true in case of success or false otherwise
     */
    public static boolean copyRawResourceToFile(Context context, File destinationFile, int raw) {
        // The resource stream is opened outside the try, so a missing resource id throws to the
        // caller instead of returning false.
        InputStream openRawResourceInputStream = context.getResources().openRawResource(raw);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destinationFile);
            int dataAsInt;
            // The copy goes one byte at a time. read() returns 0 to 255 per byte and -1 at the
            // end.
            while ((dataAsInt = openRawResourceInputStream.read()) != -1) {
                fos.write(dataAsInt);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during opening or copying returns false. Bytes already written stay in
            // the destination file.
            return false;
        } finally {
            // Both streams are closed whether or not the copy succeeded. A close error is printed
            // but does not change the result.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            closeQuietly(openRawResourceInputStream);
        }

        return true;
    }

    /**
     * Gets query params that were passed as a Uri and translate them into an instance of {@link QueryParams} class
     */
    public static QueryParams parseQueryUri(Uri uri) {
        // The table name is the last path segment, matching the single segment buildTableUri
        // appends.
        String tableName = uri.getLastPathSegment();
        /*
         * Query params
         */
        String groupBy = uri.getQueryParameter("KEY_GROUP_BY");
        String having = uri.getQueryParameter("KEY_HAVING");
        String limit = uri.getQueryParameter("KEY_LIMIT");

        QueryParams.QueryBuilder queryBuilder = new QueryParams.QueryBuilder(tableName);
        // groupBy and having are passed through unchecked and are null when the parameter is
        // absent.
        queryBuilder.groupBy = groupBy;
        // The limit is kept only when it parses to a positive int, and then in normalized form.
        // For example, "007" becomes "7", while "0", "-5" and "abc" leave no limit.
        if (!TextUtils.isEmpty(limit)) {
            try {
                int limitNumber = Integer.parseInt(limit);
                if (limitNumber > 0) {
                    queryBuilder.limit = String.valueOf(limitNumber);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        queryBuilder.having = having;
        return queryBuilder.build();
    }


    /**
     * Inserts a row to the db.
     * For example: if your provider is "com.example.myprovider.someprovider"
     * and the table is "mytable" the content Uri for it
     * will be constructed like so: "content://com.example.myprovider.someprovider/mytable"
     *
     * @param tableName      The table name to insert object to
     * @param contentValues  The object to insert to the table
     * @return the new object id or 0 in any case of an error
     */
    public static long insertRow(Context context, @NonNull String tableName, ContentValues contentValues) {
        // An empty table name returns 0 before any Uri is built.
        if (TextUtils.isEmpty(tableName)) {
            // Un realistic case (All Tables has names)
            return 0;
        }

        if (contentValues == null) {
            // Contents couldn't be null
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper",
                    "insert", "ContentValues passed as an argument is NULL, tableName:" + tableName);
            return 0;
        }
        // Inserts never carry group, having or limit parameters.
        Uri resolverUri = buildTableUri(context, tableName, null, null, null);

        try {
            // The provider's returned Uri is expected to end with the new row id. For example,
            // ".../states/42" returns 42.
            Uri newUri = context.getContentResolver().insert(resolverUri, contentValues);

            if (newUri == null) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper",
                        "insert", "resolver returned a Null Uri, Table name:" + tableName + " contentValues:" +
                                contentValues.toString());
            } else {
                String lastPathSegment = newUri.getLastPathSegment();
                if (lastPathSegment != null) {
                    // A non-numeric last segment makes parseLong throw NumberFormatException, an
                    // IllegalArgumentException, so it is caught below and the result is 0.
                    return Long.parseLong(lastPathSegment);
                }
            }
        } catch (IllegalArgumentException e) {
            // The resolver throws IllegalArgumentException for a Uri it cannot match, and that is
            // logged and turned into 0.
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "insert", e);
        }
        return 0;
    }

    /**
     * Deletes rows of a table through the content resolver
     *
     * @return number of deleted rows, -1 on a deletion error or 0 on an invalid Uri
     */
    public static int deleteRows(Context context, @NonNull String tableName, @Nullable String whereClause,
                                 @Nullable String[] whereArgs) {
        // Deletes go through the resolver with only the table path. Filtering is entirely in
        // whereClause and whereArgs.
        Uri resolverUri = buildTableUri(context, tableName, null, null, null);

        try {
            int deletedRows = context.getContentResolver().delete(resolverUri, whereClause, whereArgs);
            // -1 is treated as the provider's error signal. It is logged with the where arguments
            // and still returned to the caller.
            if (deletedRows == -1) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper",
                        "delete", "deletion error, Table name:" + tableName + " where:" + whereClause +
                                "whereArgs: " + (whereArgs != null ? Arrays.toString(whereArgs) : "none"));
            }
            return deletedRows;
        } catch (IllegalArgumentException e) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "delete", e);
        }
        // An IllegalArgumentException returns 0, the same as deleting nothing, so callers cannot
        // tell the two apart.
        return 0;
    }


    /**
     * @param queryParams table name and query arguments
     * @return Cursor to the query result
     */
    public static Cursor queryTable(Context context, QueryParams queryParams) {
        // A null QueryParams or empty table name is logged and returns null, so callers must
        // handle a null cursor.
        if (queryParams == null || TextUtils.isEmpty(queryParams.tableName)) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT,
                    "DBProviderHelper", "query()", "Params or table name cannot be empty, query is ignored");
            return null;
        }

        // groupBy, having and limit travel as Uri query parameters. Projection, selection and sort
        // order go in the normal query arguments.
        Uri resolverUri = buildTableUri(context, queryParams.tableName, queryParams.groupBy, queryParams.having,
                queryParams.limit);

        try {
            // The cursor, when not null, belongs to the caller, who must close it.
            return context.getContentResolver().query(resolverUri, queryParams.projection, queryParams.selection,
                    queryParams.selectionArgs, queryParams.sortOrder);
        } catch (IllegalArgumentException e) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "query", e);
        }

        return null;
    }

    /**
     * Counts the rows of a table of the local LorvivelContentProvider database
     *
     * @return the row count or 0 when the database isn't available
     */
    public static long countTableRows(Context context, String tableName) {
        // getLocalContentProvider returns a provider only when it runs in this process. Otherwise
        // the database stays null and the count is 0.
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(buildContentUri(context));
        SQLiteDatabase database;
        if (client.getLocalContentProvider() instanceof LorvivelContentProvider) {
            database = ((LorvivelContentProvider) client.getLocalContentProvider()).getDatabase();
        } else {
            database = null;
        }
        try {
            // queryNumEntries counts straight on the SQLiteDatabase, bypassing the provider's
            // query path and its Uri parameters.
            return database != null ? DatabaseUtils.queryNumEntries(database, tableName) : 0L;
        } finally {
            // The client is released in finally, so it is freed even when the count throws.
            client.release();
        }
    }

    /**
     * This is the shape shared by the collect*State methods. Each returns null when the filter
     * disables its key or the reading fails, otherwise the state values. With shouldLog set, the
     * values are also saved at once through logDeviceState. logAllDeviceStates passes false and
     * saves the batch itself.
     */
    public static ContentValues collectEarphonesState(Context context, boolean shouldLog) {
        StateFeatureFilter stateFeatureFilter = new StateFeatureFilter(SettingsManager.getInstance(context).getFilters(), context);
        if (stateFeatureFilter.isEnabled("earphones")) {
            try {
                Context applicationContext = context.getApplicationContext();
                AudioManager audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
                String earphonesState;
                if (audioManager != null) {
                    // isWiredHeadsetOn reports wired headsets, so a value of "connected" reflects
                    // only those.
                    boolean wiredHeadsetOn = audioManager.isWiredHeadsetOn();
                    earphonesState = wiredHeadsetOn ? "connected" : "disconnected";
                } else {
                    // A missing AudioManager still produces a state, "unknown", rather than null.
                    earphonesState = "unknown";
                    Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT,
                            "DeviceStateLogger", "isEarphonesConnected()", "audio is null");
                }
                ContentValues stateValue = StateValuesFactory.create(
                        context,
                        "earphones",
                        earphonesState,
                        Consts.Source.continuous.name());
                if (shouldLog) {
                    // With shouldLog set, the value is saved through the application context
                    // before it is returned.
                    logDeviceState(applicationContext, stateValue);
                }
                return stateValue;
            } catch (Throwable throwable) {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT,
                        "DeviceStateLogger", "isEarphonesConnected()", new StringBuilder("Throwable:").
                                append(throwable.getMessage()).toString());
            }
        }
        return null;
    }

    public static String deviceTypeName(int type) {
        // Maps the BluetoothDevice type constants to their names. Any other int,
        // DEVICE_TYPE_UNKNOWN included, returns "DEVICE_TYPE_UNKNOWN".
        if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            return "DEVICE_TYPE_CLASSIC";
        } else if (type == BluetoothDevice.DEVICE_TYPE_LE) {
            return "DEVICE_TYPE_LE";
        } else if (type == BluetoothDevice.DEVICE_TYPE_DUAL) {
            return "DEVICE_TYPE_DUAL";
        } else {
            return "DEVICE_TYPE_UNKNOWN";
        }
    }


    public static void logDeviceState(Context context, ContentValues stateValue) {
        // Null is ignored, so a collector's null result can be passed straight in.
        if (stateValue != null) {
            Context applicationContext = context.getApplicationContext();
            // Only the "state_name" field is logged before the full values are saved one by one
            // through StateValuesFactory.
            Logger.log(applicationContext, Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.STATE,
                    "DeviceStateMonitorService",
                    "logDeviceState()", new StringBuilder("stateName: ")
                            .append(stateValue.getAsString("state_name"))
                            .toString());
            StateValuesFactory.getInstance().saveState(
                    applicationContext,
                    stateValue);
        }
    }

    public static ContentValues collectMusicState(Context context, boolean shouldLog) {
        StateFeatureFilter stateFeatureFilter = new StateFeatureFilter(SettingsManager.getInstance(context).getFilters(), context);
        if (stateFeatureFilter.isEnabled("music")) {
            try {
                // Unlike the earphones reader, the AudioManager is fetched from the passed
                // context, not the application context.
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                String musicState;
                if (audioManager != null) {
                    boolean musicActive = audioManager.isMusicActive();
                    // The state is the text "true" or "false" from isMusicActive, or "unknown"
                    // without an AudioManager.
                    musicState = musicActive ? "true" : "false";
                } else {
                    musicState = "unknown";
                    Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT,
                            "DeviceStateLogger", "isMusicActive()", "audio is null");
                }
                ContentValues stateValue = StateValuesFactory.create(
                        context,
                        "music",
                        musicState, Consts.Source.continuous.name());
                if (shouldLog) {
                    logDeviceState(context, stateValue);
                }
                return stateValue;
            } catch (Throwable throwable) {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT,
                        "DeviceStateLogger", "isMusicActive()", new StringBuilder("Throwable:").
                                append(throwable.getMessage()).toString());
            }

        }
        return null;

    }

    public static boolean isAndroidQOrLater() {
        // BuildCompat.isAtLeastQ also covers Q preview builds whose SDK_INT still reports the
        // older level.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                BuildCompat.isAtLeastQ();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void scheduleCoordinationJob(Context context, boolean start) {
        // The fixed job id 802160647 means a newer call replaces a pending coordinator job, so
        // only the latest start or stop request runs if the earlier one has not yet run.
        JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {

            ComponentName coordinatorJobComponent = new ComponentName(context,
                    CoordinatorJob.class);
            JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(802160647, coordinatorJobComponent);
            jobInfoBuilder.setOverrideDeadline(0L);
            jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            PersistableBundle extras = new PersistableBundle();
            // The same "com.lorvivel.COORDINATION_ACTION" key is used as in the service intent, so
            // both paths carry the start flag under one name.
            extras.putBoolean("com.lorvivel.COORDINATION_ACTION", start);
            jobInfoBuilder.setExtras(extras);
            // All parameters are set, schedule the job
            jobScheduler.schedule(jobInfoBuilder.build());
        }
    }

    public static void startCoordinatorService(Context context, boolean start) {
        // This is the direct service path. Unlike startCoordination, it also accepts start false.
        Intent coordinationIntent = new Intent(context, CoordinatorService.class);
        coordinationIntent.putExtra("com.lorvivel.COORDINATION_ACTION", start);
        context.startService(coordinationIntent);
    }

    public static List<File> listFilesRecursively(File dir) {
        // Returns regular files only, depth-first, without the directories themselves. A null from
        // listFiles, for an unreadable or non-directory path, adds nothing.
        List<File> fileList = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // An exception on one entry, such as a SecurityException, is printed and only that
                // entry or subtree is skipped.
                try {
                    if (file.isDirectory()) {
                        fileList.addAll(listFilesRecursively(file));
                    } else {
                        fileList.add(file);
                    }
                } catch (Exception securityException) {
                    securityException.printStackTrace();
                }
            }
        }
        return fileList;
    }


    public static JSONObject buildSizeJson(String name, long size, boolean isFile) {
        // Example: a file of 1500000 bytes is 1.4305 MB. Times 1000 that is 1430.51, which rounds
        // to 1431, so the stored size is 1.431.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject();
            // isFile picks the key, "file" or "db_table". Table sizes are stored raw, without the
            // megabyte conversion.
            jsonObject.put(isFile ? "file" : "db_table", name);
            // files: bytes to megabytes, rounded to three decimals
            jsonObject.put("size", isFile ? Math.round(size / 1.048576E06 * 1000.0) / 1000.0 : size);
        } catch (JSONException e) {
            // On a JSONException the object filled so far is returned, never null.
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static ContentValues collectSoundModeState(Context context, boolean shouldLog) {
        StateFeatureFilter stateFeatureFilter = new StateFeatureFilter(SettingsManager.getInstance(context).getFilters(), context);
        if (stateFeatureFilter.isEnabled("soundMode")) {
            // This AudioManager only gates the path. The mode is read from one fetched again
            // through the passed context.
            AudioManager audioManager = (AudioManager) context.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                String soundModeState;
                if (audioManager != null) {
                    int mode = audioManager.getMode();
                    // Modes outside these four, such as MODE_CALL_SCREENING or MODE_INVALID,
                    // record an empty string.
                    switch (mode) {
                        case AudioManager.MODE_NORMAL:
                            soundModeState = "normal";
                            break;
                        case AudioManager.MODE_RINGTONE:
                            soundModeState = "ringtone";
                            break;
                        case AudioManager.MODE_IN_CALL:
                            soundModeState = "call";
                            break;
                        case AudioManager.MODE_IN_COMMUNICATION:
                            soundModeState = "communication";
                            break;
                        default:
                            soundModeState = "";

                    }

                } else {
                    // A null AudioManager from the passed context still gives a state, "unknown".
                    soundModeState = "unknown";
                    Logger.log(context.getApplicationContext(),
                            Logger.Level.DEBUG,
                            Logger.Category.DATA,
                            Logger.Type.DEFAULT,
                            "DeviceStateLogger",
                            "logSoundMode()", "audioManager is null");
                }
                ContentValues stateValue = StateValuesFactory.create(
                        context,
                        "soundMode",
                        soundModeState,
                        Consts.Source.continuous.name());
                if (shouldLog) {
                    logDeviceState(context, stateValue);
                }
                return stateValue;

            } else {
                // When the application-context AudioManager is missing, only a log is written and
                // null is returned. This reader has no catch, so a thrown exception reaches the
                // caller.
                Logger.log(context.getApplicationContext(),
                        Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT,
                        "DeviceStateLogger", "logSoundMode()", "audio is null");

            }

        }
        return null;
    }

    public static ContentValues collectScreenOrientationState(Context context, boolean shouldLog) {
        StateFeatureFilter stateFeatureFilter = new StateFeatureFilter(SettingsManager.getInstance(context).getFilters(), context);
        if (stateFeatureFilter.isEnabled("screenOrientation")) {
            try {
                WindowManager windowService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (windowService != null) {
                    Display display = windowService.getDefaultDisplay();
                    int orientation = display.getRotation();
                    // Rotation is relative to the display's natural orientation. ROTATION_0 maps
                    // to "portrait", and each other rotation, 180 included, maps to "landscape".
                    String orientationState = orientation == Surface.ROTATION_0 ? "portrait" : "landscape";

                    ContentValues stateValue = StateValuesFactory.create(
                            context,
                            "screenOrientation",
                            orientationState,
                            Consts.Source.continuous.name());

                    if (shouldLog) {
                        logDeviceState(context, stateValue);
                    }

                    return stateValue;
                } else {
                    // A null WindowManager is logged and gives null. Throwables from the display
                    // call are caught below.
                    Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT,
                            "DeviceStateLogger", "logScreenOrientation()", "windowService is null");
                }
            } catch (Throwable throwable) {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT,
                        "DeviceStateLogger", "logScreenOrientation()", new StringBuilder("Throwable:").
                                append(throwable.getMessage()).toString());
            }
        }
        return null;
    }

    public static ContentValues collectRingerModeState(Context context, boolean shouldLog) {
        StateFeatureFilter stateFeatureFilter = new StateFeatureFilter(SettingsManager.getInstance(context).getFilters(), context);
        if (stateFeatureFilter.isEnabled("ringerMode")) {
            AudioManager audioManager = (AudioManager) context.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int rm = audioManager.getRingerMode();
                String ringerModeState;
                // Ringer modes outside these three record an empty string. A missing AudioManager
                // gives null rather than "unknown".
                switch (rm) {
                    case AudioManager.RINGER_MODE_NORMAL:
                        ringerModeState = "normal";
                        break;
                    case AudioManager.RINGER_MODE_SILENT:
                        ringerModeState = "silent";
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        ringerModeState = "vibrate";
                        break;
                    default:
                        ringerModeState = "";
                }

                ContentValues stateValue = StateValuesFactory.create(
                        context,
                        "ringerMode",
                        ringerModeState,
                        Consts.Source.continuous.name());
                if (shouldLog) {
                    logDeviceState(context, stateValue);
                }
                return stateValue;
            } else {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT,
                        "DeviceStateLogger", "logRingerMode()", "audio is null");
            }
        }
        return null;
    }

    public static ContentValues collectWifiState(Context context, boolean shouldLog) {
        StateFeatureFilter stateFeatureFilter = new StateFeatureFilter(SettingsManager.getInstance(context).getFilters(), context);
        if (stateFeatureFilter.isEnabled("wifiState")) {
            Context applicationContext = context.getApplicationContext();
            WifiManager wfm = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
            // A null WifiManager returns null with no log.
            if (wfm != null) {
                String wifiState;
                int wifiStateInt = wfm.getWifiState();
                // The transitional states collapse: DISABLING counts as "off" and ENABLING as
                // "on". WIFI_STATE_UNKNOWN and any other value give "unknown".
                switch (wifiStateInt) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        wifiState = "off";
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        wifiState = "off";
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        wifiState = "on";
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        wifiState = "on";
                        break;
                    default:
                        wifiState = "unknown";
                }
                ContentValues stateValue = StateValuesFactory.create(
                        context,
                        "wifiState",
                        wifiState,
                        Consts.Source.continuous.name());
                if (shouldLog) {
                    logDeviceState(applicationContext, stateValue);
                }
                return stateValue;
            }
        }
        return null;

    }

    public static ContentValues collectTelephonyServiceState(Context context, Consts.Source source, boolean shouldLog) {
        Context applicationContext;
        // The source argument becomes the state's source name, unlike the other readers, which fix
        // it to continuous.
        StateFeatureFilter stateFeatureFilter = new StateFeatureFilter(SettingsManager.getInstance(context).getFilters(), context);
        if (stateFeatureFilter.isEnabled("telephonyServiceState")) {
            applicationContext = context.getApplicationContext();
            ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                try {
                    JSONObject jsonObject = new JSONObject();
                    // "inService" needs an active NetworkInfo and either
                    // LorvivelUtils.isNetworkAvailable or isMobileDataEnabled to be true.
                    if (networkInfo != null && (LorvivelUtils.isNetworkAvailable(applicationContext) || LorvivelUtils.isMobileDataEnabled(applicationContext))) {
                        jsonObject.put("serviceState", "inService");
                        jsonObject.put("type", networkInfo.getTypeName());
                        String extraInfo = networkInfo.getExtraInfo();
                        //operator name is surrounded with quote marks ("") so we use replace() to get rid of the quote marks
                        String operatorName = !TextUtils.isEmpty(extraInfo) ? extraInfo.replace("\"", "") : extraInfo;
                        jsonObject.put("operatorName", operatorName);
                        jsonObject.put("roaming", networkInfo.isRoaming());
                    } else {
                        // Out of service carries only "serviceState" and "roaming" false, with no
                        // type or operator.
                        jsonObject.put("serviceState", "outOfService");
                        jsonObject.put("roaming", false);
                    }
                    String backgroundStatus;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // From N the restrict-background status is reported only for a metered
                        // active network. An unknown status code is kept with its number, for
                        // example "NEW RESTRICTION ID 4".
                        if (ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager)) {
                            int status = ConnectivityManagerCompat.getRestrictBackgroundStatus(connectivityManager);
                            switch (status) {
                                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                                    backgroundStatus = "RESTRICT_BACKGROUND_STATUS_DISABLED";
                                    break;
                                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                                    backgroundStatus = "RESTRICT_BACKGROUND_STATUS_ENABLED";
                                    break;
                                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                                    backgroundStatus = "RESTRICT_BACKGROUND_STATUS_WHITELISTED";
                                    break;
                                default:
                                    backgroundStatus = "NEW RESTRICTION ID " + status;
                            }
                        } else {
                            backgroundStatus = "NOT METERED NETWORK OR NO CONNECTION";
                        }
                    } else {
                        // Below N the text is derived from connectivity alone: connected gives the
                        // DISABLED string, a present but unconnected network gives ENABLED, and no
                        // network gives the fixed text.
                        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                        if (activeNetwork != null) {
                            if (activeNetwork.isConnected()) {
                                backgroundStatus = "RESTRICT_BACKGROUND_STATUS_DISABLED";
                            } else {
                                backgroundStatus = "RESTRICT_BACKGROUND_STATUS_ENABLED";
                            }
                        } else {
                            backgroundStatus = "NOT METERED NETWORK OR NO CONNECTION";
                        }
                    }
                    jsonObject.put("background_data", backgroundStatus);
                    ContentValues stateValue = StateValuesFactory.create(
                            context,
                            "telephonyServiceState",
                            jsonObject.toString(),
                            source.name());
                    if (shouldLog) {
                        logDeviceState(applicationContext, stateValue);
                    }
                    return stateValue;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static ContentValues collectBatteryState(Context context, boolean shouldLog) {
        StateFeatureFilter stateFeatureFilter = new StateFeatureFilter(SettingsManager.getInstance(context).getFilters(), context);
        if (stateFeatureFilter.isEnabled("battery")) {
            Context applicationContext = context.getApplicationContext();
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns its last
            // broadcast without registering anything, so nothing needs unregistering.
            Intent batteryStatus = applicationContext.registerReceiver(null, ifilter);
            if (batteryStatus != null) {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // The level is stored as a fraction of the scale. For example, level 45 with scale
                // 100 stores "0.45".
                float batteryLevel = level / (float) scale;

                ContentValues stateValue = StateValuesFactory.create(
                        context,
                        "battery",
                        String.valueOf(batteryLevel),
                        Consts.Source.continuous.name());
                if (shouldLog) {
                    logDeviceState(applicationContext, stateValue);
                }
                return stateValue;
            }
        }
        return null;
    }

    public static ContentValues collectBluetoothState(Context context, boolean shouldLog) {
        StateFeatureFilter stateFeatureFilter = new StateFeatureFilter(SettingsManager.getInstance(context).getFilters(), context);
        if (stateFeatureFilter.isEnabled("btState")) {
            Context applicationContext = context.getApplicationContext();
            // A null default adapter means the device has no Bluetooth, and null is returned
            // without logging.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                // Device does not support Bluetooth
                return null;
            }
            int btState = mBluetoothAdapter.getState();
            String bluetoothState = "unknown";
            // Transitional states collapse into "off" and "on". Any other state keeps "unknown".
            switch (btState) {
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    bluetoothState = "off";
                    break;
                case BluetoothAdapter.STATE_ON:
                case BluetoothAdapter.STATE_TURNING_ON:
                    bluetoothState = "on";
                    break;
            }
            ContentValues stateValue = StateValuesFactory.create(
                    context,
                    "btState",
                    bluetoothState,
                    Consts.Source.continuous.name());
            if (shouldLog) {
                logDeviceState(applicationContext, stateValue);
            }
            return stateValue;

        }
        return null;
    }

    public static ContentValues collectLocationProvidersState(Context context, boolean shouldLog) {
        StateFeatureFilter stateFeatureFilter = new StateFeatureFilter(SettingsManager.getInstance(context).getFilters(), context);
        /*
         * Compile the providers as a Json array value
         */
        if (stateFeatureFilter.isEnabled("enabledLocationProviders")) {
            Context applicationContext = context.getApplicationContext();
            LocationManager lm = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                JSONArray providersListJson = new JSONArray();
                List<String> providers = null;
                try {
                    // Only enabled providers are listed. If the call throws, providers stays null
                    // and the value is the empty array "[]".
                    providers = lm.getProviders(true /* enabled only */);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (providers != null && providers.size() > 0) {
                    for (String provider : providers) {
                        providersListJson.put(provider);
                    }
                }

                // The value is always JSON array text, for example ["gps","network","passive"],
                // even when empty.
                ContentValues stateValue = StateValuesFactory.create(
                        context,
                        "enabledLocationProviders",
                        providersListJson.toString(),
                        Consts.Source.continuous.name());
                if (shouldLog) {
                    logDeviceState(applicationContext, stateValue);
                }
                return stateValue;
            }


        }
        return null;
    }

    public static void scheduleStateAlertJob(Context context, Bundle extras) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context appContext = context.getApplicationContext();
            JobScheduler jobScheduler = (JobScheduler) appContext.getApplicationContext()
                    .getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                ComponentName stateAlertComponent = new ComponentName(appContext, StateAlertJob.class);
                // The fixed job id 802160649 means a newer state alert replaces one still pending.
                JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(802160649, stateAlertComponent);
                jobInfoBuilder.setOverrideDeadline(0L);
                jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
                PersistableBundle stateAlertParams = new PersistableBundle();
                // A missing type extra reads as 0 from Bundle.getInt.
                int stateAlertType = extras.getInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT");

                stateAlertParams.putInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT",
                        extras.getInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT"));
                // The INFO extra is a string for permission alerts and an int otherwise. This must
                // match how showStateAlertNotification reads it back.
                if (DataCollectionUtils.isPermissionAlertType(stateAlertType)) {
                    stateAlertParams.putString("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO",
                            extras.getString("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO"));
                } else {
                    stateAlertParams.putInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO",
                            extras.getInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO"));
                }
                // The remove flag is copied so the job can ask for an existing alert to be
                // cancelled instead of shown.
                stateAlertParams.putBoolean("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION",
                        extras.getBoolean("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION"));
                jobInfoBuilder.setExtras(stateAlertParams);

                // All parameters are set, schedule the job
                jobScheduler.schedule(jobInfoBuilder.build());

            }
        } else {
            Context appContext = context.getApplicationContext();
            Intent stateAlertIntent = new Intent(appContext, StateAlertService.class);
            // Below O the whole bundle is forwarded to StateAlertService unchanged.
            stateAlertIntent.putExtras(extras);
            appContext.startService(stateAlertIntent);
        }
    }

    public static void scheduleRawDataSync(Context context) {
        Intent intent = new Intent("com.lorvivel.android.ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION");
        // The explicit component sends the broadcast only to LorvivelReceiver.
        intent.setComponent(new ComponentName(context, LorvivelReceiver.class));
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // a new alarm replaces the earlier one and cancel finds it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (DataCollectionUtils.isDataCollectionEnabled(context)) {
            // The alarm fires one minute (60000 ms) after the current LorvivelTimeStampUtil time, on
            // the wall clock. With data collection off, any pending sync alarm is cancelled
            // instead.
            alarmService.set(AlarmManager.RTC_WAKEUP, LorvivelTimeStampUtil.getInstance().getTime(context) + DateUtils.MINUTE_IN_MILLIS, pendingIntent);
        } else {
            alarmService.cancel(pendingIntent);
        }

    }

    public static void syncWithServerIfNecessary(Context context, boolean forceSync, SyncSource source, SyncListener syncListener) {
        Context applicationContext = context.getApplicationContext();
        Logger.log(applicationContext, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.SYNC,
                "DataCollectionUtils", "syncWithServerIfNecessary",
                "syncSource = " + source.name() + ", forceSync = " + forceSync);
        // The same four sync types are always requested, in this order.
        SyncType[] syncTypes = new SyncType[]{SyncType.CHANNELS, SyncType.WIFI, SyncType.ENGAGEMENTS, SyncType.LORVIVEL_USER_ATTRS};
        if (syncListener != null) {
            // With a listener, forceSync goes into the SyncCallback, not to syncWithListener
            // itself.
            SyncCallback syncCallback = new SyncCallback(forceSync, syncListener, syncTypes);
            SyncManager.getInstance().syncWithListener(applicationContext, source, syncCallback);
        } else {
            // Without a listener the plain sync call gets forceSync directly.
            SyncManager.getInstance().sync(applicationContext, forceSync, source, syncTypes);
        }
    }

    public static void startCoordinator(Context context, boolean start) {
        Logger.log(context, Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT,
                "CoordinatorServiceHelper", "onStartCommand()",
                "Coordinator start [" + start + "]");
        // Any exception from starting or stopping is only printed, so callers cannot see a
        // failure.
        try {
            if (start) {
                CoordinatorManager.getInstance().start(context);
            } else {
                CoordinatorManager.getInstance().stop(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the command described by the "command" field of the json
     *
     * @return the command or null for an unknown code
     */
    public static Command createCommandFromJson(Context context, JSONObject commandJson) {
        // This handles the same twelve codes as createCommandFromIntent. A missing or non-integer
        // "command" field gives -1 and returns null.
        if (commandJson == null) {
            return null;
        }
        Command command = null;
        switch (commandJson.optInt("command", -1)) {
            case 1:
                command = new CommandCode1(context, commandJson);
                break;
            case 8:
                command = new CommandCode8(context, commandJson);
                break;
            case 18:
                command = new CommandCode18(context, commandJson);
                break;
            case 24:
                command = new CommandCode24(context, commandJson);
                break;
            case 26:
                command = new CommandCode26(context, commandJson);
                break;
            case 28:
                command = new CommandCode28(context, commandJson);
                break;
            case 55:
                command = new CommandCode55(context, commandJson);
                break;
            case 56:
                command = new CommandCode56(context, commandJson);
                break;
            case 57:
                command = new CommandCode57(context, commandJson);
                break;
            case 62:
                command = new CommandCode62(context, commandJson);
                break;
            case 63:
                command = new CommandCode63(context, commandJson);
                break;
            case 64:
                command = new CommandCode64(context, commandJson);
                break;
            default:
                break;
        }
        return command;
    }

    public static void executeCommand(Context context, Command command) {
        if (command == null) {
            return;
        }
        try {
            // Immediate commands skip both prepare and the network check.
            if (command.shouldExecuteImmediately()) {
                command.execute();
                return;
            }
            // The command is prepared before the network decision, so a command that is parked has
            // already been prepared.
            if (command.shouldPrepare()) {
                command.prepare();
            }
            // On this path only network-bound commands are executed. A command that is neither
            // immediate nor needs the network is at most prepared.
            if (command.requiresNetwork()) {
                if (LorvivelUtils.isNetworkAvailable(context)) {
                    command.execute();
                } else {
                    // keep the command until a connection is available
                    // Without a connection the command is parked in PendingCommandsManager instead
                    // of being dropped, and no retry is scheduled from here.
                    PendingCommandsManager.getInstance().addPendingCommand(command);
                    command.logger.log(Logger.Level.DEBUG, Logger.Category.COMMAND, Logger.Type.PENDING_COMMAND,
                            "ServiceCommand", "addToPendingCommands()",
                            "Reason = No internet connection detected, not sending " + command.commandType);
                }
            }
        } catch (Exception e) {
            // Exceptions from prepare, execute or parking are logged at ERROR under the
            // CommandService labels.
            Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.SERVICE, "CommandService",
                    "onHandleWork()", e);
        }
    }

    /**
     * @return whether at least the interval passed since the time stored under the key
     */
    public static boolean hasIntervalPassed(Context context, String key, long interval) {
        // A missing key reads as 0, so the first check passes once the current time reaches the
        // interval. For example, last 1000000, now 1060000 and interval 60000 give 60000 >= 60000,
        // which is true.
        long lastTime = SettingsManager.getInstance(context).preferences.getLong(key, 0L);
        return LorvivelTimeStampUtil.getInstance().getTime(context) - lastTime >= interval;
    }

    public static boolean isPermissionAlertType(int stateAlertType) {
        // Alert types travel as enum ordinals. Reordering Consts.LorvivelStateAlert changes which
        // stored or in-flight ints match.
        return stateAlertType == Consts.LorvivelStateAlert.Permission.ordinal();
    }

    public static void showStateAlertNotification(Context context, Bundle extras) {

        // Consume the pending state alert flag so the notification is shown once
        boolean executeNotification = false;
        // The flag is cleared before the type is checked, so a None or remove-only call also uses
        // up the pending alert.
        if (SettingsManager.getInstance(context).hasPendingStateAlert()) {
            SettingsManager.getInstance(context).setPendingStateAlert(false);
            executeNotification = true;
        }
        if (!executeNotification) {
            return;
        }

        // A missing type defaults to None and returns without any notification.
        int stateAlertType = extras.getInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT",
                Consts.LorvivelStateAlert.None.ordinal());
        if (stateAlertType == Consts.LorvivelStateAlert.None.ordinal()) {
            return;
        }
        // Permission alerts use the info string's hashCode as the notification id, so equal info
        // strings replace each other. Sensor alerts use the int info, defaulting to -1.
        int notificationId = -1;
        if (DataCollectionUtils.isPermissionAlertType(stateAlertType)) {
            String info = extras.getString("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO");
            notificationId = info.hashCode();
        } else {
            notificationId = extras.getInt("com.lorvivel.android.EXTRA_LORVIVEL_STATE_INFO", -1);
        }

        boolean removeNotification = extras.getBoolean("com.lorvivel.android.EXTRA_LORVIVEL_STATE_ALERT_REMOVE_NOTIFICATION", false);
        // Removal derives the id the same way, so a remove request must carry the same info as the
        // alert it cancels.
        if (removeNotification) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(notificationId);
            return;
        }

        String applicationName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        String notificationContent;
        if (DataCollectionUtils.isPermissionAlertType(stateAlertType)) {
            notificationContent = context.getResources().getString(R.string.permissions_notification_content, applicationName);
        } else {
            // The sensor name is looked up with the same int that serves as the notification id.
            notificationContent = context.getString(R.string.sensors_notification_content, applicationName,
                    SensorsManager.getInstance().getSensorName(notificationId));

        }
        String notificationTitle = DataCollectionUtils.isPermissionAlertType(stateAlertType) ?
                context.getString(R.string.permissions_notification_title) :
                context.getString(R.string.sensors_notification_title);
        String channelName = DataCollectionUtils.isPermissionAlertType(stateAlertType) ?
                context.getString(R.string.permissions_notification_channel_name) :
                context.getString(R.string.sensors_notification_channel_name);

        Intent permissionIntent = new Intent(context, TransparentPermissionActivity.class);
        permissionIntent.putExtras(extras);
        permissionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the current time truncated to int, so each alert gets a separate
        // PendingIntent instead of updating another alert's extras.
        PendingIntent pi = PendingIntent.getActivity(context, (int) LorvivelTimeStampUtil.getInstance().getTime(context),
                permissionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel id "StateAlertChannel" is shared by permission and sensor alerts. The
        // channel itself is created below, on O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "StateAlertChannel");
        builder.setContentTitle(notificationTitle)
                .setContentText(notificationContent)
                .setSmallIcon(LorvivelUtils.isLorvivelApp(context) ?
                        R.drawable.lorvivel_sdk_notification_status_icon : android.R.drawable.ic_dialog_alert)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        context.getApplicationInfo().icon))
                .setAutoCancel(true).setWhen(LorvivelTimeStampUtil.getInstance().getTime(context))
                .setContentIntent(pi)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationContent));
        Notification notification = builder.build();
        android.app.NotificationManager notificationManager = (android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This method will have no effect if the channel Id already exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("StateAlertChannel",
                    channelName, android.app.NotificationManager.IMPORTANCE_LOW));
        }
        // Notifying with an id already shown replaces that notification.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Posts the ongoing running-mode notification under id 1, replacing any earlier one.
     * showToggleButton makes the toggle button visible and clickable. Otherwise the button is
     * hidden but keeps its layout space.
     */
    public static void showRunningModeNotification(Context context, boolean nextRunningMode, boolean showToggleButton) {
        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.view_running_mode_notification);
        PendingIntent toggleButtonIntent;
        if (showToggleButton) {
            contentView.setViewVisibility(R.id.btnSetRunningMode, View.VISIBLE);
            // Request code 1 with FLAG_CANCEL_CURRENT cancels the previous toggle PendingIntent.
            // FLAG_ONE_SHOT makes each button usable once.
            int requestCode = 1;
            Intent intent = new Intent(context, RunningModeService.class);
            intent.setAction("com.lorvivel.ACTION_RUNNING_MODE");
            intent.putExtra("com.lorvivel.EXTRA_RUNNING_MODE", nextRunningMode);

            // On O and later the button fires a broadcast to RunningModeBroadcastReceiver,
            // carrying the service intent under "RUNNING_MODE_INTENT". Below O the PendingIntent
            // starts RunningModeService directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent runningModeIntent = new Intent(context, RunningModeBroadcastReceiver.class);
                runningModeIntent.setAction("com.lorvivel.ACTION_RUNNING_MODE");
                runningModeIntent.putExtra("RUNNING_MODE_INTENT", intent);
                toggleButtonIntent = PendingIntent.getBroadcast(context,
                        requestCode, runningModeIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
            } else {
                toggleButtonIntent = PendingIntent.getService(context,
                        requestCode, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
            }
            contentView.setOnClickPendingIntent(R.id.btnSetRunningMode, toggleButtonIntent);
        } else {
            contentView.setViewVisibility(R.id.btnSetRunningMode, View.INVISIBLE);

        }
        // The icon shows play while nextRunningMode is true and pause otherwise. toggleRunningMode
        // passes the negation of the new mode.
        int runningModeButtonResourceId = nextRunningMode ? R.drawable.lorvivel_sdk_ic_play : R.drawable.lorvivel_sdk_ic_pause;
        contentView.setImageViewResource(R.id.btnSetRunningMode, runningModeButtonResourceId);
        // The description follows nextRunningMode: the start text when it is true and the stop
        // text otherwise.
        String notificationDescription = nextRunningMode ? context.getString(R.string.running_mode_notification_desc_start)
                : context.getString(R.string.running_mode_notification_desc_stop);
        contentView.setTextViewText(R.id.txtRunningModeDescription, notificationDescription);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.lorvivel_sdk_notification_status_icon)
                .setOngoing(true)
                .setContent(contentView)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(R.string.app_name);
            android.app.NotificationManager mNotificationManager =
                    (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id is "RunningModeChanel", spelled as it stands, with default importance
            // and the app name as its label.
            NotificationChannel mChannel = new NotificationChannel("RunningModeChanel",
                    channelName, android.app.NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(mChannel);
            builder.setChannelId(mChannel.getId());
        }

        // The fixed id 1 means each call replaces the running-mode notification rather than adding
        // one.
        NotificationManagerCompat.from(context).notify(1, builder.build());
    }

    public static void extractNativeLibrary(String apkFilePath, String libName, File targetLibFolder) throws IOException {
        String[] supportedAbis = null;
        // SUPPORTED_ABIS lists the device's ABIs in preference order, so the most preferred match
        // is tried first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With L and up, devices can support multiple abis
            supportedAbis = Build.SUPPORTED_ABIS;
        }
        // On older devices, or with an empty list, CPU_ABI is tried first, then CPU_ABI2 when it
        // is set.
        if (supportedAbis == null || supportedAbis.length <= 0) {
            if (!TextUtils.isEmpty(Build.CPU_ABI2)) {
                supportedAbis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
            } else {
                supportedAbis = new String[]{Build.CPU_ABI};
            }
        }

        ZipFile apkFile = new ZipFile(apkFilePath);
        for (String abi : supportedAbis) {
            // For example, abi "arm64-v8a" and libName "foo" give the entry
            // "lib/arm64-v8a/libfoo.so", written to targetLibFolder as "libfoo.so".
            String libEntryPath = String.format("lib/%s/lib%s.so", abi, libName);
            ZipEntry zipEntry = apkFile.getEntry(libEntryPath);
            if (zipEntry != null) {
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                boolean copied = false;
                try {
                    long bytesWritten = 0;
                    targetLibFolder.mkdirs();
                    String libFileName = String.format("lib%s.so", libName);
                    File libFile = new File(targetLibFolder, libFileName);
                    fileOutputStream = new FileOutputStream(libFile);
                    inputStream = apkFile.getInputStream(zipEntry);
                    int readLength;
                    byte[] buffer = new byte[4096];
                    // The entry is copied in 4096-byte chunks, and bytesWritten is counted so it
                    // can be compared with the file length.
                    while ((readLength = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, readLength);
                        bytesWritten += readLength;
                    }
                    fileOutputStream.flush();
                    // The data is synced to disk before the file length is compared with
                    // bytesWritten.
                    fileOutputStream.getFD().sync();

                    // the whole entry was written
                    copied = bytesWritten == libFile.length();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(inputStream);
                    closeQuietly(fileOutputStream);
                }

                // The first ABI whose entry copies fully ends the loop. A failed copy leaves the
                // same file name to be overwritten by the next ABI. The folder becomes readable
                // and executable by all and writable by its owner.
                if (copied) {
                    targetLibFolder.setReadable(true, false);
                    targetLibFolder.setExecutable(true, false);
                    targetLibFolder.setWritable(true);
                    break;
                }
            }
        }

        // If no ABI has an entry, no file is written and no exception is raised. Opening the APK
        // as a zip can still throw IOException to the caller.
        apkFile.close();
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is accepted, and a close failure is ignored.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final IOException ignored) {
            }
        }
    }

    public static boolean isSqliteDatabase(String filename) throws Exception {
        FileInputStream fis = null;
        try {
            // The check compares the first six bytes with the ASCII "SQLite", the start of the
            // standard SQLite file header. A missing file or read error is rethrown wrapped in an
            // Exception.
            fis = new FileInputStream(new File(filename));
            byte[] buffer = new byte[6];
            fis.read(buffer, 0, 6);
            // A file shorter than six bytes leaves zeros in the buffer, so the comparison is
            // false.
            return Arrays.equals(buffer, "SQLite".getBytes());
        } catch (FileNotFoundException e) {
            throw new Exception(e);
        } catch (IOException e) {
            throw new Exception(e);
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
        }
    }


}
