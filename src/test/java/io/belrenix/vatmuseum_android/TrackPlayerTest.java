/*
 * Tests TrackPlayerActivity on a track whose WAV file comes from the unpacked stub package. setUp
 * tells ShadowMediaPlayer that the file lasts 12 seconds, player builds the activity from a Track
 * and a tour id, and each test reads the MediaPlayer from the activity's private player field. The
 * tests drive the play, forward and rewind buttons while advancing the main looper's clock, and
 * check the progress ring and button labels. They also confirm that back, up and recreation leave
 * the player in the END state, and that an audio file that cannot be opened disables the controls.
 */
package io.belrenix.vatmuseum_android;

import static io.belrenix.vatmuseum_android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import io.belrenix.vatmuseum_android.Model.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrackPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.unpackStubPackage(context);
        // The host's part: the device's decoder would learn the duration from the file
        String audio = new File(context.getFilesDir(), TestSupport.TOUR_ID + "/poi_1_1.wav").getPath();
        // A duration of 12000 ms and no preparation delay; the skip arithmetic and the progress
        // check below are both based on this 12 second length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(12000, 0));
    }

    /**
     * Each call builds and fully sets up a new activity with the same track text and image; only
     * the audio file name changes.
     */
    private ActivityController<TrackPlayerActivity> player(String audioFile) {
        Track track = new Track();
        track.title = "Northern Italy";
        track.desc = "The first map of the gallery.";
        track.image = "poi_1_1.png";
        track.audioFile = audioFile;
        return Robolectric.buildActivity(TrackPlayerActivity.class, new Intent()
                .putExtra(TrackPlayerActivity.ARG_TPA_TRACK_OBJECT, track)
                .putExtra(TrackPlayerActivity.ARG_TPA_TOUR_ID, TestSupport.TOUR_ID)).setup();
    }

    private TrackPlayerActivity player() {
        return player("poi_1_1.wav").get();
    }

    /**
     * The position that a skip asks for; the player completes the seek on the main looper.
     */
    private static int skip(TrackPlayerActivity activity, MediaPlayer mediaPlayer, int buttonId) {
        // A seek delay keeps the requested position pending, so it can be read before the seek
        // completes.
        shadowOf(mediaPlayer).setSeekDelay(10);
        activity.findViewById(buttonId).performClick();
        int requested = shadowOf(mediaPlayer).getPendingSeek();
        // Advancing the clock by the same 10 ms lets the seek finish, so the next skip starts from
        // the new position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        return requested;
    }

    @Test
    public void controlsPlayPauseSkipWithinTheTrackAndResetAtTheEnd() throws Exception {
        TrackPlayerActivity activity = player();
        MediaPlayer mediaPlayer = TestSupport.field(activity, "player");
        Button play = (Button) activity.findViewById(R.id.apd_play_button);
        DonutProgress ring = (DonutProgress) activity.findViewById(R.id.apd_progress);
        assertEquals("The first map of the gallery.", ((TextView) activity.findViewById(R.id.apd_track_description)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.apd_track_image)).getDrawable());

        play.performClick();
        assertTrue(mediaPlayer.isPlaying());
        assertEquals("❚❚", play.getText().toString());
        // After six of the twelve seconds, the ring is expected to settle within 10 of 500, the
        // halfway value on this ring's scale.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        waitFor(() -> Math.abs(ring.getProgress() - 500) < 10);

        play.performClick();
        assertFalse(mediaPlayer.isPlaying());
        assertEquals("▶", play.getText().toString());
        int position = mediaPlayer.getCurrentPosition();
        // Forward adds 5000 ms to the paused position.
        assertEquals(position + 5000, skip(activity, mediaPlayer, R.id.apd_forward_button));
        // A second forward would go past the end, so the request is held at the 12000 ms duration.
        assertEquals(12000, skip(activity, mediaPlayer, R.id.apd_forward_button));
        // Rewind subtracts 5000: 12000 becomes 7000, then 2000, and the third rewind stops at 0
        // instead of going negative.
        assertEquals(7000, skip(activity, mediaPlayer, R.id.apd_rewind_button));
        assertEquals(2000, skip(activity, mediaPlayer, R.id.apd_rewind_button));
        assertEquals(0, skip(activity, mediaPlayer, R.id.apd_rewind_button));

        play.performClick();
        // 13 seconds outlasts the 12 second track, so completion fires and the player must stop,
        // empty the ring and show the play symbol again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(13000));
        waitFor(() -> !mediaPlayer.isPlaying() && ring.getProgress() == 0 && play.getText().toString().equals("▶"));
    }

    @Test
    public void upBackAndDestroyStopAndReleaseThePlayer() throws Exception {
        ActivityController<TrackPlayerActivity> controller = player("poi_1_1.wav");
        TrackPlayerActivity activity = controller.get();
        MediaPlayer mediaPlayer = TestSupport.field(activity, "player");
        activity.findViewById(R.id.apd_play_button).performClick();
        // Back while playing must release the player; END is the MediaPlayer state after release.
        activity.onBackPressed();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
        assertTrue(activity.isFinishing());
        // Runs the rest of the lifecycle so the finished activity is torn down before the next one
        // is built.
        controller.pause().stop().destroy();

        controller = player("poi_1_1.wav");
        mediaPlayer = TestSupport.field(controller.get(), "player");
        controller.get().findViewById(R.id.apd_play_button).performClick();
        // Recreation destroys the old instance, so its player must be released as well.
        controller.recreate();   // rotation
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());

        activity = player();
        mediaPlayer = TestSupport.field(activity, "player");
        activity.findViewById(R.id.apd_play_button).performClick();
        // The action bar's up button arrives as android.R.id.home.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }

    @Test
    public void trackWhoseAudioCannotBeOpenedIsShownWithoutControls() {
        // Unlike poi_1_1.wav, this name has no media info registered in setUp.
        ActivityController<TrackPlayerActivity> controller = player("missing.wav");
        TrackPlayerActivity activity = controller.get();
        assertEquals("The first map of the gallery.", ((TextView) activity.findViewById(R.id.apd_track_description)).getText().toString());
        // The description is still shown, but the play and forward buttons are disabled.
        assertFalse(activity.findViewById(R.id.apd_play_button).isEnabled());
        assertFalse(activity.findViewById(R.id.apd_forward_button).isEnabled());
        activity.onBackPressed();
        controller.pause().stop().destroy();
    }
}
