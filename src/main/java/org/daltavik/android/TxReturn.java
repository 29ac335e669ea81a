/*
 * Closes the running game and starts it again. home() starts this activity in a new cleared task,
 * carrying a static Binder token, and finishes the caller. This activity shows a "Closing game..."
 * screen and links to the token's death, so that when the process holding the token dies, reopen()
 * launches GameStart in a fresh task.
 */
package org.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public final class TxReturn extends Activity {
    /**
     * A static token whose death signals that the process holding it has gone.
     */
    private static final Binder TOKEN = new Binder();
    /**
     * Stops repeated home() calls from launching more than once; it is reset only when the launch
     * throws.
     */
    private static boolean closing = false;
    private IBinder previous;
    private boolean opened = false;
    private final IBinder.DeathRecipient death = new IBinder.DeathRecipient() {
        @Override public void binderDied() {
            runOnUiThread(TxReturn.this::reopen);
        }
    };

    public static void home(Activity caller) {
        if (caller == null || closing) return;
        closing = true;
        try {
            Intent intent = new Intent(caller, TxReturn.class);
            Bundle payload = new Bundle();
            payload.putBinder("previous_game", TOKEN);
            intent.putExtras(payload);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
            caller.startActivity(intent);
            caller.finish();
        } catch (Exception e) {
            closing = false;
            Toast.makeText(caller, "Could not close the game.",
                         Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        TextView text = new TextView(this);
        text.setBackgroundColor(Color.rgb(15, 15, 20));
        text.setTextColor(Color.rgb(245, 245, 245));
        text.setGravity(Gravity.CENTER);
        text.setTextSize(23);
        text.setText("TOKYO XANADU eX+\n\nClosing game...");
        setContentView(text);

        // Without the token there is nothing to wait on, so the user is asked to restart by hand.
        previous = getIntent().getExtras() == null
                ? null : getIntent().getExtras().getBinder("previous_game");
        if (previous == null) {
            text.setText("Please close the app and open it again.");
            return;
        }
        // linkToDeath throws RemoteException when the binder is already dead, so the game is
        // reopened at once.
        try { previous.linkToDeath(death, 0); }
        catch (RemoteException e) { reopen(); }
    }

    // Starts the game afresh once the previous game binder has died.
    private void reopen() {
        // opened prevents a second launch if both the death callback and the immediate path run.
        if (opened || isFinishing()) return;
        opened = true;
        Intent intent = new Intent(this, GameStart.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finishAndRemoveTask();
    }

    @Override public void onBackPressed() { /* back is ignored here */ }

    @Override protected void onDestroy() {
        // Unlinks so the callback cannot run after this activity is destroyed.
        if (previous != null) {
            try { previous.unlinkToDeath(death, 0); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }
}
