// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
    private final GoogleMap map;
    /**
     * Position and title are fixed here, while Google Maps lets a marker be moved and retitled.
     */
    public final LatLng position;
    public final String title;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
