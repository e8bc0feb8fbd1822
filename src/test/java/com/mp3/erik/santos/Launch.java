/*
 * Stands in for the phone's side of app startup under Robolectric and gives the other test classes
 * shared helpers. startApp resets the SongManager singleton and registers media framework answers
 * for the eleven bundled songs. It then creates MainActivity, creates, starts and binds
 * MusicService, and resumes the activity, keeping both controllers in static fields that the tests
 * reach afterwards. deliver, idle and text let tests act as the system and read the screen, while
 * the start test prints the main screen and draws it to a PNG under native graphics mode.
 */
package com.mp3.erik.santos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The start. Robolectric plays the phone and creates MainApplication from the manifest; Launch does
 * the rest of the phone's part (the media framework's answers for the bundled songs, the start and
 * bind of MusicService, the launch of MainActivity), then prints the main screen and writes a
 * screenshot to target/screen.png. The tests start the app through the same static methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /**
     * Controllers of the latest startApp, replaced on each call, so deliver and the tests always
     * act on the last launch.
     */
    static ActivityController<MainActivity> activity;
    static ServiceController<MusicService> service;

    @Test
    public void start() throws Exception {
        MainActivity mainActivity = startApp();
        // A second on the clock so the title, position and list rows are up to date before
        // printing.
        idle(1000);
        System.out.println("Main screen: \"" + text(mainActivity, R.id.mainAct_text_songTitle) + "\"  "
                + text(mainActivity, R.id.mainAct_text_currentPos) + " / "
                + text(mainActivity, R.id.mainAct_text_duration));
        RecyclerView list = mainActivity.findViewById(R.id.mainAct_recView_songList);
        // Only rows the RecyclerView has laid out are children, so songs off screen are not
        // printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            SongAdapter.ViewHolder row = (SongAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(i));
            System.out.println("  " + row.text_title.getText() + " | " + row.text_author.getText()
                    + " | " + row.text_duration.getText());
        }
        View decor = mainActivity.getWindow().getDecorView();
        // The decor must already be laid out (startApp calls visible()); a zero width or height
        // would make createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // FileOutputStream does not create directories, so target must exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * Starts the app as a phone does: MainApplication has asked for MusicService; MainActivity is
     * created (it loads the settings), then the service is created and started with that intent and
     * bound, and MainActivity is started and resumed. SongManager starts as in a new process.
     */
    static MainActivity startApp() throws IOException {
        // Reset first so a previous test's songs, settings and current song do not leak through
        // the static singleton.
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // Registered before any create, so the shadows already know each song's URI when the song
        // list is built.
        registerSongs(app);
        // The start request MainApplication issued at creation; it is reused both to start and to
        // bind the service.
        Intent startIntent = shadowOf(app).getNextStartedService();
        activity = Robolectric.buildActivity(MainActivity.class).create();
        service = Robolectric.buildService(MusicService.class, startIntent).create().startCommand(0, 1);
        // Robolectric answers bindService for MusicService with this binder, so the bind
        // MainActivity makes on start connects to the service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.get().onBind(startIntent));
        activity.start().resume().visible();
        // Lets posted callbacks, such as the service connection, run before the activity is
        // returned.
        idle(100);
        return activity.get();
    }

    /** Delivers a PendingIntent for MusicService as the phone does: to the service's onStartCommand. */
    static void deliver(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared so the started service read below is the one this send produced, not startApp's
        // start request.
        shadowOf(app).clearStartedServices();
        pendingIntent.send();
        // Robolectric records the started service intent but does not run it, so onStartCommand is
        // called by hand on the existing instance; startId 2 follows startApp's 1.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        idle(100);
    }

    /** Lets the main looper, and with it the clock, run for the given milliseconds. */
    static void idle(long millis) {
        // Runs the tasks due within the window in order while advancing the clock; idle(0) runs
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static CharSequence text(MainActivity mainActivity, int id) {
        return ((TextView) mainActivity.findViewById(id)).getText();
    }

    /** Brings the SongManager singleton back to a new process's state. */
    static void newProcess() {
        SongManager songManager = SongManager.getInstance();
        // A new instance made through the constructor even if private, used only as a source of
        // default field values.
        SongManager fresh = ReflectionHelpers.callConstructor(SongManager.class);
        for (Field field : SongManager.class.getDeclaredFields()) {
            // Static fields are skipped, the singleton reference among them; of the statics, only
            // songsCreated is reset below.
            if (!Modifier.isStatic(field.getModifiers())) {
                ReflectionHelpers.setField(songManager, field.getName(), ReflectionHelpers.getField(fresh, field.getName()));
            }
        }
        ReflectionHelpers.setStaticField(SongManager.class, "songsCreated", false);
    }

    /**
     * The media framework's answers for the bundled songs: each song's length, title and artist,
     * read from its file in res/raw, for the URI that Song and MediaPlayer.create ask about.
     */
    static void registerSongs(Context context) throws IOException {
        // The bundled files are song1 to song11 in res/raw; this range must match them.
        for (int i = 1; i <= 11; i++) {
            Map<String, String> tags = new HashMap<>();
            // Read from the source tree, relative to the working directory the tests run in.
            int length = readOggVorbis(Files.readAllBytes(Paths.get("src/main/res/raw/song" + i + ".ogg")), tags);
            int id = context.getResources().getIdentifier("song" + i, "raw", context.getPackageName());
            // The android.resource URI built from the numeric resource id; the shadows below are
            // keyed on this exact form.
            String uri = "android.resource://" + context.getPackageName() + "/" + id;
            // MediaInfo carries the computed length and a preparation delay of zero.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(length, 0));
            // A file lacking a TITLE or ARTIST comment registers null for that key.
            ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, tags.get("TITLE"));
            ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags.get("ARTIST"));
        }
    }

    /**
     * Reads an Ogg Vorbis file: puts its comments in tags (keys in upper case) and returns its
     * length in milliseconds (the last page's granule position over the sample rate).
     */
    static int readOggVorbis(byte[] ogg, Map<String, String> tags) {
        // All Ogg and Vorbis header integers are little-endian.
        ByteBuffer pages = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        long granulePosition = 0;
        // Walks the pages: each header holds the granule position at byte 6, the segment count at
        // byte 26 and the lacing table from byte 27.
        for (int page = 0; page < ogg.length; ) {
            // Overwritten on every page, so after the loop it holds the last page's value, the
            // stream's total sample count.
            granulePosition = pages.getLong(page + 6);
            int segments = ogg[page + 26] & 0xff;
            int body = page + 27 + segments;
            // The body length is the sum of the lacing values, each 0 to 255; for example lacing
            // 255, 255 and 10 make a 520-byte body.
            int bodyLength = 0;
            for (int s = 0; s < segments; s++) {
                bodyLength += ogg[page + 27 + s] & 0xff;
            }
            // The bodies of all pages, audio included, are concatenated; only fixed offsets at the
            // start of this byte run are read later.
            packets.write(ogg, body, bodyLength);
            page = body + bodyLength;
        }
        // The 30-byte identification header, then the comment header: "\3vorbis", vendor, comments.
        ByteBuffer headers = ByteBuffer.wrap(packets.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // The sample rate sits at offset 12 of the identification header, after 1 type byte, 6
        // bytes of "vorbis", a 4-byte version and 1 channel byte.
        int sampleRate = headers.getInt(12);
        // Skips the comment packet's type byte and "vorbis" (7 bytes), the 4-byte vendor length
        // and the vendor string itself; a 13-byte vendor puts the position at 30+7+4+13 = 54, the
        // comment count.
        headers.position(30 + 7 + 4 + headers.getInt(30 + 7));
        for (int count = headers.getInt(); count > 0; count--) {
            byte[] comment = new byte[headers.getInt()];
            headers.get(comment);
            // Splits at the first '=' only, so values may contain '='; a comment without '='
            // throws ArrayIndexOutOfBoundsException, and a repeated key keeps the last value.
            String[] keyAndValue = new String(comment, StandardCharsets.UTF_8).split("=", 2);
            tags.put(keyAndValue[0].toUpperCase(), keyAndValue[1]);
        }
        // Long arithmetic with the multiply first keeps precision and avoids overflow; 441000
        // samples at 44100 Hz give 10000 ms.
        return (int) (granulePosition * 1000 / sampleRate);
    }
}
