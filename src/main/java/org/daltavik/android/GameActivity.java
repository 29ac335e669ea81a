/*
 * Hosts the native game in a NativeActivity, hides the system bars on creation and on each
 * regained focus, and publishes the live instance in a static field that other code reads to tell
 * whether the game is running.
 */
package org.daltavik.android;

import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

/** NativeActivity that keeps the game in immersive full-screen mode. */
public class GameActivity extends NativeActivity {
    static GameActivity txActive;

    @Override protected void onCreate(Bundle b){
        super.onCreate(b); txActive=this; immersive();
    }
    @Override public void onWindowFocusChanged(boolean f){
        super.onWindowFocusChanged(f);
        if(f){
            immersive();
            Gamepad.onActivityFocus(this);
        }
    }
    @Override protected void onPause(){ Gamepad.shakeListen(this, false); super.onPause(); }
    @Override protected void onResume(){ super.onResume(); Gamepad.shakeListen(this, true); }
    void immersive(){
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    /**
     * The field is cleared only if it still points at this instance, so a newer instance that has
     * already registered is not erased.
     */
    @Override protected void onDestroy(){ if(txActive==this) txActive=null; super.onDestroy(); }
}
