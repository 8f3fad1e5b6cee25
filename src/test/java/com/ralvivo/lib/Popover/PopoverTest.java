/*
 * Robolectric tests of where PopoverLayout places popovers and how it hides them. setUp makes the
 * layout the activity's whole content and idles so it has a size. show builds a popover around a
 * plain View of a given width and 100 px height and shows it at an anchor rect. assertPointsAt
 * checks that the popover is visible, keeps a 10 px margin from each side and has its arrow
 * centred over the anchor's centre, and returns that arrow.
 */
package com.ralvivo.lib.Popover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralvivo.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PopoverTest {
    private PopoverLayout layout;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new PopoverLayout(activity);
        activity.setContentView(layout);
        // The layout pass must run before any test reads layout.getWidth(), which the edge checks
        // depend on.
        idle();
    }

    private static void idle() {
        // Runs everything posted within a simulated second, so layout passes and delayed work
        // finish before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A popover around a view of that width, shown at the anchor (in this layout's coordinates,
     * which are the screen's here).
     */
    private PopoverView show(int width, Rect anchor) {
        PopoverView popover = layout.createPopoverUsingViewAndParameters(new View(layout.getContext()),
                new RelativeLayout.LayoutParams(width, 100));
        layout.showPopoverWithAnchorRect(popover, anchor);
        idle();
        return popover;
    }

    /**
     * The popover is inside both edges with its arrow centred on the anchor's; gives that arrow.
     */
    private View assertPointsAt(PopoverView popover, Rect anchor) {
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(View.VISIBLE, popover.getVisibility());
        assertTrue(popover.getLeft() >= 10 && popover.getRight() <= layout.getWidth() - 10);
        View up = popover.findViewById(R.id.PL_ArrowUp);
        // Whichever arrow is visible tells the side: the down arrow means the popover sits above
        // its anchor.
        View arrow = up.getVisibility() == View.VISIBLE ? up : popover.findViewById(R.id.PL_ArrowDown);
        // Tolerance 1 absorbs the integer halving of the arrow's width. For an anchor spanning 140
        // to 180, the arrow's centre must land at 160 in layout coordinates.
        assertEquals(anchor.centerX(), popover.getLeft() + arrow.getLeft() + arrow.getWidth() / 2, 1);
        return arrow;
    }

    @Test
    public void popoverSitsAboveItsAnchorOrBelowWhenThereIsNoRoom() {
        Rect anchor = new Rect(140, 300, 180, 340);
        PopoverView popover = show(200, anchor);
        assertEquals(R.id.PL_ArrowDown, assertPointsAt(popover, anchor).getId());
        // Above the anchor there is no gap: the popover's bottom is the anchor's top. Below it, as
        // checked next, the gap is 10 px.
        assertEquals(anchor.top, popover.getBottom());

        // With the anchor's top at 20, a popover 100 px high can't fit above it, so it goes below.
        anchor = new Rect(140, 20, 180, 40);
        popover = show(200, anchor);
        assertEquals(R.id.PL_ArrowUp, assertPointsAt(popover, anchor).getId());
        assertEquals(anchor.bottom + 10, popover.getTop());
    }

    @Test
    public void popoverStaysInsideTheEdgesAndShrinksWhenTooWide() {
        // Centred on x 40, a popover 200 px wide would start at -60. It is pushed to the 10 px
        // margin, and the arrow moves to keep pointing at 40.
        Rect left = new Rect(20, 300, 60, 340);
        PopoverView popover = show(200, left);
        assertPointsAt(popover, left);
        assertEquals(10, popover.getLeft());

        // Centred on x 280, the popover's right edge would pass the right margin, so it is pushed
        // left until its right edge is at width - 10.
        Rect right = new Rect(260, 300, 300, 340);
        popover = show(200, right);
        assertPointsAt(popover, right);
        assertEquals(layout.getWidth() - 10, popover.getRight());

        Rect middle = new Rect(140, 300, 180, 340);
        // Content 100 px wider than the layout shrinks to the space between the two margins, width
        // - 20.
        popover = show(layout.getWidth() + 100, middle);
        assertPointsAt(popover, middle);
        assertEquals(layout.getWidth() - 20, popover.getWidth());
    }

    @Test
    public void popoverTakesPlainLayoutParamsForItsView() {
        View content = new View(layout.getContext());
        // Plain ViewGroup.LayoutParams instead of RelativeLayout ones are accepted, and the
        // content keeps its 150 px width.
        PopoverView popover = layout.createPopoverUsingViewAndParameters(content, new ViewGroup.LayoutParams(150, 100));
        Rect anchor = new Rect(140, 300, 180, 340);
        layout.showPopoverWithAnchorRect(popover, anchor);
        idle();
        assertPointsAt(popover, anchor);
        assertEquals(150, content.getWidth());
    }

    @Test
    public void hidePopoverHidesOneAndTheLayoutWithTheLast() {
        PopoverView first = show(100, new Rect(40, 300, 80, 340));
        PopoverView second = show(100, new Rect(200, 300, 240, 340));

        // While another popover is still shown, hiding one leaves the layout visible.
        layout.hidePopover(first);
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals(View.VISIBLE, layout.getVisibility());
        layout.hidePopover(second);
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void tapOutsideThePopoversHidesThemAll() {
        PopoverView first = show(100, new Rect(40, 300, 80, 340));
        PopoverView second = show(100, new Rect(200, 300, 240, 340));

        // Child 0 is the underlay behind the popovers. Clicking it hides every popover and then
        // the layout.
        layout.getChildAt(0).performClick();   // the underlay
        idle();
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.GONE, second.getVisibility());
        assertEquals(View.GONE, layout.getVisibility());
    }
}
