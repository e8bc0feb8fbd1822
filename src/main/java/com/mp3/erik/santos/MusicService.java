package com.mp3.erik.santos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

/**
 * Started and bound service that plays through the SongManager singleton and keeps a media-style
 * notification in the foreground. Requests carry an int "action" extra: 1 rewind, 2 previous, 3
 * next, 4 play or pause, 5 fast forward, 6 start foreground, 7 pause, and 0 means no action.
 */
public class MusicService extends Service
{
    //contains access to the public functions of the service
    private IBinder binder = new LocalBinder();
    private SongManager songManager;
    private SharedPreferences sharedPreferences;

    //information related to the notification
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private Notification notification;
    private final String notificationChannelName = "defaultChannelName";
    private final String notificationChannelId = "defaultChannelId";

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        songManager = SongManager.getInstance();
        sharedPreferences = getSharedPreferences(getResources().getString(R.string.shared_preferences_name), Context.MODE_PRIVATE);
        // The saved song is a position in the song list, so the list is filled before
        // loadSongAndTime restores it.
        SongManager.getInstance().populateSongs(this, false);
        loadSongAndTime();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saving happens before release so that the position is read while the player still
        // exists.
        saveSongAndTime();
        songManager.release();
    }

    private void loadSongAndTime()
    {
        // Restoring only happens when the setting is on. A missing key yields -1, which is passed
        // to SongManager unchanged.
        if(songManager.isSaveSongAndTime())
        {
            // The song is selected before seeking, so the saved time applies to the restored song.
            songManager.setCurrentSong(
                    sharedPreferences.getInt(
                            getResources().getString(R.string.saved_song_position_in_list_key),
                            Constants.DEFAULT_SONG_POSITION_IN_LIST));
            songManager.changeCurrentSongPosition(
                    sharedPreferences.getInt(
                            getResources().getString(R.string.saved_song_current_position_key),
                            Constants.DEFAULT_SONG_CURRENT_POSITION));
        }
    }

    private void saveSongAndTime()
    {
        // Both values are always written, even when the restore setting is off. apply() updates
        // memory at once and writes to disk in the background.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(
                getResources().getString(R.string.saved_song_position_in_list_key),
                songManager.getCurrentSongPositionInList());
        editor.putInt(
                getResources().getString(R.string.saved_song_current_position_key),
                songManager.getCurrentSongCurrentPosition());
        editor.apply();
    }

    //every action that requires from the service is going here
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        //gets the action from the intent
        int action = getActionFromIntent(intent);

        //if we have an action (i.e. do not have an empty intent)
        if (action != Constants.ACTION_NULL) {
            //if the action is to start the service in foreground
            if (action == Constants.ACTION_START_FOREGROUND_SERVICE) {
                startForegroundService();
            } else if (action == Constants.ACTION_STOP_FOREGROUND_SERVICE) {
                stopForegroundService(startId);
            }
            //if we have a different action, we handle it
            else
            {
                // The song position defaults to -1 when the extra is absent. Only play or pause
                // makes use of it.
                int songPositionInList = intent.getIntExtra(Constants.SONGPOSITION_INTENT_IDENTIFIER, Constants.DEFAULT_SONG_POSITION_IN_LIST);
                handleAction(action, songPositionInList);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it, so no
        // replayed null intent arrives here.
        return START_NOT_STICKY;
    }

    /**
     * Check what action we have to handle
     * if the action is a playOrPause action, then after handling it we update the notification UI
     * if not, we update the notification UI after handling it so that if a song skip happens, the notification shows the new current song
     * @param action Action drawn from the intent
     */
    private void handleAction(int action, int songPositionInList)
    {
        //if the action is to fast rewind
        if (action == Constants.ACTION_FASTREWIND) {
            songManager.fastRewind();
        }
        //if it's a button to go back
        else if (action == Constants.ACTION_PREVIOUS)  {
            songManager.playPreviousSongOrRestartCurrent();
        }
        //if it's a next button
        else if (action == Constants.ACTION_NEXT) {
            songManager.playNextSong();
        }
        //if it's a play or pause button
        else if (action == Constants.ACTION_PLAY_OR_PAUSE) {
            // The order matters here: updateNotification calls startForeground. Calling it after
            // stopForeground would put the service back in the foreground.
            songManager.playOrPause(songPositionInList);
            updateNotification();   //we update the notification then
            //if the song is not playing anymore, we remove the foreground
            if (!songManager.isPlaying()) {
                // Passing false keeps the notification on screen, now with the play icon, while
                // the service leaves the foreground.
                stopForeground(false);
            }
        }
        //if it's a fast forward button
        else if (action == Constants.ACTION_FASTFORWARD) {
            songManager.fastForward();
        }
        //if we did not update the notification inside an if, we update it here
        //(except when it's a playOrPause action because of the update order)
        if (action != Constants.ACTION_PLAY_OR_PAUSE) {
            updateNotification();
        }
    }

    /**
     * startForegroundService rebuilds the notification with a fresh builder. Posting again under
     * id 101 replaces the shown notification instead of adding a second one. Before the first
     * startForegroundService there is no builder yet.
     */
    public void updateNotification()
    {
        if (builder != null) {
            notification = buildNotification();
        }
        startForegroundService();
    }

    /**
     * This is the entry point for bound clients. Actions 0, 6 and 7 are not special-cased here, so
     * they only refresh the notification.
     */
    public void handleRequest(Intent intent)
    {
        int action = getActionFromIntent(intent);
        int songPositionInList = intent.getIntExtra(Constants.SONGPOSITION_INTENT_IDENTIFIER, Constants.DEFAULT_SONG_POSITION_IN_LIST);
        handleAction(action, songPositionInList);
    }

    /**
     * Gets the action from the extras of the intent
     * @return the action contained in the extras, or default value if the intent is empty
     */
    public int getActionFromIntent(Intent intent)
    {
        //checks the extras of the intent (if it's empty, returns the default value)
        int action = Constants.ACTION_NULL;
        // A null intent, or one without the extra, gives 0.
        if (intent != null) {
            action = intent.getIntExtra(Constants.ACTION_INTENT_IDENTIFIER, Constants.ACTION_NULL);
        }
        return action;
    }

    /**
     * Starts the service as a foreground service
     */
    private void startForegroundService()
    {
        //creates notification differently according to the OS version (different ways for less than API 26 and API 26 and more)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel is registered again on every build. Creating a channel with an existing
            // id does not change its importance or lights.
            notification = buildNotificationForApi26OrMore();
        }
        else
        {
            // Below API 26, NotificationCompat ignores the channel id given to the builder.
            notification = buildNotificationForLowerApiThan26();
        }

        //makes the service running in the foreground
        startForeground(Constants.FOREGROUND_SERVICE_ID, notification);
    }

    /**
     * Pauses the current song
     * @param startId Id of this start command
     */
    private void stopForegroundService(int startId)
    {
        //pause the song
        songManager.pause();
    }

    /**
     * Builds a notification for Android versions lower than API 26
     * @return The built notification for Android versions lower than API 26
     */
    private Notification buildNotificationForLowerApiThan26()
    {
        //create a notification builder directly with no channel
        builder = new NotificationCompat.Builder(this, "default");
        return buildNotification();
    }

    /**
     * Builds a notification for Android versions API 26 and superior
     * @return The built notification for Android versions API 26 and superior
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification buildNotificationForApi26OrMore()
    {
        //creates the notification channel and its builder
        createNotificationChannel();
        builder = new NotificationCompat.Builder(this, notificationChannelId);
        return buildNotification();
    }

    /**
     * Builds a notification by collecting necessary information and building it and returning the result
     * @return The built notification containing all its information (information built by this app, not parameters part of it such as importance or starting intent)
     */
    private Notification buildNotification()
    {
        return buildNotificationWithCorrectData(
                songManager.getCurrentSongTitle(),
                songManager.getCurrentSongAuthor(),
                songManager.isPlaying()
        );
    }

    /**
     * Builds the notification by adding to the builder all the data
     * @param songTitle Title of the song
     * @param songAuthor Author of the song
     * @param isPlaying Is song playing or not
     * @return Built Notification
     */
    private Notification buildNotificationWithCorrectData(String songTitle, String songAuthor, boolean isPlaying)
    {
        //gets the pending intents for the notification
        PendingIntent pendingIntentForCreatingNotification = getPendingIntentForCreatingNotification();
        // Each button uses its own request code (89, 90, 91). PendingIntents whose intents differ
        // only in extras and share a request code would collapse into one, and every button would
        // send the same action.
        PendingIntent pendingIntentForPreviousButton = getPreviousButtonPendingIntent();
        PendingIntent pendingIntentForPlayOrPauseButton = getPlayOrPauseButtonPendingIntent();
        PendingIntent pendingIntentForNextButton = getNextButtonPendingIntent();
        int iconResourcePlayOrPause;
        String labelPlayOrPause;
        // The icon and label reflect the state at build time, so the notification has to be
        // rebuilt after every toggle.
        if(isPlaying)
        {
            iconResourcePlayOrPause = R.drawable.btn_pause;
            labelPlayOrPause = getResources().getString(R.string.pause);
        }
        else    //else, icon is play and label is play (for button)
        {
            iconResourcePlayOrPause = R.drawable.btn_play;
            labelPlayOrPause = getResources().getString(R.string.play);
        }
        //builds the correct notification
        Notification notification = builder
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_launcher_notification)
                .setContentTitle(songTitle)
                .setContentText(songAuthor)
                .setContentIntent(pendingIntentForCreatingNotification)
                .setDeleteIntent(getDeletePendingIntent())
                .setShowWhen(false)
                .addAction(R.drawable.btn_previous, getResources().getString(R.string.previous), pendingIntentForPreviousButton)
                .addAction(iconResourcePlayOrPause, labelPlayOrPause, pendingIntentForPlayOrPauseButton)
                .addAction(R.drawable.btn_next, getResources().getString(R.string.next), pendingIntentForNextButton)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2))
                .build();
        //returns the result
        return notification;
    }

    /**
     * Returns PendingIntent for deleting service notification
     * @return PendingIntent for deleting service notification
     */
    private PendingIntent getDeletePendingIntent()
    {
        Intent intent = new Intent(this, MusicService.class);
        intent.putExtra(Constants.ACTION_INTENT_IDENTIFIER, Constants.ACTION_STOP_FOREGROUND_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, 88, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

    /**
     * Returns PendingIntent for previous button of notification
     * @return PendingIntent for previous button of notification
     */
    private PendingIntent getPreviousButtonPendingIntent()
    {
        Intent intent = new Intent(this, MusicService.class);
        intent.putExtra(Constants.ACTION_INTENT_IDENTIFIER, Constants.ACTION_PREVIOUS);
        PendingIntent pendingIntent = PendingIntent.getService(this, 89, intent, 0);
        return pendingIntent;
    }

    /**
     * Returns PendingIntent for play or pause button of notification
     * @return PendingIntent for play or pause button of notification
     */
    private PendingIntent getPlayOrPauseButtonPendingIntent()
    {
        Intent intent = new Intent(this, MusicService.class);
        intent.putExtra(Constants.ACTION_INTENT_IDENTIFIER, Constants.ACTION_PLAY_OR_PAUSE);
        PendingIntent pendingIntent = PendingIntent.getService(this, 90, intent, 0);
        return pendingIntent;
    }

    /**
     * Returns PendingIntent for next button of notification
     * @return PendingIntent for next button of notification
     */
    private PendingIntent getNextButtonPendingIntent()
    {
        Intent intent = new Intent(this, MusicService.class);
        intent.putExtra(Constants.ACTION_INTENT_IDENTIFIER, Constants.ACTION_NEXT);
        PendingIntent pendingIntent = PendingIntent.getService(this, 91, intent, 0);
        return pendingIntent;
    }

    /**
     * Creates and sets the notification channel that will be used to deliver the notification
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel()
    {
        NotificationChannel channel = new NotificationChannel(notificationChannelId, notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getNotificationManager().createNotificationChannel(channel);
    }

    /**
     * Returns the notification manager and if it does not exists, create it
     * @return Notification Manager
     */
    private NotificationManager getNotificationManager()
    {
        // The manager is fetched once and then cached.
        if(notificationManager == null)
        {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Returns the PendingIntent used when creating the notification, when building a notification
     * @return PendingIntent used when building a notification
     */
    private PendingIntent getPendingIntentForCreatingNotification()
    {
        //creates pending intent
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // ACTION_MAIN with CATEGORY_LAUNCHER matches the launcher's intent, so tapping the
        // notification brings the app's existing task forward.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    //what is returned to clients of the service in order to use its functions
    public class LocalBinder extends Binder
    {
        /**
         * This hands bound clients the running instance itself, so it only works for clients in
         * the same process.
         */
        MusicService getService()
        {
            return MusicService.this;
        }
    }
}
