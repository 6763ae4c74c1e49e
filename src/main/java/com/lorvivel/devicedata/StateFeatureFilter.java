package com.lorvivel.devicedata;

import android.content.Context;

/**
 * The name DataCollectionUtils uses for the remote filter: DataTypeFilter.
 */
public class StateFeatureFilter extends DataTypeFilter {

    public StateFeatureFilter(String filters, Context context) {
        super(filters, context);
    }
}
