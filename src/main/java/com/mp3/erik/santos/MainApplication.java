package com.mp3.erik.santos;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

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

        // A started service keeps running after MainActivity unbinds in onStop. From Android 8 a
        // process started in the background may only start a foreground service, which action 6
        // puts in the foreground.
        intent.putExtra(Constants.ACTION_INTENT_IDENTIFIER, Constants.ACTION_START_FOREGROUND_SERVICE);
        ContextCompat.startForegroundService(this, intent);
    }
}
