/*
 * Wraps one private preferences file where every setting is stored as a string: typed reads parse
 * with a fallback, cycle steps a key through a fixed list, and two helpers format device memory
 * and thermal status for display.
 */
package org.daltavik.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

import java.util.Locale;

final class TxOptions {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("betax24_ui", Context.MODE_PRIVATE);
    }

    static String get(Context context, String key, String fallback) {
        return prefs(context).getString(key, fallback);
    }

    static void set(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    static float number(Context context, String key, float fallback) {
        try {
            // A missing key yields the fallback through its default string, and a value that fails
            // to parse returns the fallback too.
            return Float.parseFloat(get(context, key, Float.toString(fallback)));
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Advances to the entry after the stored one, wrapping around; a missing or unlisted value
     * gives index -1 and so the first entry, duplicates resolve to the last match, and an empty
     * list throws ArithmeticException.
     */
    static String cycle(Context context, String key, String fallback, String... values) {
        String current = get(context, key, fallback);
        int index = -1;
        for (int i = 0; i < values.length; i++) if (values[i].equals(current)) index = i;
        String next = values[(index + 1) % values.length];
        set(context, key, next);
        return next;
    }

    static boolean enabled(Context context, String key) {
        // A missing key counts as enabled; only the exact string "0" disables.
        return !"0".equals(get(context, key, "1"));
    }

    static String memory(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo information = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(information);
        // Byte counts divided by 2^30, formatted with Locale.ROOT so the decimal separator is
        // always a dot.
        return String.format(Locale.ROOT, "%.2f / %.2f GB available",
                information.availMem / 1073741824.0, information.totalMem / 1073741824.0);
    }

    static String thermal(Context context) {
        int status = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .getCurrentThermalStatus();
        String[] names = {"Normal", "Light", "Moderate", "Severe", "Critical", "Emergency", "Shutdown"};
        // Status codes outside the seven names show as Unknown.
        return status >= 0 && status < names.length ? names[status] : "Unknown";
    }
}
