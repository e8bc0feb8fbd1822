/*
 * Shows the player's five playback options as switches and keeps each one in step with the shared
 * SongManager instance and with the app's private SharedPreferences. onCreate opens the
 * preferences, looks up the switches, attaches their listeners and only then copies SongManager's
 * current flags into the switches. Each switch change goes to its own handler, which sets the
 * matching flag on SongManager and stores the same boolean under its own preferences key. A text
 * view on the screen opens a privacy policy page in a browser.
 */
package com.mp3.erik.santos;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

public class SettingsActivity extends AppCompatActivity
{
    private Switch switch_playNext, switch_playRandom, switch_loopQueue, switch_previousRestartSongAfterThreshold, switch_saveSongAndTime;
    private SongManager songManager;
    private SharedPreferences sharedPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //enables the back button to go to previous activity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //shows the home icon in the action bar
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // This is the same instance MusicService obtains through getInstance, so a flag set here
        // is the one the service consults during playback.
        songManager = SongManager.getInstance();
        initializePreferences();
        initializeViews();
        initializeListeners();
        // Runs after the listeners are attached, so setChecked on any switch whose layout state
        // differs from SongManager's flag fires its handler and writes that same value back to
        // SongManager and the preferences; the preferences must therefore be open before this
        // call.
        loadSettingsToViews();

        final TextView txtView = findViewById(R.id.privacy);
        txtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //start the activity to open the link in the default browser
                try
                {
                    // If no installed activity can handle this VIEW intent, startActivity throws
                    // ActivityNotFoundException and the catch below starts a chooser for the same
                    // link instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy_policy.html")));
                }
                catch (ActivityNotFoundException e)
                {
                    //with no browser, the system's chooser tells that no app can open the link
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy_policy.html")), null));
                }
            }
        });
    }

    private void initializePreferences()
    {
        // Uses the same file name and private mode as MusicService, so the keys written here sit
        // in the same file as the song index and playback time that the service saves on destroy.
        sharedPreferences = getSharedPreferences(getResources().getString(R.string.shared_preferences_name), Context.MODE_PRIVATE);
    }

    private void initializeViews()
    {
        switch_playNext = findViewById(R.id.settingsAct_switch_playNext);
        switch_playRandom = findViewById(R.id.settingsAct_switch_playRandom);
        switch_loopQueue = findViewById(R.id.settingsAct_switch_loopQueue);
        switch_previousRestartSongAfterThreshold = findViewById(R.id.settingsAct_switch_previousRestartSongAfterThreshold);
        switch_saveSongAndTime = findViewById(R.id.settingsAct_switch_saveSongAndTime);
    }

    private void initializeListeners()
    {
        switch_playNext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                onCheckedChangedSwitchPlayNext(isChecked);
            }
        });

        switch_playRandom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                onCheckedChangedSwitchPlayRandom(isChecked);
            }
        });

        switch_loopQueue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                onCheckedChangedSwitchLoopQueue(isChecked);
            }
        });

        switch_previousRestartSongAfterThreshold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                onCheckedChangedSwitchRestartSongAfterThreshold(isChecked);
            }
        });

        switch_saveSongAndTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                onCheckedChangedSwitchSaveSongAndTime(isChecked);
            }
        });
    }

    /**
     * Updates the in-memory flag first so playback follows the switch at once; apply() then writes
     * the preference in the background without blocking the UI thread. The four handlers below
     * follow the same pattern, each with its own key.
     */
    private void onCheckedChangedSwitchPlayNext(boolean isChecked)
    {
        songManager.setPlayNext(isChecked);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getResources().getString(R.string.saved_play_next_key), isChecked);
        editor.apply();
    }

    private void onCheckedChangedSwitchPlayRandom(boolean isChecked)
    {
        songManager.setPlayRandom(isChecked);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getResources().getString(R.string.saved_play_random_key), isChecked);
        editor.apply();
    }

    private void onCheckedChangedSwitchLoopQueue(boolean isChecked)
    {
        songManager.setLoopPlayQueue(isChecked);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getResources().getString(R.string.saved_loop_queue_key), isChecked);
        editor.apply();
    }

    private void onCheckedChangedSwitchRestartSongAfterThreshold(boolean isChecked)
    {
        songManager.setRestartCurrentSongAfterThreshold(isChecked);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getResources().getString(R.string.saved_restart_song_after_threshold_key), isChecked);
        editor.apply();
    }

    /**
     * MusicService.loadSongAndTime checks this flag when the service is created; with it off, the
     * saved song and time are not restored, although the service's onDestroy still writes them.
     */
    private void onCheckedChangedSwitchSaveSongAndTime(boolean isChecked)
    {
        songManager.setSaveSongAndTime(isChecked);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getResources().getString(R.string.saved_save_song_and_time_key), isChecked);
        editor.apply();
    }

    /**
     * Reads the flags from SongManager rather than from the preferences, so the switches show the
     * values playback is actually using.
     */
    private void loadSettingsToViews()
    {
        switch_playNext.setChecked(songManager.isPlayNext());
        switch_playRandom.setChecked(songManager.isPlayRandom());
        switch_loopQueue.setChecked(songManager.isLoopPlayQueue());
        switch_previousRestartSongAfterThreshold.setChecked(songManager.isRestartCurrentSongAfterThreshold());
        switch_saveSongAndTime.setChecked(songManager.isSaveSongAndTime());
    }
}
