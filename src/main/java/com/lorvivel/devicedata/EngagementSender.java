package com.lorvivel.devicedata;

import android.content.Context;

/**
 * Stores engagement records in the "engagements" table, which the ENGAGEMENTS sync sends.
 */
public class EngagementSender {

    public static final String TABLE_NAME = "engagements";

    public void send(Context context, EngagementRecord record) {
        DataCollectionUtils.insertRow(context, TABLE_NAME, record.toContentValues());
    }
}
