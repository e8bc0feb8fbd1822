package com.mp3.erik.santos;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Each Song owns one MediaPlayer, created in its constructor. After release() the player is null,
 * so any other call throws NullPointerException.
 */
public class Song
{
    private MediaPlayer mediaPlayer;
    private String title;
    private String author;

    /**
     * Song that has to be constructed BEFORE being played (only works with a raw folder's music)
     * @param context Necessary context for getting the song file form
     * @param songFileId Id of the song stocked
     */
    public Song(Context context, int songFileId)
    {
        // Metadata is read from an android.resource URI built from the package name and resource
        // id. The title or author stays null when the file has no such tag.
        parseTrackInfo(context, songFileId);
        // create returns an already prepared player, so play() can start it directly.
        mediaPlayer = MediaPlayer.create(context, songFileId);
        initializeOnCompletionListener();
    }

    /**
     * Song that has to be constructed BEFORE being played (only works with device's music)
     * @param context Necessary context for getting the song file form
     * @param uri Path to the song file
     * @param title Title of the song
     * @param author Author of the song
     */
    public Song(Context context, Uri uri, String title, String author)
    {
        // create returns null when the player cannot prepare the file; such a song is not playable.
        mediaPlayer = MediaPlayer.create(context, uri);
        this.title = title;
        this.author = author;
        if (isPlayable()) {
            initializeOnCompletionListener();
        }
    }

    private void parseTrackInfo(Context context, int songFileId)
    {
        //parse the song's information
        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + songFileId);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(context, uri);
        title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        author = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            // The tags are read already; only the retriever's native resources were to be freed.
        }
    }

    /**
     * The input is in milliseconds and integer division drops partial seconds. For example, 125400
     * gives 125 s, which is 2 min 5 s, shown as "2:05". Minutes never roll into hours, so 3900000
     * gives "65:00".
     */
    public static String convertDurationToTimeFormat(int duration)
    {
        //transform duration in seconds for simplicity
        int seconds = duration/1000;

        //gets the minutes and seconds individually
        int minutes = seconds/60;
        seconds -= minutes*60;

        //different string formatting depending on if seconds < 10 or not
        String time;
        if(seconds<10) {
            time = String.format("%d:0%d", minutes, seconds);
        } else {
            time = String.format("%d:%d", minutes, seconds);
        }
        return time;
    }

    public String getDurationAsTime() {
        return convertDurationToTimeFormat(mediaPlayer.getDuration());
    }

    public String getCurrentPositionAsTime()
    {
        return convertDurationToTimeFormat(mediaPlayer.getCurrentPosition());
    }

    public String getAuthor() {
        return author;
    }

    public String getTitle() {
        return title;
    }

    public void play() {
        mediaPlayer.start();
    }

    public void stop() {
        mediaPlayer.stop();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public boolean isPlayable() {
        return mediaPlayer != null;
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public void release() {
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Associates a specific action when the song finishes playing
     * (the same for all songs: the song manager is notified)
     */
    public void initializeOnCompletionListener()
    {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // Completion reports this Song to the singleton, so the manager knows which song
                // finished.
                SongManager.getInstance().onSongFinished(Song.this);
            }
        });
    }
}
