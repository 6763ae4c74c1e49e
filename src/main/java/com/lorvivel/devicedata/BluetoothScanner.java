package com.lorvivel.devicedata;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.util.ArrayList;

/**
 * Shared BLE scanner. One scan runs for 8 s, later callers wait on it as listeners, and each
 * device is recorded once per scan. The outcome goes to a SystemMonitor that is dropped after its
 * first end, finish or failure report.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
@SuppressWarnings("deprecation")
public class BluetoothScanner {

    /**
     * monitorLock guards systemMonitor. scanLock serializes startScan and a scan's end. stateLock
     * guards the adapter start/stop calls and discoveredDevices.
     */
    public static final Object monitorLock = new Object();
    public static final Object scanLock = new Object();
    public static Context appContext;
    public static BluetoothScanner instance;
    public ArrayList<BluetoothDevice> discoveredDevices;
    public ScanCallback scanCallback;
    public BluetoothAdapter.LeScanCallback leScanCallback;
    public BluetoothAdapter bluetoothAdapter;
    public boolean bleSupported;
    // 1 while a scan is running, 0 otherwise
    public int scanState;
    public EventRecorder eventRecorder;
    public HandlerThread scanThread;
    public Handler scanHandler;
    public SystemMonitor systemMonitor;
    public ArrayList<ScanListener> listeners;
    public Object stateLock = new Object();

    public BluetoothScanner(Context context) {
        discoveredDevices = new ArrayList<>();
        appContext = context;

        scanState = 0;
        bleSupported = false;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        eventRecorder = EventRecorder.getInstance();
        listeners = new ArrayList<>(2);

        startMonitor(appContext);
    }

    public static void reportDeviceFound(BluetoothScanner scanner, Context context, int rssi, BluetoothDevice device) {
        scanner.onDeviceFound(context, rssi, device);
    }

    public static synchronized BluetoothScanner getInstance() {

        if (instance == null) {
            instance = new BluetoothScanner(appContext);
        }
        return instance;
    }

    /**
     * Must stop with the same callback object that performScan started. It is a no-op when the
     * adapter is missing or not on.
     */
    public void stopScan(Context context) {
        synchronized (stateLock) {
            if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                RuntimeException exception = null;
                try {
                    if (isLollipopOrLater()) {
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                    } else {
                        //noinspection deprecation
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                } catch (IllegalStateException | NullPointerException e) {
                    exception = e;
                }

                if (exception != null) {
                    Logger.logException(context, Logger.Level.ERROR, Logger.Category.DEFAULT,
                            BluetoothScanner.class.getSimpleName(), "stopScanRunnable", exception);
                    reportFailure(context, exception.getMessage(), -1, SystemMonitor.Info.COMPLETE);
                }
            }
        }
    }

    public static void reportScanError(BluetoothScanner scanner, Context context, String errMessage, int errCode,
                                       SystemMonitor.Info monitorInfo) {
        scanner.reportFailure(context, errMessage, errCode, monitorInfo);
    }

    /**
     * Sends the monitor report only if context is non-null, but drops the monitor either way.
     * Later end or finish calls then do nothing.
     */
    public final void reportFailure(Context context, String errMessage, int errCode, SystemMonitor.Info monitorInfo) {
        synchronized (monitorLock) {
            if (systemMonitor == null) {
                return;
            }

            SystemMonitor systemMonitor = this.systemMonitor;
            systemMonitor.setError(errMessage, errCode, monitorInfo);

            if (context != null) {
                systemMonitor.report(context);
            }

            this.systemMonitor = null;
        }
    }

    public boolean startScan(final Context context, boolean forceScan, ScanListener scanListener) {

        synchronized (scanLock) {
            // The listener is added before any check, so a caller joining a running scan is also
            // told when it finishes.
            listeners.add(scanListener);
            // Recreates the monitor if a previous scan ended or finished it.
            startMonitor(context);

            //If scan is running, add listener and go out of here.
            if (scanState == 1) {
                return true;
            }

            final Context appCtx = context.getApplicationContext();

            if (!shouldScan(appCtx, forceScan)) {
                // Clears every queued listener, not only this caller's. None of them gets
                // onScanFinished.
                listeners.clear();
                return false;
            }

            if (isLollipopOrLater()) {
                // A new callback is made per scan. It replaces the field only here, while no scan
                // is running, so stopScan stops the one that started.
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        reportDeviceFound(BluetoothScanner.this, appCtx, result.getRssi(), result.getDevice());
                    }
                };
            } else {
                leScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        reportDeviceFound(BluetoothScanner.this, appCtx, rssi, device);
                    }
                };
            }

            // Runs on the scan thread. The reset, the listeners' notice and the thread's quit hold
            // scanLock, so a scan started meanwhile waits for them and keeps its own listener.
            Runnable stopScanRunnable = new Runnable() {
                @Override
                public void run() {

                    try {
                        stopScan(appCtx);
                    } catch (SecurityException e) {
                        Logger.logException(appCtx, Logger.Level.ERROR, Logger.Category.DEFAULT,
                                BluetoothScanner.class.getSimpleName(), "stopScanRunnable", e);
                        e.printStackTrace();
                        reportScanError(BluetoothScanner.this, appCtx, e.getMessage(), -1, SystemMonitor.Info.COMPLETE);
                    }

                    synchronized (scanLock) {
                        scanState = 0;
                        endMonitor(appCtx);

                        if (listeners != null && !listeners.isEmpty()) {
                            for (int i = 0; i < listeners.size(); i++) {
                                ScanListener listener = listeners.get(i);
                                if (listener != null) {
                                    listener.onScanFinished();
                                }
                            }

                            listeners.clear();
                        }

                        if (scanThread != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                // quitSafely lets messages already due run before the looper stops.
                                scanThread.quitSafely();
                            } else {
                                scanThread.quit();
                            }
                        }
                    }
                }
            };

            // if the scan could not be started, finish monitoring and drop the listeners
            if (!performScan(appCtx)) {
                finishMonitor(appCtx, SystemMonitor.Info.BT_DISABLED);
                listeners.clear();
                return false;
            } else {
                Logger.log(context, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN,
                        BluetoothScanner.class.getSimpleName(), "scan()", "Started successfully");
            }

            scanThread = new HandlerThread("BluetoothScannerHandlerThread");
            scanThread.start();

            Looper looper = scanThread.getLooper();
            // getLooper returns null only if the thread is not alive. The main looper is the
            // fallback.
            if (looper == null) {
                looper = appCtx.getMainLooper();
            }

            scanHandler = new Handler(looper);
            // The scan length is 8000 ms.
            scanHandler.postDelayed(stopScanRunnable, 8000L);
            // Set last, after start and scheduling have succeeded. A failed start leaves it 0 so
            // the next call can try again.
            scanState = 1;

            // mark the last bluetooth scan time
            AppSettings appSettings = AppSettings.getInstance(appCtx);
            long currentTime = LorvivelTimeStampUtil.getInstance().getTime(context);
            // shouldScan reads this key to enforce the 900000 ms (15 min) gap between scans.
            appSettings.preferences.edit().putLong("KEY_LAST_BT_SCAN", currentTime).apply();
            return true;
        }

    }

    /**
     * Starts a fresh round. Clearing discoveredDevices lets every device be recorded again once.
     * Stopping first drops a scan left running with the same callback.
     */
    public final boolean performScan(Context context) {
        synchronized (stateLock) {
            discoveredDevices.clear();
            boolean success = false;

            if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                RuntimeException exception = null;
                try {
                    if (isLollipopOrLater()) {
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                        bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
                        // On API 21+ this only means startScan did not throw. Later failures are
                        // not seen here.
                        success = true;
                    } else {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                        success = bluetoothAdapter.startLeScan(leScanCallback);
                    }
                } catch (IllegalStateException | NullPointerException e) {
                    exception = e;
                }

                if (exception != null) {
                    Logger.getInstance(context).writeException(Logger.Level.ERROR, Logger.Category.DEFAULT,
                            BluetoothScanner.class.getSimpleName(), "performScan", exception);
                }
            }

            return success;
        }
    }

    public final boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Checks in order: BLE feature, logged-in user, adapter present, adapter enabled, no scan
     * running, 15-minute gap unless forced. Most rejections finish the monitor with a reason code.
     */
    public final boolean shouldScan(Context context, boolean forceScan) {
        bleSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (!bleSupported) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.SCAN,
                    BluetoothScanner.class.getSimpleName(), "shouldScan()", "Ble not supported");
            finishMonitor(context, SystemMonitor.Info.NO_BT);
            return false;
        }

        AppSettings appSettings = AppSettings.getInstance(context);
        String userId = appSettings.getUserId();

        if (TextUtils.isEmpty(userId)) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.SCAN,
                    BluetoothScanner.class.getSimpleName(), "shouldScan()", "User logged out");
            finishMonitor(context, SystemMonitor.Info.NOT_LOGGED_IN);
            return false;
        } else if (bluetoothAdapter == null) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.SCAN,
                    BluetoothScanner.class.getSimpleName(), "shouldScan()", "Bluetooth is not supported on this hardware platform");
            finishMonitor(context, SystemMonitor.Info.NO_BT);
            return false;
        } else {
            try {
                if (!bluetoothAdapter.isEnabled()) {
                    Logger.log(context, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN,
                            BluetoothScanner.class.getSimpleName(), "shouldScan()", "Bluetooth is currently disabled");
                    finishMonitor(context, SystemMonitor.Info.BT_DISABLED);
                    return false;
                }
            } catch (SecurityException e) {
                Logger.logException(context, Logger.Level.ERROR, Logger.Category.DEFAULT,
                        BluetoothScanner.class.getSimpleName(), "shouldScan()", e);
                return false;
            }

            if (scanState != 0) {
                Logger.log(context, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN,
                        BluetoothScanner.class.getSimpleName(), "shouldScan()", "Already scanning");
                // Adds IN_PROCESS to the monitor but keeps it open for the scan already running.
                reportMonitorAction(context, SystemMonitor.ActionType.BLUETOOTH, SystemMonitor.Info.IN_PROCESS);

                return false;
            }

            // a forced scan ignores the delay between scans
            if (DataCollectionUtils.hasIntervalPassed(context, "KEY_LAST_BT_SCAN", 900000L) || forceScan) {
                return true;
            }

            Logger.log(context, Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.SCAN,
                    BluetoothScanner.class.getSimpleName(), "shouldScan()", "Delay between scans");
            finishMonitor(context, SystemMonitor.Info.DC_INTERVAL);
            return false;
        }
    }

    /**
     * Duplicates are matched by address, ignoring case, within the current round only. A null
     * device is ignored.
     */
    public final void onDeviceFound(Context context, int rssi, BluetoothDevice device) {
        if (device == null) {
            return;
        }
        boolean alreadyDiscoveredInRound = false;

        for (BluetoothDevice savedDevice : discoveredDevices) {
            if (savedDevice.getAddress().equalsIgnoreCase(device.getAddress())) {
                alreadyDiscoveredInRound = true;
                break;
            }
        }

        if (!alreadyDiscoveredInRound) {
            eventRecorder.recordDevice(context, LorvivelTimeStampUtil.getInstance().getTime(context), rssi, device);
            discoveredDevices.add(device);
        }
    }

    /**
     * Creates a monitor only when none is open. It is safe to call on every scan request.
     */
    public final void startMonitor(Context context) {
        synchronized (monitorLock) {
            if (systemMonitor == null) {
                systemMonitor = new SystemMonitor();
                systemMonitor.start(context, MonitorAction.DATA_COLLECTION, SystemMonitor.ActionType.BLUETOOTH);
            }
        }
    }

    public final void reportMonitorAction(Context context, SystemMonitor.ActionType type, SystemMonitor.Info info) {
        synchronized (monitorLock) {
            if (systemMonitor == null) {
                return;
            }

            systemMonitor.addInfo(context, type, info);
        }
    }

    /**
     * Closes the monitor as COMPLETE after a scan has run. finishMonitor is used when no scan ran.
     */
    public final void endMonitor(Context context) {
        synchronized (monitorLock) {
            if (systemMonitor == null) {
                return;
            }

            systemMonitor.complete(context, SystemMonitor.Info.COMPLETE);
            systemMonitor = null;
        }
    }

    public final void finishMonitor(Context context, SystemMonitor.Info info) {
        synchronized (monitorLock) {
            if (systemMonitor == null) {
                return;
            }

            systemMonitor.finish(context, new SystemMonitor.Info[]{info});
            systemMonitor = null;
        }
    }
}
