/*
 * Decides TV layout on each call from the configuration and the package manager, keeping no state.
 */
package com.beldalio.prime;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

/** Tells a TV from a phone or tablet. */
final class DeviceMode {
    private DeviceMode() {}

    /** True in the television UI mode or where the system has the leanback feature. */
    static boolean tv(Context context) {
        // The mask keeps only the type bits of uiMode, dropping night-mode bits, so the comparison
        // works in either theme.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return mode == Configuration.UI_MODE_TYPE_TELEVISION || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}
