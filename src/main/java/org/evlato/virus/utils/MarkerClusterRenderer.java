/*
 * Extends the library's DefaultClusterRenderer for MarkerItem and overrides nothing. Clusters and
 * markers therefore get the library's default icons and clustering rules.
 */
package org.evlato.virus.utils;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import org.evlato.virus.models.MarkerItem;

/** Renderer that setUpClusterManager hands to the ClusterManager of the map's MarkerItems. */
public class MarkerClusterRenderer extends DefaultClusterRenderer<MarkerItem> {

    public MarkerClusterRenderer(Context context, GoogleMap map, ClusterManager<MarkerItem> clusterManager) {
        super(context, map, clusterManager);
    }
}
