/*
 * Wraps one event as an item for the maps clustering library, with the same fields as the event
 * model plus a fixed LatLng position. Both constructors build the position once from lat and lng,
 * and getPosition returns it, so later changes to the public lat and lng fields do not move the
 * marker. getTitle returns a date range formatted by ConfigHelper, not the title field, while
 * getSnippet returns the title text.
 */
package org.evlato.virus.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.evlato.virus.utils.ConfigHelper;

public class MarkerItem implements ClusterItem {

    /**
     * Final, so each constructor must assign it exactly once; the JSON path sets it only after lat
     * and lng are parsed.
     */
    public final LatLng latLng;

    public String title;
    public double lat;
    public double lng;
    public long startDate;
    public long endDate;
    public long publishedAt;
    public String description;
    public String link;
    public int status;
    public int type;
    public Map<String, String> info;

    public MarkerItem(String title, double lat, double lng, long startDate, long endDate, long publishedAt, String description, String link, int status, int type) {
        this.latLng = new LatLng(lat, lng);

        this.title = title;
        this.lat = lat;
        this.lng = lng;
        this.startDate = startDate;
        this.endDate = endDate;
        this.publishedAt = publishedAt;
        this.description = description;
        this.link = link;
        this.status = status;
        this.type = type;
    }

    @Override
    public LatLng getPosition() {
        return latLng;
    }

    @Override
    public String getTitle() {
        ConfigHelper config = new ConfigHelper();

        // startDate and endDate are treated as seconds and scaled to milliseconds for Date, so
        // startDate 1700 becomes Date(1700000). An endDate of 0, which the JSON path sets when the
        // key is missing, passes null as the end.
        return config.dateToString(new Date(startDate * 1000L), endDate > 0 ? new Date(endDate * 1000L) : null);
    }

    public String getStartDateString() {
        ConfigHelper config = new ConfigHelper();

        // Formats only the start and always passes null as the end.
        return config.dateToString(new Date(startDate * 1000L), null);
    }

    @Override
    public String getSnippet() {
        return this.title;
    }

    public MarkerItem(JSONObject jsonObject) {
        try {
            this.title = jsonObject.getString("title");
        } catch (Exception e) {
            this.title = "";
        }
        try {
            this.lat = jsonObject.getDouble("latitude");
        } catch (Exception e) {
            this.lat = 0;
        }
        try {
            this.lng = jsonObject.getDouble("longitude");
        } catch (Exception e) {
            this.lng = 0;
        }
        // Built here, after both coordinates are read, so a missing latitude or longitude places
        // the marker at 0 on that axis.
        this.latLng = new LatLng(lat, lng);
        try {
            this.startDate = jsonObject.getLong("startDate");
        } catch (Exception e) {
            this.startDate = 0;
        }
        try {
            this.endDate = jsonObject.getLong("endDate");
        } catch (Exception e) {
            this.endDate = 0;
        }
        try {
            this.publishedAt = jsonObject.getLong("publishedAt");
        } catch (Exception e) {
            this.publishedAt = 0;
        }
        try {
            this.description = jsonObject.getString("description");
        } catch (Exception e) {
            this.description = "";
        }
        try {
            this.link = jsonObject.getString("link");
        } catch (Exception e) {
            this.link = "";
        }
        try {
            this.status = jsonObject.getInt("status");
        } catch (Exception e) {
            this.status = -1;
        }
        try {
            this.type = jsonObject.getInt("type");
        } catch (Exception e) {
            this.type = -1;
        }

        try {
            // A missing info key or a value that is not an object throws into the catch below,
            // leaving info null.
            JSONObject info = (JSONObject) jsonObject.get("info");
            if (info != null) {
                this.info = new HashMap<>();

                // Each of the six keys is copied only if present. getString coerces numeric counts
                // to text, and an info object with none of these keys gives an empty map.
                if (info.has("lightly")) {
                    this.info.put("lightly", info.getString("lightly"));
                }
                if (info.has("moderately")) {
                    this.info.put("moderately", info.getString("moderately"));
                }
                if (info.has("badly")) {
                    this.info.put("badly", info.getString("badly"));
                }
                if (info.has("critically")) {
                    this.info.put("critically", info.getString("critically"));
                }
                if (info.has("released")) {
                    this.info.put("released", info.getString("released"));
                }
                if (info.has("deaths")) {
                    this.info.put("deaths", info.getString("deaths"));
                }
            }
        } catch (Exception e) {
            this.info = null;
        }
    }
}
