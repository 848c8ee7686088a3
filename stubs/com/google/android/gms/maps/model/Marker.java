// Stand-in for Google Maps' Marker: a marker on the stand-in map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    List<Marker> map;
    LatLng position;
    String title;
    boolean draggable;

    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDraggable() {
        return draggable;
    }

    /**
     * Only drops it from its list; Google Maps removes it from the map.
     */
    public void remove() {
        map.remove(this);
    }
}
