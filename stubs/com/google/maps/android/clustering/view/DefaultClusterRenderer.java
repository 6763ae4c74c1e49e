// Stand-in for com.google.maps.android.clustering.view.DefaultClusterRenderer (android-maps-utils):
// shows each item as a plain marker, once.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final Set<T> shown = new HashSet<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    /**
     * Adds one marker per item not yet shown, tagged with that item; nothing is grouped or
     * removed, unlike the library.
     */
    public void onClustersChanged(Collection<T> items) {
        for (T item : items) {
            if (!shown.add(item)) continue;
            MarkerOptions options = new MarkerOptions().position(item.getPosition())
                    .title(item.getTitle()).snippet(item.getSnippet());
            onBeforeClusterItemRendered(item, options);
            map.addMarker(options).setTag(item);
        }
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) { }
}
