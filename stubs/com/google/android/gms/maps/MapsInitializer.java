// Stand-in for Google Maps' MapsInitializer (com.google.android.gms.maps).
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

    public static void initialize(Context context) {
        // the plain map panel needs no setup
    }
}
