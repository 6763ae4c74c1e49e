/*
 * Adds only a technology field set to CDMA to the common carrier fields that BaseCarrierInfo
 * fills.
 */
package com.lorvivel.devicedata;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carrier info of a CDMA phone.
 */
public class CdmaCarrierInfo extends BaseCarrierInfo {

    public CdmaCarrierInfo(Context context) {
        super(context);
    }

    @Override
    protected void addDetails(JSONObject info) throws JSONException {
        info.put("technology", "CDMA");
    }
}
