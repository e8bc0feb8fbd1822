package com.mp3.erik.santos;

import android.app.Application;
import android.content.Intent;

/**
 * Starts MusicService when the process starts, independently of any activity binding.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        startMusicService();
    }
    private void startMusicService() {
        Intent intent = new Intent(this, MusicService.class);

        // A started service keeps running after MainActivity unbinds in onStop.
        intent.putExtra(Constants.ACTION_INTENT_IDENTIFIER, Constants.ACTION_START_FOREGROUND_SERVICE);
        startService(intent);
    }
}
