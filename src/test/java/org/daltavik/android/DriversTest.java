/*
 * Tests the driver manager through the launcher page. It covers import through the document
 * picker, selection, the last-session line taken from the engine's result file, removal, and the
 * checks install makes before it keeps a package. elf builds a minimal library header and zip
 * writes test packages to the cache. lastSession writes the result file and rebuilds the page, and
 * refused expects install to throw an IOException with an exact message. Every refused package
 * must leave no list entry and no file in tx_drivers.
 */
package org.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DriversTest extends GameCase {
    /**
     * Metadata that names libvk.so as the library; the packages below pair it with an entry of
     * that name unless they test a mismatch.
     */
    static final String META = "{\"libraryName\":\"libvk.so\",\"name\":\"Test\",\"driverVersion\":\"1.0\"}";

    /** A 64-byte AArch64 ELF shared-object header. */
    static byte[] elf() {
        // Only the magic, class 2 (64-bit), data 1 (little-endian), type and machine bytes are
        // set; the rest stays zero.
        byte[] h = new byte[64];
        System.arraycopy(new byte[]{0x7f, 'E', 'L', 'F', 2, 1}, 0, h, 0, 6);
        h[16] = 3;
        h[18] = (byte) 183;
        return h;
    }

    /** A ZIP of name, content pairs; content is a String or bytes. */
    File zip(Object... entries) throws Exception {
        File file = File.createTempFile("driver", ".zip", app.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries must come in name, content pairs; an odd count runs past the end of the
            // array on the last name.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                Object content = entries[i + 1];
                // Strings are written as UTF-8; any other content must be a byte[] or the cast
                // throws.
                out.write(content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content);
            }
        }
        return file;
    }

    /** Writes the engine's driver result for the last session and redraws the launcher page. */
    void lastSession(String result) throws Exception {
        // The page reads this file each time it is built, so the rebuild below shows the new
        // result at once.
        File file = new File(start.getExternalFilesDir(null), "games/0100E8901E74C000/vk_driver_result.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), result.getBytes(StandardCharsets.UTF_8));
        start.txDriversPage();
    }

    void dialogButton(int which) {
        // The latest dialog is the one the last click opened, and idling runs whatever its button
        // posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(0);
    }

    @Test public void anImportedDriverIsListedSelectedAndRemoved() throws Exception {
        launch();
        assertNotNull(find(start, "Last session: System driver"));
        // Import first shows a confirmation dialog; its OK button starts the document picker.
        click(start, "Import driver ZIP");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent picker = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The result goes back through GameStart.onActivityResult with the PICK request code,
        // which hands the ZIP to TxDrivers.result.
        shadowOf(start).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(zip("drv/meta.json", META, "drv/libvk.so", elf()))));
        // The import completes asynchronously, so this polls up to 1000 times at 5 ms, about five
        // seconds, for the new row.
        for (int i = 0; i < 1000 && find(start, "Test 1.0") == null; i++) {
            Thread.sleep(5);
            idle(0);
        }
        assertEquals("Imported: Test", ShadowToast.getTextOfLatestToast());
        // Importing does not select the driver; the system driver keeps its check mark.
        assertNotNull(find(start, "\u2713 System driver"));

        click(start, "Test 1.0");
        assertNotNull(find(start, "\u2713 Test 1.0"));
        String id = TxDrivers.selected(start);
        // The path is relative, tx_drivers/<id>.so, and play passes it to the engine as
        // TX_GPU_DRIVER.
        assertEquals("tx_drivers/" + id + ".so", TxDrivers.path(start));
        lastSession("result=ok\n");
        assertNotNull(find(start, "Last session: Custom driver started successfully"));

        // While the game runs, drivers stay as they are.
        GameActivity.txActive = new GameActivity();
        // A non-null GameActivity.txActive marks a running game, so removal is refused with a
        // toast.
        click(start, "Remove");
        assertEquals("Close the game completely before changing drivers.", ShadowToast.getTextOfLatestToast());
        GameActivity.txActive = null;
        click(start, "Remove");
        // Remove asks for confirmation. Removing the selected driver falls back to the system
        // driver and an empty path.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(find(start, "\u2713 Test 1.0"));
        assertNotNull(find(start, "\u2713 System driver"));
        assertEquals("", TxDrivers.path(start));
        assertEquals(0, TxDrivers.list(start).size());
    }

    @Test public void theLastSessionLineFollowsTheEnginesResult() throws Exception {
        launch();
        // Each case pairs file content with the expected label. The line after "result=trying"
        // decides the text; with no such line the label is "Custom driver selected", and an empty
        // file reads as an ended session.
        String[][] cases = {
            {"result=trying\nresult=ok", "Custom driver started successfully"},
            {"result=trying\nresult=skipped", "System driver used for compatibility"},
            {"result=trying", "Custom driver selected"},
            {"", "Previous driver session ended"},
        };
        for (String[] c : cases) {
            lastSession(c[0]);
            // c[0] is the assertion message, so a failure names the file content that broke it.
            assertNotNull(c[0], find(start, "Last session: " + c[1]));
        }
    }

    void refused(String message, File zip) throws Exception {
        try {
            // install is called directly, without the picker or the page, so only its own checks
            // are tested.
            TxDrivers.install(start, Uri.fromFile(zip));
            fail(message);
        } catch (java.io.IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test public void installRefusesPackagesThatBreakItsRules() throws Exception {
        launch();
        // 257 empty entries are enough for the package to be refused as an invalid structure.
        Object[] many = new Object[2 * 257];
        for (int i = 0; i < 257; i++) {
            many[2 * i] = "f" + i;
            many[2 * i + 1] = "";
        }
        refused("Invalid ZIP structure", zip(many));
        // An absolute name, a backslash name and a parent-directory name are each refused.
        for (String name : new String[]{"/libvk.so", "drv\\libvk.so", "drv/../libvk.so"})
            refused("Invalid ZIP structure", zip("meta.json", META, name, elf()));
        // Two entries of the same name: the second is renamed in place after writing.
        File twice = zip("meta.json", META, "libvk.so", elf(), "libvK.so", elf());
        // ISO-8859-1 maps each byte to exactly one char and back. Replacing the name text
        // therefore changes only those bytes, in both the local header and the central directory.
        byte[] bytes = Files.readAllBytes(twice.toPath());
        Files.write(twice.toPath(), new String(bytes, StandardCharsets.ISO_8859_1).replace("libvK.so", "libvk.so")
                .getBytes(StandardCharsets.ISO_8859_1));
        refused("Invalid ZIP structure", twice);
        // Two metadata files are refused, even when their names and folders differ.
        refused("Multiple metadata files", zip("a/meta.json", META, "b/metadata.json", META, "libvk.so", elf()));
        refused("Expected metadata and exactly one driver library", zip("libvk.so", elf()));
        // No library at all, or two of the same name in different folders, both break the
        // exactly-one rule.
        refused("Expected metadata and exactly one driver library", zip("meta.json", META, "a/libvk.so", elf(), "b/libvk.so", elf()));
        refused("Driver libraryName mismatch", zip("meta.json", META, "libother.so", elf()));
        // A minApi above the device's API level is refused.
        refused("Requires a newer Android version", zip("meta.json", META.replace("}", ",\"minApi\":99}"), "libvk.so", elf()));
        byte[] x86 = elf();
        // Offset 18 is the ELF machine field. Any value other than the header's 183 here should be
        // refused as unsupported.
        x86[18] = 62;
        refused("Unsupported driver file", zip("meta.json", META, "libvk.so", x86));
        // Each refusal cleans up after itself: no entry in the list and no file left in
        // tx_drivers.
        assertEquals(0, TxDrivers.list(start).size());
        assertEquals(0, new File(start.getExternalFilesDir(null), "tx_drivers").list().length);
    }
}
