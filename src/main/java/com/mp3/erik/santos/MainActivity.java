/*
 * Main screen of the music player: shows the song list and the transport buttons, and forwards
 * user actions to a bound MusicService, while a shared SongManager singleton supplies the song
 * list, the settings and the playback state shown on screen. onCreate loads the saved settings
 * into SongManager, wires up the views, loads a banner ad and an interstitial ad, and opens a
 * rating dialog. onStart binds to the service and onStop unbinds, and button clicks are dropped
 * unless the binding is live. While the activity is resumed, a Runnable on the main looper
 * re-reads SongManager every 50 ms to refresh the title, timers, seek bar, play button and
 * highlighted list row. Interstitials are shown from a single-thread timer every 150 seconds, and
 * a new one is requested each time one is dismissed.
 */
package com.mp3.erik.santos;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdActivity;
import com.facebook.ads.InterstitialAdListener;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
    private final String TAG = InterstitialAdActivity.class.getSimpleName();

    private AdView adView;
    private InterstitialAd interstitialAd;
    private final ScheduledExecutorService interstitialTimer = Executors.newSingleThreadScheduledExecutor();

    private RecyclerView recView_songList;
    private TextView text_songTitle, text_currentPos, text_duration;
    private ImageButton btn_fastRewind, btn_playOrPause, btn_fastForward, btn_previous, btn_next;
    private SeekBar seekBar_songDurationBar;
    private int newSeekBarProgress;

    private SongManager songManager;
    /**
     * The same list object that SongManager holds, handed to the adapter in initializeLayout, so
     * the adapter and SongManager read one list.
     */
    private final List<Song> songs;

    private MusicService musicService;
    /**
     * seekBarTracking is true while the user drags the seek bar, and it stops the periodic refresh
     * from overwriting the thumb or the position text.
     */
    private boolean boundToService, seekBarTracking;

    private Handler uiUpdateHandler;

    public MainActivity() {
        // Runs before onCreate; it reads only the singleton and does not touch any views.
        songManager = SongManager.getInstance();
        songs = songManager.getSongs();

        boundToService = false;
        seekBarTracking = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Settings are loaded first so SongManager holds them before the UI starts; views must be
        // found before the layout and listeners use them.
        loadSettings();
        initializeViews();
        initializeLayout();
        initializeListeners();

        // Created here because onResume posts to it, and onResume always runs after onCreate.
        uiUpdateHandler = new Handler(getMainLooper());

        //BANNER
        adView = new AdView(this, getString(R.string.ban_place_id), AdSize.BANNER_HEIGHT_50);
        // The R.id.adView element must be a LinearLayout, or this assignment throws.
        LinearLayout adContainer = findViewById(R.id.adView);
        adContainer.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Toast.makeText(MainActivity.this, "Error: " + adError.getErrorMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

        });
        adView.loadAd();

        //INTERSTITIAL
        interstitialAd = new InterstitialAd(this, getString(R.string.inters_place_id));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
                Log.e(TAG, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback

                Log.e(TAG, "Interstitial ad dismissed.");

                // Loads the next interstitial so the timer has one ready for its next run.
                createRequest();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d(TAG, "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d(TAG, "Interstitial ad impression logged!");
            }
        });


        // First load; the first timed show can happen 150 seconds after onCreate, and only if the
        // ad has finished loading by then.
        createRequest();


        // Show a loaded interstitial every 150 seconds
        interstitialTimer.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // The timer runs on its own thread, so the show call is moved to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                            interstitialAd.show();
                        }
                    }
                });
            }
        }, 150, 150, TimeUnit.SECONDS);

        //RATE THIS APP

        Drawable img =  getResources().getDrawable( R.drawable.icon );

        // Built and shown on every onCreate; the form listener ignores the submitted feedback
        // text.
        new RatingDialog.Builder(MainActivity.this)
                .icon(img) // android.graphics.drawable
                .session(7)
                .threshold(3)
                .title(getString(R.string.rate_title))
                .titleTextColor(R.color.black)
                .positiveButtonText(getString(R.string.rate_posi))
                .negativeButtonText(getString(R.string.rate_nega))
                .positiveButtonTextColor(R.color.black)
                .negativeButtonTextColor(R.color.black)
                .formTitle(getString(R.string.rate_fromtitle))
                .formHint(getString(R.string.rate_fromhint))
                .formSubmitText(getString(R.string.rate_submit))
                .formCancelText(getString(R.string.rate_cancel))
                .playstoreUrl("http://play.google.com/store/apps/details?id=" + getPackageName())
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                    }
                }).build().show();
    }




    /**
     * Public and shared by onCreate and the dismissal callback; each call starts a new load on the
     * same InterstitialAd.
     */
    public void createRequest() {
        interstitialAd.loadAd();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binding is asynchronous: boundToService becomes true only in onServiceConnected, so
        // clicks made before that are ignored.
        bindToMusicService();
        acquirePermission();
    }
    @Override
    protected void onPause() {
        super.onPause();

        // Stops the 50 ms refresh loop while the activity is not in the foreground.
        uiUpdateHandler.removeCallbacks(updateMusicDataPeriodically);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps exactly one pending copy of the loop, even if a copy was still
        // queued.
        uiUpdateHandler.removeCallbacks(updateMusicDataPeriodically);
        uiUpdateHandler.postDelayed(updateMusicDataPeriodically, 50);
    }
    @Override
    protected void onStop() {
        super.onStop();

        // Paired with the bind in onStart, so each visible period holds one binding.
        unbindFromMusicService();
    }


    @Override
    protected void onDestroy() {
        // The interstitial timer and the ad objects are released before the activity is torn down.
        interstitialTimer.shutdownNow();
        if (adView != null) {
            adView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Misc. methods
     **/

    /**
     * Loads the user-specified settings stored in SharedPreferences. */
    private void loadSettings() {
        // getBoolean returns the Constants default for any key that has never been saved, e.g. a
        // first launch gets play-next true and random false.
        SharedPreferences savedSettings =
                getSharedPreferences(getResources().getString(R.string.shared_preferences_name), Context.MODE_PRIVATE);

        songManager.setPlayNext(
                savedSettings.getBoolean(getResources().getString(R.string.saved_play_next_key), Constants.DEFAULT_SETTING_PLAY_NEXT));
        songManager.setPlayRandom(
                savedSettings.getBoolean(getResources().getString(R.string.saved_play_random_key), Constants.DEFAULT_SETTING_PLAY_RANDOM));
        songManager.setLoopPlayQueue(
                savedSettings.getBoolean(getResources().getString(R.string.saved_loop_queue_key), Constants.DEFAULT_SETTING_LOOP_QUEUE));
        songManager.setRestartCurrentSongAfterThreshold(
                savedSettings.getBoolean(getResources().getString(R.string.saved_restart_song_after_threshold_key), Constants.DEFAULT_SETTING_RESTART_CURRENT_SONG_AFTER_THRESHOLD));
        songManager.setSaveSongAndTime(
                savedSettings.getBoolean(getResources().getString(R.string.saved_save_song_and_time_key), Constants.DEFAULT_SETTING_SAVE_SONG_AND_TIME));
    }

    /**
     * Initialize views with their respective IDs. */
    private void initializeViews() {
        recView_songList = findViewById(R.id.mainAct_recView_songList);
        text_songTitle = findViewById(R.id.mainAct_text_songTitle);
        text_currentPos = findViewById(R.id.mainAct_text_currentPos);
        text_duration = findViewById(R.id.mainAct_text_duration);
        btn_fastRewind = findViewById(R.id.mainAct_btn_fastRewind);
        btn_fastForward = findViewById(R.id.mainAct_btn_fastForward);
        btn_playOrPause = findViewById(R.id.mainAct_btn_playOrPause);
        btn_previous = findViewById(R.id.mainAct_btn_previous);
        btn_next = findViewById(R.id.mainAct_btn_next);
        seekBar_songDurationBar = findViewById(R.id.mainAct_seekBar_songDurationBar);
    }

    /**
     * Loads all layout elements, e.g. Recycler views, etc. */
    private void initializeLayout() {
        // A vertical list whose adapter wraps the shared songs list.
        LinearLayoutManager mManager = new LinearLayoutManager(this);
        recView_songList.setLayoutManager(mManager);
        SongAdapter songAdapter = new SongAdapter(this, songs);
        recView_songList.setAdapter(songAdapter);
    }
    /**
     * Initialise listeners for the views. */
    private void initializeListeners() {
        // Listener for the "Rewind" button
        btn_fastRewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnFastRewindClick();
            }
        });
        // Listener for the "Play/Pause" button
        btn_playOrPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnPlayOrPauseClick();
            }
        });
        // Listener for the "Fast forward" button
        btn_fastForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnFastForwardClick();
            }
        });
        // Listener for the "Skip previous" button
        btn_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnPreviousClick();
            }
        });
        // Listener for the "Skip next" button
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnNextClick();
            }
        });
        // Listener for the seek bar
        seekBar_songDurationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Remember the latest progress; it is applied when tracking stops
                newSeekBarProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekBarTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only once the drag ends; seek bar progress uses the same units as
                // SongManager positions, because updateSeekbar sets it from
                // getCurrentSongCurrentPosition.
                songManager.changeCurrentSongPosition(newSeekBarProgress);
                // Cleared after the seek so the next refresh reads the new position instead of the
                // drag value.
                seekBarTracking = false;
            }
        });
    }

    /**
     * Binds to the service. */
    private void bindToMusicService() {
        // Bind to the current MusicService instance

        Intent musicServiceBindIntent = new Intent(this, MusicService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the result arrives later
        // through connectionMusicService.
        bindService(musicServiceBindIntent, connectionMusicService, Context.BIND_AUTO_CREATE);
    }
    /**
     * Unbinds from the service. */
    private void unbindFromMusicService() {
        unbindService(connectionMusicService);
        // Reset by hand because onServiceDisconnected is only called when the service connection
        // is lost, not after unbindService.
        boundToService = false;
    }
    /**
     * Requests read access to the external storage if it has not been granted yet.
     */
    private void acquirePermission() {
        // Check if the permission to read the external storage has been granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted, request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    Constants.MY_PERMISSIONS_READ_EXTERNAL_STORAGE);
        }
    }
    private void stopMusicService() {
        Intent serviceIntent = new Intent(this, MusicService.class);
        stopService(serviceIntent);
    }

    /**
     * Defines several onClick methods which specify the behaviour when the buttons are clicked. */
    private void onBtnFastRewindClick() {
        // Each button maps to one action code; the service decides what the code does.
        sendActionToMusicService(Constants.ACTION_FASTREWIND);
    }
    private void onBtnPlayOrPauseClick() {
        sendActionToMusicService(Constants.ACTION_PLAY_OR_PAUSE);
    }
    private void onBtnFastForwardClick() {
        sendActionToMusicService(Constants.ACTION_FASTFORWARD);
    }
    private void onBtnPreviousClick() {
        sendActionToMusicService(Constants.ACTION_PREVIOUS);
    }
    private void onBtnNextClick() {
        sendActionToMusicService(Constants.ACTION_NEXT);
    }
    /**
     * Wraps the code in an intent extra under the action key; without a live binding the click is
     * dropped.
     */
    public void sendActionToMusicService(int action) {
        if(boundToService) {

            Intent intent = new Intent(this, MusicService.class);
            intent.putExtra(Constants.ACTION_INTENT_IDENTIFIER, action);

            sendRequestToMusicService(intent);
        }
    }
    public void sendRequestToMusicService(Intent intent) {
        if(boundToService) {
            // Calls the service object directly through the binder reference instead of delivering
            // the intent with startService.
            musicService.handleRequest(intent);
        }
    }

    /**Options Menu methods */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu resources are inflated into the same menu, so their items appear together.
        MenuInflater menu_xml = getMenuInflater();
        menu_xml.inflate(R.menu.menu_share, menu);
        menu_xml.inflate(R.menu.menu_settings, menu);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_share:
                Intent intent_share = new Intent(Intent.ACTION_SEND);
                intent_share.setType("text/plain");
                String shareBody = getString(R.string.share_body);
                String shareSub = getString(R.string.share_sub);
                intent_share.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                String link = "http://play.google.com/store/apps/details?id=" + getPackageName();
                intent_share.putExtra(Intent.EXTRA_TEXT, shareBody + link);
                startActivity(Intent.createChooser(intent_share, getString(R.string.title_share)));
                // Share falls through to the superclass result, while settings reports the event
                // as handled.
                break;

            case R.id.menu_main_settings:
                onSettingsOptionClick();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    private void onSettingsOptionClick() {
        Intent settingsActivityIntent = new Intent(this, SettingsActivity.class);

        startActivity(settingsActivityIntent);
    }

    /**
     * Updates the user interface. */
    private void updateTitle() {
        // With no current song the title is cleared; otherwise it reads "author : title".
        Song song = songManager.getCurrentSong();

        if(song == null) {
            text_songTitle.setText("");
        } else {
            String songAuthor = songManager.getCurrentSongAuthor();
            String songTitle =  songManager.getCurrentSongTitle();
            text_songTitle.setText(String.format("%s : %s", songAuthor, songTitle));
        }
    }
    private void updateTimers() {
        String duration = songManager.getCurrentSongDurationAsTime();
        // A null duration, meaning no song data, falls back to the durationTime string resource.
        duration = duration == null ? getResources().getString(R.string.durationTime) : duration;
        text_duration.setText(duration);

        String currentPosition;
        // While dragging, the label follows the thumb: e.g. progress 65000 is formatted by
        // Song.convertDurationToTimeFormat instead of the playback position.
        if(!seekBarTracking) {
            currentPosition = songManager.getCurrentSongCurrentPositionAsTime();
            currentPosition = currentPosition == null ?
                    getResources().getString(R.string.durationTime) : currentPosition;
        }
        else {
            currentPosition = Song.convertDurationToTimeFormat(newSeekBarProgress);
        }
        text_currentPos.setText(currentPosition);
    }
    private void updateSeekbar() {
        // Skipped during a drag so the thumb stays under the user's finger.
        if(!seekBarTracking) {
            final int currentPosition = songManager.getCurrentSongCurrentPosition();
            final int totalDuration = songManager.getCurrentSongDuration();

            seekBar_songDurationBar.setProgress(currentPosition);
            seekBar_songDurationBar.setMax(totalDuration);
        }
    }
    private void updateButtons() {
        if(songManager.isPlaying()) {
            btn_playOrPause.setImageResource(R.drawable.btn_pause);
        } else {
            btn_playOrPause.setImageResource(R.drawable.btn_play);
        }
    }
    private void updateSongList() {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out or for
        // positions such as -1, so both holders are checked before use.
        SongAdapter.ViewHolder vhPrevious = (SongAdapter.ViewHolder) recView_songList.findViewHolderForAdapterPosition(songManager.getPreviousSongPosition());
        SongAdapter.ViewHolder vhCurrent = (SongAdapter.ViewHolder) recView_songList.findViewHolderForAdapterPosition(songManager.getCurrentSongPositionInList());

        if (vhPrevious != null) {
            // The previous row is reset to the normal list colour and the current row gets the
            // selection colour; repeating this every 50 ms keeps the highlight on the current row
            // as the list scrolls.
            vhPrevious.layout.setBackgroundColor(getResources().getColor(R.color.colorListSongs));
        }
        if (vhCurrent != null) {
            vhCurrent.layout.setBackgroundColor(getResources().getColor(R.color.colorItemSelect));

            songManager.isPlaying();
        }
    }

    /**
     * Sends play-or-pause together with the tapped row's adapter position, so the service knows
     * which song the tap targets.
     */
    public void onButtonPlayOrPauseInSongListClick(SongAdapter.ViewHolder vh) {
        int selectedSongPosition = vh.getAdapterPosition();

        Intent intent = new Intent(this, MusicService.class);
        intent.putExtra(Constants.ACTION_INTENT_IDENTIFIER, Constants.ACTION_PLAY_OR_PAUSE);
        intent.putExtra(Constants.SONGPOSITION_INTENT_IDENTIFIER, selectedSongPosition);

        // Both branches send the same intent; the service compares the position with the current
        // song.
        if (selectedSongPosition == songManager.getCurrentSongPositionInList()) {
            sendRequestToMusicService(intent);
            songManager.isPlaying();
        } else {

            sendRequestToMusicService(intent);
        }
    }

    /**
     *  Handlers for objects */
    private Runnable updateMusicDataPeriodically = new Runnable() {
        @Override
        public void run() {
            updateTitle();
            updateTimers();
            updateSeekbar();
            updateButtons();
            updateSongList();

            // Re-posts itself, and the loop runs until onPause removes it.
            uiUpdateHandler.postDelayed(this, 50);
        }
    };
    /**
     *  Connections between the service and activity *
     */
    private ServiceConnection connectionMusicService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to the service's LocalBinder, which works only while the service
            // runs in this process.
            MusicService.LocalBinder binder = (MusicService.LocalBinder) iBinder;
            musicService = binder.getService();
            boundToService = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the flag when the service connection is lost; the musicService reference
            // stays set, but sends check the flag first.
            boundToService = false;
        }
    };

}
