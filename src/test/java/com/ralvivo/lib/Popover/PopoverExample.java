package com.ralvivo.lib.Popover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.belrenix.vatmuseum_android.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Example (README): what a host screen does with the popover library. A PopoverLayout over the
 * screen's content, a popover made from a view, shown anchored to a button, then hidden. Writes a
 * PNG of the shown popover.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopoverExample {

    @Test
    public void example() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        Button button = new Button(activity);
        button.setText("Show");
        screen.addView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        final PopoverLayout popoverLayout = new PopoverLayout(activity);
        screen.addView(popoverLayout);
        activity.setContentView(screen);

        TextView text = new TextView(activity);
        text.setText("Hello from a popover");
        final PopoverView popover = popoverLayout.createPopoverUsingView(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popoverLayout.showPopoverWithAnchorView(popover, v);
            }
        });

        shadowOf(Looper.getMainLooper()).idle();   // laid out, as when a user taps
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Popover shown: " + Start.writePng(activity.getWindow().getDecorView(), "popover.png"));

        popoverLayout.hidePopover(popover);
        System.out.println("Popover hidden: " + (popoverLayout.getVisibility() == View.GONE));
    }
}
