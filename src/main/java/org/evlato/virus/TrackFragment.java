/*
 * Shows a map screen with case counters, dated case markers and a walking-distance meter.
 * `newInstance` stores the marker list and the info map before the view exists. `onCreateView`
 * fills the counters from `info`, reads the quarantine range, wires the buttons and loads the map
 * asynchronously; markers are placed only if both location permissions are already granted.
 * Tapping the measure text sets `distanceProcess` and starts a 200 ms `Handler` loop. Each tick
 * asks the fused provider for the last location and compares its distance from the first fix with
 * `quarantine_range`. Stop, restart and `onDestroyView` change the flag that ends or resets the
 * loop, and the `MapView` lifecycle is forwarded from the fragment's callbacks.
 */
package org.evlato.virus;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.maps.android.clustering.ClusterManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.evlato.virus.models.MarkerItem;
import org.evlato.virus.utils.ConfigHelper;
import org.evlato.virus.utils.CustomMarkerInfoWindowView;
import org.evlato.virus.utils.MarkerClusterRenderer;

public class TrackFragment extends Fragment{

    /**
     * Marker ages are measured in seconds, so five days is 432000 and fourteen days is 1209600.
     */
    private static final int DAY_IN_SECONDS = 60 * 60 * 24;
    private GoogleMap googleMap;
    private MapView mMapView;

    ConfigHelper configHelper;
    public FusedLocationProviderClient fusedLocationClient;

    /**
     * Origin of the current measurement; null means the next non-null fix becomes the origin, and
     * `initMeasureText` resets it to null.
     */
    Location start;
    /**
     * Latest fix received while measuring; only its coordinates are used, inside the success
     * callback.
     */
    Location curr;
    /**
     * Gates both the polling loop and the success callback, so late location results are ignored
     * once it is false.
     */
    boolean distanceProcess = false;
    ImageView measure_stop;
    ImageView measure_restart;
    TextView measure_text;
    /**
     * Set by `newInstance`; when null, the map gets no markers and `getItems` returns an empty
     * list.
     */
    public ArrayList<MarkerItem> items;
    /**
     * Starts empty so every `containsKey` check below simply skips; values must be boxed integers
     * because they are cast with `(int)`.
     */
    Map<String,Object> info = new HashMap<>();
    /**
     * Threshold compared with the measured distance; the default of 100 holds unless `info` has a
     * `quarantine_range` entry.
     */
    int quarantine_range = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        configHelper = new ConfigHelper();

        View rootView = inflater.inflate(R.layout.track_fragment, null, false);

        mMapView = rootView.findViewById(R.id.mapView);
        // `MapView` needs its lifecycle forwarded by hand, so it is created and resumed here as
        // soon as the view exists.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Adds grouping separators without decimals, e.g. 12345 becomes "12,345" in an English
        // locale.
        DecimalFormat format = new DecimalFormat("#,##0");

        if (info.containsKey("world_sick")) ((TextView) rootView.findViewById(R.id.world_sick_number)).setText(format.format((int)info.get("world_sick")));
        if (info.containsKey("world_recovered")) ((TextView) rootView.findViewById(R.id.world_health_number)).setText(format.format( (int)info.get("world_recovered")));
        if (info.containsKey("israel_sick")) ((TextView) rootView.findViewById(R.id.israel_sick_number)).setText(format.format((int)info.get("israel_sick")));
        if (info.containsKey("israel_recovered")) ((TextView) rootView.findViewById(R.id.israel_recovered_number)).setText(format.format((int)info.get("israel_recovered")));
        // Read before `initQuarantineMeasurement` runs, so the first label already shows the
        // configured range.
        if (info.containsKey("quarantine_range")) quarantine_range = (int)info.get("quarantine_range");

