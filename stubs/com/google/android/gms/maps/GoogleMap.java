// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps): markers and camera kept in
// memory, the open info window's title shown on the fragment's plain panel.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public final List<Marker> markers = new ArrayList<>();
    CameraUpdate camera;
    TextView panel;
    private String shown = "";

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void showInfoWindow(Marker marker) {
        shown = marker.title;
        setPanel(panel);
    }

    void setPanel(TextView panel) {
        this.panel = panel;
        if (panel != null) panel.setText(shown);
    }
}
