/*
 * Robolectric tests of app start and the main screen. The first and third tests start the app
 * through Launch.startApp, which returns the MainActivity and leaves the running service in
 * Launch.service. The first checks that service's foreground notification and the list in the
 * SongManager singleton. The second gives a fresh MainApplication a base context whose
 * startService throws, and checks that its onCreate still gets a start intent to the application.
 * The third clicks play buttons on list rows and checks the player texts and the row highlight
 * colours.
 */
package com.mp3.erik.santos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/** Jobs 1 and 2: the start and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startPutsTheServiceInTheForegroundWithTheElevenSongs() throws Exception {
        Launch.startApp();

        // The shadow records the last notification passed to startForeground, so this fails if the
        // service never went to the foreground.
        Notification notification = shadowOf(Launch.service.get()).getLastForegroundNotification();
        assertFalse(shadowOf(Launch.service.get()).isForegroundStopped());
        assertEquals(Constants.FOREGROUND_SERVICE_ID, shadowOf(Launch.service.get()).getLastForegroundNotificationId());
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        List<Song> songs = SongManager.getInstance().getSongs();
        assertEquals(11, songs.size());
        assertEquals("Morning Tone", songs.get(0).getTitle());
        assertEquals("Triangle Band", songs.get(10).getAuthor());
        assertEquals(32000, songs.get(10).getDuration());
    }

    @Test
    public void processStartedInTheBackgroundStillStartsTheService() {
        Context phone = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            // Android 8 and later refuse startService to an app in the background.
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service " + service);
            }
        };
        // The test application has already run its own onCreate, which may have queued a start
        // intent; clearing makes the read below see only what this MainApplication starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        MainApplication app = new MainApplication();
        // attachBaseContext is protected, so it is called by reflection; it makes phone the base,
        // and a startService that reaches phone throws.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ClassParameter.from(Context.class, phone));
        app.onCreate();
        // The intent is read from the real application's shadow, so the test passes only if
        // onCreate reaches it by a route other than the overridden startService. If nothing was
        // started, started is null and the next line throws a NullPointerException instead of
        // failing the assertion.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Constants.ACTION_START_FOREGROUND_SERVICE, started.getIntExtra(Constants.ACTION_INTENT_IDENTIFIER, 0));
    }

    @Test
    public void mainScreenShowsTheRowsAndHighlightsTheCurrentOne() throws Exception {
        MainActivity activity = Launch.startApp();
        RecyclerView list = activity.findViewById(R.id.mainAct_recView_songList);
        // This holder is null unless row 2 is laid out, so the list must show at least three rows
        // after start. Row 5 below needs six.
        SongAdapter.ViewHolder row = (SongAdapter.ViewHolder) list.findViewHolderForAdapterPosition(2);
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals("Low Drone", row.text_title.getText().toString());
        assertEquals("The Oscillators", row.text_author.getText().toString());
        assertEquals("0:16", row.text_duration.getText().toString());
        // No song has been played yet, so the player's duration still reads 0:00.
        assertEquals("0:00", Launch.text(activity, R.id.mainAct_text_duration).toString());

        row.btn_playOrPause.performClick();
        // 1100 is just over one second, enough for the position to read 0:01 and short of 0:02.
        Launch.idle(1100);
        assertEquals("The Oscillators : Low Drone", Launch.text(activity, R.id.mainAct_text_songTitle).toString());
        assertEquals("0:01", Launch.text(activity, R.id.mainAct_text_currentPos).toString());
        assertEquals("0:16", Launch.text(activity, R.id.mainAct_text_duration).toString());
        assertEquals(color(activity, R.color.colorItemSelect), background(row));

        SongAdapter.ViewHolder other = (SongAdapter.ViewHolder) list.findViewHolderForAdapterPosition(5);
        other.btn_playOrPause.performClick();
        Launch.idle(100);
        // Playing another row takes the highlight off the first, so only one row is coloured at a
        // time.
        assertEquals(color(activity, R.color.colorListSongs), background(row));
        assertEquals(color(activity, R.color.colorItemSelect), background(other));
    }

    /**
     * Turns a colour resource id into the ARGB int that ColorDrawable.getColor returns, so the two
     * can be compared.
     */
    private static int color(MainActivity activity, int id) {
        return ContextCompat.getColor(activity, id);
    }

    private static int background(SongAdapter.ViewHolder row) {
        // The cast throws ClassCastException if a row's background is not a plain colour.
        return ((ColorDrawable) row.layout.getBackground()).getColor();
    }
}
