/*
 * Runs a playlist screen for an audio player. It builds or loads a playlist, shows it in a
 * RecyclerView, and controls playback through a bound AudioService by sending it intents carrying
 * play, pause, stop, previous and next actions. Playlists that need expanding are loaded, expanded
 * and saved by Audio470973_PlaylistManager in the background, and the results come back as local
 * broadcasts to PlaylistManagerReceiver, which swaps in the new list and hands it to the service.
 * Service state changes reach AudioServiceReceiver, which updates the seek bar, time labels, title
 * and play/pause buttons, while a one-second posted runnable advances the bar during playback.
 * Bindings and receivers are set up in onStart and torn down in onStop. Track details, ringtone
 * assignment with its two permission steps, sharing, and shuffle and repeat modes saved in shared
 * preferences hang off the context and options menus.
 */
package com.AllaVex;

import android.Manifest;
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
import android.media.AudioManager;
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

public class Audio470973 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuProvider
{
    /**
     * Keys into shared preferences. PLAYER_STATE, CURRENT_TRACK and LIST_INDEX go into the
     * activity's own preferences through saveListPosition. REPEAT_MODE and PLAYLIST_MODE go into
     * the file returned by getAudioPreferences and hold enum constant names, which getRepeatMode
     * and getShuffleMode turn back into enums with valueOf. A stored name that no longer matches a
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Ids for the managed dialogs passed to showDialog and removeDialog. DB_GET_TRACK_INFO is the
     * indeterminate progress dialog shown while track details are fetched, and DB_TRACK_INFO is
     * the dialog that then shows them. onCreateDialog and onPrepareDialog switch on these values.
     */
    private static final int DB_TRACK_INFO = 2;
    private static final int DB_GET_TRACK_INFO = 3;

    private static boolean sDefaultState = true;
    /**
     * Static, so a single helper is shared by every instance of this activity; here it is used by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Code that uses it checks
     * it for null, directly or through isPlayingCurrentPlaylist, because clicks and broadcasts can
     * arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled in by cacheServiceConnection. The download and delete actions fall back to sending
     * intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Inflated by onCreateDialog for DB_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the details dialog. It is saved across recreation, reapplied through a
     * post in onPrepareDialog, and reset to 0 when fresh details arrive, so new details open at
     * the top.
     */
    int trackInfoScrollY;

    /**
     * Text for the details dialog, built by updateTrackInfo and saved in the instance state so a
     * recreated dialog shows the same text. A null or empty value hides that row's heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched. A non-null value means a fetch is pending: onCreate
     * treats a restored value as a reason to show details, and onPrepareDialog uses it to start
     * the fetch. It is cleared when the result arrives, when the fetch is cancelled, or when an
     * asset cannot be opened.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    InfoFetchTask infoTask;
    /**
     * Compared with a live stream's URI by isNewUri. An equal URI skips the remote fetch and
     * passes empty data to onTrackInfoReady. The value is saved and restored with the instance
     * state.
     */
    volatile String lastBadUri;

