package com.lorvivel.devicedata;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carrier info of a GSM phone: the network's MCC and MNC.
 */
public class GsmCarrierInfo extends BaseCarrierInfo {

    public GsmCarrierInfo(Context context) {
        super(context);
    }

    @Override
    protected void addDetails(JSONObject info) throws JSONException {
        info.put("technology", "GSM");
        String operator = telephonyManager.getNetworkOperator();
        if (operator != null && operator.length() >= 5) {
            info.put("mcc", operator.substring(0, 3));
            info.put("mnc", operator.substring(3));
        }
    }
}
