package com.garvira.android.utils;

import android.os.Build;

/** Facts about the device the views ask for. */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /** Ripple drawables came with Lollipop. */
    public static boolean supportsRipple() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
