package com.AllaVex;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen for one playlist: a list of tracks plus play, pause, previous, next, shuffle and repeat
 * controls. It binds to AudioService while visible and listens for broadcasts from the audio
 * service, the ringtone service and the playlist manager.
 */
public class Audio471000 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuProvider {
    private static boolean defaultFlag = true;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Reference to the local broadcast manager instance so we don't have to get it each time
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Our receivers for the audio service, the ringtone service and the playlist manager
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Whether the first track should be played once the service and playlist are ready
     */
    private boolean pendingAutoPlay;

    /**
     * Whether the activity instance is being retained across a configuration change
     */
    private boolean retainingInstance;

    /**
     * Our recycler view and related stuff
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton, pauseButton;
    private TextView totalTimeTextView, currentTimeTextView, titleTextView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    private boolean needRefreshAction;

    /**
     * Our view and related stuff for viewing track info
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    InfoFetchTask infoTask;
    volatile String lastBadUri;

    /**
     * Our cache status task
     */
    private PlaylistSyncTask cacheTask;
    private boolean playlistExpandable;

    boolean showingTrackInfo;

    /**
     * Our connection to the audio service
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    /**
     * The playback source from the podcast preferences
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    int stationId = -1;

    /**
     * Our connection to the audio cache service
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private CacheLoader loadTask;

    /**
     * The pending permission request and the list position it applies to
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Whether we'll allow the user to set ringtones, etc.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Whether we allow sharing through the options menu
     */
    private boolean shareMenuEnabled = true;

    /**
     * Whether the blinking current time indicator is visible
     */
    private boolean blinkVisible = false;

    /**
     * Handler for posting work to the UI thread
     */
    private final Handler handler = new Handler();

    /**
     * Toast reused for short notices
     */
    private Toast toast = null;

    private String trackTitle;

    /**
     * The index of the track requested for autoplay, or -1 if none
     */
    private int autoPlayTrackIndex = -1;

    private Playlist playlist;

    /**
     * The colors to use for the controls in the toolbar
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * The swatch color to match the background
     */
    private int swatchColor;

