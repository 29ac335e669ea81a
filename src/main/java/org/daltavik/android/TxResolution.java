/*
 * Stores the render-resolution choice as an option string and maps it to a display label.
 */
package org.daltavik.android;

import android.content.Context;

final class TxResolution {
    static final String KEY = "TX_RENDER_RESOLUTION";

    static String label(Context context) {
        String value = TxOptions.get(context, KEY, "0");
        if ("0".equals(value)) return "Auto";
        if ("540".equals(value)) return "540p";
        if ("720".equals(value)) return "720p";
        if ("900".equals(value)) return "900p";
        if ("1080".equals(value)) return "1080p";
        // Unrecognised stored values are also shown as "Auto".
        return "Auto";
    }

    static void cycle(Context context) {
        // Passes "0" as the default, followed by the five values in display order.
        TxOptions.cycle(context, KEY, "0", "0", "540", "720",
                "900", "1080");
    }
}
