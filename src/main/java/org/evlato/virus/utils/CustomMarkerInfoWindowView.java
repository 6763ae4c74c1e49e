/*
 * Fills the map's info-window contents from the marker's MarkerItem tag. getInfoWindow returns
 * null, so Google Maps keeps its default frame and calls getInfoContents for the inner view.
 * getInfoContents inflates a new layout on each call and fills the date, title and description
 * lines. It adds one "label: value" line for each known key present in the item's info map.
 * Markers whose tag is not a MarkerItem fall back to the marker's own title and snippet.
 */
package org.evlato.virus.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Map;

import org.evlato.virus.R;
import org.evlato.virus.models.MarkerItem;

/**
 * Info window of a map marker: the date range, title and description of the marker's MarkerItem
 * (its tag) and the six info counts when present; a marker without an item shows its own title and
 * snippet.
 */
public class CustomMarkerInfoWindowView implements GoogleMap.InfoWindowAdapter {

    /**
     * Parallel to INFO_LABELS: index i pairs a key with its label, and this order is the display
     * order. Keys in the info map that are not listed here are never shown.
     */
    private static final String[] INFO_KEYS = {"lightly", "moderately", "badly", "critically", "released", "deaths"};
    private static final int[] INFO_LABELS = {R.string.info_lightly, R.string.info_moderately, R.string.info_badly,
            R.string.info_critically, R.string.info_released, R.string.info_deaths};

    private final Context context;

    public CustomMarkerInfoWindowView(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Inflated with no parent, so each call builds a fresh view that the map draws.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_marker_info_window, null);
        TextView date = view.findViewById(R.id.info_window_date);
        TextView title = view.findViewById(R.id.info_window_title);
        TextView description = view.findViewById(R.id.info_window_description);
        TextView counts = view.findViewById(R.id.info_window_counts);

        Object tag = marker.getTag();
        // A null tag or a tag of any other type takes this branch, which hides the date and counts
        // lines.
        if (!(tag instanceof MarkerItem)) {
            date.setVisibility(View.GONE);
            title.setText(marker.getTitle());
            description.setText(marker.getSnippet());
            counts.setVisibility(View.GONE);
            return view;
        }
        MarkerItem item = (MarkerItem) tag;
        // The date line is filled from getTitle(), and the title line from the title field.
        date.setText(item.getTitle());
        title.setText(item.title);
        description.setText(item.description);

        StringBuilder lines = new StringBuilder();
        Map<String, String> info = item.info;
        if (info != null) {
            for (int i = 0; i < INFO_KEYS.length; i++) {
                // Only present keys produce a line. A key mapped to null is still present, and
                // StringBuilder appends it as "null".
                if (!info.containsKey(INFO_KEYS[i])) continue;
                // Puts the newline before each line except the first, so there is no trailing
                // break. For example, info {"deaths":"3","lightly":"5"} gives the lightly line,
                // then "\n", then the deaths line.
                if (lines.length() > 0) lines.append('\n');
                lines.append(context.getString(INFO_LABELS[i])).append(": ").append(info.get(INFO_KEYS[i]));
            }
        }
        counts.setText(lines);
        // Hidden when the info map is null or holds none of the six keys.
        counts.setVisibility(lines.length() > 0 ? View.VISIBLE : View.GONE);
        return view;
    }
}
