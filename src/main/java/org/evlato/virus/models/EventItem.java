/*
 * Holds one event with a title, a position, three timestamps, text fields, a status, a type and an
 * optional info map. It is built either from explicit values or from a JSON object. In the JSON
 * case each key is read in its own try, so a missing or mistyped key resets only that one field to
 * a default and the other fields still parse.
 */
package org.evlato.virus.models;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EventItem {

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

    /**
     * Leaves info null; only the JSON constructor fills it.
     */
    public EventItem(String title, double lat, double lng, long startDate, long endDate, long publishedAt, String description, String link, int status, int type) {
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

    /**
     * Defaults on failure are empty strings for title, description and link, 0 for the coordinates
     * and the three times, and -1 for status and type. For example, {"title":"A","status":"x"}
     * gives title A and status -1.
     */
    public EventItem(JSONObject jsonObject) {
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
            // get throws when info is absent, and the cast throws when the value is not an object,
            // so both cases end in the catch with info null.
            JSONObject info = (JSONObject) jsonObject.get("info");
            if (info != null) {
                this.info = new HashMap<>();

                // Only number_of_patients is copied; an info object without it yields an empty
                // map, not null.
                if (info.has("number_of_patients")) {
                    this.info.put("number_of_patients", info.getString("number_of_patients"));
                }
            }
        } catch (Exception e) {
            this.info = null;
        }
    }
}