        rootView.findViewById(R.id.info_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap on the info icon flips the popup between visible and invisible.
                ImageView info_popup = rootView.findViewById(R.id.info_popup);
                if (info_popup.getVisibility() == View.VISIBLE) info_popup.setVisibility( View.INVISIBLE );
                else info_popup.setVisibility( View.VISIBLE );

            }
        });

        measure_stop = rootView.findViewById(R.id.measure_stop);
        measure_restart = rootView.findViewById(R.id.measure_restart);
        measure_text = rootView.findViewById(R.id.measure_text);
        // Must follow the three lookups above, because it sets text and listeners on those views.
        initQuarantineMeasurement();

        ImageView info_popup = rootView.findViewById(R.id.info_popup);

        // A Hebrew locale string picks the Hebrew popup image; any other value gets the English
        // one.
        if (getResources().getString(R.string.app_locale).equals("he")) {
            info_popup.setImageDrawable(getResources().getDrawable(R.drawable.tv_map_info_popup));
        }    else {
            info_popup.setImageDrawable(getResources().getDrawable(R.drawable.tv_map_info_popup_en));
        }
        info_popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility( View.INVISIBLE );
            }
        });

        // Captured before the map loads and read later inside the map-ready callback.
        final JSONObject lastKnownLocation = ( (MainActivity) getActivity() ).getLastLocation();

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mGoogleMap) {


                googleMap = mGoogleMap;

                CustomMarkerInfoWindowView adapter = new CustomMarkerInfoWindowView(getContext());
                googleMap.setInfoWindowAdapter(adapter);


                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                // Markers and camera are set only when both permissions are held; otherwise a
                // request with code 99 is made. The result handler for code 99 enables only the
                // my-location layer and adds no markers.
                if (ContextCompat.checkSelfPermission(getContext(),android.Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(),android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED ){

                    //Ask for permission
                    ActivityCompat.requestPermissions(getActivity(),new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},99);

                } else {

                    googleMap.setMyLocationEnabled(true);

                    long nowMillis = System.currentTimeMillis();


                    // Fallback coordinates used when the last location is null or lacks Double
                    // values; the empty catch keeps these defaults.
                    Double lat = 32.109333;
                    Double lng = 34.855499;
                    try {
                        lat = (Double) lastKnownLocation.get("latitude");
                        lng = (Double) lastKnownLocation.get("longitude");
                    } catch (Exception ex) {
                    }

                    LatLng last = new LatLng(lat, lng);

                    if (items != null)
                        for (MarkerItem item : items
                        ) {
                            LatLng location = new LatLng(item.lat, item.lng);
                            BitmapDescriptor icon;
                            // Type 7 always gets the hospital icon, whatever its start date.
                            if (item.type == 7)
                                icon = (BitmapDescriptorFactory.fromResource(R.drawable.tv_map_hospital));
                            else {
                                // Age is the current epoch second minus `startDate`. For example,
                                // 3 days (259200 s) gives high, 10 days gives medium and 20 days
                                // gives low; a future `startDate` gives a negative age and so
                                // high.
                                long now = (nowMillis / 1000);
                                if ((now - item.startDate) <= (DAY_IN_SECONDS * 5))
                                    icon = (BitmapDescriptorFactory.fromResource(R.drawable.tv_map_high));
                                else if ((now - item.startDate) <= (DAY_IN_SECONDS * 14))
                                    icon = (BitmapDescriptorFactory.fromResource(R.drawable.tv_map_medium));
                                else icon = (BitmapDescriptorFactory.fromResource(R.drawable.tv_map_low));
                            }

                            // The snippet takes the raw `title` field while the title uses
                            // `getTitle()`, and both are shown through the custom info window
                            // adapter.
                            MarkerOptions options = new MarkerOptions().
                                    position(location)
                                    .snippet(item.title).title(item.getTitle())
                                    .icon(icon);
                            // The tag carries the whole item so the info window adapter can reach
                            // it from the marker.
                            googleMap.addMarker(options).setTag(item);
                        }


                    // Centers at zoom 8 on the last known location or the fallback point.
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(last).zoom(8).build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Hides the activity's loader once the fragment's view hierarchy exists.
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).showLoader( false );
    }



    public void initQuarantineMeasurement() {

        initMeasureText();

        measure_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The guard keeps repeated taps from starting a second polling loop while one is
                // running.
                if (!distanceProcess) {
                    distanceProcess = true;
                    startDistanceProcess();
                    measure_stop.setVisibility( View.VISIBLE );
                    measure_restart.setVisibility( View.VISIBLE );
                }

            }
        });

        measure_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resets the label and clears `start`; clearing the flag lets the pending runnable
                // end the loop on its next tick.
                initMeasureText();
                distanceProcess = false;
                measure_stop.setVisibility( View.INVISIBLE );
                measure_restart.setVisibility( View.INVISIBLE );
            }
        });


        measure_restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears `start` so the next fix becomes the new origin and measuring begins again
                // from zero.
                initMeasureText();
                distanceProcess = true;
                startDistanceProcess();

            }
        });

    }

    public void initMeasureText() {
        start = null;
        measure_text.setText(getResources().getString(R.string.measure)+" "+Integer.toString(quarantine_range)+" "+getResources().getString(R.string.meter));
        measure_text.setTextColor(getResources().getColor(R.color.black));
    }

    public void startDistanceProcess() {

        // The `Handler` uses the calling thread's looper, which here is the UI thread, so UI
        // updates in the callback stay on that thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The runnable reposts itself only while the flag holds, so clearing it ends the
                // loop within one 200 ms tick.
                if (distanceProcess) {

                    getCurrentLocation();
                    handler.postDelayed(this, 200);
                }
            }
        }, 200);
    }

    public void getCurrentLocation() {

        // The client is fetched anew on every tick and stored in the public field.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity().getBaseContext());

        if (ContextCompat.checkSelfPermission(getActivity().getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity().getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            //Ask for permission
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 99);

        } else {

            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // The last known location can be null.
                            if (location != null && distanceProcess) {

                                // The first non-null fix after a reset becomes the origin; later
                                // fixes only replace `curr`.
                                if (start == null) start = location;
                                curr = location;
                                // Latitudes are passed first and then longitudes, with zeros for
                                // the two trailing arguments; the result is shown with the meter
                                // label.
                                double dist = MainActivity.distance(start.getLatitude(), curr.getLatitude(), start.getLongitude(), curr.getLongitude(), 0, 0);

                                // The cast truncates the distance. With range 100, a distance of
                                // 123.7 shows the stop text plus "123" in the primary color, while
                                // 45.2 shows "45" in black.
                                if (dist >= quarantine_range) {
                                    measure_text.setText(getResources().getString(R.string.stop) + " " + Integer.toString((int) dist) + " " + getResources().getString(R.string.meter));
                                    measure_text.setTextColor(getResources().getColor(R.color.colorPrimary));
                                } else {
                                    measure_text.setText(Integer.toString((int) dist) + " " + getResources().getString(R.string.meter));
                                    measure_text.setTextColor(getResources().getColor(R.color.black));
                                }
                            }
                        }
                    });
        }

    }

    /**
     * Builds a cluster manager with the custom renderer and hooks it to camera-idle events so it
     * reclusters when the camera stops.
     */
    private void setUpClusterManager(GoogleMap map) {
        // Initialize the manager with the context and the map.
        ClusterManager<MarkerItem> clusterManager = new ClusterManager<MarkerItem>(getContext(), map);

        // Point the map's listeners at the listeners implemented by the cluster
        // manager.
        clusterManager.setRenderer(new MarkerClusterRenderer(getContext(), map, clusterManager));
        map.setOnCameraIdleListener(clusterManager);

        // Add cluster items (markers) to the cluster manager.
        clusterManager.addItems(getItems());
        // Clusters the items added above at once, rather than waiting for the first camera-idle
        // event.
        clusterManager.cluster();

    }

    /**
     * Get list of marker items from the model.
     */
    private List<MarkerItem> getItems() {

        // Returns a new list holding the same items, so the cluster manager never receives
        // `this.items` itself or null.
        List<MarkerItem> items = new ArrayList<MarkerItem>();

        if (this.items != null) for (MarkerItem item: this.items) {

            items.add(item);
        }

        return items;
    }


    /**
     * Assigns the markers and info directly to fields, not through an arguments `Bundle`.
     */
    public static TrackFragment newInstance(ArrayList<MarkerItem> markers , Map<String,Object> info) {
        TrackFragment fragment = new TrackFragment();
        fragment.items = markers;
        fragment.info = info;
        return fragment;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode){
            case 99:
                // Only the first grant result is checked, then both permissions are checked again
                // before use; a missing one triggers another request with code 99.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(getContext(),android.Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(),android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED ){

                        //Ask for permission
                        ActivityCompat.requestPermissions(getActivity(),new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},99);

                    } else {

                        googleMap.setMyLocationEnabled(true);

                    }

                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the flag ends the polling loop and makes any pending location callback a no-op
        // after the view is gone.
        distanceProcess = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwarded so the map can release its resources along with the fragment.
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
