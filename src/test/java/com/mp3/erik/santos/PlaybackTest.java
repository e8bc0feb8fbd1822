/*
 * Exercises playback through MainActivity's buttons, the song list rows, the seek bar and the
 * foreground notification, checking the results on the SongManager singleton. Every test starts
 * from a fresh launch through Launch.startApp. Each click is followed by idling the main looper,
 * so posted updates run and the media player's clock moves on. That is why times are asserted
 * within a tolerance. Notification actions reach MusicService as the system would deliver them,
 * through Launch.deliver into onStartCommand.
 */
package com.mp3.erik.santos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 to 9: playback from the screen and from the notification. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Launch.newProcess resets this same instance's fields in place, so holding the reference
     * across tests stays valid.
     */
    private final SongManager songManager = SongManager.getInstance();
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        activity = Launch.startApp();
    }

    private void clickRow(int position) {
        RecyclerView list = activity.findViewById(R.id.mainAct_recView_songList);
        // Rows exist only when on screen; scrolling and then idling lays out the row, without
        // which findViewHolderForAdapterPosition would return null.
        list.scrollToPosition(position);
        Launch.idle(0);
        ((SongAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position)).btn_playOrPause.performClick();
        Launch.idle(100);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Each click adds 100 ms of clock, which the timing assertions below count in.
        Launch.idle(100);
    }

    @Test
    public void rowButtonPlaysThatSongThenPausesIt() {
        clickRow(3);
        assertTrue(songManager.isPlaying());
        assertEquals(3, songManager.getCurrentSongPositionInList());
        assertEquals("The Oscillators : Bright Chime", Launch.text(activity, R.id.mainAct_text_songTitle).toString());

        clickRow(3);
        assertFalse(songManager.isPlaying());
        assertEquals(3, songManager.getCurrentSongPositionInList());
    }

    @Test
    public void playOrPauseButtonResumesAndPausesTheCurrentSong() {
        click(R.id.mainAct_btn_playOrPause);
        // With no current song the button does nothing.
        assertNull(songManager.getCurrentSong());

        clickRow(1);
        // Two seconds of play so the paused position is above zero.
        Launch.idle(2000);
        click(R.id.mainAct_btn_playOrPause);
        assertFalse(songManager.isPlaying());
        assertEquals(R.drawable.btn_play, playOrPauseImage());
        int pausedAt = songManager.getCurrentSongCurrentPosition();

        click(R.id.mainAct_btn_playOrPause);
        assertTrue(songManager.isPlaying());
        assertEquals(1, songManager.getCurrentSongPositionInList());
        assertEquals(R.drawable.btn_pause, playOrPauseImage());
        assertTrue(songManager.getCurrentSongCurrentPosition() >= pausedAt);
    }

    private int playOrPauseImage() {
        ImageButton button = activity.findViewById(R.id.mainAct_btn_playOrPause);
        // The resource id the drawable was made from, which tells the play icon from the pause
        // icon.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void nextAndPreviousFollowTheListAndLoopOnlyWhenSet() {
        // Position 10 is the last of the eleven songs, so with looping on, next wraps to 0 and
        // previous wraps back to 10.
        clickRow(10);
        click(R.id.mainAct_btn_next);
        assertEquals(0, songManager.getCurrentSongPositionInList());
        click(R.id.mainAct_btn_previous);
        assertEquals(10, songManager.getCurrentSongPositionInList());

        // Without looping, next at the end stays, previous still steps back, and previous at
        // position 0 stays.
        songManager.setLoopPlayQueue(false);
        click(R.id.mainAct_btn_next);
        assertEquals(10, songManager.getCurrentSongPositionInList());
        click(R.id.mainAct_btn_previous);
        assertEquals(9, songManager.getCurrentSongPositionInList());
        assertTrue(songManager.isPlaying());
        clickRow(0);
        click(R.id.mainAct_btn_previous);
        assertEquals(0, songManager.getCurrentSongPositionInList());
    }

    @Test
    public void previousRestartsTheSongAfterThreeSecondsOnlyWhenSet() {
        clickRow(5);
        // Four seconds is past the three-second threshold, so previous restarts the same song.
        Launch.idle(4000);
        click(R.id.mainAct_btn_previous);
        assertEquals(5, songManager.getCurrentSongPositionInList());
        assertTrue(songManager.getCurrentSongCurrentPosition() < 1000);

        songManager.setRestartCurrentSongAfterThreshold(false);
        // The same wait with the setting off, so previous moves to the prior song.
        Launch.idle(4000);
        click(R.id.mainAct_btn_previous);
        assertEquals(4, songManager.getCurrentSongPositionInList());
    }

    @Test
    public void randomOrderNeverPicksTheCurrentSongAgain() {
        songManager.setPlayRandom(true);
        clickRow(5);
        // Twenty alternating presses, each of which must land on a song other than the one before
        // it.
        for (int i = 0; i < 20; i++) {
            int before = songManager.getCurrentSongPositionInList();
            click(i % 2 == 0 ? R.id.mainAct_btn_next : R.id.mainAct_btn_previous);
            assertNotEquals(before, songManager.getCurrentSongPositionInList());
        }
    }

    @Test
    public void fastForwardAndRewindMoveByTenSecondsClamped() {
        clickRow(0);
        Launch.idle(1000);
        click(R.id.mainAct_btn_fastForward);
        // Before the press the clock ran 100 ms after the row click plus 1000 ms idle, 1100;
        // forward adds 10000 and the idle after the click another 100, and 11200 lies within 150
        // of 11100.
        assertEquals(11100, songManager.getCurrentSongCurrentPosition(), 150);
        click(R.id.mainAct_btn_fastRewind);
        // 11200 minus 10000 is 1200, and the idle after the click makes 1300.
        assertEquals(1200, songManager.getCurrentSongCurrentPosition(), 150);
        click(R.id.mainAct_btn_fastRewind);
        // 1300 minus 10000 would be negative, so the position clamps to 0, and the 100 ms idle
        // brings it to 100.
        assertEquals(100, songManager.getCurrentSongCurrentPosition(), 150);
    }

    @Test
    public void seekBarShowsTheDraggedTimeAndSeeksOnRelease() {
        clickRow(9);
        SeekBar seekBar = activity.findViewById(R.id.mainAct_seekBar_songDurationBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // While tracking, progress changes move only the time label, not the player.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(15000);
        Launch.idle(100);
        assertEquals("0:15", Launch.text(activity, R.id.mainAct_text_currentPos).toString());
        // Still near the start, so dragging alone has not seeked.
        assertTrue(songManager.getCurrentSongCurrentPosition() < 1000);

        listener.onStopTrackingTouch(seekBar);
        Launch.idle(100);
        // Release seeks to 15000, and the following 100 ms idle adds playback time.
        assertEquals(15100, songManager.getCurrentSongCurrentPosition(), 150);
        assertEquals(15100, seekBar.getProgress(), 150);
    }

    @Test
    public void finishedSongIsFollowedByTheNextOnlyWithPlayNext() {
        clickRow(0);
        // Twelve seconds outlasts song 0, so its completion moves on to song 1, still playing.
        Launch.idle(12000);
        assertEquals(1, songManager.getCurrentSongPositionInList());
        assertTrue(songManager.isPlaying());
        assertEquals("Quiet Hum", notification().extras.getString(Notification.EXTRA_TITLE));

        songManager.setPlayNext(false);
        // With playNext off, song 1 runs out within fourteen seconds and stays current but
        // stopped.
        Launch.idle(14000);
        assertEquals(1, songManager.getCurrentSongPositionInList());
        assertFalse(songManager.isPlaying());
    }

    private Notification notification() {
        return shadowOf(Launch.service.get()).getLastForegroundNotification();
    }

    @Test
    public void notificationShowsTheSongAndItsActionsDriveTheService() throws Exception {
        clickRow(0);
        Notification notification = notification();
        assertEquals("Morning Tone", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sine Quartet", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Previous", notification.actions[0].title);
        assertEquals("Pause", notification.actions[1].title);
        assertEquals("Next", notification.actions[2].title);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // actions[2] is Next, [0] Previous and [1] Play/Pause; the notification is fetched again
        // after each delivery because the service posts a new one.
        Launch.deliver(notification.actions[2].actionIntent);
        assertEquals(1, songManager.getCurrentSongPositionInList());
        Launch.deliver(notification().actions[0].actionIntent);
        assertEquals(0, songManager.getCurrentSongPositionInList());

        Launch.deliver(notification().actions[1].actionIntent);
        assertFalse(songManager.isPlaying());
        // Pause drops the foreground state but keeps the notification, which the manager still
        // shows, now with a Play action.
        assertTrue(shadowOf(Launch.service.get()).isForegroundStopped());
        assertFalse(shadowOf(Launch.service.get()).getNotificationShouldRemoved());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Play", shadowOf(manager).getNotification(Constants.FOREGROUND_SERVICE_ID).actions[1].title);

        Launch.deliver(notification().actions[1].actionIntent);
        assertTrue(songManager.isPlaying());
        // Dismissing the notification stops playback.
        Launch.deliver(notification().deleteIntent);
        assertFalse(songManager.isPlaying());
    }

    @Test
    public void requestToAServiceNotYetInTheForegroundIsCarriedOut() {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        // A request to a service that was never brought to the foreground; the test expects this
        // action to make song 0 current and post the notification.
        service.onStartCommand(new Intent(service, MusicService.class).putExtra("action", 3), 0, 1);
        assertEquals(0, songManager.getCurrentSongPositionInList());
        assertEquals("Morning Tone", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }
}
