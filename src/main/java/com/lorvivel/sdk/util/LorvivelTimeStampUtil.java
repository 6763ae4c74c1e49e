package com.lorvivel.sdk.util;

import android.app.AlarmManager;
import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.devicedata.AppSettings;

/**
 * Keeps a stored offset between server time and the device clock, and applies it to the current
 * time.
 */
public class LorvivelTimeStampUtil {
    public static String TAG = "LorvivelTimeStampUtil";

    public static LorvivelTimeStampUtil instance = null;

    /**
     * Lazily created. Synchronized so concurrent first calls get one instance.
     */
    public static synchronized LorvivelTimeStampUtil getInstance() {
        if (instance == null) {
            instance = new LorvivelTimeStampUtil();
        }
        return instance;
    }

    /**
     * Returns device time plus the stored offset. A null context, a negative sum or any error
     * falls back to the raw device clock.
     */
    public long getTime(final Context context) {

        try {
            if (context != null) {
                long timeStampDiff = AppSettings.getInstance(context).preferences.getLong("KEY_TIME_STAMP_DIFF", 0L);
                long calculatedTime = System.currentTimeMillis() + timeStampDiff;
                if (calculatedTime < 0) {
                    return System.currentTimeMillis();
                } else {
                    return calculatedTime;
                }
            } else {
                return System.currentTimeMillis();
            }

        } catch (Throwable e) {
            if (context != null) {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT,
                        TAG, "getTime()", new StringBuilder("Exception: ").append(e.getMessage())
                                .toString());
            }
            return System.currentTimeMillis();
        }

    }

    public void setTime(final Context context, final long serverTimeSeconds,
                        final boolean fixTimeStamp) {

        try {

            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT,
                    TAG, "setTime()", "init set time. s " + fixTimeStamp);
            // The server sends seconds. For example, 1,700,000,000 s becomes 1,700,000,000,000 ms.
            long serverTimeMillis = serverTimeSeconds * 1000;
            // Clears the old offset first, so the offset stays 0 unless the check below stores a
            // new one. The offset also stays 0 if a later step throws.
            AppSettings.getInstance(context).preferences.edit().putLong("KEY_TIME_STAMP_DIFF", 0L).commit();
            long timeStamp = System.currentTimeMillis();
            // Measured against the raw clock, not getTime, so a previous offset does not skew the
            // new difference.
            long diff = serverTimeMillis - timeStamp;

            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT,
                    TAG, "setTime()", "server timestamp is: "
                            + serverTimeMillis + " timestamp is: " + timeStamp +
                            " difference is: " + diff);

            // The offset is kept only when the skew exceeds 259,200,000 ms (three days) and fixing
            // is requested. For example, a server four days ahead gives 345,600,000 ms, which is
            // stored.
            if (Math.abs(diff) > (AlarmManager.INTERVAL_DAY * 3) && fixTimeStamp) { //in between -72 hours to 72 hours
                AppSettings.getInstance(context).preferences.edit().putLong("KEY_TIME_STAMP_DIFF", diff).commit();
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT,
                        TAG, "setTime()", "Fixing time. Difference is: " + diff);
            } else {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT,
                        TAG, "setTime()", "Doesn't fix timestamp. In between +-72 hours");

            }

        } catch (Throwable e) {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT,
                    TAG, "setTime()", new StringBuilder("Exception: ").append(e.getMessage())
                            .toString());
        }

    }


}
