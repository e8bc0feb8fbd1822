/*
 * Keeps one process-wide playlist of Song objects and a current song, and turns play, pause, seek,
 * next and previous requests into calls on that Song. populateSongs must run first: it stores the
 * MusicService later used for resources and notifications, and fills the list from the device
 * media store or from bundled raw resources. Navigation picks a list index (sequential, wrapping
 * when looping, or random) and passes it to play, which switches songs through setCurrentSong. The
 * flags set by the setters steer these choices, and release frees every song so the list can be
 * filled again.
 */
package com.mp3.erik.santos;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class SongManager {
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final SongManager ourInstance = new SongManager();
    /**
     * Static, so populateSongs fills the list only once per process; only release() clears this
     * flag, and it empties the list.
     */
    private static boolean songsCreated = false;
    private Song currentSong;
    private Random random = new Random();
    /**
     * Ten seconds, the step used by fastRewind and fastForward.
     */
    private final int SKIP_TIME_MILLIS = 10000;
    /**
     * Past three seconds into a song, the previous action may restart it instead of moving back.
     */
    private final int RESTART_CURRENT_THRESHOLD_MILLIS = 3000;
    /**
     * Index the current song had before the last switch; indexOf yields -1 when nothing was
     * current then.
     */
    private int previousSongPosition = Constants.DEFAULT_SONG_POSITION_IN_LIST;
    /**
     * Set only by populateSongs; the title and author fallbacks and onSongFinished dereference it,
     * so they rely on that call having run.
     */
    private MusicService musicService;
    /**
     * getSongs hands out this live list itself, and every position argument in this class is an
     * index into it.
     */
    private final List<Song> songs;

    /**
     * When set, onSongFinished advances to the next song on its own.
     */
    private boolean playNext;
    private boolean playRandom;
    private boolean loopPlayQueue;
    private boolean restartCurrentSongAfterThreshold;
    /**
     * Only stored and returned here.
     */
    private boolean saveSongAndTime;

    private SongManager() {
        songs = new ArrayList<>();
    }

    public static SongManager getInstance() {
        return ourInstance;
    }

    public List<Song> getSongs() {
        return songs;
    }

    /**
     * A second call returns at once, even with another service or mode, until release resets the
     * flag.
     */
    public void populateSongs(MusicService musicService, boolean scanForSongs) {
        if (songsCreated) {
            return;
        }
        this.musicService = musicService;
        if (scanForSongs) {
            scanForSongs();
        } else {
            createSongs();
        }
        // Set even when the scan found nothing, so an empty list stays empty until release.
        songsCreated = true;
    }

    private void scanForSongs() {
        ContentResolver contentResolver = musicService.getContentResolver();
        Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A null projection asks for every column.
        Cursor cursor = contentResolver.query(songUri, null, null, null, null);
        if (cursor == null) {
            Log.i("SongScanner", "QUERY FAILED");
        } else if (!cursor.moveToFirst()) {
            Log.i("SongScanner", "NO MEDIA ON THE DEVICE");
        } else {
            int titleColumnIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
            int idColumnIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
            int authorColumnIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
            System.out.println(Arrays.toString(cursor.getColumnNames()));
            do {
                long songId = cursor.getLong(idColumnIndex);
                String songTitle = cursor.getString(titleColumnIndex);
                String songAuthor = cursor.getString(authorColumnIndex);
                // The playable content URI is the audio collection URI with the row id appended.
                Uri trackUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
                Song song = new Song(musicService, trackUri, songTitle, songAuthor);
                // A file that the player cannot prepare is left out of the list.
                if (song.isPlayable()) {
                    songs.add(song);
                }
            } while (cursor.moveToNext());
        }
        // Closed on both the empty and the non-empty path.
        if (cursor != null) {
            cursor.close();
        }
    }

    private void createSongs() {
        // The eleven bundled tracks are added in this order with no playability check, unlike
        // scanned files.
        Song song1 = new Song(musicService, R.raw.song1);
        Song song2 = new Song(musicService, R.raw.song2);
        Song song3 = new Song(musicService, R.raw.song3);
        Song song4 = new Song(musicService, R.raw.song4);
        Song song5 = new Song(musicService, R.raw.song5);
        Song song6 = new Song(musicService, R.raw.song6);
        Song song7 = new Song(musicService, R.raw.song7);
        Song song8 = new Song(musicService, R.raw.song8);
        Song song9 = new Song(musicService, R.raw.song9);
        Song song10 = new Song(musicService, R.raw.song10);
        Song song11 = new Song(musicService, R.raw.song11);

        songs.add(song1);
        songs.add(song2);
        songs.add(song3);
        songs.add(song4);
        songs.add(song5);
        songs.add(song6);
        songs.add(song7);
        songs.add(song8);
        songs.add(song9);
        songs.add(song10);
        songs.add(song11);
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    /**
     * With song 2 current, play(5) switches to song 5 and starts it; play(2) resumes song 2 only
     * if it is paused; the default position resumes the current song, or does nothing when none is
     * set.
     */
    public void play(int newSongPosition) {
        if (currentSong == null) {
            if (newSongPosition != Constants.DEFAULT_SONG_POSITION_IN_LIST) {
                setCurrentSong(newSongPosition);
                currentSong.play();
            }
        } else if (songs.indexOf(currentSong) != newSongPosition) {
            if (newSongPosition != Constants.DEFAULT_SONG_POSITION_IN_LIST) {
                setCurrentSong(newSongPosition);
                currentSong.play();
            } else {
                currentSong.play();
            }
        } else if (!currentSong.isPlaying()) {
            currentSong.play();
        }
    }

    /**
     * Pauses only when the current song is playing and the request names that same index or the
     * default position; every other case goes through play.
     */
    public void playOrPause(int newSongPosition) {
        if (currentSong == null) {
            play(newSongPosition);
        } else if (!currentSong.isPlaying()) {
            play(newSongPosition);
        } else if (newSongPosition != songs.indexOf(currentSong) && newSongPosition != Constants.DEFAULT_SONG_POSITION_IN_LIST) {
            play(newSongPosition);
        } else {
            pause();
        }
    }

    public void pause() {
        if (currentSong != null && currentSong.isPlaying()) {
            currentSong.pause();
        }
    }

    public void fastRewind() {
        if (currentSong != null) {
            // Clamped at zero, so from 4000 ms a rewind lands at 0.
            int newPosition = currentSong.getCurrentPosition() - SKIP_TIME_MILLIS;
            currentSong.seekTo(newPosition < 0 ? 0 : newPosition);
        }
    }

    public void fastForward() {
        if (currentSong != null) {
            int newPosition = currentSong.getCurrentPosition() + SKIP_TIME_MILLIS;
            // While playing, from 55000 ms in a 60000 ms song the target becomes 60000.
            if (newPosition >= currentSong.getDuration() && currentSong.isPlaying()) {
                newPosition = currentSong.getDuration();
            }
            // Once the position has reached the duration, no seek is made.
            if (currentSong.getCurrentPosition() < currentSong.getDuration()) {
                currentSong.seekTo(newPosition);
            }
        }
    }

    /**
     * Out-of-range indexes are ignored. This does not start playback; the old song is paused and
     * rewound to 0 first, so returning to it starts from the beginning.
     */
    public void setCurrentSong(int newSongPosition) {
        if (newSongPosition < 0 || newSongPosition >= songs.size()) {
            return;
        }
        previousSongPosition = getCurrentSongPositionInList();
        final Song newCurrentSong = songs.get(newSongPosition);
        if (currentSong == null) {
            currentSong = newCurrentSong;
        } else {
            currentSong.pause();
            resetCurrentSong();
            currentSong = newCurrentSong;
        }
    }

    public void resetCurrentSong() {
        changeCurrentSongPosition(0);
    }

    /**
     * Negative positions are ignored.
     */
    public void changeCurrentSongPosition(int position) {
        if (position < 0) {
            return;
        }
        if (currentSong != null) {
            currentSong.seekTo(position);
        }
    }

    /**
     * Stops and frees every song and clears the flag, so the next populateSongs loads the list
     * again.
     */
    public void release() {
        for (Song song : songs) {
            song.stop();
            song.release();
        }
        songs.clear();
        currentSong = null;
        songsCreated = false;
    }

    public String getCurrentSongDurationAsTime() {
        if (currentSong != null) {
            return currentSong.getDurationAsTime();
        }
        return null;
    }

    public String getCurrentSongCurrentPositionAsTime() {
        if (currentSong != null) {
            return currentSong.getCurrentPositionAsTime();
        }
        return null;
    }

    /**
     * With no current song, the fallback string comes from the service's resources.
     */
    public String getCurrentSongTitle() {
        if (currentSong != null) {
            return currentSong.getTitle();
        }
        return musicService.getResources().getString(R.string.title);
    }

    public String getCurrentSongAuthor() {
        if (currentSong != null) {
            return currentSong.getAuthor();
        }
        return musicService.getResources().getString(R.string.author);
    }

    /**
     * Reports 0 when there is no current song.
     */
    public int getCurrentSongDuration() {
        if (currentSong != null) {
            return currentSong.getDuration();
        }
        return 0;
    }

    public int getCurrentSongCurrentPosition() {
        if (currentSong != null) {
            return currentSong.getCurrentPosition();
        }
        return 0;
    }

    public boolean isPlaying() {
        return currentSong != null && currentSong.isPlaying();
    }

    /**
     * List.indexOf gives -1 when there is no current song.
     */
    public int getCurrentSongPositionInList() {
        return songs.indexOf(currentSong);
    }

    public int getPreviousSongPosition() {
        return previousSongPosition;
    }

    /**
     * Only the song that is still current triggers the advance; the notification is refreshed in
     * every case.
     */
    public void onSongFinished(Song finishedSong) {
        if (finishedSong == currentSong && playNext) {
            playNextSong();
        }
        musicService.updateNotification();
    }

    public void playPreviousSongOrRestartCurrent() {
        if (currentSong == null) {
            return;
        }
        // With the flag on and the song at 5000 ms, it is rewound to 0 and keeps its play or pause
        // state instead of moving back.
        if (restartCurrentSongAfterThreshold &&
                currentSong.getCurrentPosition() > RESTART_CURRENT_THRESHOLD_MILLIS) {
            resetCurrentSong();
        } else {
            playPreviousSong();
        }
    }

    public void playPreviousSong() {
        if (songs.size() == 0) {
            return;
        }
        if (playRandom) {
            play(selectRandomPositionDifferentFromCurrent(getCurrentSongPositionInList()));
        } else {
            // With no current song, -1 - 1 gives -2, so nothing plays unless looping, which picks
            // the last song.
            int position = getCurrentSongPositionInList() - 1;
            if (position >= 0) {
                play(position);
            } else if (loopPlayQueue) {
                play(songs.size() - 1);
            }
        }
    }

    public void playNextSong() {
        if (songs.size() == 0) {
            return;
        }
        if (playRandom) {
            play(selectRandomPositionDifferentFromCurrent(getCurrentSongPositionInList()));
        } else {
            // At index 10 of 11 songs the next index is 11; with looping, 11 % 11 wraps to 0. With
            // no current song, -1 + 1 starts the first.
            int position = getCurrentSongPositionInList() + 1;
            if (position < songs.size()) {
                play(position);
            } else if (loopPlayQueue) {
                play(position % songs.size());
            }
        }
    }

    /**
     * Draws again until the index differs from currentPosition; with one song it returns 0 even if
     * that song is current. Callers check for an empty list, since nextInt needs a positive bound.
     */
    public int selectRandomPositionDifferentFromCurrent(int currentPosition) {
        int selectedPosition;
        do {
            selectedPosition = random.nextInt(songs.size());
        } while (selectedPosition == currentPosition && songs.size() > 1);
        return selectedPosition;
    }

    public boolean isPlayNext() {
        return playNext;
    }

    public void setPlayNext(boolean playNext) {
        this.playNext = playNext;
    }

    public boolean isPlayRandom() {
        return playRandom;
    }

    public void setPlayRandom(boolean playRandom) {
        this.playRandom = playRandom;
    }

    public boolean isLoopPlayQueue() {
        return loopPlayQueue;
    }

    public void setLoopPlayQueue(boolean loopPlayQueue) {
        this.loopPlayQueue = loopPlayQueue;
    }

    public boolean isRestartCurrentSongAfterThreshold() {
        return restartCurrentSongAfterThreshold;
    }

    public void setRestartCurrentSongAfterThreshold(boolean restartCurrentSongAfterThreshold) {
        this.restartCurrentSongAfterThreshold = restartCurrentSongAfterThreshold;
    }

    public boolean isSaveSongAndTime() {
        return saveSongAndTime;
    }

    public void setSaveSongAndTime(boolean saveSongAndTime) {
        this.saveSongAndTime = saveSongAndTime;
    }
}