    /**
     * The display rotation when the activity was created
     */
    private int lastRotationIndex = -1;

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Analytics helper method
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio471000_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    /**
     * Called when the activity is being created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize our local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle( R.string.Audio471000_activity_title );

        ViewStub musicControls = (ViewStub) findViewById( R.id.music_controls );
        if (musicControls != null) {
            musicControls.setLayoutResource( R.layout.music_controls );
            musicControls.setInflatedId( View.NO_ID );
            if (musicControls.inflate() == null) {
                musicControls.setVisibility( View.GONE );
            }
        }

        // Wire up click handlers
        if (playButton == null) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if (playButton != null) {
            playButton.setOnClickListener( this );
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if (prevButton != null) {
            prevButton.setOnClickListener( this );
        }

        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if (nextButton != null) {
            nextButton.setOnClickListener( this );
        }

        ImageButton shuffleToggle = (ImageButton) findViewById( R.id.indicator_shuffle );
        if (shuffleToggle != null) {
            shuffleToggle.setOnClickListener( this );
        }

        ImageButton repeatToggle = (ImageButton) findViewById( R.id.indicator_repeat );
        if (repeatToggle != null) {
            repeatToggle.setOnClickListener( this );
        }

        // Set up our recycler view
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize(true);

        // Layout manager is required
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station id is looked up only once per instance. It stays -1 until then.
        if (stationId == -1) {
            stationId = AppDisplayHelper.getDisplayId(this);
        }

        // Restore saved state; remember whether track info was showing or being fetched
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Track info counts as being restored when it was showing, or when a fetch was in
            // flight (a saved GettingTrackInfo item).
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle( trackTitle );
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // We may also be passed inputs via the intent extras
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay was requested. Any index of 0 or above is played once the
            // service and the list are both ready.
            autoPlayTrackIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        pendingAutoPlay = false;

        // If the manager is already loading or expanding on a recreate, no second request is
        // started here. The result arrives through PlaylistManagerReceiver, which is registered in
        // onStart. A fresh start always loads, since a status left by an ended process is never
        // finished.
        if (savedInstanceState == null || !Audio471000_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio471000_track_types,
                    R.array.Audio471000_track_files );

            // An expandable playlist is loaded through the playlist manager
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load or expand the playlist
                loadPlaylist( (!showingTrackInfo && !restoringTrackInfo)? DateUtils.DAY_IN_MILLIS : 0L );
            } else {

                // Build our playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.path = "Audio471000/playlist_900202_245788_471000";
                builder = builder.addTracks( this,
                        R.array.Audio471000_track_files,
                        R.array.Audio471000_track_titles,
                        R.array.Audio471000_track_descriptions,
                        R.array.Audio471000_track_types );
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();

                // Populate our list manually
                populateList();
            }
        } else {
            // The expandable flags are only recomputed on a fresh start. After a restore, the
            // values read from the bundle above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audio471000_track_types,
                        R.array.Audio471000_track_files );
                needRefreshAction = playlistExpandable;
            }

            // The spinner may not have a menu item yet. showRefreshProgress then sets
            // startProgressWhenReady, and onCreateOptionsMenu picks that up.
            if (Audio471000_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Use the volume keys to control music
        setVolumeControlStream( android.media.AudioManager.STREAM_MUSIC );

        LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdLoader.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            lastRotationIndex = disp.getRotation();
        }

        // Apply the theme's colors to the controls
        applyToolbarColors( -1 );
    }

    /**
     * Applies colors to the toolbar and other controls.
     * @param color The preferred color for active items, or -1 to use the theme's
     */
    private void applyToolbarColors(int color) {

        // If we have an unknown active color, use the theme's instead
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        // There is no inactive color, so we derive it
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Pause / play
        ImageView playIcon = (ImageView) findViewById( R.id.play );
        if (playIcon != null) {
            playIcon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView pauseIcon = (ImageView) findViewById( R.id.pause );
        if (pauseIcon != null) {
            pauseIcon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        // Text
        TextView titleText = (TextView) findViewById( R.id.track_title );
        if (titleText != null) {
            titleText.setTextColor( activeColor );
        }

        TextView timeText = (TextView) findViewById( R.id.time_current );
        if (timeText != null) {
            timeText.setTextColor( activeColor );
        }

        ImageView prevIcon = (ImageView) findViewById( R.id.prev );
        if (prevIcon != null) {
            prevIcon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView nextIcon = (ImageView) findViewById( R.id.next );
        if (nextIcon != null) {
            nextIcon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView shuffleIcon = (ImageView) findViewById( R.id.indicator_shuffle );
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView repeatIcon = (ImageView) findViewById( R.id.indicator_repeat );
        if (repeatIcon != null) {
            repeatIcon.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        TextView totalText = (TextView) findViewById( R.id.time_total );
        if (totalText != null) {
            totalText.setTextColor( activeColor );
        }
    }

    /**
     * Applies the toolbar swatch to the music controls.
     * @param foregroundColor The background color for the controls, or -1
     * @param controlsColor The color for the controls
     */
    @Override
    protected void onToolbarSwatchReady(final int foregroundColor, final int controlsColor) {
        if (foregroundColor != -1) {
            swatchColor = foregroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
            if (musicControls != null) {
                musicControls.setBackgroundColor( swatchColor );
            }
        }
        applyToolbarColors( controlsColor );
    }

    @Override
    protected boolean isDetailActivity() {

        // This isn't a detail activity
        return false;
    }

    /**
     * Returns the name used for audio events
     * @return The name to use
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called when activity is about to become visible
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType( this );

        // Bind to the audio service if we aren't bound or binding already
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent audioIntent = new Intent("com.AllaVex.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.AllaVex.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Register our audio service broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.AllaVex.broadcast.STATE_CHANGED" );
            filter.addAction( "com.AllaVex.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.AllaVex.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.AllaVex.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.AllaVex.broadcast.ERROR" );
            filter.addCategory( android.content.Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        // Register our set ringtone broadcast receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.AllaVex.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.AllaVex.SetRingtoneService.ERROR" );
            filter.addCategory( android.content.Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
            }
        }

        // Register our playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.AllaVex.Audio471000.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.AllaVex.Audio471000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.AllaVex.Audio471000.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.AllaVex.Audio471000.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.AllaVex.Audio471000.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( android.content.Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }

        // We may have already been bound so we'll still need to update the UI now
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {

        // Call base class
        super.onRestart();

        // Do nothing if the playlist is not expandable
        if (playlistExpandable) {

            // Reload for new ad
            AdLoader.refresh();

            LoadStatus status = Audio471000_PlaylistManager.getStatus( this );
            if (status == LoadStatus.EXPANDED) {

                // Re-expand the playlist
                expandPlaylist();

            } else if (status == LoadStatus.SAVED) {

                // Reload the saved playlist
                loadPlaylist( DateUtils.DAY_IN_MILLIS );
            }
        }
    }

    @Override
    protected void onResume() {

        // Call base class
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        // Call base class
        super.onBackPressed();
    }

    /**
     * Called when activity is about to lose focus
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Write the current state of the screen and playlist to preferences
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {

        // Load our ad
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdLoader.loadContentAd(this, adLayout);
    }

    /**
     * Called when activity is no longer visible
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopTimeBlink();

        // Be sure to save the playlist on clean exit
        if (playlistExpandable && !Audio471000_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel our cache task if it's running
        if (cacheTask != null) {
            // cancel(true) lets doInBackground stop early, because its loops check isCancelled.
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // Release our connection to the audio service
        if (serviceBound || bindingPending) {
            // A bind that is still pending is released as well.
            unbindService( audioConnection );
            serviceBound = false;
            bindingPending = false;
        }

        // Unregister our audio service broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        // Unregister our set ringtone broadcast receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        // Unregister our playlist manager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next refresh look them up again. A null titleTextView
        // also makes refreshPlayerState take the title from the service.
        titleTextView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Called when activity is no longer running
     */
    @Override
    protected void onDestroy() {

        // No longer fetching track info
        if (infoTask != null) {
            infoTask.cancel( true );
            infoTask = null;
        }
        trackInfoItem = null;

        // Release reference to service
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This is set only when the instance is retained across a configuration change. onPause
        // resets it to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the activity's state.
     * @param savedInstanceState A bundle to put values into
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the track info being retrieved
        if (trackInfoItem != null) {
            // A non-null item means a metadata fetch was in progress. onCreate treats its presence
            // as restoring track info.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUri);

        // If we have a dialog visible, save its state
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if (scrollView != null) {
                // The scroll offset is read from the live dialog only while it is showing.
                // Otherwise the last stored value is saved.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", trackTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expands the playlist in the background
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.AllaVex.Audio471000.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio471000_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.path = "Audio471000/playlist_900202_245788_471000";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The manager reads the empty template through the static current playlist. The intent
        // carries only resource ids and options.
        Audio471000_PlaylistManager.setCurrentPlaylist( builder.build() );

        playlistIntent.putExtra( "com.AllaVex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio471000_track_files );

        playlistIntent.putExtra( "com.AllaVex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio471000_track_titles );

        playlistIntent.putExtra( "com.AllaVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio471000_track_descriptions );

        playlistIntent.putExtra( "com.AllaVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio471000_track_types );

        playlistIntent.putExtra( "com.AllaVex.PlaylistManager.extra.FILENAME",
                "Audio471000_playlist.json" );

        // The manager writes the file itself after expanding, so onStop does not need to save
        // while that is under way.
        playlistIntent.putExtra( "com.AllaVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( playlistIntent );

        showRefreshProgress();
    }

    /**
     * Populates our list.
     */
    private void populateList() {

        if (recyclerView != null) {

            // Get the existing adapter; if we don't have one, we'll create one
            if (recyclerView.getAdapter() == null) {
                // The adapter is created once. Later loads only swap the playlist, so the adapter
                // keeps its listeners.
                recyclerView.setAdapter( new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio471000 ) );
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist( playlist );
                }
            }

            // Restore our scroll position in the list, if we can
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The default of 0 scrolls to the top when no position has been saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition( listIndex );
                }
            }

            // Start playback if requested and the service isn't busy with our playlist
            if (playlist != null && audioService != null) {
                // Autoplay runs only when the service is stopped, or is paused on a different
                // playlist. A track the user paused in this playlist is not replaced.
                if (autoPlayTrackIndex >= 0) {
                    boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack( autoPlayTrackIndex );
                    }
                    // The index is cleared whether or not a track was played, so an autoplay
                    // request fires at most once.
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack( 0 );
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * Called when the user clicks an item in the list.
     * @param position The position within the list
     */
    @Override
    public final void onItemClick(int position) {

        // Position must be in range
        if (position < 0) {
            return;
        }

        // Respond to user request to play the item
        playTrack( position );

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at the given position
     * @param position Index of the track to play in the playlist.
     */
    private void playTrack(int position) {

        // Advance to the track indicated by the position
        if (playlist != null) {
            // The playlist's current index moves even when nothing ends up playing.
            playlist.setCurrentIndex( position );
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playingItem = (adapter != null)? adapter.getItem( position ) : null;
        // Playback needs both the item and a bound service. Without the service the click only
        // moves the current index.
        if (playingItem != null && audioService != null) {

            audioService.setPlaylist( playlist );
            audioService.retryCount = 0;
            // Auto-resume is switched off for tracks the user starts.
            audioService.setAutoPlay( false );

            // We'll use this intent for starting and, if needed, binding the service
            final Intent playIntent = new Intent( audioService.getPlayAction(),
                    null, this, audioService.getClass() );
            playIntent.putExtra( "com.AllaVex.extra.TRACK_INDEX", position );
            startService( playIntent );
            // Clearing the view forces the next refresh to replace the title with the service's
            // now-playing text.
            titleTextView = null;

            // When the service is not bound, it is bound with the same intent. The UI is then
            // refreshed in onServiceConnected rather than here.
            if (!serviceBound) {
                bindingPending = true;
                bindService( playIntent, audioConnection, BIND_AUTO_CREATE );
                return;
            }

            refreshPlayerState( );
        }
    }

    /**
     * Returns a shared preferences object
     * @return the shared preferences
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences( "com.AllaVex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the repeat mode on the service and the playlist.
     * Also saves the mode to preferences and displays the specified notice, if any.
     * @param repeatMode The desired repeat mode.
     * @param notice The notice to display.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String notice ) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon( repeatMode );

        // Save our preference
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                // commit writes synchronously, so the mode has been stored before getRepeatMode
                // reads it again.
                editor.commit();
            }
        }

        // If we were provided a notice then show it
        if (notice != null && notice.length() > 0) {
            showToast( notice );
        }
    }

    /**
     * Sets the playlist shuffle mode on our playlist and the service's playlist.
     * Also saves the shuffle mode to preferences and displays the specified notice, if any.
     * @param shuffleMode The desired shuffle mode.
     * @param notice The notice to display.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String notice) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only switching to SHUFFLE reorders the list. Switching back to SEQUENTIAL just
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // Redraw the rows in the new order, so a tap plays the track its row shows
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }

        // Shuffle the service's playlist unless it already has our order
        Playlist serverPlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (serverPlaylist != null) {
            serverPlaylist.shuffleMode = shuffleMode;
            // The service's list is not reshuffled when it already has the same order as ours. It
            // is reshuffled when our playlist is missing.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && ((playlist != null)? !serverPlaylist.hasSameOrder( playlist ) : true)) {
                serverPlaylist.shuffle();
            }
        }

        // Update the shuffle icon
        updateShuffleIcon( shuffleMode );

        // Save our preference
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        // If we were provided a notice then show it
        if (notice != null && notice.length() > 0) {
            showToast( notice );
        }
    }

    /**
     * Returns the repeat mode from our saved preferences.
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Check our saved preference
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            // The default is OFF when the key is absent. valueOf throws IllegalArgumentException
            // for a stored name that is not a RepeatMode constant. When prefs exists the result is
            // never null, so the fallback below runs only without preferences.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name()) );
        }

        // Without preferences, use the playlist's or the service's repeat mode
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the playlist shuffle mode from our saved preferences.
     * @return The playlist shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Check our saved preference
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            // The default is SEQUENTIAL when the key is absent. As with the repeat mode, an
            // unknown stored name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()) );
        }

        // Without preferences, use the playlist's or the service's shuffle mode
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes the current state of the screen and playlist to preferences
     */
    private void savePlaybackState() {
        if (layoutManager != null) {

            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible. That
            // case is stored as 0.
            int listIndex = (firstItem != -1)? firstItem : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    // Save our scroll position in the list
                    editor.putInt( "listIndex", listIndex );

                    // Save the playlist's state and current track
                    if (playlist != null) {
                        // The player state is stored by enum name, so renaming a PlayerState
                        // constant makes older saved values unreadable.
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    // Commit all our changes
                    editor.commit();
                }
            }
        }
    }

    /**
     * Initializes the contents of the Activity's standard options menu.
     * @param menu The options menu in which you place your items.
     * @return Return true to display the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu);

        // If the share menu is enabled then always show the share action
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem( R.id.share );
            if (share != null) {
                share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if (share != null) {
                    share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    share.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // The refresh action exists only for expandable playlists. refreshMenuItem is kept so the
        // progress spinner can be attached to it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            // This applies a showRefreshProgress call that came before the menu existed.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Let the base handle it
        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Prepares the Activity's standard options menu to be displayed.
     * @param menu Options menu as last shown or first initialized by onCreateOptionsMenu()
     * @return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the current shuffle mode
        MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem subItem = submenu.findItem(
                        getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on );
                if (subItem != null) {
                    subItem.setChecked( true );
                }
            }
        }

        // Check the current repeat mode
        MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // Modes other than ONE_TRACK and ALL_TRACKS check the "off" item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = submenu.findItem( itemId );
                if (subItem != null) {
                    subItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles a click on one of the options menu item.
     * @param item The MenuItem that was clicked
     * @return Return false to allow normal menu processing to proceed,  true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle cases leave handled false, so the base class also receives these items.
            case R.id.shuffle_mode_on:
                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            case R.id.repeat_mode_single:
                // The repeat choices are ignored without a playlist, and the item then goes to the
                // base class.
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService( new Intent( audioService.getStopAction(),
                            null, this, audioService.getClass() ) );
                }
                handled = true;
                break;

            case R.id.share:
                String shareText = "";

                // Try to get the service to provide a now-playing message first
                if (audioService != null && audioService.hasTrack()) {

                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 &&
                            !currentTrack.equals( getString( R.string.no_track )) ) {
                        shareText = getString( R.string.listening_to, currentTrack );
                    }

                    // Add the link of the current item, if it has one
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // Use the playlist's current item as the service is not running
                    shareText = buildShareText( playlist.getCurrentItem() );
                }

                // Provide a default message if necessary
                if (shareText.length() == 0) {
                    String stationName = AppDisplayHelper.getDisplayName(this, stationId);
                    shareText = getString( R.string.listening_to, stationName );
                }

                // Create an intent to share the message
                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );

                // Start the sharing activity
                startActivity( shareIntent );
                handled = true;
                break;
        }

        // Let the base class have the event if we didn't handle it
        return handled || super.onOptionsItemSelected( item );
    }

    /**
     * Checks to see if the service is active and prepared with the playlist that
     * is being displayed in the UI.
     * @return whether the playlist is running.
     */
    private boolean isPlayingPlaylist() {
        return  (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Fills the context menu for the item at the given position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        // No context menu if out of playlist bounds
        if (playlist == null || (! playlist.isValidIndex( position ))) {
            return;
        }

        // Show the item's title in the header when it is available
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle( item.title );
            // The group ids (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info) are
            // matched in onContextItemSelected. The item id carries the list position.
            menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
        } else {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        // The ringtone entry appears only on devices with a phone radio. setRingtone checks this
        // again.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
        }

        if (notificationEnabled) {
            menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
        }

        if (alarmEnabled) {
            menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
        }

        if (shareEnabled) {
            menu.add( 4, position, 0, R.string.audio_context_menu_share );
        }
    }

    /**
     * Called when an item is being selected from a pop-up context menu.
     * @param item The context item that was selected.
     * @return Return true to consume the event here or false to proceed normally.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item ID is the track's position in the playlist
        int position = item.getItemId();
        // An item id of -1 does not carry a position, so it goes to the base class.
        if (position == -1) {
            return super.onContextItemSelected( item );
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Writing system settings is checked first. Storage permission is checked
                    // next, inside saveWithPermission.
                    if (canWriteSettings()) {
                        saveWithPermission( 1, position );
                    } else {
                        requestWriteSettingsPermission( 1, position );
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission( 2, position );
                    } else {
                        requestWriteSettingsPermission( 2, position );
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {

                    // Execute click request based on permission
                    if (canWriteSettings()) {
                        saveWithPermission( 3, position );
                    } else {
                        requestWriteSettingsPermission( 3, position );
                    }
                }
                break;

            case 4:
                Intent shareIntent = null;
                if (shareEnabled) {

                    // Try to get the selected item
                    if (playlist != null) {
                        AudioItem eventItem = playlist.getItem( position );
                        if (eventItem != null) {

                            // Build the share text
                            String shareText = buildShareText( eventItem );
                            if (shareText.length() == 0) {
                                String stationName = AppDisplayHelper.getDisplayName(this, stationId);
                                shareText = getString( R.string.listening_to, stationName );
                            }

                            // Create an intent to share the text
                            shareIntent = new Intent( Intent.ACTION_SEND );
                            shareIntent.setType( "text/plain" );
                            shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                        } else {
                            Toast.makeText( this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG ).show();
                        }
                    } else {
                        Toast.makeText( this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG ).show();
                    }

                    // Start the sharing activity if we're doing so
                    if (shareIntent != null) {
                        startActivity( shareIntent );
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    final AudioItem eventItem = playlist.getItem( position );
                    if (eventItem != null) {
                        // The dialog id 3 is the progress dialog. onPrepareDialog for id 3 starts
                        // the fetch using trackInfoItem, so trackInfoItem must be set first.
                        eventItem.type.isLiveStream();
                        this.trackInfoItem = eventItem;
                        showDialog( 3 );
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    final AudioItem eventItem = playlist.getItem( position );

                    // Download the item and play it when the download completes
                    if (eventItem != null && eventItem.isDownloadable() && !eventItem.type.isLiveStream()) {

                        // Build our request ID
                        int requestId = IdGenerator.next();

                        // Build the intent that will perform playback after the download completes
                        final Intent playIntent = new Intent( "com.AllaVex.audio.action.PLAY",
                                null, this, AudioService.class );
                        playIntent.putExtra( "com.AllaVex.extra.TRACK_INDEX", position );
                        playIntent.putExtra( "com.AllaVex.extra.PLAYER_TYPE", 0 );
                        if (playlist != null) {
                            playIntent.putExtra( "com.AllaVex.extra.PLAYLIST_ID", playlist.id );
                        }
                        playIntent.putExtra( "com.AllaVex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio471000_PlaylistManager.getActionPrefix() );
                        if (eventItem.title != null && !eventItem.title.isEmpty()) {
                            playIntent.putExtra( "com.AllaVex.extra.TITLE", eventItem.title );
                        }

                        // Let the service load the playlist before playing
                        Intent loadIntent = Audio471000_PlaylistManager.createLoadIntent( this, "Audio471000_playlist.json" );
                        // The load intent travels inside the play intent, so the service can
                        // reload the saved playlist before playing the downloaded track.
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this, IdGenerator.next(), loadIntent, 0 );
                        playIntent.putExtra( "com.AllaVex.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent );

                        // Wrap our intent
                        PendingIntent pendingIntent = PendingIntent.getService( this,
                                requestId,
                                playIntent,
                                0 );

                        // If we successfully created the pending intent, we can start downloading now
                        if (pendingIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // download is started with an intent that carries the same autoplay
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload( eventItem.uri, false, true, pendingIntent );
                            } else {
                                final Intent managerIntent =
                                        new Intent( "com.AllaVex.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class );
                                managerIntent.putExtra( "com.AllaVex.extra.FROM_URI", eventItem.uri );
                                managerIntent.putExtra( "com.AllaVex.extra.AUTOPLAY", true );
                                managerIntent.putExtra( "com.AllaVex.extra.AUTOPLAY_INTENT", pendingIntent );
                                startService( managerIntent );
                            }

                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText( this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    final AudioItem eventItem = playlist.getItem( position );

                    // Start downloading now but do not autoplay
                    if (eventItem != null && eventItem.isDownloadable() && !eventItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download( eventItem.uri );
                        } else {
                            final Intent managerIntent =
                                    new Intent( "com.AllaVex.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class );
                            managerIntent.putExtra( "com.AllaVex.extra.FROM_URI", eventItem.uri );
                            managerIntent.putExtra( "com.AllaVex.extra.AUTOPLAY", false );
                            startService( managerIntent );
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem eventItem = playlist.getItem( position );
                    if (eventItem != null) {
                        audioCacheService.cancelDownload( eventItem.uri );
                    }
                }
                break;

            case 14:
                playTrack( position );

                getAudioEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack( position );

                getAudioEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    // Pause, stop and restart act only when the position is the service's current
                    // track in this playlist.
                    boolean isPlayingItem = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
                    if (isPlayingItem) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay( false );
                        startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isPlayingItem = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
                    if (isPlayingItem) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay( false );
                        startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean isPlayingItem = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
                    if (isPlayingItem) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay( false );
                        audioService.seekTo( 0 );
                        // The saved cache progress goes back to 0 whether or not the item is
                        // playing, as long as the cache service is bound.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress( playlist.getUri( position ), 0 );
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress( playlist.getUri( position ), 0 );
                    }
                    // The list is redrawn only when something actually changed.
                    if (isPlayingItem || audioCacheService != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    final AudioItem eventItem = playlist.getItem( position );
                    if (eventItem != null) {

                        // Delete the cached file
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache( eventItem.uri );
                        } else {
                            final Intent managerIntent =
                                    new Intent( "com.AllaVex.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class );
                            managerIntent.putExtra( "com.AllaVex.extra.FROM_URI", eventItem.uri );
                            startService( managerIntent );
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // It got handled
        return true;
    }

    /**
     * Sets the track as a sound once external storage may be written, asking for permission first.
     * @param setting What to set the track as (1 ringtone, 2 notification, 3 alarm)
     * @param position The user's selected position in the list
     */
    private void saveWithPermission(final int setting, final int position) {

        // The request is remembered before asking. onRequestPermissionsResult and onActivityResult
        // read these fields, and the request code is the setting itself (1 to 3).
        pendingRequestCode = setting;
        pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // If we should show the rationale, show it
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Display a dialog with rationale
                String rationale =
                        getString( R.string.file_save_permission_request );
                showPermissionDialog( rationale, new DialogInterface.OnClickListener() {

                    /**
                     * Handler for ok and cancel messages in the rationale dialog
                     * @param dialog The dialog that received the click
                     * @param which The button that was clicked
                     */
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            // Request permission
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when the button is clicked. A reset
                                // made before that click would send request code -1.
                                ActivityCompat.requestPermissions(Audio471000.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            // Don't request permission
                            default:
                                // The negative button and cancel both clear the pending request,
                                // so nothing runs later.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    /**
                     * Called when the user cancels the rationale dialog
                     * @param dialog Cancelled dialog
                     */
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Reset the status
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {

                // Request permission be granted
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setting);
            }
        } else {

            // Do it now
            switch (setting) {

                // Set ringtone
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                // Set notification sound
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                // Set alarm sound
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear pending status
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Shows a permission dialog
     * @param message The message explaining the request
     * @param positiveNegativeHandler The handler for ok and cancel message in the dialog
     * @param cancelHandler The handler for the dialog's 'cancelled' method (back key or formal cancel)
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener positiveNegativeHandler,
            DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( message ).setPositiveButton( android.R.string.ok, positiveNegativeHandler ).
                setNegativeButton( android.R.string.cancel, positiveNegativeHandler ).setOnCancelListener( cancelHandler );
        builder.create().show();
    }

    /**
     * Called when the request for permission finishes.
     * @param requestCode The identifier code for the request
     * @param permissions Array of permission IDs that were requested
     * @param grantResults Array of response codes from permissions request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            // Set ringtone
            case 1:
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            // Set notification sound
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            // Set alarm
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending status
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Asks the user to allow writing system settings.
     * @param type The desired command
     * @param position desired list position
     */
    private void requestWriteSettingsPermission( final int type, final int position ) {

        pendingRequestCode = type;
        pendingRequestArg = position;

        // Tell the user what we're going to do with this permission
        String message = getString( R.string.write_settings_permission_request );
        showPermissionDialog(message, new DialogInterface.OnClickListener() {

            /**
             * Handler for ok and cancel messages in the rationale dialog
             * @param dialog The dialog that received the click
             * @param which The button that was clicked
             */
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    // Open the system screen for this permission
                    case DialogInterface.BUTTON_POSITIVE:
                        // This opens the system screen for this package. The user returns through
                        // onActivityResult with request code 50.
                        Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:com.AllaVex" ) );
                        startActivityForResult( intent, 50 );
                        break;

                    // Don't request permission
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            /**
             * Called when the user cancels the rationale dialog
             * @param dialog Cancelled dialog
             */
            @Override
            public final void onCancel(DialogInterface dialog) {

                // Reset the status
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * Returns whether system settings can be written; always true before Android 6.0.
     * @return whether the settings can be written without prompting the user for permission.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite only exists from API 23. Earlier versions grant the permission
        // at install.
        return (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)? Settings.System.canWrite(this) : true;
    }

    /**
     * Shows the track information for the given item on the UI thread.
     * @param item The playlist item to show
     * @param data The metadata from the server, if any
     */
    void loadTrackInfo( final AudioItem item, final PlaylistData data) {
        // The fetch state is cleared before posting, so a state save in between no longer reports
        // a fetch in progress.
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post( new Runnable() {

                @Override
                public final void run() {

                    // Remove the progress dialog
                    removeDialog( 3 );

                    // Use the server information if available
                    if (data != null && data != PlaylistData.empty()) {
                        String newLine = System.getProperty( "line.separator" );
                        if (data.getSongTitle().length() > 0) {
                            // Example: the item title "Station" and the song "Tune" give
                            // "Station", two line breaks, then "Tune".
                            trackInfoTitle = item.title + newLine + newLine + data.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString( (data.online != 0)? R.string.metadata_status_online : R.string.metadata_status_offline ) +
                                        newLine + getString( R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners ) +
                                        newLine + getString( R.string.metadata_peak_listeners, data.peakListeners ) +
                                        newLine + getString( R.string.metadata_max_listeners, data.maxListeners ) +
                                        newLine + getString( R.string.metadata_bitrate, data.bitrate );

                    } else {

                        // Use what we already have (title only)
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Display the track information
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // only fills the view when it is set.
                    showDialog( 2 );

                    isNewUri( item.uri );
                }
            } );
        }
    }

    /**
     * Checks whether the given stream differs from the last one for which no metadata could be found.
     * @param url Full URL of the stream
     * @return whether the url differs from the last bad one
     */
    private boolean isNewUri( String url ) {
        // A null url never counts as new. Otherwise an address counts as new unless it equals
        // lastBadUri.
        return (url != null && (!url.equals( lastBadUri )));
    }

    /**
     * Creates the track info and progress dialogs.
     * @param id The dialog ID
     * @return A dialog to return to the caller.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder( this ).
                        setTitle( R.string.track_info_dialog_title ).
                        setView( trackInfoView ).
                        setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {

                            /**
                             * Dialog closed
                             * @param dialog Dialog that was closed.
                             * @param which Data not relevant.
                             */
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a later state save does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }}).
                        setOnCancelListener( new DialogInterface.OnCancelListener() {

                            /**
                             * Dialog closed
                             * @param parent Dialog that was closed.
                             */
                            @Override
                            public final void onCancel(DialogInterface parent) {
                                showingTrackInfo = false;
                            }}).
                        create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ));
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

                    /**
                     * Cancels fetching the track info
                     * @param parent Dialog that was cancelled.
                     */
                    @Override
                    public final void onCancel(DialogInterface parent) {
                        // Cancelling stops the fetch, so the result is never delivered to
                        // loadTrackInfo.
                        if (infoTask != null) {
                            infoTask.cancel( true );
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog( 3 );
                        }
                    }});
                break;

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    /**
     * Prepare the dialog at the given ID.
     * @param id Identifies the dialog to show.
     * @param dialog The dialog to update
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The fields are refilled each time the dialog is shown. Empty or null values hide
            // their heading, divider line and text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading, line;

                textView = (TextView) trackInfoView.findViewById( R.id.title_text );
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText( getString( R.string.track_has_no_title ) );
                    }
                }

                heading = trackInfoView.findViewById( R.id.artist_heading );
                line = trackInfoView.findViewById( R.id.artist_line );
                textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE );
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE );
                    }
                    if (textView != null) {
                        textView.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.album_heading );
                line = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE );
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE );
                    }
                    if (textView != null) {
                        textView.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.year_heading );
                line = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE );
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE );
                    }
                    if (textView != null) {
                        textView.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                line = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if (textView != null) {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE );
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE );
                    }
                    if (textView != null) {
                        textView.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.description_heading );
                line = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility( View.VISIBLE );

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Scrolling earlier would be limited by the old content height.
                            scrollView.post( new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }});
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE );
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE );
                    }
                    if (textView != null) {
                        textView.setVisibility( View.GONE );
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {

                // Live streams: fetch the stream's metadata unless this page failed before
                if (item.type.isLiveStream()) {
                    // A live stream whose address equals lastBadUri skips the fetch and shows
                    // only the title.
                    if (isNewUri( item.uri )) {
                        trackInfoItem = item;
                        Callbacks<Void, Integer, PlaylistData> listener = new Callbacks<Void, Integer, PlaylistData>() {

                            @Override
                            public void onInfoFetched( PlaylistData data ) {
                                loadTrackInfo( item, data );
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask( listener );
                        infoTask = metadataTask;
                        metadataTask.execute( item.uri );
                        // Each branch returns after starting its task. The title-only path at the
                        // end runs only when there is no item.
                        return;
                    }
                    loadTrackInfo( item, PlaylistData.empty() );
                    return;
                }

                trackInfoItem = item;
                Callbacks<Void, Integer, PlaylistData> listener = new Callbacks<Void, Integer, PlaylistData>() {

                    @Override
                    public void onInfoFetched( PlaylistData data ) {
                        loadTrackInfo( item, data );
                    }
                };

                // Read the metadata of a bundled asset
                if (item.isAsset()) {
                    AssetInfoTask assetLoader = new AssetInfoTask( listener );
                    infoTask = assetLoader;

                    try {
                        String source = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and the source "a.mp3" open "music/a.mp3". An
                        // empty or null folder opens the source on its own.
                        String path = (folder != null && !"".equals( folder ))? folder + "/" + source : source;
                        assetLoader.execute( getAssets().openFd( path ) );
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog falls back to the title and
                        // description, with no metadata.
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;

                        // Use what we have
                        if (handler != null) {
                            handler.post( new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog( 3 );
                                    loadTrackInfo( item, null );
                                }
                            } );
                        }
                        return;
                    }
                }

                // Read the metadata of a remote file
                RemoteInfoTask loader = new RemoteInfoTask( listener );
                infoTask = loader;
                loader.execute( item.uri );
                return;
            }

            // Nothing to fetch
            if (handler != null) {
                handler.post( new Runnable() {

                    @Override
                    public void run() {
                        removeDialog( 3 );
                    }
                } );
            }
        }
    }

    /**
     * Called when an activity is finished
     * @param requestCode Activity that was finished
     * @param resultCode Code returned from the activity
     * @param data Returned data (not used)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {

            // See if we have permission now
            if (canWriteSettings()) {

                // If we had a command pending, run it now
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    saveWithPermission( pendingRequestCode, pendingRequestArg );
                }
            } else {

                // Prevent retry
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns whether the device has phone capability.
     * @return whether the device has phone capability.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );

        // A missing TelephonyManager is treated as a phone-capable device.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets the track at the specified position as a ringtone, notification or alarm sound.
     * @param position Position in the list
     * @param ringtoneType Type of ringtone being created
     */
    private void setRingtone(int position, int ringtoneType) {

        // External storage must be mounted
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
        if (hasExternalStorage) {

            // We must have a playlist
            if (playlist != null) {

                // We must have an item
                AudioItem eventItem = null;
                if (playlist.isValidIndex( position )) {
                    eventItem = playlist.getItem( position );
                }
                if (eventItem != null) {

                    if (eventItem.type.isLiveStream()) {

                        // Live streams can't be set as sounds
                        String typeLabel = getRingtoneTypeLabel( ringtoneType );
                        String message = getString(R.string.unable_to_set_live_stream, typeLabel );
                        Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        // If we're not phone capable then don't allow ringtone selection
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    } else {

                        final Intent ringtoneIntent =
                                new Intent( this, SetRingtoneService.class );
                        ringtoneIntent.putExtra(
                                "com.AllaVex.SetRingtoneService.AUDIO_ITEM", eventItem );
                        ringtoneIntent.putExtra(
                                "com.AllaVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        ringtoneIntent.putExtra(
                                "com.AllaVex.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( ringtoneIntent );
                    }
                } else {
                    Toast.makeText( this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG ).show();
                }
            } else {
                Toast.makeText( this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
            }
        } else {
            String typeLabel = getRingtoneTypeLabel( ringtoneType );
            String message = getString( R.string.unable_to_set_no_external_storage, typeLabel );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Returns a label for the ringtone type, used in messages.
     * @param ringtoneType Type of the ringtone
     * @return The label for the ringtone type.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString( R.string.ringtone );
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString( R.string.notification_sound );
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString( R.string.alarm_sound );
                break;
            default:
                // Only the three RingtoneManager types are valid. Any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }

        return label;
    }

    /**
     * Builds a text value that includes the title, artist, album and year (when available).
     * @param item The item from which to get the values
     * @return The text value
     */
    private String buildShareText( AudioItem item ) {
        String metadata = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title "Song", artist "A" and album "B" give "Song (A, B)". Title "Song"
                // with only album "B" gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {

                    // If we have any of the metadata, surround it in parens
                    metadata = title + " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                            if (hasYear) {
                                metadata += ", " + year;
                            }
                        } else if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                } else {
                    metadata = title;
                }

                // If we have a link, add it to the metadata string
                if (item.isWebLink()) {
                    if (metadata.length() > 0) {
                        metadata += (" ");
                    }
                    metadata += item.uri;
                }
            } else {

                // No title, but if we have a link, then use it for the metadata string
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    metadata = item.uri;
                }
            }
        }

        if (metadata.length() == 0) {
            return metadata;
        }
        return getString( R.string.listening_to, metadata );
    }

    /**
     * Handle on-click events.
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }
        int id = view.getId();

        // Start or restart playing
        if (id == R.id.play) {
            if (audioService != null) {

                // The service is given our playlist before starting, so the track index refers to
                // this list.
                audioService.setPlaylist( playlist );
                audioService.retryCount = 0;

                final Intent playIntent = new Intent( audioService.getPlayAction(),
                        null, this, audioService.getClass() );
                playIntent.putExtra( "com.AllaVex.extra.TRACK_INDEX",
                        (playlist != null)? playlist.getCurrentIndex() : 0 );
                playIntent.putExtra( "com.AllaVex.extra.PLAYER_TYPE", 0 );

                // Start playing the track
                startService( playIntent );

                getAudioEventName();
                getActivityTitleForAnalytics();
            }

            // Pause playing
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService( new Intent( audioService.getPauseAction(),
                        null, this, audioService.getClass() ) );
            }

            // Stop playing
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService( new Intent( audioService.getStopAction(),
                        null, this, audioService.getClass() ) );
            }

            // Skip to previous track if currently playing, otherwise goto previous selection
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays our playlist. Otherwise they
            // move the local selection and redraw the list.
            if (isPlayingPlaylist()) {
                startService( new Intent( audioService.getPreviousAction(),
                        null, this, audioService.getClass() ) );
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText( this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
            }

            // Skip to next track if currently playing, otherwise goto next selection
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService( new Intent( audioService.getNextAction(),
                        null, this, audioService.getClass() ) );
            } else if (playlist != null) {
                playlist.next( Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText( this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
            }

            // Toggle shuffle mode and show toast
        } else if (id == R.id.indicator_shuffle) {

            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE,
                        getString( R.string.audio_shuffle_is_on ) );
            } else {
                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL,
                        getString( R.string.audio_shuffle_is_off ) );
            }

            // Go to the next repeat mode
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                            getString( R.string.repeating_current_song ) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                            getString( R.string.repeating_all_songs ) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF,
                            getString( R.string.repeat_is_off ) );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the refresh progress indicator, or remembers to show it once the menu exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the refresh progress indicator.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes current UI state from the client-side playlist and audio service.
     */
    private void refreshPlayerState( ) {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if (seekBar != null) {

            // If the audio service isn't running our playlist, reset the UI to defaults
            if (audioService == null || !isPlayingPlaylist()) {

                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );

                updatePlayPauseButtons( false );
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle( getString( R.string.no_track ));
                stopTimeBlink();

                // Rebind the list so the items' playing state is updated
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {

                seekBar.setEnabled( true );

                // If the track is prepared, we can manage the UI controls
                if (audioService.hasTrack()) {

                    seekBar.setMax( audioService.getDuration() );

                    // Show the service's track name if we don't have a title yet
                    if (titleTextView == null || trackTitle == null || trackTitle.equals( getString( R.string.no_track ))) {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    int currentPosition = audioService.getPosition();
                    // A position or duration of -1 shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress( currentPosition );
                        setCurrentTime( TimeFormat.format(currentPosition) );
                    } else {
                        seekBar.setProgress( 0 );
                        setCurrentTime("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime( TimeFormat.format(totalDuration) );
                    } else {
                        setTotalTime("0:00");
                    }

                    // Start the progress updates if the player is playing
                    if (audioService.isPlaying()) {
                        // Progress is updated once a second (1000 ms). progressUpdater reposts
                        // itself only while playing, so the updates stop on pause.
                        seekBar.postDelayed( progressUpdater, DateUtils.SECOND_IN_MILLIS );
                    }
                } else {
                    seekBar.setProgress( 0 );
                }

                // The listener is replaced on every refresh. Drags are applied only while the
                // service plays our playlist, but the time label always follows the drag.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Seeking is allowed only while the service is running our playlist
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime( TimeFormat.format(progress) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the play/pause button state
                updatePlayPauseButtons( audioService.isPlaying() );
            }
        }
    }

    /**
     * Updates the current position once a second while playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress( currentPosition );
                        setCurrentTime( TimeFormat.format(currentPosition) );
                    } else {
                        seekBar.setProgress( currentPosition );
                        setCurrentTime("0:00");
                    }

                    // Continue to update the indicator
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed( progressUpdater, DateUtils.SECOND_IN_MILLIS );
                    }
                    return;
                }
                isSeekBarOptional();
            }
        }
    };

    /**
     * Asks the playlist manager to load the saved playlist.
     * @param maxAge The maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist( long maxAge ) {
        Intent managerIntent = new Intent( "com.AllaVex.Audio471000.PlaylistManager.action.LOAD",
                null, this, Audio471000_PlaylistManager.class );
        managerIntent.putExtra( "com.AllaVex.PlaylistManager.extra.FILENAME", "Audio471000_playlist.json" );
        // The maximum age is in milliseconds. onCreate and onRestart pass 86400000 (one day), or
        // 0.
        managerIntent.putExtra( "com.AllaVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( managerIntent );
    }

    /**
     * Asks the playlist manager to save the playlist.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent( "com.AllaVex.Audio471000.PlaylistManager.action.SAVE",
                null, this, Audio471000_PlaylistManager.class );
        saveIntent.putExtra( "com.AllaVex.PlaylistManager.extra.FILENAME", "Audio471000_playlist.json" );
        // The manager saves whatever playlist is stored statically, so this one is set before the
        // intent is sent.
        Audio471000_PlaylistManager.setCurrentPlaylist( playlist );
        startService( saveIntent );
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
     * @param loadedPlaylist The loaded playlist
     */
    private void syncServicePlaylist( Playlist loadedPlaylist ) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist serverPlaylist = audioService.getPlaylist();
            if (serverPlaylist != null) {
                Playlist.checkConsistency();
                // A service playlist identical to ours only has its player state copied. One that
                // is not the same playlist as the loaded one is left unchanged.
                if (!serverPlaylist.sameAs( playlist )) {
                    if (!serverPlaylist.isSameAs( loadedPlaylist )) {
                        return;
                    }

                    // Find the service's current track in the loaded playlist
                    int index = serverPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame( serverPlaylist.getItem( index ), audioService.getCurrentItem() )) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf( currentItem );
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri( currentItem.uri );
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex( index )) {
                        loadedPlaylist.setCurrentIndex( index );
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist( loadedPlaylist );
            audioService.retryCount = 0;
        }
    }

    /**
     * Returns whether a cached file exists for the given file name.
     */
    private boolean isCachedFilePresent( String fileName ) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File( audioCacheService.getFilePath( fileName ) ).exists();
    }

    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    private static boolean isSeekBarOptional() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Handler for the audio service connection.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        /**
         * Service connected
         * @param name Name of the service that was connected
         * @param service The service
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the ServiceBinder's service reference.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // Display the control state for the current playlist, if any.
            refreshPlayerState( );
            isSeekBarOptional();

            // If our playlist is paused, blink the current time indicator
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {

                // Adopt the service's playlist if it is the same one; otherwise give it ours
                Playlist serverPlaylist = audioService.getPlaylist();
                // The service adopts our playlist only when its own is null or empty. A different
                // non-empty playlist is left playing.
                if (serverPlaylist != null && serverPlaylist.size() != 0) {
                    if (playlist.isSameAs( serverPlaylist )) {
                        // When both are the same playlist, the service's instance is used so that
                        // its current index and state carry over.
                        playlist = serverPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay( isCacheEnabled() );
                        isCacheEnabled();

                        // Update the adapter to use this playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist( serverPlaylist );
                        }
                    }
                } else {
                    audioService.setPlaylist( playlist );
                    audioService.retryCount = 0;
                    audioService.setAutoPlay( isCacheEnabled() );
                }
                isCacheEnabled();

                // Play the track requested for autoplay, if any, when the service is stopped or
                // paused on another playlist
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
                        playTrack( autoPlayTrackIndex );
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack( 0 );
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon( getPlaylistMode() );
            updateRepeatIcon( getRepeatMode() );
        }

        /**
         * Service disconnect handler
         * @param name Name of the disconnected service
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Handler for the audio cache service connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Service connected
         * @param name Name of the service that was connected
         * @param service The service
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            // The cache service switches to the shared cache file, then loads the one for this
            // playlist.
            audioCacheService.switchFile( "audio_cache.dat" );
            audioCacheService.ensureLoaded( "Audio471000_cache.dat" );
            isCacheEnabled();
        }

        /**
         * Service disconnect handler
         * @param name Name of the disconnected service
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
            isCacheEnabled();
        }
    };

    /**
     * Blinks the current time while paused.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {

            // Toggle the blink state
            if (currentTimeTextView != null) {
                // Each tick flips the visibility. The flag holds the state that the next tick will
                // show.
                if (blinkVisible) {
                    currentTimeTextView.setVisibility( TextView.VISIBLE );
                } else {
                    currentTimeTextView.setVisibility( TextView.INVISIBLE );
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Updates the UI from the audio service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * @param context The context hosting this receiver.
         * @param intent Intent received
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only care about the audio service that is running our playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.AllaVex.broadcast.STATE_CHANGED".equals( action )) {

                String stateName = intent.getStringExtra("com.AllaVex.extra.STATE");
                intent.getIntExtra("com.AllaVex.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        stopTimeBlink();

                        // Reset the progress indicator and current time display.
                        if (seekBar != null) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }
                        if (seekBar != null) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        updatePlayPauseButtons( false );
                        stopTimeBlink();

                        // Clear the track name after the player has stopped
                        if (trackTitle != null && !trackTitle.equals( getString( R.string.no_track ))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        shouldRefreshOnPlay();
                        refreshPlayerState( );
                        updatePlayPauseButtons( true );
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons( false );

                        // Blink the current time while paused
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // And also update the UI elements in the track display list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.AllaVex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.AllaVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress( position );
                    setCurrentTime( TimeFormat.format(position) );
                } else {
                    isSeekBarOptional();
                }

            } else if ("com.AllaVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlaying = intent.getStringExtra("com.AllaVex.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString( R.string.no_track );
                } else {
                    // A non-empty text that arrives after a stop is shown as blank, unless the
                    // title is already the placeholder.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            trackTitle != null && !trackTitle.equals( getString( R.string.no_track ))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle( nowPlaying );

            } else if ("com.AllaVex.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do for track changes

            } else if ("com.AllaVex.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.AllaVex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    /**
     * Receives the ringtone service's broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.AllaVex.SetRingtoneService.RINGTONE_SET".equals( action )) {
                "com.AllaVex.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Receives the audio cache service's broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Updates the UI when the playlist manager service loads, expands or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.AllaVex.Audio471000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {

                // Whether the service is playing our playlist or none at all
                boolean wasPlayingOurPlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs( playlist ));

                // Keep the user's preferred repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleOrder = getPlaylistMode();

                Playlist loadedPlaylist = Audio471000_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleOrder;

                    syncServicePlaylist( playlist );

                    // Populate the list with our reloaded playlist
                    populateList();

                    updateShuffleIcon( getPlaylistMode() );
                    updateRepeatIcon( getRepeatMode() );

                    // The reloaded playlist is saved again, carrying the user's modes.
                    savePlaylist();

                    if (wasPlayingOurPlaylist) {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }

                    shouldRefreshOnPlay();

                    // Update the UI to use the controls
                    refreshPlayerState( );
                    isSeekBarOptional();

                    // If our playlist is paused, blink the current time indicator
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    isCacheEnabled();
                }
            } else if ("com.AllaVex.Audio471000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {
                // When no saved playlist could be loaded, it is rebuilt by expanding.
                expandPlaylist();

            } else if ("com.AllaVex.Audio471000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {

                // Whether the service is playing our playlist or none at all
                boolean wasPlayingOurPlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs( playlist ));

                // Keep the user's preferred repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleOrder = getPlaylistMode();

                Playlist loadedPlaylist = Audio471000_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleOrder;

                    syncServicePlaylist( playlist );

                    // Populate the list with our expanded playlist
                    populateList();

                    updateShuffleIcon( getPlaylistMode() );
                    updateRepeatIcon( getRepeatMode() );

                    if (wasPlayingOurPlaylist) {
                        audioService.setPlaylist( playlist );
                        audioService.retryCount = 0;
                    }
                    isCacheEnabled();
                }

                hideRefreshProgress();

            } else if ("com.AllaVex.Audio471000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )) {

                // Nothing to do once saved

            } else if ("com.AllaVex.Audio471000.PlaylistManager.broadcast.ERROR".equals( action )) {

                String statusString = intent.getStringExtra("com.AllaVex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name.
                    LoadStatus status = LoadStatus.valueOf(statusString);
                    switch (status) {
                        // Save and load errors return without hiding the spinner. Only an expand
                        // error hides it.
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the shuffle icon image such that it represents the current shuffle state.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode ) {

        ImageButton shuffle = (ImageButton) findViewById( R.id.indicator_shuffle );
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffle.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SHUFFLE:
                    // The shuffle image is kept as it is. Only the tint changes to the active
                    // color.
                    shuffle.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    shuffle.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffle.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Updates the repeat icon image such that it represents the current repeat state.
     */
    private void updateRepeatIcon( Playlist.RepeatMode repeatMode ) {

        ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeat.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    repeat.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeat.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    // The second color filter replaces the first, so the active color is the one
                    // shown.
                    repeat.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    repeat.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeat.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Shows a short Toast, reusing the previous one.
     * @param msg The message to show
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused, so quick toggles replace its text instead of queuing new
            // toasts.
            if (toast == null) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if (toast != null) {
                toast.setText( msg );
                toast.show();
            }
        }
    }

    /**
     * Sets the total time text.
     * @param timeValue The text to show
     */
    private void setTotalTime(String timeValue) {
        if (totalTimeTextView == null) {
            totalTimeTextView = (TextView) findViewById( R.id.time_total );
        }
        if (totalTimeTextView != null) {
            totalTimeTextView.setText(timeValue);
        }
    }

    /**
     * Sets the current time text.
     * @param timeValue The text to show
     */
    private void setCurrentTime(String timeValue) {
        if (currentTimeTextView == null) {
            currentTimeTextView = (TextView) findViewById( R.id.time_current );
        }
        if (currentTimeTextView != null) {
            currentTimeTextView.setText(timeValue);
        }
    }

    /**
     * Sets and remembers the track title text.
     * @param titleValue The text of the title
     */
    private void setTrackTitle(String titleValue) {
        // The title is stored even when the view is missing, so it can be saved in the instance
        // state and compared later.
        trackTitle = titleValue;
        if (titleTextView == null) {
            titleTextView = (TextView) findViewById( R.id.track_title );
        }
        if (titleTextView != null) {
            titleTextView.setText(titleValue);
        }
    }

    /**
     * Stops the current time from blinking and makes it visible.
     */
    private void stopTimeBlink() {
        // This stops the blinking and leaves the current time visible.
        if (blinkTimer != null && currentTimeTextView != null) {
            blinkTimer.stop();
            currentTimeTextView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Updates the play and pause buttons to reflect the current state of the player.
     * @param isPlaying Whether the player is playing right now
     */
    private void updatePlayPauseButtons( boolean isPlaying ) {

        // Only show as playing if the service is running our playlist
        isPlaying = isPlaying && isPlayingPlaylist();

        // Show the pause button while playing, else the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(ImageButton.GONE);
            } else {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            } else {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }

    /**
     * Brings the cache state of the playlist's items up to date in the background.
     */
    final class PlaylistSyncTask extends AsyncTask {
        /**
         * activity must be set before execute. doInBackground reads the activity's fields from a
         * background thread.
         */
        Audio471000 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task finished uncancelled and a status changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean onWifi = ConnectivityUtils.isWifi();
                boolean networkAvailable = ConnectivityUtils.isAvailable();
                if (activity.audioService != null) {
                    // The current item is compared only for our playlist. Otherwise
                    // AudioItem.empty() is used as the current item.
                    boolean playingOurs = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    AudioItem currentItem = playingOurs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem( i );
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches( currentItem );
                            if (activity.audioCacheService.containsKey( uri )) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                                if (cacheItem.pinned) {

                                    // The saved file is gone
                                    if (!(onWifi && activity.isCachedFilePresent( cacheItem.filePath ))) {
                                        activity.audioCacheService.setPinned( uri, false );
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is marked saved if its file exists.
                                    // Otherwise it goes back to NONE.
                                    if (onWifi && activity.isCachedFilePresent( cacheItem.filePath )) {
                                        activity.audioCacheService.setPinned( uri, true );
                                    } else {
                                        activity.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are requested again while the network is up, except
                                // live streams and items that cannot be downloaded.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download( item.uri );
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingOurs || !isCurrent)) {
                                    activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }

                            // Mirror the service's state on the current item
                            if (playingOurs && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
                                    } else {
                                        activity.audioCacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
                                    }
                                } else {
                                    // If the current item is neither playing nor paused, its cache
                                    // status is left alone.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the saved and downloaded states are
                    // reconciled. Playback statuses are left unchanged.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem( i );
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsKey( uri )) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                                if (cacheItem.pinned) {
                                    if (onWifi && activity.isCachedFilePresent( cacheItem.filePath )) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned( uri, false );
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && activity.isCachedFilePresent( cacheItem.filePath )) {
                                        activity.audioCacheService.setPinned( uri, true );
                                    } else {
                                        activity.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean( changed );
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
