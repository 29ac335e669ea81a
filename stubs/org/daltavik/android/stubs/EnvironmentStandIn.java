/*
 * Stands in for the process environment of the Android host. Robolectric, the host here, turns
 * Os.setenv into a no-op, so this shadow of libcore.io.Linux keeps what is set, over the JVM's own
 * environment, for Os.getenv to read; the engine stand-in reads its settings there.
 */
package org.daltavik.android.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class EnvironmentStandIn extends ShadowLinux {
    static final Map<String, String> set = new ConcurrentHashMap<>();

    /**
     * Robolectric resets only its own shadows, so each test case calls this. No method of Linux
     * has its name: a shadow's method of the same name and parameters would replace it.
     */
    public static void clearEnvironment() {
        set.clear();
    }

    @Implementation protected String getenv(String name) {
        return set.getOrDefault(name, System.getenv(name));
    }

    @Implementation protected void setenv(String name, String value, boolean overwrite) {
        if (overwrite || getenv(name) == null) set.put(name, value);
    }
}
