package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK, the crash reporting service's loader, which no registry serves:
 * it accepts the kits and reports nothing.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
