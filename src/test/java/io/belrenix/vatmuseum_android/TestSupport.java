package io.belrenix.vatmuseum_android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import io.belrenix.vatmuseum_android.Helpers.DataManager;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Helpers for the tests: background work posts to the main looper, which the tests run by hand.
 */
final class TestSupport {
    static final String TOUR_ID = "AUDIO00002";
    static final File STUB_FOLDER = new File("stubs/museum");

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * DataManager is a singleton; each test has its own application and files.
     */
    static void resetDataManager() throws Exception {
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
        for (File file : new File(STUB_FOLDER, "package").listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
    }

    static String latestAlertTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null
                : ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
