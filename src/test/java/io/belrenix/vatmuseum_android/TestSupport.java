/*
 * Shared helpers for the Robolectric tests. waitFor polls a condition while idling the main
 * looper, where background work delivers its results. resetDataManager and field reach private
 * state by reflection, and unpackStubPackage lays out the stub tour package as a download would.
 * latestAlertTitle reads the newest dialog's title, and touch and pinch build multi-finger
 * MotionEvents for gesture tests.
 */
package io.belrenix.vatmuseum_android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import io.belrenix.vatmuseum_android.Helpers.DataManager;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Helpers for the tests: background work posts to the main looper, which the tests run by hand.
 */
public final class TestSupport {
    static final String TOUR_ID = "AUDIO00002";
    static final File STUB_FOLDER = new File("stubs/museum");

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Allows 20 seconds of wall time; each round sleeps 10 ms so background threads can
        // progress, then runs whatever they posted to the main looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // Once the deadline passes, the test fails instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * DataManager is a singleton; each test has its own application and files.
     */
    static void resetDataManager() throws Exception {
        // Setting the static sharedInstance field to null makes the next getSharedInstance call
        // build a new manager, as the tests rely on.
        java.lang.reflect.Field instance = DataManager.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The stand-in's package as the download unpacks it, in filesDir/<tour id>/.
     */
    static void unpackStubPackage(Context context) throws Exception {
        File dir = new File(context.getFilesDir(), TOUR_ID);
        dir.mkdirs();
        // Copies each top-level entry of the package; Files.copy without options fails if the
        // target already exists, so this expects a fresh files directory.
        for (File file : new File(STUB_FOLDER, "package").listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
    }

    static String latestAlertTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was recorded; otherwise reads the title view of an AppCompat alert.
        return dialog == null ? null
                : ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * Sends view a touch event with one pointer per x, y pair.
     */
    public static void touch(View view, int action, float... xy) {
        // xy holds x, y pairs, so the pointer count is half its length; a trailing odd value is
        // ignored.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow argument order: 0 for the first pair, 1 for the second.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time 0 and event time now; meta state, button state, device id, edge flags and
        // flags are 0, precisions are 1, and the source is the touchscreen.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, properties.length,
                properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * Two fingers on a vertical line through (x, y), from span to 2 * span apart.
     */
    public static void pinch(View view, float x, float y, float span) {
        touch(view, MotionEvent.ACTION_DOWN, x, y - span / 2);
        // Shifting 1 into the pointer-index bits marks pointer 1 as the one going down.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - span / 2, x, y + span / 2);
        for (int step = 1; step <= 10; step++) {
            // Grows the half gap from span / 2 to span in ten steps; with span 100, step 5 gives
            // 75, so the fingers end 2 * span apart.
            float half = span / 2 * (1 + step / 10f);
            touch(view, MotionEvent.ACTION_MOVE, x, y - half, x, y + half);
        }
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - span, x, y + span);
        // Only pointer 0 is left, at its final position, for the closing up event.
        touch(view, MotionEvent.ACTION_UP, x, y - span);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
