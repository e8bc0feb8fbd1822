/*
 * Checks the settings screen, how saved settings and the saved song reach SongManager at start,
 * the share and privacy intents, the storage permission request and the MediaStore scan. Settings
 * live in the app's private SharedPreferences, which Robolectric clears between tests, so each
 * test starts from the defaults in Constants. Tests that need a restart call
 * MainApplication.onCreate again and relaunch through Launch. The scan test installs MediaProvider
 * under the MediaStore authority and feeds it rows, while ShadowMediaPlayer decides which of those
 * rows can be prepared.
 */
package com.mp3.erik.santos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

/** Jobs 10 to 14 and 17: settings, saved song, share, permission and the MediaStore scan. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final SongManager songManager = SongManager.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app opens, named by the same string resource.
     */
    private final SharedPreferences preferences =
            app.getSharedPreferences(app.getString(R.string.shared_preferences_name), Context.MODE_PRIVATE);

    @Test
    public void settingsScreenShowsAndSavesTheFlags() throws Exception {
        MainActivity main = Launch.startApp();
        shadowOf(main).clickMenuItem(R.id.menu_main_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        // The three arrays are parallel: index i pairs a switch with its preference key and its
        // default.
        int[] switches = {R.id.settingsAct_switch_playNext, R.id.settingsAct_switch_playRandom,
                R.id.settingsAct_switch_loopQueue, R.id.settingsAct_switch_previousRestartSongAfterThreshold,
                R.id.settingsAct_switch_saveSongAndTime};
        int[] keys = {R.string.saved_play_next_key, R.string.saved_play_random_key, R.string.saved_loop_queue_key,
                R.string.saved_restart_song_after_threshold_key, R.string.saved_save_song_and_time_key};
        boolean[] defaults = {Constants.DEFAULT_SETTING_PLAY_NEXT, Constants.DEFAULT_SETTING_PLAY_RANDOM,
                Constants.DEFAULT_SETTING_LOOP_QUEUE, Constants.DEFAULT_SETTING_RESTART_CURRENT_SONG_AFTER_THRESHOLD,
                Constants.DEFAULT_SETTING_SAVE_SONG_AND_TIME};
        for (int i = 0; i < switches.length; i++) {
            Switch settingSwitch = settings.findViewById(switches[i]);
            assertEquals(defaults[i], settingSwitch.isChecked());
            // One click flips each switch, and the inverted value must be written at once.
            settingSwitch.performClick();
            // getBoolean falls back to the old default, so a missing write makes this fail.
            assertEquals(!defaults[i], preferences.getBoolean(settings.getString(keys[i]), defaults[i]));
        }
        // The flips must also reach the SongManager singleton, not only the preferences.
        assertEquals(!defaults[0], songManager.isPlayNext());
        assertEquals(!defaults[1], songManager.isPlayRandom());
        assertEquals(!defaults[2], songManager.isLoopPlayQueue());
        assertEquals(!defaults[3], songManager.isRestartCurrentSongAfterThreshold());
        assertEquals(!defaults[4], songManager.isSaveSongAndTime());

        settings.findViewById(R.id.privacy).performClick();
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://policy.example/privacy_policy.html", browser.getDataString());
        // With no browser on the phone, the link goes to the system's chooser, which says so.
        shadowOf(app).checkActivities(true);
        // From here Robolectric refuses to start intents that no registered activity resolves, and
        // only the chooser is registered, so the link cannot open directly.
        ComponentName systemChooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(systemChooser);
        IntentFilter chooserFilter = new IntentFilter(Intent.ACTION_CHOOSER);
        chooserFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(systemChooser, chooserFilter);
        settings.findViewById(R.id.privacy).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the same privacy link as the direct intent.
        assertEquals(browser.getDataString(), chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());

        // Up is handled and leads to the manifest's parent, MainActivity (Robolectric does not
        // carry out Activity.navigateUpTo itself).
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
        // The parent comes from the manifest's declaration for SettingsActivity.
        assertEquals(MainActivity.class.getName(), settings.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void startLoadsTheSavedSettings() throws Exception {
        // Only two keys are written; the third check shows that an unwritten key falls back to its
        // default.
        preferences.edit()
                .putBoolean(app.getString(R.string.saved_play_next_key), false)
                .putBoolean(app.getString(R.string.saved_play_random_key), true)
                .commit();
        Launch.startApp();
        assertFalse(songManager.isPlayNext());
        assertTrue(songManager.isPlayRandom());
        assertEquals(Constants.DEFAULT_SETTING_LOOP_QUEUE, songManager.isLoopPlayQueue());
    }

    @Test
    public void songAndTimeAreRestoredOnlyWhenSet() throws Exception {
        Launch.startApp();
        // The test expects song 3 at about 2000 ms to be saved once the service is destroyed.
        songManager.play(3);
        Launch.idle(2000);
        songManager.pause();
        Launch.service.destroy();

        // Calling onCreate again stands in for a new process starting the app.
        app.onCreate();
        Launch.startApp();
        assertEquals(3, songManager.getCurrentSongPositionInList());
        assertEquals(2000, songManager.getCurrentSongCurrentPosition(), 100);

        // With the save flag off, a restart leaves no current song.
        preferences.edit().putBoolean(app.getString(R.string.saved_save_song_and_time_key), false).commit();
        Launch.service.destroy();
        app.onCreate();
        Launch.startApp();
        assertNull(songManager.getCurrentSong());
    }

    @Test
    public void serviceCreatedAgainInTheSameProcessHasTheElevenSongsAndTheSavedOne() throws Exception {
        Launch.startApp();
        songManager.play(3);
        songManager.pause();
        Launch.service.destroy();
        // A new MusicService in the same process, without newProcess, must not add the songs
        // again: the count stays eleven.
        Robolectric.buildService(MusicService.class).create();
        assertEquals(11, songManager.getSongs().size());
        assertEquals(3, songManager.getCurrentSongPositionInList());
        // play(-1) resumes the current song.
        songManager.play(-1);
        assertTrue(songManager.isPlaying());
    }

    @Test
    public void shareMenuItemOpensAChooserWithTheTextAndTheStoreLink() throws Exception {
        MainActivity main = Launch.startApp();
        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.share_sub), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text is the body string followed directly by the store link.
        assertEquals(main.getString(R.string.share_body) + "http://play.google.com/store/apps/details?id=com.mp3.erik.santos",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storagePermissionIsAskedForUntilGranted() throws Exception {
        MainActivity main = Launch.startApp();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // setup runs create through resume; with the permission granted, no request is made.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void scanFillsTheListFromTheMediaStoreRows() throws Exception {
        Launch.startApp();
        // Registers MediaProvider under the MediaStore authority so the scan's queries reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        MediaProvider.rows = new MatrixCursor(new String[]{
                MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST});
        // Three rows, of which id 8 is the one the player will fail to prepare.
        MediaProvider.rows.addRow(new Object[]{7L, "Found Song", "Found Artist"});
        MediaProvider.rows.addRow(new Object[]{8L, "Broken Song", "Broken Artist"});
        MediaProvider.rows.addRow(new Object[]{9L, "Other Song", "Other Artist"});
        // Ids 7 and 9 get a 5000 ms length for their content URIs.
        for (long id : new long[]{7, 9}) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        // A file that the player cannot prepare is left out.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 8)), new IOException("unreadable"));
        // Resets SongManager, songsCreated included, so the scan starts from a new process's
        // state.
        Launch.newProcess();
        songManager.populateSongs(Launch.service.get(), true);
        List<Song> songs = songManager.getSongs();
        // Row 8 is left out, so rows 7 and 9 remain, in query order.
        assertEquals(2, songs.size());
        assertEquals("Other Song", songs.get(1).getTitle());
        assertEquals("Found Artist", songs.get(0).getAuthor());
        assertEquals(5000, songs.get(0).getDuration());

        // A cursor with only the id column and no rows, so the scan must yield an empty list.
        MediaProvider.rows = new MatrixCursor(new String[]{MediaStore.Audio.AudioColumns._ID});
        Launch.newProcess();
        songManager.populateSongs(Launch.service.get(), true);
        assertTrue(songManager.getSongs().isEmpty());
    }

    /** The device's MediaStore: the audio rows that a test gives it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so a test sets it without reaching the provider instance; the same cursor is
         * returned to every query, whatever its arguments.
         */
        static MatrixCursor rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            // Only query is used; the other operations do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
