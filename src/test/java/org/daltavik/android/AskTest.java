/*
 * Tests Gamepad.ask, the engine's text prompt, by calling it from a second thread as the engine
 * would and answering the AlertDialog it shows on the main looper. ask starts the question on a
 * new thread and idles the looper until a new dialog appears, keeping it in dialog. field finds
 * the text box inside that dialog, and press clicks one of its buttons and waits for the thread's
 * answer. The tests cover the String and byte-array forms, length limits, null on cancel and the
 * DM_TEXT_TEST setting that answers with no user.
 */
package org.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.daltavik.android.stubs.EngineStandIn;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AskTest extends GameCase {
    /**
     * The dialog that the last ask call found; press and the tests read its buttons and views
     * through it.
     */
    AlertDialog dialog;

    /** Asks from a game thread, as the engine does, and runs the main looper until the dialog shows. */
    <T> FutureTask<T> ask(Callable<T> question) throws InterruptedException {
        // Keeping the previous dialog makes the loop wait for a new one, not for one left over
        // from an earlier ask.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        FutureTask<T> answer = new FutureTask<>(question);
        new Thread(answer).start();
        // The question blocks its own thread until answered, and the dialog can only appear once
        // the main looper runs the work it posted. Each pass sleeps 5 ms to let that thread post,
        // then idles the looper.
        while (ShadowAlertDialog.getLatestAlertDialog() == before) {
            Thread.sleep(5);
            idle(0);
        }
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        return answer;
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null when there is none.
     */
    static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    <T> T press(int button, FutureTask<T> answer) throws Exception {
        // The click is handled on the main thread, and idling lets the answer reach the waiting
        // thread. get throws a TimeoutException after five seconds instead of hanging the test.
        dialog.getButton(button).performClick();
        idle(0);
        return answer.get(5, TimeUnit.SECONDS);
    }

    @Test public void bothFormsReturnTheTypedTextOrNullWhenCancelled() throws Exception {
        play();
        // The field should open with the prefilled "Ad", and the edited text comes back as the
        // String result.
        FutureTask<String> name = ask(() -> Gamepad.ask(game, "Name", "The hero's name", "Type a name", "Ad", 8));
        assertNotNull(find(dialog.getWindow().getDecorView(), "The hero's name"));
        EditText in = field(dialog.getWindow().getDecorView());
        assertEquals("Ad", in.getText().toString());
        in.setText("Adol");
        assertEquals("Adol", press(DialogInterface.BUTTON_POSITIVE, name));

        // The minimum is capped at the maximum, which also limits what can be typed.
        FutureTask<byte[]> raw = ask(() -> Gamepad.ask(game, "Name".getBytes(StandardCharsets.UTF_8), null, null, null, 3, 5));
        in = field(dialog.getWindow().getDecorView());
        View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK stays disabled for empty text, and also for two characters, which is below the capped
        // minimum of 3.
        assertFalse(ok.isEnabled());
        in.setText("ab");
        assertFalse(ok.isEnabled());
        // Six typed characters are cut to three, and reaching the minimum enables OK.
        in.setText("abcdef");
        assertEquals("abc", in.getText().toString());
        assertTrue(ok.isEnabled());
        // Cancel gives null for the byte form too.
        assertNull(press(DialogInterface.BUTTON_NEGATIVE, raw));
    }

    @Test public void theTextCheckSettingAnswersByItself() throws Exception {
        // With DM_TEXT_TEST set to "2", the prompt fills and confirms itself and writes its check
        // to the log.
        TxOptions.set(app, "DM_TEXT_TEST", "2");
        play();
        FutureTask<byte[]> raw = ask(() -> Gamepad.ask(game, null, null, null, null, 0, 2));
        // A second of looper time lets the self-check act on the dialog without any press from the
        // test.
        idle(1000);
        assertTrue(EngineStandIn.log.contains("text box check: minimum 2, OK with 1 character disabled"));
        assertArrayEquals("Zelda\ud83d\ude00".getBytes(StandardCharsets.UTF_8), raw.get(5, TimeUnit.SECONDS));
    }
}
