/*
 * Stands in for the native game engine's start: on a device NativeActivity.onCreate loads the
 * engine's library, and the engine then sets up Gamepad through Gamepad.start. Under Robolectric
 * there is no library to load, so this shadow does Activity's part of onCreate and then starts
 * Gamepad the way the engine does.
 */
package org.daltavik.android.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.daltavik.android.Gamepad;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class NativeActivityStandIn extends ShadowActivity {
    @RealObject NativeActivity activity;

    @Implementation protected void onCreate(Bundle saved) {
        reflector(ActivityOnCreate.class, activity).onCreate(saved);
        Gamepad.start(activity);
    }

    @ForType(Activity.class)
    interface ActivityOnCreate {
        @Direct void onCreate(Bundle saved);
    }
}
