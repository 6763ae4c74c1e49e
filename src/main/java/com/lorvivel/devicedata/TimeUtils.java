package com.lorvivel.devicedata;

import android.content.Context;
import android.os.SystemClock;

import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * Month, day and four-digit year with no separators, then 24-hour time.
     */
    public static String DEFAULT_FORMAT;

    static {
        new SimpleDateFormat("HH:mm", Locale.US);
        new SimpleDateFormat("MM/dd/yy");
        DEFAULT_FORMAT = "MMddyyyy HH:mm:ss";
        new Date();
    }

    /**
     * Formats the given time with the given date pattern.
     */
    public static String formatTime(long timeInMillis, String format) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        // A new SimpleDateFormat on each call, because instances are not thread-safe. Uses the
        // default locale and time zone.
        return new SimpleDateFormat(format).format(c.getTime());
    }

    public static String formatDefaultTime(long timeInMillis) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        return new SimpleDateFormat(DEFAULT_FORMAT).format(c.getTime());
    }

    public static boolean isRecent(long timeInMillis) {
        final long now = Calendar.getInstance().getTimeInMillis();
        // True only for times strictly in the past and at most 300000 ms (5 min) ago. Future times
        // return false.
        return now > timeInMillis && (now - timeInMillis) <= 300000L;
    }

    /**
     * Both bounds use the default time zone and are inclusive.
     */
    public static boolean isToday(Context context, long timestamp) {
        long today = LorvivelTimeStampUtil.getInstance().getTime(context);
        Calendar todayBegin = Calendar.getInstance();
        Calendar todayEnd = Calendar.getInstance();

        todayBegin.setTimeInMillis(today);
        todayBegin.set(Calendar.HOUR_OF_DAY, 0);
        todayBegin.set(Calendar.MINUTE, 0);
        todayBegin.set(Calendar.SECOND, 0);
        todayBegin.set(Calendar.MILLISECOND, 0);

        if (timestamp < todayBegin.getTimeInMillis()) {
            return false;
        }

        today = LorvivelTimeStampUtil.getInstance().getTime(context);
        todayEnd.setTimeInMillis(today);
        todayEnd.set(Calendar.HOUR_OF_DAY, 23);
        todayEnd.set(Calendar.MINUTE, 59);
        todayEnd.set(Calendar.SECOND, 59);
        todayEnd.set(Calendar.MILLISECOND, 999);

        return timestamp <= todayEnd.getTimeInMillis();
    }

    // converts an elapsed-realtime value in nanoseconds to wall clock milliseconds
    public static long elapsedToWallClock(long elapsedRealtimeNanos) {
        long sysTime = System.currentTimeMillis();
        long sysClockElapsedRealtime = SystemClock.elapsedRealtime();
        long diff = sysTime - sysClockElapsedRealtime;
        // Example: input 5000000000 ns, elapsedRealtime 8000 ms, currentTimeMillis 100000 gives
        // 5000 + (100000 - 8000) = 97000 ms.
        return (elapsedRealtimeNanos / 1000000) + diff;
    }

}
