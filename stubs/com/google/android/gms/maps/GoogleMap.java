// Stand-in for Google Maps' GoogleMap: draws nothing, keeps markers, circles, camera and settings readable.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public int mapType = MAP_TYPE_NORMAL;
    public boolean myLocationEnabled;
    public final UiSettings uiSettings = new UiSettings();
    public final List<Marker> markers = new ArrayList<Marker>();
    public final List<CircleOptions> circles = new ArrayList<CircleOptions>();
    public LatLng cameraTarget;
    public float zoom;
    public OnMarkerDragListener markerDragListener;

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public static class UiSettings {
        public boolean zoomControlsEnabled, zoomGesturesEnabled, compassEnabled;

        public void setZoomControlsEnabled(boolean enabled) {
            zoomControlsEnabled = enabled;
        }

        public void setZoomGesturesEnabled(boolean enabled) {
            zoomGesturesEnabled = enabled;
        }

        public void setCompassEnabled(boolean enabled) {
            compassEnabled = enabled;
        }
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    /**
     * Returns void here; the real addCircle returns a Circle.
     */
    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null)
            cameraTarget = update.target;
        if (update.zoom != null)
            zoom = update.zoom;
    }

    /**
     * Moves at once here; the real map animates there over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }
}
