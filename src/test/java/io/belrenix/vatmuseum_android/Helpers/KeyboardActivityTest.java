/*
 * Checks that a KeyboardActivity subclass that calls attachKeyboardListeners hears the keyboard
 * appear and disappear through its onShowKeyboard and onHideKeyboard hooks. It also checks that
 * the same events go out as local broadcasts. The test fakes the keyboard by padding the bottom of
 * the window's content view and idles the main looper so layout and listeners run. It then
 * compares the newest entry recorded by the subclass and by a receiver the test registers.
 */
package io.belrenix.vatmuseum_android.Helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardActivityTest {

    /**
     * Minimal subclass that records each hook call as text in heard, so the test can check both
     * which hook ran and the height it was given.
     */
    public static class FormActivity extends KeyboardActivity {
        final List<String> heard = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new LinearLayout(this));
            attachKeyboardListeners();
        }

        @Override
        protected void onShowKeyboard(int keyboardHeight) {
            heard.add("show " + keyboardHeight);
        }

        @Override
        protected void onHideKeyboard() {
            heard.add("hide");
        }
    }

    @Test
    public void subclassHearsTheKeyboardShowAndHide() {
        FormActivity activity = Robolectric.buildActivity(FormActivity.class).setup().get();
        final List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("KeyboardWillShow");
        filter.addAction("KeyboardWillHide");
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the action and the height; -1 is the value for an intent that carries no
                // KeyboardHeight extra, which is what the hide assertion expects.
                broadcasts.add(intent.getAction() + " " + intent.getIntExtra("KeyboardHeight", -1));
            }
        }, filter);

        // The keyboard takes the bottom of the window: the content shrinks by its height
        View content = activity.findViewById(android.R.id.content);
        // 300 pixels of bottom padding shrink the usable content by that amount, and the test
        // expects exactly that figure reported as the keyboard height.
        content.setPadding(0, 0, 0, 300);
        // Idling the main looper runs the layout pass and any posted listener work before the
        // assertions look at the results.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("show 300", last(activity.heard));
        assertEquals("KeyboardWillShow 300", last(broadcasts));

        content.setPadding(0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hide", last(activity.heard));
        // The hide broadcast carries no height, so the -1 default of getIntExtra appears.
        assertEquals("KeyboardWillHide -1", last(broadcasts));
    }

    /**
     * Returns the newest entry; an empty list makes get(-1) throw, so a test fails outright if no
     * event was heard.
     */
    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }
}
