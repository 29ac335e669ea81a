/*
 * Tests TxReturn, the activity that waits for the game's process to end before it reopens the
 * launcher. A leave from the game's menu starts TxReturn and hands it the game's binder token in
 * the "previous_game" extra. A dynamic proxy stands in for that token and stores the death
 * recipient that TxReturn links, so a test can fire binderDied itself. A token that is already
 * dead, or no token at all, covers the other start paths, and the manifest's process names are
 * checked as well.
 */
package org.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReturnTest extends GameCase {
    /**
     * Set only when linkToDeath succeeds on a live proxy token; stays null for a dead one.
     */
    IBinder.DeathRecipient linked;

    /** The game process's token, already dead or alive until linked is called. */
    IBinder token(boolean dead) {
        // Every IBinder call lands in this handler, and only linkToDeath does anything.
        return (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("linkToDeath")) {
                        // Android answers linkToDeath on a binder whose process is gone with a
                        // RemoteException, so TxReturn sees a dead game.
                        if (dead) throw new RemoteException();
                        linked = (IBinder.DeathRecipient) args[0];
                    }
                    // A boolean result cannot be null, because unboxing null would throw; true
                    // lets such calls pass.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
    }

    TxReturn closing(IBinder token) {
        Bundle extras = new Bundle();
        // A null token leaves the extra out entirely, which is the case where TxReturn has nothing
        // to wait on.
        if (token != null) extras.putBinder("previous_game", token);
        Intent intent = new Intent(app, TxReturn.class).putExtras(extras);
        // setup() runs create, start and resume, so TxReturn has already linked to the token when
        // this returns.
        return Robolectric.buildActivity(TxReturn.class, intent).setup().get();
    }

    void reopensTheLauncher(TxReturn activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameStart.class.getName(), next.getComponent().getClassName());
        // The flags must match exactly: a new task that clears the old one, with no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(activity.isFinishing());
        // getNextStartedActivity consumes each start it returns, so this null proves the launcher
        // was started once.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void leavingClosesTheGameAndItsDeathReopensTheLauncher() {
        play();
        menu(Gamepad.M_LEAVE, 1);
        Intent home = shadowOf(game).getNextStartedActivity();
        assertEquals(TxReturn.class.getName(), home.getComponent().getClassName());
        assertNotNull(home.getExtras().getBinder("previous_game"));
        assertTrue(game.isFinishing());
        // A second leave while closing starts nothing more.
        TxReturn.home(game);
        assertNull(shadowOf(game).getNextStartedActivity());

        TxReturn activity = closing(token(false));
        // Nothing starts while the game's token is alive.
        assertNull(shadowOf(activity).getNextStartedActivity());
        linked.binderDied();
        // A repeated death must not start the launcher twice; the final null check in
        // reopensTheLauncher catches a second start.
        linked.binderDied();
        idle(0);
        reopensTheLauncher(activity);
    }

    @Test public void aDeadTokenReopensAtOnceAndNoTokenAsksForAReopen() {
        // Here linkToDeath throws during onCreate, so the launcher reopens without any binderDied
        // call.
        reopensTheLauncher(closing(token(true)));
        TxReturn activity = closing(null);
        assertNotNull(find(activity, "Please close the app and open it again."));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    String process(Class<?> activity) throws PackageManager.NameNotFoundException {
        // The manifest's process name; an activity without its own android:process gets the app's
        // default process.
        return app.getPackageManager().getActivityInfo(new ComponentName(app, activity), 0).processName;
    }

    /** The token dies with the game's process, so the activity that waits on it lives elsewhere. */
    @Test public void theReturnRunsOutsideTheGamesProcess() throws Exception {
        // GameStart must share the game's process while TxReturn must not, or the token's death
        // would take TxReturn down too.
        assertNotEquals(process(GameActivity.class), process(TxReturn.class));
        assertEquals(process(GameActivity.class), process(GameStart.class));
    }
}
