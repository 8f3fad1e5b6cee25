/*
 * Plays one track of a tour: it reads the Track and tour id from the intent, shows the track's
 * image and description from the tour's package folder, and loads its audio into a MediaPlayer.
 * Play toggles between pause and resume, and the two skip buttons move 5 seconds back or forward
 * within the track. A Timer refreshes a progress ring every 100 ms on the UI thread while audio
 * plays. Back, Up and destruction all go through stopAndFlushPlayer, which releases the player and
 * cancels the timer.
 */
package io.belrenix.vatmuseum_android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import io.belrenix.vatmuseum_android.Helpers.Constants;
import io.belrenix.vatmuseum_android.Helpers.Utility;
import io.belrenix.vatmuseum_android.Model.Area;
import io.belrenix.vatmuseum_android.Model.Track;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class TrackPlayerActivity extends AppCompatActivity {
    private static final String LOG_TAG = TrackPlayerActivity.class.getSimpleName();
    private final Context context = this;
    /**
     * Skip step in milliseconds, the unit of MediaPlayer positions.
     */
    private final int SKIP_DURATION = 5000;     // 5 seconds

    private Track track;
    private String tourId;
    private Area area;
    /**
     * Null when the audio could not be loaded and after stopAndFlushPlayer.
     */
    private MediaPlayer player;

    public static final String ARG_TPA_TOUR_ID = "PDA_TourId";
    public static final String ARG_TPA_TRACK_OBJECT = "PDA_TrackObject";

    DonutProgress progress;
    /**
     * Started in onCreate and cancelled only in stopAndFlushPlayer.
     */
    private Timer timer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_player);
        Typeface iconFont = Constants.ICON_FONT(context);

        // Get the Argument Track from the Intent
        track = (Track) getIntent().getSerializableExtra(ARG_TPA_TRACK_OBJECT);
        tourId = getIntent().getStringExtra(ARG_TPA_TOUR_ID);

        // Setup Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.apd_toolbar);
        setSupportActionBar(toolbar);

        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(track.title.toUpperCase());

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Image and audio paths are relative to the tour's package folder, which Utility gives for
        // tourId.
        String imgPath = Utility.getPackagePathForTour(context, tourId) + File.separator + track.image;
        Bitmap imgBitmap = BitmapFactory.decodeFile(imgPath);
        ImageView imgView = (ImageView) findViewById(R.id.apd_track_image);
        imgView.setImageBitmap(imgBitmap);

        TextView descTextView = (TextView)findViewById(R.id.apd_track_description);
        descTextView.setTypeface(Constants.VENTI_MEDIUM(context));
        descTextView.setText(track.desc);

        final Button playButton = (Button)findViewById(R.id.apd_play_button);
        playButton.setTypeface(iconFont);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles by the player's own state; the button then shows the icon of the action
                // the next tap performs.
                if (player.isPlaying()) {
                    player.pause();
                    playButton.setText(R.string.icon_play);
                }
                else {
                    player.start();
                    playButton.setText(R.string.icon_pause);
                }
            }
        });

        Button rewindButton = (Button) findViewById(R.id.apd_rewind_button);
        rewindButton.setTypeface(iconFont);
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at the start: at 3000 ms a rewind gives max(0, -2000) = 0.
                player.seekTo(Math.max(0, player.getCurrentPosition() - SKIP_DURATION));
            }
        });

        Button forwardButton = (Button) findViewById(R.id.apd_forward_button);
        forwardButton.setTypeface(iconFont);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at the end: with a 60000 ms duration and a position of 58000 ms, the
                // target is 60000, not 63000.
                player.seekTo(Math.min(player.getDuration(), player.getCurrentPosition() + SKIP_DURATION));
            }
        });


        String packagePath = Utility.getPackagePathForTour(context, tourId);
        String filePath = packagePath + File.separator + track.audioFile;
        final Uri uri = Uri.parse(filePath);
        // create() returns a player that is already prepared, so start() works without prepare().
        // It returns null when the file cannot be opened: the track is then shown without its
        // controls.
        this.player = MediaPlayer.create(this, uri);
        if (player == null) {
            playButton.setEnabled(false);
            rewindButton.setEnabled(false);
            forwardButton.setEnabled(false);
        }
        else {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playButton.setText(R.string.icon_play);
                    // Resets the ring to empty at the end, since the timer stops updating once the
                    // player is no longer playing.
                    progress.setProgress(0);
                }
            });
        }

        // Assigned before the timer's first tick 100 ms later and before playback can complete,
        // both of which use it.
        progress = (DonutProgress)findViewById(R.id.apd_progress);

        // Update the progress ring every 100 ms while playing
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread. Posting to the UI thread means the
                // player and view are read where stopAndFlushPlayer also runs, so the null check
                // still holds during the update.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (player != null && player.isPlaying()) {
                            // Progress on a 0 to 1000 scale: position 30000 of 120000 ms gives
                            // 0.25 * 1000 = 250. The float cast keeps the ratio from truncating to
                            // 0 in integer division.
                            int prgrs = (int)((float) player.getCurrentPosition() / player.getDuration() * 1000);
                            Log.d(LOG_TAG, "Player Progress : " + prgrs);
                            progress.setProgress(prgrs);
                        }
                    }
                });
            }
        }, 100, 100);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving by rotation or by the system's destruction, not only Back or Up, stops the audio
        stopAndFlushPlayer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home: {
                // Stops the audio before leaving, since the parent is shown through navigateUpTo.
                stopAndFlushPlayer();

                Intent intent = new Intent(this, AreaMapActivity.class);
                // navigateUpTo returns to AreaMapActivity and finishes this activity. The
                // onDestroy that follows flushes a second time, and only timer.cancel acts then.
                NavUtils.navigateUpTo(this, intent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super has finished the activity; onDestroy then flushes again and skips the
        // already null player.
        stopAndFlushPlayer();
    }

    /**
     * Leaves player null and stops future timer ticks. The play and skip buttons assume a non-null
     * player, so they must not run after this. A player already flushed, or never created, is
     * skipped.
     */
    private void stopAndFlushPlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        // Cancelled even when there was no player, so the progress task stops in every case;
        // cancelling twice has no further effect.
        timer.cancel();
    }

}
