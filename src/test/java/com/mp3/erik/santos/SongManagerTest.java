/*
 * Calls SongManager directly after a fresh launch to reach branches the screen tests do not take.
 * These are position -1 for no song or the current one, positions out of range, a one-song list
 * for the random pick, and the duration text format.
 */
package com.mp3.erik.santos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules under the playback jobs, each a branch that no job test takes. */
@RunWith(RobolectricTestRunner.class)
public class SongManagerTest {
    private final SongManager songManager = SongManager.getInstance();

    @Before
    public void startApp() throws Exception {
        Launch.startApp();
    }

    @Test
    public void playAndPlayOrPauseTakeNoneTheCurrentOrAnotherPosition() {
        // With no current song, -1 does nothing in either call.
        songManager.play(-1);
        songManager.playOrPause(-1);
        assertNull(songManager.getCurrentSong());

        songManager.play(2);
        Launch.idle(2000);
        // play on the current song does not restart it, so the position stays at 2000 or more.
        songManager.play(2);
        assertTrue(songManager.getCurrentSongCurrentPosition() >= 2000);
        songManager.playOrPause(2);
        assertFalse(songManager.isPlaying());
        songManager.playOrPause(-1);
        assertTrue(songManager.isPlaying());
        assertTrue(songManager.getCurrentSongCurrentPosition() >= 2000);

        Song previous = songManager.getCurrentSong();
        // Switching songs records the old position as previous and stops the old song, rewinding
        // it to 0.
        songManager.playOrPause(4);
        Launch.idle(100);
        assertEquals(4, songManager.getCurrentSongPositionInList());
        assertTrue(songManager.isPlaying());
        assertEquals(2, songManager.getPreviousSongPosition());
        assertFalse(previous.isPlaying());
        assertEquals(0, previous.getCurrentPosition());
    }

    @Test
    public void setCurrentSongIgnoresPositionsOutOfRange() {
        songManager.setCurrentSong(1);
        songManager.setCurrentSong(-1);
        // 11 is one past the last index of the eleven songs, so it is ignored like -1.
        songManager.setCurrentSong(11);
        assertEquals(1, songManager.getCurrentSongPositionInList());
    }

    @Test
    public void randomPositionWithOneSongIsThatSong() {
        List<Song> songs = songManager.getSongs();
        // The test relies on getSongs returning the list SongManager uses, so clearing its tail
        // leaves only song 0.
        songs.subList(1, songs.size()).clear();
        assertEquals(0, songManager.selectRandomPositionDifferentFromCurrent(0));
    }

    @Test
    public void durationIsShownInMinutesAndSeconds() {
        // 125400 ms is 125 s, shown as 2:05; minutes are not wrapped into hours, so 3900000 ms
        // shows as 65:00.
        assertEquals("2:05", Song.convertDurationToTimeFormat(125400));
        assertEquals("65:00", Song.convertDurationToTimeFormat(3900000));
    }
}