    /**
     * True when the resource arrays describe a playlist that Audio470973_PlaylistManager must
     * expand, rather than one built in place. It selects the load, save and refresh paths in
     * onCreate, onRestart and onStop, and it survives recreation through the saved state.
     */
    private boolean playlistIsExpandable;
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu holds a refresh action. startRefreshProgress expands
     * its action view to show the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu acts on it once
     * refreshItem is found. It is saved with the instance state along with needRefreshAction,
     * which decides whether the refresh action stays in the menu.
     */
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    /**
     * True while the details dialog is open; its OK button and cancel listener clear it. In
     * onCreate it also selects a maximum age of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It can be a different object from the service's list, so
     * isSameAs checks decide whether the service is playing this list. Several paths replace the
     * service's list with this one.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not looked up yet; onCreate fills it from AppDisplayHelper before the share paths
     * use it.
     */
    int appNameResId = -1;
    /**
     * Remember which sound slot and track a permission request is for while the flow moves through
     * the permission dialog, the settings screen and onRequestPermissionsResult. Slots 1, 2 and 3
     * are ringtone, notification and alarm, and -1 means nothing is pending. The slot number is
     * also the permission request code, which is how onRequestPermissionsResult maps a result back
     * to a ringtone type.
     */
    private int pendingFeature = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, which only changes its text before showing it again.
     */
    private Toast toast = null;
    /**
     * Tints for the control bar. applyControlColors replaces both with colors taken from the
     * toolbar theme or from the swatch.
     */
    private int controlColor = -536870913;
    private int accentColor = -536870913;
    /**
     * bindingService is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * Switches for context-menu and options-menu entries. The context-menu switches are checked
     * both when an entry is added and again when it is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Phase of the blink runnable: the label is shown when it is true, and it flips on every run.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so its posts run on the thread that created the activity. Task
     * callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used once, by
     * onServiceConnected or applyCurrentPlaylist, whichever first sees both a playlist and a bound
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder. On connection it adopts the service's list when it is the
     * same list as this one, or gives this list to the service when the service has none, and then
     * runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to ServiceBinder and its service field is read through get();
            // later lines still check audioService for null.
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;

            // Refreshes the controls at once, so the seek bar and title match the service before
            // any broadcast arrives.
            updatePlayerControls();

            // A player paused on this list makes the elapsed time blink, as a Paused state
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist current = audioService.getPlaylist();
                // A non-empty service list is taken over only when it is the same list as this
                // one; a different non-empty list is left with the service, and this screen keeps
                // its own. A missing or empty service list is replaced by this one.
                if (current != null && current.size() != 0)
                {
                    if (playlist.isSameAs(current))
                    {
                        // Taking the service's own object means index and state changes the
                        // service makes show up in this screen's list, which the adapter is
                        // switched to as well.
                        playlist = current;
                        // retryCount and auto-play are reset whenever the activity passes a list
                        // to the service or takes one from it; startPlayer and the context-menu
                        // actions repeat this pattern.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(current);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent takes priority over auto-playing the
                // first track. Both flags are cleared after one use so a later rebind does not
                // restart playback. The track starts only when the player is stopped, or paused on
                // another list.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist()))
                    {
                        startPlayer(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack)
                {
                    startPlayer(0);
                    autoPlayFirstTrack = false;
                }
            }

            // Runs after the list may have been replaced, so the indicators show the modes saved
            // in preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes here; audioService keeps its reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService, calls switchFile with the shared cache file name, and then
     * calls ensureLoaded with this screen's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheServiceBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.ensureLoaded("Audio470973_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // The cache loader goes together with the lost connection.
            cacheLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinkTask = new BlinkController(new Runnable()
    {
        // Each run flips the elapsed-time label between visible and invisible; BlinkController
        // decides how often it runs. It does nothing until setCurrentTime has looked the label up.
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                if (timeVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run copies the position to the seek bar
     * and label, and it reposts itself only while isPlaying is still true, so a pause or stop ends
     * the loop on its own.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 is still written to the bar, and the label then shows 0:00.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // After onStop sets seekBar to null, the next run neither updates nor
                        // reposts, which ends the loop.
                        seekBar.postDelayed(Audio470973.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio470973_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen in this order: inflate the control bar, wire the buttons, restore saved
     * state, read the auto-play index, then build or request the playlist. Views must exist before
     * applyCurrentPlaylist runs, and the restored flags must be known before the load age is
     * chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this process; every receiver registered in onStart goes
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio470973_activity_title);

        // The control bar is a ViewStub, so it is inflated before any control is looked up;
        // findViewById cannot see the buttons until the stub is replaced. NO_ID as the inflated id
        // keeps the inflated layout's own id, which onToolbarSwatchReady looks up.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons are only wired to onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // recyclerView is used without null checks in several places, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppDisplayHelper.getDisplayId(this);
        }

        boolean showTrackInfo;

        // A restored trackInfoItem means a fetch was pending, and it counts as showing details
        // even if the dialog had not opened, which changes the load age chosen below.
        if (savedInstanceState != null)
        {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is put back into the control bar at once, so the view shows it
            // before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showTrackInfo = false;
        }

        // An AutoPlayTrack extra of -1 or a missing one means no track starts by itself.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // From this screen, auto-play starts only from an explicit track index; first-track
        // auto-play stays off.
        autoPlayFirstTrack = false;

        // On a fresh start, or unless a load or expansion runs, an expandable playlist is loaded
        // through the manager with a one-day maximum age (24*60*60*1000 = 86,400,000 ms). If a
        // track-info dialog is being restored, age 0 is passed instead. A status left by an ended
        // process is never finished, so a fresh start does not wait for it.
        if (savedInstanceState == null || !Audio470973_PlaylistManager.isLoadingOrExpanding(this))
        {
            // isExpandable examines the type and file arrays, and its answer chooses between the
            // background manager path and the synchronous builder below.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio470973_track_types, R.array.Audio470973_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the resource arrays,
                // with its asset folder.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds its starting list with the same path, origin and id
                // values.
                playlistBuilder.path = "Audio470973/playlist_900202_245788_470973";
                playlistBuilder = playlistBuilder.addTracks(this,
                                                            R.array.Audio470973_track_files,
                                                            R.array.Audio470973_track_titles,
                                                            R.array.Audio470973_track_descriptions,
                                                            R.array.Audio470973_track_types);
                playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same value expandPlaylist uses.
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();

                // No service is bound yet at this point, so the auto-play step inside
                // applyCurrentPlaylist waits for onServiceConnected.
                applyCurrentPlaylist();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio470973_track_types, R.array.Audio470973_track_files);
            }

            // An expansion still running only restarts the spinner here. Its result arrives by
            // broadcast.
            if (Audio470973_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 tells applyControlColors to take the color from the toolbar theme.
        applyControlColors(-1);
    }

    // Handle custom primary color
    private void applyControlColors(int color)
    {
        // With -1, the control color comes from the toolbar theme's foreground, and it keeps its
        // previous value when the theme attribute does not resolve. Any other value is used as
        // given, so a caller cannot pass opaque white, which is also -1 as an ARGB int. The accent
        // comes from the theme's secondary color and falls back to the control color. The shuffle
        // and repeat indicators get the accent, and the other controls get the control color.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                controlColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            controlColor = color;
        }

        accentColor = controlColor;
        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(controlColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(controlColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(controlColor);
    }

    /**
     * A primary color other than -1 becomes the control bar's background. The dark color becomes
     * the control tint, where -1 again means the theme color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryColorDark)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyControlColors(primaryColorDark);
    }

    /**
     * Yields audio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the service and registers the three local receivers. Each step is guarded by a flag or
     * null check, so a second onStart without an onStop between them does not bind or register
     * twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingService)
        {
            bindingService = true;

            // BIND_AUTO_CREATE creates the service if it is not running, and the connection
            // callback then finishes the setup.
            Intent bindIntent = new Intent("com.AllaVex.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.AllaVex.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter stateFilter = new IntentFilter("com.AllaVex.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.AllaVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.AllaVex.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.AllaVex.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.AllaVex.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter stateFilter = new IntentFilter("com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
            stateFilter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, stateFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter managerFilter = new IntentFilter("com.example.audioplayer.Audio470973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.example.audioplayer.Audio470973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.example.audioplayer.Audio470973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.example.audioplayer.Audio470973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.example.audioplayer.Audio470973.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        // Refreshes the controls at once. While audioService is still null, this shows the idle
        // state: a disabled bar, 0:00 times and the no-track text.
        updatePlayerControls();
    }

    /**
     * Coming back from the background resyncs an expandable playlist with the manager. An EXPANDED
     * status starts a new expansion, a SAVED status reloads the file with a one-day maximum age,
     * and other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdLoader.refresh();

            LoadStatus playlistStatus = Audio470973_PlaylistManager.getStatus(this);
            if (playlistStatus == LoadStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == LoadStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position, player state and current index are written every time the activity
        // leaves the foreground.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes what onStart set up: the save request, the cache scan, the binding, the three
     * receivers and the cached views. The save request is a started-service intent, so it does not
     * depend on the binding that is dropped after it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        stopBlinking();

        // Unless a save or expansion is running, an expandable playlist is saved before the service is
        // unbound.
        if (playlistIsExpandable && !Audio470973_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // A cancelled AsyncTask gets onCancelled, which does nothing here, instead of
        // onPostExecute, so the task does no repaint.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindingService covers a bind that has been requested but not yet connected, which is
        // unbound as well.
        if (serviceBound || bindingService)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingService = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views ends the one-second progress loop at its next run. A null
        // trackTitleView also makes the next updatePlayerControls rewrite the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        // This also clears startProgressWhenActionReady, so a recreated menu does not restart the
        // spinner unless something asks again.
        stopRefreshProgress();
    }

    /**
     * Cancels a running details fetch and forgets its item, so a later onPrepareDialog has nothing
     * to restart. The service reference is dropped last.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks a teardown for a configuration change; the next onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. A key renamed on one side loses that value without
     * any error, since the getters there fall back to null, false or 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; otherwise onCreate reads null.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the open dialog. When the dialog is closed, the key is
        // omitted and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an expansion. It gives the manager a list built without tracks but carrying this
     * screen's path, id and modes, then sends an EXPAND intent that names the four track arrays
     * and the JSON file and asks for the result to be saved. The reply arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent managerIntent = new Intent("com.example.audioplayer.Audio470973.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio470973_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio470973/playlist_900202_245788_470973";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        // The list is handed over through setCurrentPlaylist before the intent is sent, so it is
        // in place when the manager handles the request.
        Audio470973_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        managerIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470973_track_files);
        managerIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470973_track_titles);
        managerIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470973_track_descriptions);
        managerIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470973_track_types);
        managerIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio470973_playlist.json");
        managerIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        startRefreshProgress();
    }

    /**
     * Shows playlist in the list and restores the saved scroll position. If a service is bound, it
     * also runs one pending auto-play, where autoPlayTrack takes priority over the first-track
     * flag. Either one starts only when the service is stopped, or is paused on another list, so a
     * track already playing is not interrupted. Both flags are cleared after the check, whether or
     * not anything started.
     */
    private void applyCurrentPlaylist()
    {
        // Returns before anything else when there is no list view, leaving the auto-play flags for
        // a later call.
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once, with this activity as click listener and context-menu
        // provider; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470973));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences savedValues = getPreferences(Context.MODE_PRIVATE);
        if (savedValues != null)
        {
            // Restores the first fully visible row saved by saveListPosition, or row 0 when
            // nothing was saved.
            int listIndex = savedValues.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch)
                    startPlayer(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayFirstTrack)
                    return;

                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch)
                    startPlayer(0);
            }
            autoPlayFirstTrack = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        startPlayer(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at position. It marks that track current in playlist, hands the list to the
     * service, and sends a play intent carrying the index. When the adapter has no item there or
     * no service is bound, only the current index changes.
     */
    private void startPlayer(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The item comes from the adapter, so with no adapter nothing plays even though the index
        // was already set.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The action and class come from the bound service object, so the intent targets the
            // same service the activity is bound to.
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.AllaVex.extra.TRACK_INDEX", position);
            startService(audioIntent);

            // A null trackTitleView makes updatePlayerControls below rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;

            // When the connection has been lost, the activity binds again with the play intent and
            // returns; the controls are then refreshed by onServiceConnected instead of here.
            if (!serviceBound)
            {
                bindingService = true;
                bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerControls();
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.AllaVex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, this screen's list, the indicator and the stored
     * preference, and shows message when it is not empty. getRepeatMode reads the preference back,
     * so it decides the next step when the repeat button cycles.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                // commit writes to disk before it returns, so the new mode is stored by the time
                // the toast shows.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, updates the
     * indicator, and stores the mode. Turning shuffle on reshuffles this list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            // The rows are redrawn in the list's order, so a tap plays the track its row shows.
            if (recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when hasSameOrder reports an order different
            // from this screen's list, or when this screen has no list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. valueOf does not return
     * null; it throws on an unknown name. So the fallbacks to the playlist and then the service
     * run only when getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null)
        {
            String savedRepeatMode = sharedPreferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the same throw on an
     * unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null)
        {
            String savedShuffleMode = sharedPreferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the scroll position, and also the list's player state and current index when there is
     * a list. These go to getPreferences, the activity's own file, not to the shared audio
     * preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example when one row is taller than the list, and that case is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences savedValues = getPreferences(Context.MODE_PRIVATE);
            if (savedValues != null)
            {
                SharedPreferences.Editor preferencesEditor = savedValues.edit();
                if (preferencesEditor != null)
                {
                    preferencesEditor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        // playerState must not be null here, because name() is called on it.
                        preferencesEditor.putString(PLAYER_STATE, playlist.playerState.name());
                        preferencesEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu. Share stays as an always-visible icon when it is enabled, and
     * refresh stays only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here so startRefreshProgress can expand its action view, and a
        // spinner request made before the menu existed runs now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                startRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes every time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
        if (playlistModeItem != null)
        {
            SubMenu submenu = playlistModeItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                int selectedPlaylistModeId = savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(selectedPlaylistModeId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                int selectedRepeatModeId;
                switch (savedRepeatMode)
                {
                    case OFF:
                        selectedRepeatModeId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        selectedRepeatModeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedRepeatModeId = R.id.repeat_mode_single;
                        break;
                    default:
                        selectedRepeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(selectedRepeatModeId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items and passes the rest to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Builds the share text from the first source that gives one: the service's
            // now-playing text plus its web link when it has a track, then this list's current
            // item through getShareText, then a listening-to line with the app name.
            case R.id.share:
            {
                String trackDescription = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track)))
                    {
                        trackDescription = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // For a web link the URI follows the text after a space; for example, text T
                    // and link U become "T U".
                    if (currentItem != null && currentItem.isWebLink())
                    {
                        if (trackDescription.length() > 0)
                            trackDescription += " ";
                        trackDescription += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackDescription = getShareText(playlist.getCurrentItem());
                }

                // Falls back to a line naming the app when neither the service nor the list gave
                // any text.
                if (trackDescription.length() == 0)
                {
                    trackDescription = getString(R.string.listening_to, AppDisplayHelper.getDisplayName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);

                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The repeat entries need a playlist. Without one they are left unhandled and go to
            // the superclass.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // handled stays false for both shuffle entries, so after the mode changes the
            // superclass also receives them.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            // The scroll position is saved before the expansion replaces the list, so
            // applyCurrentPlaylist scrolls back to it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * True when a service is bound and isSameAs reports that its list is this screen's list.
     * Control updates and service broadcasts are gated on this check.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The group id picks the action in onContextItemSelected: 6 for details, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. The item id is the track position in every
     * entry, so the handler can look the track up again.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs hasTelephony, since setRingtone refuses that type on a
            // device without a phone radio.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationSoundEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareTrackEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the item id carrying the track position. Every group branch
     * reports the item as handled, even when a null playlist or service means nothing happened;
     * only the default asks the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // An item id of -1 carries no track position, so it goes straight to the superclass.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean result;

        switch (item.getGroupId())
        {
            // Stores the item and shows the progress dialog. onPrepareDialog then starts the fetch
            // for trackInfoItem.
            case 6:
            {
                result = true;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DB_GET_TRACK_INFO);
                    }
                }
                break;
            }
            // Sends a stop, but only when this list is playing and the chosen row is its current
            // track.
            case 17:
            {
                result = true;

                if (audioService != null && playlist != null)
                {
                    boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistsMatch && playlist.isCurrentIndex(id))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            // Sends a pause under the same test as the stop entry.
            case 16:
            {
                result = true;

                if (audioService != null && playlist != null)
                {
                    boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistsMatch && playlist.isCurrentIndex(id))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            // Restarts a track from 0. For the current track of the playing list, it seeks the
            // player and clears the cached progress. For any other track, it clears only the
            // cached progress, which needs the cache service. The list is redrawn when either
            // happened.
            case 18:
            {
                result = true;

                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistsMatch && playlist.isCurrentIndex(id))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Downloads a track and plays it when the download finishes. A PLAY intent for the
            // track carries the playlist id, the manager's action prefix, the title, and a
            // PendingIntent that reloads the playlist file. It is wrapped in a PendingIntent and
            // given to the cache service, either directly or through a DOWNLOAD intent with
            // AUTOPLAY set. Live streams and items that cannot be downloaded are skipped.
            case 11:
            {
                result = true;

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Extras are not part of PendingIntent matching, so a new request code
                        // from IdGenerator keeps this PLAY intent from reusing the extras of an
                        // earlier one with the same code.
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent audioIntent = new Intent("com.AllaVex.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.AllaVex.extra.TRACK_INDEX", id);
                        audioIntent.putExtra("com.AllaVex.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            audioIntent.putExtra("com.AllaVex.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioIntent.putExtra("com.AllaVex.extra.PLAYLIST_MANAGER_PREFIX", Audio470973_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            audioIntent.putExtra("com.AllaVex.extra.TITLE", title);
                        }

                        Intent managerIntent = Audio470973_PlaylistManager.createLoadIntent(this, "Audio470973_playlist.json");
                        audioIntent.putExtra("com.AllaVex.extra.PLAYLIST_LOAD_INTENT",
                                             PendingIntent.getService(this,
                                                                      IdGenerator.next(),
                                                                      managerIntent,
                                                                      0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (pendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.AllaVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.AllaVex.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.AllaVex.extra.AUTOPLAY", true);
                                intent.putExtra("com.AllaVex.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, with AUTOPLAY false on the fallback intent; live streams and items
            // that cannot be downloaded are skipped.
            case 12:
            {
                result = true;

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.AllaVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.AllaVex.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.AllaVex.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service, since there is no intent fallback.
            case 13:
            {
                result = true;

                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
            {
                result = true;

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.AllaVex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.AllaVex.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Setting a sound needs two grants in turn: write access to system settings first,
            // through the settings screen, and then storage. The slot number 1, 2 or 3 travels
            // with the track index through both steps.
            case 1:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(1, id);
                    else
                        requestWriteSettingsPermission(1, id);
                }
                result = true;
                break;
            }
            case 2:
            {
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(2, id);
                    else
                        requestWriteSettingsPermission(2, id);
                }
                result = true;
                break;
            }
            case 3:
            {
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(3, id);
                    else
                        requestWriteSettingsPermission(3, id);
                }
                result = true;
                break;
            }
            // Shares one track with getShareText, using the app-name line when the track gives no
            // text; a missing item or list shows an error toast instead.
            case 4:
            {
                if (shareTrackEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null)
                        {
                            String status = getShareText(audioItem);

                            if (status.length() == 0)
                            {
                                status = getString(R.string.listening_to, AppDisplayHelper.getDisplayName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                result = true;
                break;
            }
            // Both groups play the chosen track.
            case 14:
            case 15:
            {
                startPlayer(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            default:
            {
                result = super.onContextItemSelected(item);
                break;
            }
        }
        return result;
    }

    /**
     * Last step before setRingtone. With storage permission already granted, it sets the sound at
     * once and clears the pending state. Otherwise it asks for the permission, showing a rationale
     * dialog first when the system says one is due. The slot number is the request code, so
     * onRequestPermissionsResult can tell the three sound types apart.
     */
    private void requestStoragePermission(int feature, int trackIndex)
    {
        this.pendingFeature = feature;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int button)
                        {
                            switch (button)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the pendingFeature field, because this callback runs
                                    // after the dialog is answered.
                                    ActivityCompat.requestPermissions(Audio470973.this,
                                                                      new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                      pendingFeature);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingFeature = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            pendingFeature = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, feature);
            }
        }
        else
        {
            // A slot number other than 1, 2 or 3 sets nothing, but still clears the pending state.
            switch (feature)
            {
                case 1:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingFeature = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share the one click listener, which switches on the button, and the cancel
     * listener covers the back key.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    /**
     * Request codes 1 to 3 are slot numbers. An empty grantResults, which the platform sends when
     * the request is interrupted, counts as denied. The pending state is cleared for every code
     * afterwards, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingFeature = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, and on OK opens the system screen for this package's settings write
     * access with request code 50. Negative and cancel clear the pending state.
     */
    private void requestWriteSettingsPermission(int feature, int trackIndex)
    {
        this.pendingFeature = feature;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener()
          {
              @Override
              public final void onClick(DialogInterface dialogInterface, int button)
              {
                  switch (button)
                  {
                      case DialogInterface.BUTTON_POSITIVE:
                      {
                          // onActivityResult checks canWriteSettings again rather than the result
                          // code.
                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          intent.setData(Uri.parse("package:com.AllaVex"));
                          startActivityForResult(intent, 50);
                          break;
                      }
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                          pendingFeature = -1;
                          pendingTrackIndex = -1;
                          break;
                  }
              }
          },
          new DialogInterface.OnCancelListener()
          {
              @Override
              public final void onCancel(DialogInterface dialogInterface)
              {
                  pendingFeature = -1;
                  pendingTrackIndex = -1;
              }
          });
    }

    /**
     * Before Android 6.0, API level 23, writing system settings needs no runtime grant, so it
     * reports true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Callback from the fetch tasks. The fetch fields are cleared at once, but the dialog work is
     * posted through handler so it runs on the thread that created the activity, whatever thread
     * calls back. The posted steps drop the progress dialog, fill the text fields, reset the
     * scroll to the top and show the details dialog, in that order.
     */
    void onTrackInfoReady(final AudioItem item, final PlaylistData playlistData)
    {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the managed dialog, so the next details request builds
                    // a new one.
                    removeDialog(DB_GET_TRACK_INFO);
                    updateTrackInfo(item, playlistData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DB_TRACK_INFO);
                    isNewUri(item.uri);
                }
            });
        }
    }

    private boolean isNewUri(String uri)
    {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Builds each managed dialog once per id; showDialog reuses it and runs onPrepareDialog before
     * every show. Closing the details dialog with OK or by cancelling clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DB_TRACK_INFO:
                // The inflated view is kept in trackInfoView for onPrepareDialog and for the
                // scroll save.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DB_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch, forgets its item and
                // removes the dialog; with no task running, the listener does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DB_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For DB_TRACK_INFO it copies the text fields into the view, hiding the heading, divider and
     * text of each row whose value is null or empty, while the title falls back to a no-title
     * string. For DB_GET_TRACK_INFO it starts the fetch that suits trackInfoItem, or removes the
     * progress dialog when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DB_TRACK_INFO)
        {
            // Skipped while showingTrackInfo is false, which leaves the view's earlier text in
            // place.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted because the new text is not laid out yet;
                            // ScrollView.scrollTo clamps to the current content height, so
                            // scrolling now could stop short.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DB_GET_TRACK_INFO)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams are fetched remotely only when the URI passes
                // isNewUri. Otherwise the empty data is passed straight to
                // onTrackInfoReady.
                if (item.type.isLiveStream())
                {
                    if (isNewUri(item.uri))
                    {
                        trackInfoItem = item;

                        MetadataTask task = new MetadataTask(new Callbacks<Void, Integer, PlaylistData>()
                        {
                            @Override
                            public void onInfoFetched(PlaylistData playlistData)
                            {
                                onTrackInfoReady(item, playlistData);
                            }
                        });
                        infoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    else
                    {
                        onTrackInfoReady(item, PlaylistData.empty());
                    }
                }
                else
                {
                    // Items that are not live streams always start a fetch, through one of the two
                    // task types below, both of which report to onTrackInfoReady.
                    trackInfoItem = item;

                    Callbacks<Void, Integer, PlaylistData> listener = new Callbacks<Void, Integer, PlaylistData>()
                    {
                        @Override
                        public void onInfoFetched(PlaylistData playlistData)
                        {
                            onTrackInfoReady(item, playlistData);
                        }
                    };

                    // Asset items are opened from the playlist's folder when it is set. For
                    // example, folder f and uri a.mp3 give f/a.mp3, and an empty or missing folder
                    // uses the uri alone.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed in the package. The catch then clears the fetch state and
                            // removes the progress dialog.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DB_GET_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any other item is fetched by its URI.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            }
            else
            {
                // With no item to fetch, the progress dialog is removed through a post, since it
                // is still being prepared when this code runs.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DB_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the dialog text from the item and any stream data. Artist, album and year are set to
     * empty in every case, so those rows stay hidden. The description always comes from the item.
     */
    private void updateTrackInfo(AudioItem item, PlaylistData playlistData)
    {
        // The comparison with PlaylistData.empty() is by reference. With data, the title becomes
        // the item title, a blank line and the current song; for example, Radio and Tune give
        // Radio, then a blank line, then Tune. The statistics field gets five lines: online or
        // offline, current and unique listeners, peak, maximum and bitrate.
        if (playlistData != null && playlistData != PlaylistData.empty())
        {
            String newLine = System.getProperty("line.separator");
            if (playlistData.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newLine + newLine + playlistData.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(playlistData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                 getString(R.string.metadata_current_listeners, playlistData.currentListeners, playlistData.uniqueListeners) + newLine +
                 getString(R.string.metadata_peak_listeners, playlistData.peakListeners) + newLine +
                 getString(R.string.metadata_max_listeners, playlistData.maxListeners) + newLine +
                 getString(R.string.metadata_bitrate, playlistData.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds the listening-to text for one item. Its title is followed by the non-empty artist,
     * album and year in brackets, comma-separated, in that order. For example, title S with artist
     * A and year Y gives S (A, Y). A web link adds its URI after a space, and an item with no
     * title uses its URI alone.
     */
    private String getShareText(AudioItem audioItem)
    {
        String actionbarDescription = "";
        if (audioItem != null)
        {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    String itemExtraData = itemTitle + " (";
                    if (hasArtist)
                    {
                        itemExtraData += artist;
                        if (hasAlbum)
                        {
                            itemExtraData += ", " + album;
                            if (hasYear)
                            {
                                itemExtraData += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            itemExtraData += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        itemExtraData += album;
                        if (hasYear)
                        {
                            itemExtraData += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        itemExtraData += year;
                    }
                    itemTitle = itemExtraData + ")";
                }

                if (audioItem.isWebLink())
                {
                    if (itemTitle.length() > 0)
                    {
                        actionbarDescription = itemTitle + " ";
                    }
                    actionbarDescription += audioItem.uri;
                }
                else
                {
                    actionbarDescription = itemTitle;
                }
            }
            else
            {
                String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0)
                {
                    actionbarDescription = audioItem.uri;
                }
            }
        }
        // An empty result is returned unwrapped, so callers can test its length and put their own
        // text in its place.
        if (actionbarDescription.length() == 0)
            return actionbarDescription;
        String listeningToText = getString(R.string.listening_to, actionbarDescription);

        return listeningToText;
    }

    /**
     * Request code 50 comes from the settings screen opened by requestWriteSettingsPermission.
     * With the grant now in place, the flow moves on to the storage step for the remembered slot
     * and track; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingFeature != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingFeature, pendingTrackIndex);
                }
            }
            else
            {
                pendingFeature = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Also reports true when no TelephonyManager is available, so only a device that reports no
     * phone type fails this check.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order: external storage is mounted, there is a playlist, the index is valid, the
     * track is not a live stream, and for the ringtone type the device has a phone radio. Each
     * failed check shows a toast. When all pass, SetRingtoneService gets the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem track = null;

                if (playlist.isValidIndex(trackIndex))
                {
                    track = playlist.getItem(trackIndex);
                }

                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean hasTelephonyService = hasTelephony();
                        // Notification and alarm sounds can be set without a phone radio; only the
                        // ringtone type needs one.
                        if (hasTelephonyService || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.AllaVex.SetRingtoneService.AUDIO_ITEM", track);
                            ringtoneIntent.putExtra("com.AllaVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.AllaVex.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Handles the control bar. Previous and next go to the service when it plays this list.
     * Otherwise they only move this list's current index and redraw the rows, or show a toast when
     * there is no list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no list the index is 0. getCurrentIndex can return -1 when no track is
                    // current, and that value is sent as it is.
                    audioIntent.putExtra("com.AllaVex.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.AllaVex.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with a toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                // stored mode.
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    // Shows the progress indicator on the refresh action, or defers it until the action exists
    private void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.expandActionView();
            startProgressWhenActionReady = false;
        }
        else
        {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapsing the action view hides the spinner. The deferred request is also dropped, so a
     * menu created later does not start it.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.collapseActionView();
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Syncs the control bar with the service. When this list is playing, the bar is enabled, its
     * maximum is the track duration, both times are set, and the one-second updater starts if it
     * plays. Otherwise the bar is disabled, the times show 0:00, the no-track text shows and
     * blinking stops. The seek bar is looked up again on every call, which is why onStop can drop
     * the field.
     */
    private void updatePlayerControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced from the service only when its view was dropped, no
                    // text is stored, or the placeholder is showing, so a text set by a broadcast
                    // is kept.
                    if (trackTitleView == null ||
                        statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1)
                    {
                        setTotalTime(TimeFormat.format(totalDuration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // -1 from getPosition or getDuration shows 0:00; the updater is posted only
                    // while the service is playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only a user's drag seeks, and only while
                // this list is playing, but the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // With another list playing or no service, the rows are redrawn too, so per-row
                // state clears.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sends a LOAD request with the file name and maximum age to the manager.
     * PlaylistManagerReceiver handles the reply: PLAYLIST_LOADED adopts the list, and
     * PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.example.audioplayer.Audio470973.PlaylistManager.action.LOAD", null, this, Audio470973_PlaylistManager.class);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio470973_playlist.json");
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The list reaches the manager through setCurrentPlaylist before the SAVE intent goes out; the
     * intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.example.audioplayer.Audio470973.PlaylistManager.action.SAVE", null, this, Audio470973_PlaylistManager.class);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio470973_playlist.json");
        Audio470973_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Play and pause take turns being visible: pause shows only when isPlaying is true and this
     * list is the one playing, and play shows otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The control color marks shuffle on and the accent marks it off.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS keeps the plain icon but takes the control
     * color as ONE_TRACK does, and OFF uses the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Both time setters look up their label on first use and then cache it.
     */
    private void setTotalTime(String duration)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(duration);
        }
    }

    private void setCurrentTime(String duration)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(duration);
        }
    }

    /**
     * statusText keeps the text even when the view is missing, so it can be saved and restored.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Leaves the label visible, since blinking may have stopped while it was hidden. Does nothing
     * before the label has been looked up.
     */
    private void stopBlinking()
    {
        if (blinkTask != null && timeCurrentView != null)
        {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service and a non-empty path whose mapped file exists on disk.
     */
    private boolean isFileCached(String filePath)
    {
        return cacheService != null && filePath != null && filePath.length() > 0 && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Puts the bar at 0 and the elapsed label at 0:00, looking the bar up if onStop dropped it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Used when the service is paused on this list.
     */
    private void startBlinking()
    {
        if (blinkTask != null)
        {
            blinkTask.start();
        }
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.checkConsistency();
                // When the service's list is not the same as this screen's list, the new list must
                // match it by isSameAs, or the method returns without handing anything over. The
                // new list's current index then moves to the service's track: the service list's
                // own index if it still points at the service's current item, otherwise the item's
                // position in the new list found by item and then by URI.
                if (!current.sameAs(playlist))
                {
                    if (!current.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a list, the new one takes the service's player state.
                newPlaylist.playerState = audioService.getState();
            }
            // When the service had no list, the new one is handed over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Both indicators follow the stored modes, not the list's own fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.example.audioplayer.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.example.audioplayer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's list with the
     * stored modes, sync it into the service and show it; LOADED also saves it back and refreshes
     * the controls, while EXPANDED ends the refresh spinner. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean useForService = true;

            if ("com.example.audioplayer.Audio470973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced: useForService stays true only when a
                // service is bound and has no list or has this screen's old list, so a service
                // playing another list keeps it.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    useForService = false;
                }

                // Modes are read before the swap, so the loaded list takes the stored preferences
                // instead of its own values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio470973_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    applyCurrentPlaylist();
                    updateModeIndicators();
                    // Saving right after loading writes the list back with the stored modes
                    // applied.
                    savePlaylist();
                    if (useForService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }

            // A list that could not be loaded is rebuilt by expansion, which also starts the
            // spinner.
            if ("com.example.audioplayer.Audio470973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            if ("com.example.audioplayer.Audio470973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    useForService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio470973_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    applyCurrentPlaylist();
                    updateModeIndicators();
                    if (useForService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stops the spinner even when the manager returned no list.
                stopRefreshProgress();
                return;
            }

            // Only the ERROR action passes this test; PLAYLIST_SAVED needs no handling.
            if (!"com.example.audioplayer.Audio470973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.example.audioplayer.Audio470973.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // LoadStatus name. Only the expanding error stops the spinner; saving and
                    // loading errors leave the UI as it is.
                    switch (LoadStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies service broadcasts to the control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are dropped whole while the service plays another list, or while no
            // service is bound.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.AllaVex.broadcast.STATE_CHANGED".equals(action))
            {
                String newState = intent.getStringExtra("com.AllaVex.extra.STATE");
                intent.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so the service must send a
                // PlayerState name.
                switch (AudioService.PlayerState.valueOf(newState))
                {
                    // Preparing already shows the pause button, and it restarts the time at 0:00
                    // with the service's now-playing title.
                    case Preparing:
                        if (audioService != null)
                            setStatusText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopping blanks the title but leaves the no-track placeholder as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setStatusText("");
                        }
                        break;
                    // Playing reruns updatePlayerControls, which sets the duration and starts the
                    // progress loop.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the elapsed-time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their state follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.AllaVex.broadcast.POSITION_CHANGED".equals(action))
            {
                // Skipped after onStop drops seekBar.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.AllaVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            }
            else if ("com.AllaVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.AllaVex.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // While stopped with a real title on screen, incoming text blanks the title;
                    // when the placeholder is showing, the new text is used.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setStatusText(nowPlayingText);
            }
            else if (!"com.example.audioplayer.broadcast.TRACK_CHANGED".equals(action)
                     && "com.AllaVex.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing one changes nothing.
                String errorMessage = intent.getStringExtra("com.AllaVex.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings each track's cache entry in line with
     * connectivity and playback, then redraws the list when an entry changed. doInBackground runs
     * on a worker thread and reads the activity through the activity field, and onPostExecute runs
     * on the main thread.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio470973 activity;

        @Override
        protected final void onPostExecute(Object o)
        {
            // The cast result is unboxed, so it must not be null; doInBackground returns a Boolean
            // on every path.
            Boolean result = (Boolean)o;

            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            // Without a list or a bound cache service, nothing is checked and the result is false.
            Playlist currentPlaylist = activity.playlist;
            boolean repaint = false;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Read once per pass; every entry in this pass is judged against the same Wi-Fi
                // and data state.
                boolean wifiConnected = ConnectivityUtils.isWifi();
                boolean mobileDataConnected = ConnectivityUtils.isAvailable();

                if (activity.audioService != null)
                {
                    boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    repaint = false;

                    for (int i = 0; i < listSize && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            // playingItem is AudioItem.empty() when another list plays, and
                            // isPlayingItem is only used together with playlistsMatch below.
                            boolean isPlayingItem = track.matches(playingItem);

                            if (activity.cacheService.containsKey(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry stays pinned only on Wi-Fi with its file present.
                                // A downloaded entry that is not pinned is pinned under the same
                                // test, or reset to NONE otherwise.
                                if (cacheItem.pinned)
                                {
                                    if (!(wifiConnected && activity.isFileCached(cacheItem.filePath)))
                                    {
                                        activity.cacheService.setPinned(uri, false);
                                        repaint = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (wifiConnected && activity.isFileCached(cacheItem.filePath))
                                    {
                                        activity.cacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    repaint = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // cacheState is read from the item fetched before the changes
                                // above. With a data connection, a queued track that can be
                                // downloaded and is not live starts downloading. An entry still
                                // marked PLAYING or STREAMING that is no longer the playing track
                                // becomes STOPPED.
                                if (mobileDataConnected && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        activity.cacheService.download(track.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistsMatch || !isPlayingItem))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    repaint = true;
                                }
                            }

                            // The playing track's entry becomes STREAMING or PLAYING while it
                            // plays, and PAUSED while it is paused. In any other player state,
                            // continue leaves the entry alone and skips the repaint flag.
                            if (playlistsMatch && isPlayingItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                repaint = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no service bound, only the pin and downloaded checks run.
                    int listSize = activity.playlist.size();
                    repaint = false;

                    for (int i = 0; i < listSize && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.cacheService.containsKey(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry still on Wi-Fi with its file present is skipped;
                                // otherwise it is unpinned. Entries that are neither pinned nor
                                // downloaded are skipped too.
                                if (cacheItem.pinned)
                                {
                                    if (wifiConnected && activity.isFileCached(cacheItem.filePath))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (wifiConnected && activity.isFileCached(cacheItem.filePath))
                                    {
                                        activity.cacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                repaint = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Boxes repaint for onPostExecute, which redraws the list when it is true.
            return new Boolean(repaint);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
