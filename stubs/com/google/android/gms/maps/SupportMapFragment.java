// Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps): a support Fragment
// whose view is a plain panel.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is a plain coloured text panel handed to the map object, not a rendered map as
        // in Google Maps.
        TextView panel = new TextView(inflater.getContext());
        panel.setBackgroundColor(0xFFA5D6A7);
        panel.setGravity(Gravity.CENTER);
        map.setPanel(panel);
        return panel;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
