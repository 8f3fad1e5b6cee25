/*
 * Robolectric tests of AreaMapActivity on the stub tour package. setUp unpacks the package, parses
 * the tour from it and starts the activity with the parsed tour. It then reads the activity's
 * private popover and zoom container through TestSupport.field, as pin and transitionPoint do for
 * the current area's views. The tests cover pin placement and the pin's popover, moving between
 * areas through transition points, and tapping pins after the map has been zoomed.
 */
package io.belrenix.vatmuseum_android;

import static io.belrenix.vatmuseum_android.TestSupport.field;
import static io.belrenix.vatmuseum_android.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.belrenix.vatmuseum_android.Helpers.PackageParser;
import io.belrenix.vatmuseum_android.Model.PointOfInterest;
import io.belrenix.vatmuseum_android.Model.Tour;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AreaMapTest {
    private AreaMapActivity activity;
    private View popover;
    private View zoomContainer;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package must be unpacked before parsePackageForTour reads it.
        TestSupport.unpackStubPackage(context);
        Tour tour = new Tour();
        tour.identifier = TestSupport.TOUR_ID;
        activity = Robolectric.buildActivity(AreaMapActivity.class, new Intent().putExtra(
                AreaMapActivity.ARG_AMP_PARSED_TOUR_OBJECT, PackageParser.parsePackageForTour(context, tour))).setup().get();
        popover = field(activity, "poiPopover");
        zoomContainer = field(activity, "zoomContainer");
    }

    private View pin(int index) throws Exception {
        // Read afresh on each call, so after an area change it gives that area's pins. Index 0 is
        // titled Northern Italy and index 1 Southern Italy.
        return ((List<View>) field(activity, "poiList")).get(index);
    }

    private View transitionPoint(int index) throws Exception {
        return ((List<View>) field(activity, "tpList")).get(index);
    }

    private String popoverTitle() {
        return ((TextView) popover.findViewById(R.id.PIP_Title)).getText().toString();
    }

    @Test
    public void pinOpensItsPopoverWhichOpensThePlayer() throws Exception {
        // 800 px map, positions in quarter pixels, 320 px screen: scale 1.6; the pin's bottom-centre
        // sits on the POI at (60, 80)
        RelativeLayout.LayoutParams pinParams = (RelativeLayout.LayoutParams) pin(0).getLayoutParams();
        // Together these margins make the pin 30 by 30: half its width lies left of x 96, and its
        // full height lies above y 128.
        assertEquals(96 - 15, pinParams.leftMargin);
        assertEquals(128 - 30, pinParams.topMargin);

        pin(0).performClick();
        // The pin's zoom is animated, so 500 ms of simulated time lets it finish before the scale
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, popover.getVisibility());
        // The container's scale is the zoom ZoomView applied, so a tapped pin zooms the map to
        // 1.5.
        assertEquals(1.5f, zoomContainer.getScaleX(), 0.001);
        assertEquals("Northern Italy", popoverTitle());
        assertNotNull(((ImageView) popover.findViewById(R.id.PIP_Image)).getDrawable());

        popover.findViewById(R.id.PIP_Button).performClick();
        // getNextStartedActivity takes the intent out, so a later call sees only newer starts.
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Northern Italy", ((PointOfInterest) player.getSerializableExtra(TrackPlayerActivity.ARG_TPA_TRACK_OBJECT)).title);

        popover.findViewById(R.id.PIP_CloseButton).performClick();
        assertEquals(View.GONE, popover.getVisibility());
        pin(0).performClick();
        // A bare down touch on the map, with no up, is enough to close the popover.
        touch(zoomContainer, MotionEvent.ACTION_DOWN, 200, 300);
        assertEquals(View.GONE, popover.getVisibility());
    }

    @Test
    public void exitAndEntranceWalkThroughTheAreasAndStopAtTheEnds() throws Exception {
        // The first area's entrance leads nowhere, so it is disabled.
        assertFalse(transitionPoint(0).isEnabled());   // the first area's entrance is not clickable
        // The container's parent is the ZoomView that scales and moves it, so gestures go to the
        // parent.
        View zoomView = (View) zoomContainer.getParent();
        TestSupport.pinch(zoomView, 160, 200, 180);
        assertTrue(zoomContainer.getScaleX() > 1f);

        // Moving to the next area resets the zoom to 1.
        transitionPoint(1).performClick();
        assertEquals("PICTURE GALLERY", activity.getSupportActionBar().getTitle());
        assertEquals(1f, zoomContainer.getScaleX(), 0.001);
        // A second exit click in the last area, and an entrance click in the first, leave the area
        // unchanged.
        transitionPoint(1).performClick();
        assertEquals("PICTURE GALLERY", activity.getSupportActionBar().getTitle());
        transitionPoint(0).performClick();
        assertEquals("GALLERY OF MAPS", activity.getSupportActionBar().getTitle());
        transitionPoint(0).performClick();
        assertEquals("GALLERY OF MAPS", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void afterAPinchPinsAreTappedWhereTheyAreSeen() throws Exception {
        View zoomView = (View) zoomContainer.getParent();
        pin(0).performClick();
        TestSupport.pinch(zoomView, 160, 200, 180);
        // The pinch closes the popover that the pin had opened.
        assertEquals(View.GONE, popover.getVisibility());
        assertTrue(zoomContainer.getScaleX() > 1.5f);

        View target = pin(1);
        float[] seen = {target.getLeft() + target.getWidth() / 2f, target.getTop() + target.getHeight() / 2f};
        // The pin's centre is in the container's own coordinates. The container's matrix (scale,
        // then translation) maps it to where it is drawn in the ZoomView, which is where a finger
        // must land.
        zoomContainer.getMatrix().mapPoints(seen);
        touch(zoomView, MotionEvent.ACTION_DOWN, seen[0], seen[1]);
        touch(zoomView, MotionEvent.ACTION_UP, seen[0], seen[1]);
        shadowOf(Looper.getMainLooper()).idle();   // a view posts its click
        assertEquals(View.VISIBLE, popover.getVisibility());
        assertEquals("Southern Italy", popoverTitle());
    }
}
