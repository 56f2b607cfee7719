// Stand-in for Fabric (io.fabric.sdk.android), the crash-reporting kit loader. There is no
// reporting service here, so no kit is started.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
