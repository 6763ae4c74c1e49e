/*
 * Builds a JSON object of carrier fields from the system TelephonyManager, then lets a subclass
 * add technology-specific fields through addDetails. A JSON or security failure keeps whatever was
 * already put, so callers may get a partial or empty object but not those exceptions.
 */
package com.lorvivel.devicedata;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What TelephonyManager tells of the carrier.
 */
public class BaseCarrierInfo {

    protected final TelephonyManager telephonyManager;

    public BaseCarrierInfo(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public JSONObject getInfo() {
        JSONObject info = new JSONObject();
        // No telephony service gives an empty object rather than null.
        if (telephonyManager == null) {
            return info;
        }
        try {
            info.put("phoneType", telephonyManager.getPhoneType());
            // putOpt skips null values, so a missing operator leaves its key out instead of
            // failing.
            info.putOpt("networkOperator", telephonyManager.getNetworkOperator());
            info.putOpt("networkOperatorName", telephonyManager.getNetworkOperatorName());
            info.putOpt("networkCountryIso", telephonyManager.getNetworkCountryIso());
            info.putOpt("simOperator", telephonyManager.getSimOperator());
            info.putOpt("simOperatorName", telephonyManager.getSimOperatorName());
            info.putOpt("simCountryIso", telephonyManager.getSimCountryIso());
            info.put("roaming", telephonyManager.isNetworkRoaming());
            addDetails(info);
        } catch (JSONException | SecurityException e) {
            e.printStackTrace();
        }
        return info;
    }

    /** Fields specific to the phone technology. */
    protected void addDetails(JSONObject info) throws JSONException {
    }
}
