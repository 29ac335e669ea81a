/*
 * The launcher screen, built in code: a Play button that hands every "betax24_ui" option to the
 * engine's environment and starts GameActivity, and below it the GPU driver manager. TxDrivers
 * calls txDriversPage after each import or removal, and the document picker's answer comes back
 * through onActivityResult.
 */
package org.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONObject;

public class GameStart extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        txDriversPage();
    }

    /**
     * Rebuilds the whole screen, so every call shows the current selection, driver list and last
     * driver result.
     */
    void txDriversPage() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);
        page.setBackgroundColor(Color.rgb(15, 15, 20));
        button(page, "PLAY", v -> play());
        text(page, "GPU: " + TxDrivers.gpuLabel());
        text(page, "Recommended drivers: " + TxDrivers.recommendedDriversLabel());
        text(page, "Last session: " + TxDrivers.lastResult(this));
        // The selected entry is marked with a check; the system driver is the empty id.
        String selected = TxDrivers.selected(this);
        button(page, (selected.isEmpty() ? "\u2713 " : "") + "System driver", v -> select(""));
        for (JSONObject driver : TxDrivers.list(this)) {
            String id = driver.optString("id");
            LinearLayout row = new LinearLayout(this);
            button(row, (id.equals(selected) ? "\u2713 " : "") + driver.optString("name") + " "
                    + driver.optString("version"), v -> select(id));
            button(row, "Remove", v -> TxDrivers.remove(this, id));
            page.addView(row);
        }
        if (TxDrivers.supported()) button(page, "Import driver ZIP", v -> TxDrivers.pick(this));
        else text(page, "Custom GPU drivers are not available on this device.");
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
    }

    void text(LinearLayout parent, String value) {
        TextView text = new TextView(this);
        text.setTextColor(Color.rgb(245, 245, 245));
        text.setText(value);
        parent.addView(text);
    }

    void button(LinearLayout parent, String label, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(action);
        parent.addView(button);
    }

    void select(String id) {
        try {
            TxDrivers.select(this, id);
            txDriversPage();
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The engine reads its settings from the environment, so the options go there just before
     * the game starts; TX_GPU_DRIVER is replaced by the selected driver's path.
     */
    void play() {
        try {
            for (Map.Entry<String, ?> option : TxOptions.prefs(this).getAll().entrySet()) {
                if (option.getValue() instanceof String)
                    Os.setenv(option.getKey(), (String) option.getValue(), true);
            }
            Os.setenv(TxDrivers.KEY, TxDrivers.path(this), true);
        } catch (ErrnoException e) {
            Toast.makeText(this, "Could not pass the options to the game.", Toast.LENGTH_LONG).show();
            return;
        }
        startActivity(new Intent(this, GameActivity.class));
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TxDrivers.PICK) TxDrivers.result(this, resultCode, data);
        else super.onActivityResult(requestCode, resultCode, data);
    }
}
