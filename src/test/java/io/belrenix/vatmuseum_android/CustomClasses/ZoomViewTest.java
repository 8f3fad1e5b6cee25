/*
 * Robolectric tests of ZoomView with a 600 by 900 child in a 300 by 300 view and a maximum zoom of
 * 3. The listener records event names, with onZooming recorded once however often it fires, so
 * whole sequences can be compared. assertShown reads the scale and translation ZoomView set on the
 * child, which are the zoom and the content's top-left corner in the view.
 */
package io.belrenix.vatmuseum_android.CustomClasses;

import static io.belrenix.vatmuseum_android.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import io.belrenix.vatmuseum_android.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZoomViewTest {
    private final List<String> heard = new ArrayList<>();
    private ZoomView zoomView;
    private View content;

    @Before
    public void setUp() {
        zoomView = new ZoomView(RuntimeEnvironment.getApplication());
        content = new View(RuntimeEnvironment.getApplication());
        zoomView.addView(content, new FrameLayout.LayoutParams(600, 900));
        // The view isn't attached to a window, so it is measured and laid out by hand. Its 300 px
        // size is what centring and clamping use.
        zoomView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        zoomView.layout(0, 0, 300, 300);
        // Set after layout so the clamp in moveTo already sees the view's size.
        zoomView.setContentSize(600, 900);
        zoomView.setMaxZoom(3f);
        zoomView.setListner(new ZoomView.ZoomViewListener() {
            @Override
            public void onZoomStarted(float zoom, float zoomx, float zoomy) {
                heard.add("zoomStarted");
            }

            @Override
            public void onZooming(float zoom, float zoomx, float zoomy) {
                // onZooming fires on every step of a pinch; recording it once keeps the expected
                // list independent of the step count.
                if (!heard.contains("zooming")) {
                    heard.add("zooming");
                }
            }

            @Override
            public void onZoomEnded(float zoom, float zoomx, float zoomy) {
                heard.add("zoomEnded");
            }

            @Override
            public void onScrollStarted(float x, float y) {
                heard.add("scrollStarted");
            }
        });
    }

    private void assertShown(float zoom, float x, float y) {
        assertEquals(zoom, content.getScaleX(), 0.001);
        assertEquals(zoom, content.getScaleY(), 0.001);
        assertEquals(x, content.getTranslationX(), 0.5);
        assertEquals(y, content.getTranslationY(), 0.5);
    }

    @Test
    public void zoomStaysInItsBoundsAndCentresAPointAsFarAsTheContentReaches() {
        // 5 is clamped to 3. Centring on (300, 450) gives 150 - 900 = -750 and 150 - 1350 = -1200,
        // both within the limits 300 - 1800 and 300 - 2700.
        zoomView.zoomTo(5f, 300, 450);
        assertShown(3f, 150 - 300 * 3, 150 - 450 * 3);
        zoomView.zoomTo(0.5f, 300, 450);
        assertShown(1f, 150 - 300, 150 - 450);

        // Centring (0, 0) would give an offset of +150, which is clamped to 0.
        zoomView.zoomTo(2f, 0, 0);
        assertShown(2f, 0, 0);
        // 150 - 1200 = -1050 is past the limit 300 - 1200 = -900, so the view stops at the
        // content's far edge.
        zoomView.zoomTo(2f, 600, 900);
        assertShown(2f, 300 - 1200, 300 - 1800);

        // At zoom 2, 100 px of content is 200 px, which fits in 300, so the offset is 0.
        zoomView.setContentSize(100, 100);   // smaller than the view: stays at the origin
        assertShown(2f, 0, 0);
    }

    @Test
    public void listenerHearsTheUsersGesturesOnly() {
        zoomView.smoothZoomTo(2f, 300, 450);
        // The animation takes 300 ms, so 500 ms of simulated time ends it at the same place zoomTo
        // would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertShown(2f, 150 - 600, 150 - 900);
        touch(zoomView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(zoomView, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(Collections.emptyList(), heard);

        touch(zoomView, MotionEvent.ACTION_DOWN, 100, 100);
        // The first 30 px move passes the touch slop and starts the drag. Each move shifts by the
        // distance from the last point, so the two moves add 60 to the offset: -750 becomes -690.
        touch(zoomView, MotionEvent.ACTION_MOVE, 100, 130);
        touch(zoomView, MotionEvent.ACTION_MOVE, 100, 160);
        touch(zoomView, MotionEvent.ACTION_UP, 100, 160);
        assertEquals(Collections.singletonList("scrollStarted"), heard);
        assertEquals(150 - 900 + 60, content.getTranslationY(), 0.5);

        heard.clear();
        TestSupport.pinch(zoomView, 150, 150, 100);
        // A pinch gives a start, then at least one zooming, then an end, in that order.
        assertEquals(Arrays.asList("zoomStarted", "zooming", "zoomEnded"), heard);
        assertTrue(content.getScaleX() > 2f);
    }
}
