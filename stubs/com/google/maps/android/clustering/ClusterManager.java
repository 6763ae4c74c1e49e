// Stand-in for com.google.maps.android.clustering.ClusterManager (android-maps-utils): holds the items
// and has its renderer put one marker per item on the map; no grouping into clusters.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener {
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public boolean addItems(Collection<T> newItems) {
        return items.addAll(newItems);
    }

    public void cluster() {
        if (renderer != null) renderer.onClustersChanged(items);
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }
}
