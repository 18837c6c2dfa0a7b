/*
 * Activity screen that lists audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with play, pause, previous, next, shuffle and repeat buttons, a seek bar and a
 * track title line. In onCreate the list is either built at once from four parallel resource
 * arrays, or, when Playlist.isExpandable says so, requested from Audio470952_PlaylistManager,
 * whose local broadcasts later hand the finished list to PlaylistManagerReceiver. onStart binds
 * the service and registers the three local receivers, and onStop releases them, so service state
 * reaches the screen only while it is started. Shuffle and repeat choices persist in shared
 * preferences and are applied to both the local playlist and the service's copy. Context menu
 * entries set a track as ringtone, notification or alarm sound after a write-settings and storage
 * permission chain, share text about a track, open a track info dialog fed by background tasks,
 * and start cache operations.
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

import com.AllaVex.Playlist.AdvanceReason;
import com.AllaVex.Playlist.PlaylistOrigin;
import com.AllaVex.Playlist.RepeatMode;
import com.AllaVex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Formatter;

public class Audio470952 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuProvider {
    /**
     * Starts at -1, meaning not yet set; onCreate fills it from AppDisplayHelper.getDisplayId, and
     * both share paths pass it to AppDisplayHelper.getDisplayName for the fallback text.
     */
    int accentColor = -1;
    /**
     * Sound type of a permission request in progress: 1 ringtone, 2 notification sound, 3 alarm.
     * It is kept while a rationale dialog, the system permission prompt or the write-settings
     * screen is open, and -1 means nothing is pending. Every path that ends the request sets it
     * back to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index chosen in the context menu, kept together with permissionRequestCode until
     * the permission result arrives; -1 means none. onActivityResult resumes only when both values
     * are set.
     */
    private int pendingItemId = -1;
    /**
     * List shown by the adapter and sent to the service. It stays null until onCreate builds it or
     * the manager delivers one, and onServiceConnected may swap it for the service's own instance
     * when the two match, so later changes touch one shared object.
     */
    private Playlist playlist;
    /**
     * Overwritten from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB tint for the main controls and time and title text; applyToolbarColors replaces this
     * starting value with the theme foreground or a palette swatch color.
     */
    private int toolbarColor = 0xdfffffff;
    /**
     * Secondary tint for the shuffle and repeat icons when their mode is off; derived from
     * toolbarColor in applyToolbarColors.
     */
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * Background applied to the controls bar when onToolbarSwatchReady receives a swatch other
     * than -1.
     */
    private int swatchColor;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called and not yet undone, so onStart does not bind twice and
     * onStop unbinds even a bind that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * Service instance taken from the binder in onServiceConnected; null before that and after
     * onDestroy. Most controls and menu actions do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * These four flags gate context menu entries and their handlers; all start true and nothing
     * shown here changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Flipped on each blinker tick so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; task callbacks
     * use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Track whose info dialog is being prepared. It is saved to instance state, so a recreated
     * screen knows a request was in progress, and cleared when the info arrives, the request fails
     * or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    static private boolean defaultEnabled = true;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheBound;
    /**
     * Cache service from cacheServiceConnection; several context menu cases and SyncCacheTask call
     * it directly when it is set and fall back to startService intents or skip the work when it is
     * null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Scroll offset of the info dialog's ScrollView; saved in onSaveInstanceState while the dialog
     * shows and applied in onPrepareDialog after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo texts are filled by showTrackInfo, saved and restored across recreation,
     * and read by onPrepareDialog; an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and read again by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Background fetch behind the progress dialog; cancelled when that dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo.
     */
    InfoFetchTask infoTask;
    /**
     * Uri compared by isNewUri; a live stream whose uri equals it shows its info dialog without a
     * metadata fetch. Kept across recreation through instance state.
     */
    volatile String lastBadUri;
    /**
     * True when the track arrays need the playlist manager; then onStop saves, onRestart reloads
     * or re-expands, and the menu gets the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * True while the info dialog is open; its OK button and cancel set it false. A recreated
     * screen that had it set loads the list with freshness 0.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, found in onCreateOptionsMenu; null before the menu exists or when the
     * refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu item existed;
     * onCreateOptionsMenu replays it through enableRefresh.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable lists and kept across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by refreshAdapter or by onServiceConnected, whichever finds both the list and the
     * service first.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * Request to start the first track once list and service are both ready; onCreate clears it.
     */
    private boolean playFirstPending;
    /**
     * Last text passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether a new title may replace it, and it is saved to instance state.
     */
    private String statusText;
    /**
     * The seek bar, title and time views are looked up lazily and cached; onStop clears seekBar
     * and trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Local broadcast manager for this process, obtained in onCreate before onStart registers
     * receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The three receiver fields are non-null exactly while registered; onStart creates them and
     * onStop unregisters and clears them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private SyncCacheTask cacheSyncTask;
    private CacheLoader serviceTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" key.
        return helper.isParentReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names listed in the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * One helper instance is shared by every instance of this activity through the static field.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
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
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title string used when reporting this screen to analytics.
        return this.getString(R.string.Audio470952_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type label reported to analytics.
        return "Audio";
    }
    @Override
    protected void setContentView()
    {
        // Inflates audio_main, which must contain the recycler, seek bar, time and title views and
        // the music_controls stub this class looks up.
        this.setContentView(R.layout.audio_main);
    }
    @SuppressWarnings({ "deprecation" })
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtained first so the receivers registered in onStart have a manager to use.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio470952_activity_title);
        // The controls bar comes from a ViewStub that is filled with music_controls; with an
        // inflated id of -1 (View.NO_ID) the inflated root keeps the id from its own layout.
        ViewStub vsControls = (ViewStub) this.findViewById(R.id.music_controls);
        if(vsControls != null)
        {
            vsControls.setLayoutResource(R.layout.music_controls);
            vsControls.setInflatedId(-1);
            View layout = vsControls.inflate();
            if(layout == null)
            {
                vsControls.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because setPlayPauseVisible toggles them
        // often; every control routes its clicks to onClick.
        if(this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if(this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        // Previous, next, shuffle and repeat buttons are looked up once just to attach onClick; a
        // missing button is skipped.
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if(button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if(button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if(button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if(button != null)
        {
            button.setOnClickListener(this);
        }
        // The recycler view is assumed present in the layout; refreshAdapter later attaches its
        // adapter.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The accent value is fetched only once, while still at its -1 marker.
        if(this.accentColor == -1)
        {
            this.accentColor = AppDisplayHelper.getDisplayId(this);
        }
        // Becomes true when an info request was in progress before recreation; that forces a fresh
        // playlist load below.
        boolean restorePendingItem = false;
        // Restores the state written by onSaveInstanceState, using the same keys.
        if(savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUri = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null)
            {
                restorePendingItem = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once so the title line does not flash empty.
            if(statusText != null)
            {
                this.setTrackTitle(statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        // AutoPlayTrack defaults to -1, meaning no track is started automatically.
        if (intent != null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;
        // If the playlist manager is already loading or expanding when the screen is recreated (for
        // example after a rotation), no new request is sent. Its broadcast will deliver the list
        // once the receivers are registered in onStart. A fresh start always loads, since a status
        // left by an ended process is never finished.
        if(savedInstanceState == null || !Audio470952_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable lists are loaded asynchronously by the playlist manager; the others are
            // built synchronously from the resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio470952_track_types, R.array.Audio470952_track_files);
            if(this.playlistExpandable)
            {
                // Expandable lists always get the refresh menu action.
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed to the manager as the
                // maximum age of the saved file.
                long freshnessInMS = 86400000L; // default is one day
                if(showingTrackInfo || restorePendingItem)
                {
                    // A value of 0 is sent instead when the info dialog was open or being fetched
                    // before recreation.
                    freshnessInMS = 0L;
                }
                this.loadPlaylist(freshnessInMS);
            }
            else
            {
                // The four parallel arrays give file, title, description and type per track, and
                // the built list is shown at once by refreshAdapter.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The list's asset folder; the bundled tracks open under it.
                playlistBuilder.path = "Audio470952/playlist_900202_245788_470952";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio470952_track_files,  R.array.Audio470952_track_titles, R.array.Audio470952_track_descriptions, R.array.Audio470952_track_types);
                // Modes come from the stored preferences, so the user's last shuffle and repeat
                // choice applies from the start.
                playlistBuilder.origin = PlaylistOrigin.AUTOMATIC;
                ShuffleMode shuffleMode = this.getShuffleMode();
                playlistBuilder.shuffleMode = shuffleMode;
                playlistBuilder.repeatMode = this.getRepeatMode();
                // The activity's class name is the playlist id; expandPlaylist uses the same id
                // for the lists it builds.
                playlistBuilder.id = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.refreshAdapter();
            }
        }
        else
        {
            // The manager is already busy after a recreation; a fresh start only needs
            // expandability worked out, while a recreation restored it from the bundle.
            if(savedInstanceState == null)
            {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio470952_track_types, R.array.Audio470952_track_files);
            }
            // If an expansion is under way, refresh progress is shown now or deferred until the
            // menu exists.
            if(Audio470952_PlaylistManager.isExpanding(this))
            {
                this.enableRefresh();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad goes into the contentAdLayout container.
        AdLoader.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        @SuppressWarnings("deprecation")
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            this.displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take colors from the toolbar theme.
        this.applyToolbarColors(-1);
    }
    private void applyToolbarColors(int toolbarColor)
    {
        // -1 selects the theme foreground color; if the theme attribute resolves to 0,
        // toolbarColor keeps its previous value. Any other argument is used as the color directly.
        if(toolbarColor == -1)
        {
            int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if(themeId != 0)
            {
                this.toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            this.toolbarColor = toolbarColor;
        }
        // The accent starts equal to the main color and is replaced by the theme's secondary color
        // for that main color when the theme resolves.
        this.toolbarAccentColor = this.toolbarColor;
        int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if(themeId != 0)
        {
            this.toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.toolbarColor);
        }
        // SRC_IN keeps each icon's shape from its alpha and replaces its color. Play, pause,
        // previous and next take toolbarColor, while shuffle and repeat take the accent, which
        // updateShuffleIndicator and updateRepeatIndicator reapply on mode changes.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null)
        {
            imageView.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null)
        {
            imageView.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // Title, current time and total time text all use the main toolbar color.
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(this.toolbarColor);
        }
        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(this.toolbarColor);
        }
        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null)
        {
            imageView.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null)
        {
            imageView.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null)
        {
            imageView.setColorFilter(this.toolbarAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            imageView.setColorFilter(this.toolbarAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null)
        {
            textView.setTextColor(this.toolbarColor);
        }
    }
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int newToolbarColor)
    {
        // -1 means no swatch was found, so the controls bar background is left as it is; the
        // colors are reapplied either way, and newToolbarColor may itself be -1 to fall back to
        // the theme.
        if(swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(layout != null)
            {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyToolbarColors(newToolbarColor);
    }
    private static String getEventKey()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is re-read each time the screen starts.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens only when neither bound nor already requested, so a restart after
        // onStop, which clears both flags, binds again.
        if (!this.serviceBound && !this.bindRequested)
        {
            this.bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
            // fills audioService.
            Intent intent = new Intent("com.AllaVex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.AllaVex.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop clears the fields,
        // so one start registers each receiver exactly once.
        if(this.audioServiceReceiver == null)
        {
            // Service broadcasts for state, now-playing text, position, track change and errors,
            // all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.AllaVex.broadcast.STATE_CHANGED");
            filter.addAction("com.AllaVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.AllaVex.broadcast.POSITION_CHANGED");
            filter.addAction("com.AllaVex.broadcast.TRACK_CHANGED");
            filter.addAction("com.AllaVex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if(this.setRingtoneReceiver == null)
        {
            // Result broadcasts from SetRingtoneService after setAsSound started it.
            IntentFilter filter = new IntentFilter("com.AllaVex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.AllaVex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if(this.playlistManagerReceiver == null)
        {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // With no service bound yet, this resets the controls to the no-track state; the real
        // state follows in onServiceConnected.
        this.refreshPlayerUi();
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only manager-driven lists are refreshed on return: an EXPANDED status triggers a new
        // expansion and a SAVED status, such as the one onStop's save leads to, a load with one
        // day of freshness. Any other status sends no request.
        if(this.playlistExpandable)
        {
            AdLoader.refresh();
            LoadStatus playlistStatus = Audio470952_PlaylistManager.getStatus(this);
            if(playlistStatus == LoadStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if(playlistStatus == LoadStatus.SAVED)
            {
                this.loadPlaylist(86400000L);
            }
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores scroll position and player state every time the screen loses focus, so
        // refreshAdapter can scroll back to it.
        this.savePlayerState();
        // Resets the flag set by onRetainCustomNonConfigurationInstance.
        this.configChanging = false;
    }
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        // Leaves the current-time text visible and stops its blinking.
        this.resetBlink();
        if(this.playlistExpandable)
        {
            // The save is skipped while the manager reports saving or expanding.
            if(!Audio470952_PlaylistManager.isSavingOrExpanding(this))
            {
                this.savePlaylist();
            }
        }
        // A running cache sync is cancelled when the screen stops.
        if(this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still pending at this point is released as well, so the next onStart binds again.
        if(this.serviceBound || this.bindRequested)
        {
            this.unbindService(audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // Unregistering here matches registration in onStart; clearing each field lets the next
        // onStart register again.
        if(this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if(this.setRingtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if(this.playlistManagerReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped and refresh progress collapsed; onStart's refreshPlayerUi looks
        // the views up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.disableRefresh();
    }
    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled so its callback does not reach a destroyed screen.
        if(this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending track is stored only when present, since onCreate treats its presence as an
        // info request that was in progress.
        if(this.pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset can be read only from the live dialog view, so it is captured only
        // while the dialog is showing.
        if(this.showingTrackInfo && this.trackInfoView != null)
        {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    private void expandPlaylist()
    {
        // Expand the playlist
        Intent intent = new Intent("com.example.audioplayer.Audio470952.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio470952_PlaylistManager.class);
        // An empty list carrying the asset folder, modes and id is handed to the manager through
        // its static slot; the intent passes only resource array ids, so the manager reads the
        // tracks itself, and it is asked to save once expansion is done.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio470952/playlist_900202_245788_470952";
        playlistBuilder.origin = PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Playlist playlist = playlistBuilder.build();
        Audio470952_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470952_track_files);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470952_track_titles);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470952_track_descriptions);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470952_track_types);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio470952_playlist.json");
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // disableRefresh.
        this.enableRefresh();
    }
    private void refreshAdapter()
    {
        // Nothing happens before onCreate has found the recycler view.
        if(this.recyclerView == null)
        {
            return;
        }
        // The first call creates the adapter with this activity as click listener and context menu
        // provider; later calls only hand it the new list.
        if(this.recyclerView.getAdapter() == null)
        {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio470952);
            this.recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // The scroll index comes from the activity's own preferences written by savePlayerState,
        // not from the shared audio preferences file.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play runs only once both the list and the service exist; otherwise
        // onServiceConnected does it later.
        if(this.playlist != null && this.audioService != null)
        {
            if(this.autoPlayTrack >= 0)
            {
                Playlist audioServicePlaylist = this.audioService.getPlaylist();
                boolean isPlayingCurrentPlaylist = this.playlist.isSameAs(audioServicePlaylist);
                // A track is started only when the service is stopped, or paused on another list.
                // For example, with the service paused on this same list, nothing is restarted,
                // yet autoPlayTrack is still cleared to -1.
                if(this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingCurrentPlaylist))
                {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if(this.playFirstPending)
            {
                Playlist audioServicePlaylist = this.audioService.getPlaylist();
                boolean isPlayingCurrentPlaylist = this.playlist.isSameAs(audioServicePlaylist);
                // Same rule as auto-play, starting at index 0.
                if(this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingCurrentPlaylist))
                {
                    this.playTrack(0);
                }
            }
            // Cleared even when nothing was started, but only when both list and service exist.
            this.playFirstPending = false;
        }
    }
    @Override
    final public void onItemClick(int index)
    {
        // Negative indexes are ignored.
        if(index < 0)
        {
            return;
        }
        this.playTrack(index);
        getEventKey();
        this.getActivityTitleForAnalytics();
    }
    private void playTrack(int index)
    {
        // The current index is set first so the list, its rows and the service agree on which
        // track is current.
        if(this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem track = null;
        // The track is read through the adapter; without an adapter or item nothing is sent to the
        // service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null)
        {
            track = (AudioItem) adapter.getItem(index);
        }
        if(track != null)
        {
            if(this.audioService != null)
            {
                // The service gets this list and the index, the retry count and auto-play are
                // reset, and the play command goes through startService so playback does not
                // depend on the binding.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.AllaVex.extra.TRACK_INDEX", index);
                this.startService(intent);
                // Forces the title view to be looked up again on the next setTrackTitle.
                this.trackTitleView = null;
                // When not bound, the play intent is also used to bind; otherwise the controls are
                // refreshed at once.
                if(!this.serviceBound)
                {
                    this.bindRequested = true;
                    this.bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    this.refreshPlayerUi();
                }
            }
        }
    }
    private SharedPreferences getAudioPreferences()
    {
        // A named preferences file shared by all activities, holding the shuffle and repeat
        // choices; the list position uses getPreferences instead.
        return this.getSharedPreferences("com.AllaVex.AudioActivity", MODE_PRIVATE);
    }
    private void setRepeatMode(RepeatMode repeatMode, String toastMsg)
    {
        // The mode goes to the service, the local list and the indicator, then is stored by enum
        // name under REPEAT_MODE with a synchronous commit.
        if(this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if(this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast, while the repeat button passes a message.
        if(toastMsg != null && toastMsg.length() > 0)
        {
            this.showToast(toastMsg);
        }
    }
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMsg)
    {
        // Only switching on reorders the local list; SEQUENTIAL only sets the mode field. The rows
        // are then told to redraw.
        if(this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
                // The rows are redrawn in the new order, so a tap plays the track its row shows.
                if(this.recyclerView.getAdapter() != null)
                {
                    this.recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
        // The service's copy is shuffled on its own only when there is no local list or
        // hasSameOrder reports the two orders differ.
        Playlist audioServicePlaylist = null;
        if(this.audioService != null)
        {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        if(audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE)
            {
                if(this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist))
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // Stored by enum name under PLAYLIST_MODE and committed synchronously, so
                // getShuffleMode reads it straight back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(toastMsg != null && toastMsg.length() > 0)
        {
            this.showToast(toastMsg);
        }
    }
    private RepeatMode getRepeatMode()
    {
        // The stored name is read with OFF as default; valueOf throws IllegalArgumentException for
        // an unknown name and never returns null, so the fallbacks below run only when no
        // preferences object is returned.
        RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null)
        {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if(repeatMode == null)
        {
            if(this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if(this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    private ShuffleMode getShuffleMode()
    {
        // Same pattern as getRepeatMode, with SEQUENTIAL as the default name.
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null)
        {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null)
        {
            if(this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if(this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    private void savePlayerState()
    {
        if(this.layoutManager != null)
        {
            // Saves the first fully visible row; -1, returned when no row is fully visible, is
            // stored as 0.
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == -1)
            {
                pos = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", pos);
                    // Player state name and current index are written only when a list exists.
                    if(this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is visible the share item is forced into the toolbar with the share icon;
        // otherwise it is removed.
        if(this.shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed, and a progress request made before the menu
        // existed is replayed now.
        if(this.needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady)
            {
                this.enableRefresh();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = null;
        MenuItem repeatItem = null;
        shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null)
            {
                // Check marks follow the stored choices each time the menu opens; any shuffle mode
                // other than SEQUENTIAL checks the "on" entry.
                ShuffleMode shuffleMode = this.getShuffleMode();
                int shuffleModeResId = R.id.shuffle_mode_on;
                if(shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    shuffleModeResId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleModeResId);
                if(shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null)
            {
                RepeatMode repeatMode = this.getRepeatMode();
                int repeatModeResId = R.id.repeat_mode_off;
                // Each repeat mode checks its own entry, with OFF as the default selection.
                switch(repeatMode)
                {
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        repeatModeResId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatModeResId);
                if(repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        switch(itemId)
        {
            case R.id.share:
            {
                // Without a current service track, the text describes the local current item.
                // Otherwise it is built from the service's now-playing text, unless that is the
                // no_track string, plus the uri for web links. Example: now playing "Song" on a
                // web link gives the listening_to text for "Song", a space, then the uri.
                String trackText = "";
                if(this.audioService == null || !this.audioService.hasTrack())
                {
                    if(this.playlist != null && this.playlist.getCurrentIndex() != -1)
                    {
                        AudioItem track = this.playlist.getCurrentItem();
                        trackText = this.describeItem(track);
                    }
                }
                else
                {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(this.getString(R.string.no_track)))
                    {
                        trackText = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = this.audioService.getCurrentItem();
                    if(track != null && track.isWebLink())
                    {
                        if(trackText.length() > 0)
                        {
                            trackText = trackText + ' ';
                        }
                        trackText = trackText + track.uri;
                    }
                }
                // If nothing could be described, the text names the app through AppDisplayHelper
                // instead.
                if(trackText.length() == 0)
                {
                    trackText = this.getString(R.string.listening_to, AppDisplayHelper.getDisplayName(this, this.accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // Scroll position and player state are saved before the manager rebuilds the list.
                this.savePlayerState();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat entries need a list; without one handled stays false and the superclass
                // gets the item.
                if(this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if(this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                // Shuffle entries leave handled false after switching, so
                // super.onOptionsItemSelected also receives them.
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.goto_current_track:
            {
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop:
            {
                // Stop needs a bound service; the item counts as handled either way.
                if(this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }
    private boolean isPlayingCurrentPlaylist()
    {
        // False when either the service or the local list is missing; otherwise Playlist.isSameAs
        // decides.
        boolean isPlaying = false;
        if(this.audioService != null && this.playlist != null)
        {
            isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
        }
        return isPlaying;
    }
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        // An invalid index leaves the menu empty.
        if(this.playlist == null || !this.playlist.isValidIndex(index))
        {
            return;
        }
        // Each entry's group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id carries the playlist index, which onContextItemSelected reads
        // back as id.
        final AudioItem item = this.playlist.getItem(index);
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a voice-capable phone.
        if(this.ringtoneEnabled && this.hasVoiceTelephony())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if(this.notificationSoundEnabled)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if(this.alarmSoundEnabled)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(this.shareEnabled)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Id -1 carries no playlist index, so the superclass handles it.
        if(id == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId())
        {
            // Groups 1 to 3 share one path: with write-settings access the storage permission step
            // runs directly, otherwise the settings dialog comes first and onActivityResult
            // resumes the chain.
            case 1:
                if(this.ringtoneEnabled)
                {
                    if(this.canWriteSettings())
                    {
                        this.requestStoragePermission(1, id);
                    }
                    else
                    {
                        this.requestSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if(this.notificationSoundEnabled)
                {
                    if(this.canWriteSettings())
                    {
                        this.requestStoragePermission(2, id);
                    }
                    else
                    {
                        this.requestSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if(this.alarmSoundEnabled)
                {
                    if(this.canWriteSettings())
                    {
                        this.requestStoragePermission(3, id);
                    }
                    else
                    {
                        this.requestSettingsPermission(3, id);
                    }
                }
                break;
            case 4:
                // Shares the description of the chosen track, or the app-name fallback, and
                // reports a missing list or item with a toast.
                if(this.shareEnabled)
                {
                    Intent shareIntent = null;
                    if(this.playlist != null)
                    {
                        String trackText = "";
                        AudioItem track = this.playlist.getItem(id);
                        if(track != null)
                        {
                            trackText = this.describeItem(track);
                            if(trackText.length() == 0)
                            {
                                trackText = this.getString(R.string.listening_to, AppDisplayHelper.getDisplayName(this, this.accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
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
                    if(shareIntent != null)
                    {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // The track is remembered and dialog 3 shown; its onPrepareDialog starts the fetch
            // that later opens the info dialog.
            case 6:
            {
                if(this.playlist == null)
                {
                    break;
                }
                final AudioItem audioItem = this.playlist.getItem(id);
                if(audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
                break;
            }
            // Downloads a non-live track and plays it afterwards: a PLAY intent for the service is
            // wrapped in a PendingIntent handed to the cache service, along with a PendingIntent
            // that reloads the saved playlist.
            case 11:
            {
                if(this.playlist == null)
                {
                    break;
                }
                AudioItem audioItem = this.playlist.getItem(id);
                if(audioItem != null && audioItem.isDownloadable())
                {
                    if(audioItem.type.isLiveStream())
                    {
                        break;
                    }
                    // Each PendingIntent gets its own request code from IdGenerator.next(), since
                    // PendingIntents whose intents differ only in extras and share a request code
                    // are matched as the same one.
                    int startTrackJobId = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String title = audioItem.title;
                    Intent serviceIntent = new Intent("com.AllaVex.audio.action.PLAY", null, this, AudioService.class);
                    serviceIntent.putExtra("com.AllaVex.extra.TRACK_INDEX", id);
                    serviceIntent.putExtra("com.AllaVex.extra.PLAYER_TYPE", 0);
                    if(playlist != null)
                    {
                        serviceIntent.putExtra("com.AllaVex.extra.PLAYLIST_ID", playlist.id);
                    }
                    serviceIntent.putExtra("com.AllaVex.extra.PLAYLIST_MANAGER_PREFIX", Audio470952_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                    {
                        serviceIntent.putExtra("com.AllaVex.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio470952_PlaylistManager.createLoadIntent(this, "Audio470952_playlist.json");
                    serviceIntent.putExtra("com.AllaVex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent startTrackIntent = PendingIntent.getService(this, startTrackJobId, serviceIntent, 0);
                    if(startTrackIntent != null)
                    {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the auto-play extras starts it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri, false, true, startTrackIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.AllaVex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.AllaVex.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.AllaVex.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.AllaVex.extra.AUTOPLAY_INTENT", startTrackIntent);
                            this.startService(downloadIntent);
                        }
                        getEventKey();
                        this.getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Queues a download without playback, for downloadable non-live tracks only.
            case 12:
            {
                if(this.playlist == null)
                {
                    break;
                }
                AudioItem audioItem = this.playlist.getItem(id);
                if(audioItem == null || !audioItem.isDownloadable())
                {
                    break;
                }
                if(audioItem.type.isLiveStream())
                {
                    break;
                }
                if (audioCacheService != null)
                {
                    audioCacheService.download(audioItem.uri);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.AllaVex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.AllaVex.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.AllaVex.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }
                break;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
            {
                if(this.playlist == null)
                {
                    break;
                }
                if(this.audioCacheService == null)
                {
                    break;
                }
                AudioItem audioItem = this.playlist.getItem(id);
                if(audioItem == null)
                {
                    break;
                }
                this.audioCacheService.cancelDownload(audioItem.uri);
                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            {
                this.playTrack(id);
                getEventKey();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15:
            {
                this.playTrack(id);
                getEventKey();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause is sent only when the chosen row is the current track of the list the service
            // is playing; any other row is ignored.
            case 16:
            {
                if(this.audioService == null)
                {
                    break;
                }
                boolean sameItem = false;
                if(this.playlist != null)
                {
                    Playlist currentPlaylist = this.audioService.getPlaylist();
                    sameItem = this.playlist.isSameAs(currentPlaylist);
                    if(sameItem)
                    {
                        sameItem = this.playlist.isCurrentIndex(id);
                    }
                }
                if(sameItem)
                {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Stop uses the same current-track check as pause.
            case 17:
            {
                if(this.audioService == null)
                {
                    break;
                }
                boolean sameItem = false;
                if(this.playlist != null)
                {
                    Playlist currentPlaylist = this.audioService.getPlaylist();
                    sameItem = this.playlist.isSameAs(currentPlaylist);
                    if(sameItem)
                    {
                        sameItem = this.playlist.isCurrentIndex(id);
                    }
                }
                if(sameItem)
                {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Restarts from the beginning: on the current track the service seeks to 0 and the
            // cached progress is reset, while other tracks only get their cached progress reset,
            // and only with a bound cache service. Rows redraw when anything changed.
            case 18:
            {
                if(this.audioService == null || this.playlist == null)
                {
                    break;
                }
                boolean sameItem = false;
                Playlist currentPlaylist = this.audioService.getPlaylist();
                sameItem = this.playlist.isSameAs(currentPlaylist);
                if(sameItem)
                {
                    sameItem = this.playlist.isCurrentIndex(id);
                }
                boolean changed = false;
                if(sameItem)
                {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if(this.audioCacheService != null)
                    {
                        this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
                    }
                    changed = true;
                }
                else if(this.audioCacheService != null)
                {
                    this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
                    changed = true;
                }
                if(changed)
                {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file directly or through a DELETE intent to the cache service.
            case 19:
            {
                if(this.playlist == null)
                {
                    break;
                }
                AudioItem audioItem = this.playlist.getItem(id);
                if(audioItem == null)
                {
                    break;
                }
                if(this.audioCacheService != null)
                {
                    this.audioCacheService.deleteCache(audioItem.uri);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.AllaVex.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.AllaVex.extra.FROM_URI", audioItem.uri);
                    this.startService(downloadIntent);
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Every listed group counts as handled, even when a guard stopped it early.
        return true;
    }
    private void requestStoragePermission(int soundType, int itemId)
    {
        // Stored first so the dialog callbacks and onRequestPermissionsResult can find the
        // request.
        this.permissionRequestCode = soundType;
        this.pendingItemId = itemId;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When Android advises a rationale, a confirm dialog explains first; OK requests the
            // permission with the sound type as request code, and cancel or dismissal clears the
            // pending state.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio470952.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
                // Returns with the pending state kept; the dialog or permission result finishes
                // the request.
                return;
            }
            else
            {
                // Without a rationale the system prompt opens directly; onRequestPermissionsResult
                // maps the request code back to the sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else
        {
            // With permission already granted, the sound is set at once and the pending state
            // cleared.
            switch(soundType)
            {
                case 1:
                    this.setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingItemId = -1;
        }
    }
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener onResultAction, DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same listener serves both buttons and tells them apart by its which argument;
        // dismissing by back or outside tap reaches onCancel instead.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onResultAction).setNegativeButton(android.R.string.cancel, onResultAction).setOnCancelListener(onCancel);
        builder.create().show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 equal the sound types, so code 2 granted sets the pending item as
        // notification sound. An empty or denied result sets nothing.
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared after every result.
        this.permissionRequestCode = -1;
        this.pendingItemId = -1;
    }
    private void requestSettingsPermission(int soundType, int itemId)
    {
        this.permissionRequestCode = soundType;
        this.pendingItemId = itemId;
        // OK opens the system write-settings screen for this package with request code 50;
        // onActivityResult continues from there.
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.AllaVex"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }
    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before Android 6.0 (API 23) there is no per-app write-settings grant, so it reports
        // true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    void showTrackInfo(final AudioItem currentTrack, final PlaylistData info)
    {
        // Cleared before posting, so cancelling the progress dialog no longer finds a task to
        // cancel.
        this.infoTask = null;
        this.pendingItem = null;
        if(this.handler != null)
        {
            // Runs the dialog work on the handler's thread after the fetch callback returns.
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removes the progress dialog completely so it is built anew next time.
                    removeDialog(3);
                    @SuppressWarnings("resource") Formatter formatter = new Formatter();
                    // PlaylistData.empty() is compared by reference and means "no data". The
                    // dialog then shows only the track title.
                    if(info != null && info != PlaylistData.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title, the title is the track title, a blank line, then the
                        // song; for example "Radio" and "Song" give "Radio", two line separators
                        // and "Song".
                        if(info.getSongTitle().length() > 0)
                        {
                            formatter.format("%s%s%s%s", currentTrack.title, lineSeparator, lineSeparator, info.getSongTitle());
                        }
                        else
                        {
                            formatter.format("%s", currentTrack.title);
                        }
                        trackInfoTitle = formatter.toString();
                        formatter = new Formatter();
                        // Stream details: online or offline status, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        formatter.format("%s%s%s", getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline), lineSeparator, getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        formatter.format("%s%s", lineSeparator, getString(R.string.metadata_peak_listeners, info.peakListeners));
                        formatter.format("%s%s", lineSeparator, getString(R.string.metadata_max_listeners, info.maxListeners));
                        formatter.format("%s%s", lineSeparator, getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = formatter.toString();
                    }
                    else
                    {
                        trackInfoTitle = currentTrack.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so their sections hide; the description
                    // comes from the track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentTrack.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // view.
                    showDialog(2);
                    formatter.close();
                    isNewUri(currentTrack.uri);
                }
            });
        }
    }
    private boolean isNewUri(String uri)
    {
        // False for a null uri or one equal to lastBadUri; with lastBadUri null, any non-null uri
        // counts as new.
        return (uri != null && !uri.equals(this.lastBadUri));
    }
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            case 3:
            {
                // Indeterminate progress while the fetch runs. Cancelling it stops the task and
                // removes the dialog, but only when a task is still set; otherwise the dialog is
                // just dismissed.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2:
            {
                // The info view is inflated once per created dialog and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Both OK and cancel clear the flag, so the dialog is not reopened after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs each time dialog 2 is shown and fills it only while showingTrackInfo is set.
        if(id == 2 && this.showingTrackInfo && this.trackInfoView != null)
        {
            TextView txtView = null;
            txtView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(txtView != null)
            {
                // An empty title shows the track_has_no_title string.
                if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                {
                    txtView.setText(this.trackInfoTitle);
                }
                else
                {
                    txtView.setText(this.getString(R.string.track_has_no_title));
                }
            }
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            txtView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // The heading, divider line and text of each section appear only for a non-empty value
            // and are set to GONE otherwise; because the dialog is reused, this also hides
            // sections left from an earlier track.
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
            {
                if(artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if(artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if(txtView != null)
                {
                    txtView.setText(this.trackInfoArtist);
                    txtView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if(artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if(txtView != null)
                {
                    txtView.setVisibility(View.GONE);
                }
            }
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            txtView = (TextView)trackInfoView.findViewById(R.id.album_text);
            // Album section, same rule as the artist section.
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
            {
                if(albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if(albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if(txtView != null)
                {
                    txtView.setText(this.trackInfoAlbum);
                    txtView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if(albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if(txtView != null)
                {
                    txtView.setVisibility(View.GONE);
                }
            }
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            txtView = (TextView)trackInfoView.findViewById(R.id.year_text);
            // Year section, same rule.
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
            {
                if(yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if(yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if(txtView != null)
                {
                    txtView.setText(this.trackInfoYear);
                    txtView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if(yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if(txtView != null)
                {
                    txtView.setVisibility(View.GONE);
                }
            }
            final View streamHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View streamLine = trackInfoView.findViewById(R.id.shoutcast_line);
            txtView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            // Stream details section, filled by showTrackInfo for live streams with data.
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
            {
                if(streamHeading != null)
                {
                    streamHeading.setVisibility(View.VISIBLE);
                }
                if(streamLine != null)
                {
                    streamLine.setVisibility(View.VISIBLE);
                }
                if(txtView != null)
                {
                    txtView.setText(this.trackInfoShoutcast);
                    txtView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(streamHeading != null)
                {
                    streamHeading.setVisibility(View.GONE);
                }
                if(streamLine != null)
                {
                    streamLine.setVisibility(View.GONE);
                }
                if(txtView != null)
                {
                    txtView.setVisibility(View.GONE);
                }
            }
            final View descHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descLine = trackInfoView.findViewById(R.id.description_line);
            txtView = (TextView)trackInfoView.findViewById(R.id.description_text);
            // The description section also restores the saved scroll position.
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
            {
                if(descHeading != null)
                {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if(descLine != null)
                {
                    descLine.setVisibility(View.VISIBLE);
                }
                if(txtView != null)
                {
                    txtView.setText(this.trackInfoDescription);
                    txtView.setVisibility(View.VISIBLE);
                    // scroll the track description to the remembered position
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null)
                    {
                        // Posted so the scroll is applied after layout has measured the new text.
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
                if(descHeading != null)
                {
                    descHeading.setVisibility(View.GONE);
                }
                if(descLine != null)
                {
                    descLine.setVisibility(View.GONE);
                }
                if(txtView != null)
                {
                    txtView.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3)
        {
            // The progress dialog starts the fetch for the remembered track; with no track a
            // message is posted instead.
            final AudioItem currentTrack = this.pendingItem;
            if(currentTrack != null)
            {
                // Live streams fetch stream metadata only when the uri differs from lastBadUri.
                // A matching uri shows the dialog without a fetch.
                if(currentTrack.type.isLiveStream())
                {
                    if(this.isNewUri(currentTrack.uri))
                    {
                        this.pendingItem = currentTrack;
                        // The live stream metadata task reports to Audio470952LoadCallback for
                        // this track.
                        final Audio470952LoadCallback metadataCallback = new Audio470952LoadCallback(this, currentTrack);
                        this.infoTask = new MetadataTask(metadataCallback);
                        this.infoTask.execute(new String[]{currentTrack.uri});
                    }
                    else
                    {
                        this.showTrackInfo(currentTrack, PlaylistData.empty());
                    }
                }
                else
                {
                    // Non-live tracks are read by AssetInfoTask for bundled assets and by
                    // RemoteInfoTask for anything else, both reporting to the track info callback.
                    this.pendingItem = currentTrack;
                    final Audio470952TrackInfoCallback trackInfoListener = new Audio470952TrackInfoCallback(this, currentTrack);
                    if(currentTrack.isAsset())
                    {
                        this.infoTask = new AssetInfoTask(trackInfoListener);
                        try
                        {
                            String assetFilename = currentTrack.uri;
                            // Asset paths are prefixed with the list's folder; folder "music" and
                            // uri "a.mp3" open "music/a.mp3", and a null or empty folder uses the
                            // uri alone.
                            String assetsFolder = this.playlist != null ? this.playlist.folder : null;
                            if(assetsFolder != null && !"".equals(assetsFolder))
                            {
                                assetFilename = assetsFolder + "/" + assetFilename;
                            }
                            this.infoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetFilename)});
                        }
                        catch(final IOException e)
                        {
                            // If the asset cannot be opened, the request is dropped and
                            // Audio470952ShowInfoRunnable is posted for the track.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if(this.handler != null)
                            {
                                this.handler.post(new Audio470952ShowInfoRunnable(this, currentTrack));
                            }
                        }
                    }
                    else
                    {
                        this.infoTask = new RemoteInfoTask(trackInfoListener);
                        this.infoTask.execute(new String[]{currentTrack.uri});
                    }
                }
            }
            else
            {
                if(this.handler != null)
                {
                    this.handler.post(new Audio470952ToastRunnable(this));
                }
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            // Code 50 is the write-settings screen; if access was granted and a request is
            // pending, it continues to the storage permission step, otherwise the pending state is
            // cleared.
            case 50:
                if(canWriteSettings())
                {
                    if(permissionRequestCode != -1 && pendingItemId != -1)
                    {
                        requestStoragePermission(permissionRequestCode, pendingItemId);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }
        // Every result is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }
    private boolean hasVoiceTelephony()
    {
        // Reports true when no telephony manager is returned; PHONE_TYPE_NONE, as on devices
        // without a phone radio, gives false.
        boolean enabled = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null)
        {
            enabled = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return enabled;
    }
    private void setAsSound(int position, int type)
    {
        // Needs mounted external storage, a list, a valid index and an item. Live streams are
        // refused, and so are ringtones without voice telephony; otherwise SetRingtoneService
        // receives the item, the list folder and the sound type.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(this.playlist != null)
            {
                AudioItem item = null;
                if(this.playlist.isValidIndex(position))
                {
                    item = this.playlist.getItem(position);
                }
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if(!this.hasVoiceTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.AllaVex.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.AllaVex.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.AllaVex.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
    private String getSoundLabel(int type)
    {
        String label = "";
        // Only the ringtone, notification and alarm constants are valid; any other type throws
        // IllegalArgumentException.
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }
    private String describeItem(AudioItem item)
    {
        String itemText = "";
        if(item != null)
        {
            // Title "Song" with album "LP", artist "Band" and year "1999" gives "Song (LP, Band,
            // 1999)"; only a year gives "Song (1999)"; web links then get a space and their uri.
            if(item.title != null && item.title.length() > 0)
            {
                String trackTitle = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;
                if(album != null && album.length() > 0)
                {
                    haveAlbum = true;
                }
                if(artist != null && artist.length() > 0)
                {
                    haveArtist = true;
                }
                if(year != null && year.length() > 0)
                {
                    haveYear = true;
                }
                if(haveAlbum || haveArtist || haveYear)
                {
                    trackTitle += " (";
                    if(haveAlbum)
                    {
                        trackTitle += album;
                        if(haveArtist)
                        {
                            trackTitle += ", ";
                            trackTitle += artist;
                        }
                        if(haveYear)
                        {
                            trackTitle += ", ";
                            trackTitle += year;
                        }
                    }
                    else if(haveArtist)
                    {
                        trackTitle += artist;
                        if(haveYear)
                        {
                            trackTitle += ", ";
                            trackTitle += year;
                        }
                    }
                    else if(haveYear)
                    {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if(item.isWebLink())
                {
                    if(trackTitle.length() > 0)
                    {
                        trackTitle += ' ';
                    }
                    trackTitle += item.uri;
                }
                itemText = trackTitle;
            }
            else if(item.uri != null && item.uri.length() > 0)
            {
                itemText = item.uri;
            }
            else
            {
                itemText = "";
            }
        }
        else
        {
            itemText = "";
        }
        // An empty result is returned as is, without the listening_to wrapper, so callers can tell
        // it apart and use their own fallback.
        if(itemText.length() == 0)
        {
            return itemText;
        }
        return this.getString(R.string.listening_to, itemText);
    }
    @Override
    public void onClick(View view)
    {
        if(view == null)
        {
            return;
        }
        int resId = view.getId();
        // Play hands this list to the service and starts the list's current index, or index 0 with
        // no list, so it switches the service to this screen's list.
        if(resId == R.id.play)
        {
            if(this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = (this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.AllaVex.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.AllaVex.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventKey();
                this.getActivityTitleForAnalytics();
            }
        }
        else if(resId == R.id.pause)
        {
            if(this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if(resId == R.id.stop)
        {
            if(this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if(resId == R.id.prev)
        {
            // When the service plays this list, it moves to the previous track; otherwise only the
            // local current index moves and the rows redraw, and nothing starts playing.
            if(this.isPlayingCurrentPlaylist())
            {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else
            {
                if(this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(resId == R.id.next)
        {
            // Next follows the same rule, with a MANUAL advance on the local list.
            if(this.isPlayingCurrentPlaylist())
            {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else
            {
                if(this.playlist != null)
                {
                    this.playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(resId == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            ShuffleMode shuffleMode = this.getShuffleMode();
            if(shuffleMode == ShuffleMode.SEQUENTIAL)
            {
                this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(resId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its toast.
            RepeatMode repeatMode = this.getRepeatMode();
            switch(repeatMode)
            {
                case OFF:
                    this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
    private void enableRefresh()
    {
        // Expanding the refresh item's action view shows progress; without the item the request is
        // kept in startProgressWhenReady.
        if(this.refreshItem != null)
        {
            this.refreshItem.expandActionView();
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }
    private void disableRefresh()
    {
        // Collapses the progress view if the item exists and always drops a deferred request.
        if(this.refreshItem != null)
        {
            this.refreshItem.collapseActionView();
        }
        this.startProgressWhenReady = false;
    }
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service instance is taken from the binder's service reference.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;
            // The controls are refreshed as soon as the service is known.
            refreshPlayerUi();
            // A service paused on this list makes the current time blink at once.
            if(audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if(blinker != null)
                {
                    blinker.start();
                }
            }
            // If the service already holds a non-empty list matching this one, the screen adopts
            // the service's instance so both share current index and state; if the service's list
            // is missing or empty, the service gets this list.
            if(playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if(audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    if(playlist.isSameAs(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Pending auto-play is done here if it could not run in refreshAdapter because the
                // service was not yet bound, under the same check as there.
                if(autoPlayTrack >= 0)
                {
                    // Starts only when the service is stopped or paused on another list, the same
                    // check refreshAdapter uses.
                    if(audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist()))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if(playFirstPending)
                {
                    // The first track is started without checking the service's state.
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Indicators follow the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service switches to "audio_cache.dat" first, then ensures this screen's
            // cache file is loaded.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Audio470952_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Also clears serviceTask.
            cacheBound = false;
            serviceTask = null;
        }
    };
    /**
     * Each run flips the current-time visibility when the view is known; resetBlink stops the
     * ticks and makes it visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                // A position of -1 is written to the seek bar as is, with "0:00" as the text.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                // Reschedules itself every 1000 ms only while the service is playing; when
                // playback stops or onStop clears seekBar, the chain ends.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's list.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.AllaVex.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.AllaVex.extra.STATE");
                intent.getIntExtra("com.AllaVex.extra.PLAYER_TYPE", 0);
                // The state extra must be an AudioService.PlayerState name.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    case Paused:
                        // Paused shows the play button and starts the time blinking.
                        setPlayPauseVisible(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets the seek bar and time, and clears the title unless it
                        // already shows no_track.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button and
                        // resets progress to zero.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing refreshes the whole control bar and stops any blinking.
                        refreshPlayerUi();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change.
                RecyclerView.Adapter rcv_adapter = recyclerView.getAdapter();
                if (rcv_adapter != null)
                {
                    rcv_adapter.notifyDataSetChanged();
                }
            }
            else if ("com.AllaVex.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position updates move the seek bar and time text; a missing extra reads as
                    // 0.
                    int pos = intent.getIntExtra("com.AllaVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            }
            else if ("com.AllaVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String now_playing = intent.getStringExtra("com.AllaVex.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a new text while stopped becomes empty if a real
                // title is showing.
                if (now_playing == null || now_playing.length() == 0)
                {
                    now_playing = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        now_playing = "";
                    }
                }
                setTrackTitle(now_playing);
            }
            else if ("com.AllaVex.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.AllaVex.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.AllaVex.extra.ERROR_MESSAGE");
                // An error message replaces the title line.
                if (msg != null)
                {
                    setTrackTitle(msg);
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
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.AllaVex.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.AllaVex.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Computed before the list is replaced: true when the service has no list or its
                // list matches the current one. It stays false without a service, so audioService
                // is non-null whenever it is true.
                boolean playOnListReset = false;
                if(audioService != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist(); // Get the current playlist from the media service
                    playOnListReset = (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist));
                }
                // Modes are read from the stored preferences, so the user's choice overrides what
                // the loaded list carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the loaded list through its static slot; a null list
                // leaves the screen as it is.
                final Playlist loadedPlaylist = Audio470952_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync the UI and media service playlists
                    syncServicePlaylist(playlist);
                    refreshAdapter(); // Update the recycler view adapter
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is sent back to the manager to be saved.
                    savePlaylist();
                    if (playOnListReset)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // With nothing saved to load, the list is built by expansion instead.
                expandPlaylist();
            }
            else if("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                // Same handling as a load, without saving, since the expand request already asked
                // the manager to save afterwards.
                boolean playOnListReset = false;
                if(audioService != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist(); // Get the current playlist from the media service
                    playOnListReset = (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist));
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio470952_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync the UI and media service playlists
                    syncServicePlaylist(playlist);
                    refreshAdapter(); // Update the recycler view adapter
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playOnListReset)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress stops even when no list was delivered.
                disableRefresh();
            }
            else if("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
            }
            else if("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                String statusString = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    // The status extra must name a LoadStatus; only ERROR_EXPANDING ends the
                    // refresh progress.
                    final LoadStatus status = LoadStatus.valueOf(statusString);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            disableRefresh();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
    private void syncServicePlaylist(Playlist mergePlaylist)
    {
        // Needs both a service and a list.
        if(this.audioService != null && mergePlaylist != null)
        {
            Playlist existingPlaylist = this.audioService.getPlaylist(); // Get the current playlist from the media service
            if(existingPlaylist != null)
            {
                Playlist.checkConsistency();
                // When the service holds a different object that still isSameAs the new list, the
                // current track is carried over; a service list for another playlist makes the
                // method return without changing the service.
                if(!existingPlaylist.sameAs(this.playlist))
                {
                    if(!existingPlaylist.isSameAs(mergePlaylist))
                    {
                        return;
                    }
                    // Merge the playlists, keeping any playing or paused track the same
                    int currentTrackIndex = existingPlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise that item is searched in the new list, first by item and
                    // then by uri. Example: the track at 3 in the old list sits at 5 in the new
                    // one, so index 5 is set.
                    if(currentTrackIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = this.audioService.getCurrentItem(); // See if new playlist has any current/paused track
                        if(currentTrack != null)
                        {
                            currentTrackIndex = mergePlaylist.indexOf(currentTrack);
                            if(currentTrackIndex == -1)
                            {
                                currentTrackIndex = mergePlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }
                    // A search that found nothing gives -1, which is not a valid index, so the new
                    // list's index stays unchanged.
                    if(mergePlaylist.isValidIndex(currentTrackIndex))
                    {
                        mergePlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes over the service's player state.
                mergePlaylist.playerState = this.audioService.getState();
            }
            // The service always ends up holding the new list, with a fresh retry count.
            this.audioService.setPlaylist(mergePlaylist);
            this.audioService.retryCount = 0;
        }
    }
    private void loadPlaylist(long freshnessInMillis)
    {
        // Ask the playlist manager to load the saved playlist
        Intent intent = new Intent("com.example.audioplayer.Audio470952.PlaylistManager.action.LOAD", null, this, Audio470952_PlaylistManager.class);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio470952_playlist.json");
        // Forwarded as the maximum age the manager accepts for the saved file.
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessInMillis);
        startService(intent);
    }
    private void savePlaylist()
    {
        Intent intent = new Intent("com.example.audioplayer.Audio470952.PlaylistManager.action.SAVE", null, this, Audio470952_PlaylistManager.class);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio470952_playlist.json");
        // The manager reads the list from its static slot, so the slot must be set before the save
        // request starts.
        Audio470952_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
    final class SyncCacheTask extends AsyncTask
    {
        /**
         * Activity whose list and services are read from the background thread; it must be
         * assigned before the task runs.
         */
        Audio470952 owner;
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Without a list or cache service, no work is done and false is returned.
            if(this.owner.playlist != null && this.owner.audioCacheService != null)
            {
                boolean online = ConnectivityUtils.isWifi();
                boolean wifi = ConnectivityUtils.isAvailable();
                if(this.owner.audioService != null)
                {
                    // The current item is taken only when the service plays this list; otherwise
                    // AudioItem.empty() is compared against.
                    boolean isCurrentPlaying = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaying ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.owner.playlist.size();
                    // The loop checks for cancellation before each item.
                    for(int index = 0; index < playlistSize && !this.isCancelled(); index++)
                    {
                        AudioItem item = this.owner.playlist.getItem(index);
                        if(item == null)
                        {
                            continue;
                        }
                        String key = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        if(this.owner.audioCacheService.containsKey(key))
                        {
                            CacheItem cacheItem = this.owner.audioCacheService.getItem(key);
                            // A pinned entry whose file cannot be confirmed loses its pin; the
                            // file is checked only when online is true, otherwise fileExists stays
                            // false.
                            if(cacheItem.pinned)
                            {
                                boolean fileExists = false;
                                if(online)
                                {
                                    if (this.owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                    {
                                        fileExists = (new File(this.owner.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                    }
                                    else
                                    {
                                        fileExists = false;
                                    }
                                }
                                if(!fileExists)
                                {
                                    this.owner.audioCacheService.setPinned(key, false);
                                    changed = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = false;
                                if(online)
                                {
                                    if (this.owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                    {
                                        fileExists = (new File(this.owner.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                    }
                                    else
                                    {
                                        fileExists = false;
                                    }
                                }
                                if(fileExists)
                                {
                                    this.owner.audioCacheService.setPinned(key, true);
                                }
                                else
                                {
                                    this.owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading when wifi is true and the track is
                            // downloadable and not live; PLAYING or STREAMING entries that are no
                            // longer the current item become STOPPED.
                            if(wifi && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if(item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    this.owner.audioCacheService.download(item.uri);
                                }
                            }
                            else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentPlaying || !isCurrentItem))
                            {
                                this.owner.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's cache state mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state it is left alone.
                        if(isCurrentPlaying && isCurrentItem)
                        {
                            if(this.owner.audioService.isPlaying())
                            {
                                if(this.owner.audioService.isStreaming())
                                {
                                    this.owner.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    this.owner.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if(this.owner.audioService.isPaused())
                            {
                                this.owner.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                            }
                            else
                            {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the pin and downloaded-file checks run.
                    int playlistSize = this.owner.playlist.size();
                    for(int index = 0; index < playlistSize && !this.isCancelled(); index++)
                    {
                        AudioItem item = this.owner.playlist.getItem(index);
                        if(item == null)
                        {
                            continue;
                        }
                        String key = item.uri;
                        if(this.owner.audioCacheService.containsKey(key))
                        {
                            CacheItem cacheItem = this.owner.audioCacheService.getItem(key);
                            if(cacheItem.pinned)
                            {
                                boolean fileExists = false;
                                if(online)
                                {
                                    if (this.owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                    {
                                        fileExists = (new File(this.owner.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                    }
                                    else
                                    {
                                        fileExists = false;
                                    }
                                }
                                if(fileExists)
                                {
                                    continue;
                                }
                                this.owner.audioCacheService.setPinned(key, false);
                                changed = true;
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = false;
                                if(online)
                                {
                                    if (this.owner.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                    {
                                        fileExists = (new File(this.owner.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                    }
                                    else
                                    {
                                        fileExists = false;
                                    }
                                }
                                if(fileExists)
                                {
                                    this.owner.audioCacheService.setPinned(key, true);
                                }
                                else
                                {
                                    this.owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if(this.owner.playlist != null)
                {
                    if(this.owner.audioCacheService != null)
                    {
                    }
                }
            }
            Boolean result = Boolean.valueOf(changed);
            return result;
        }
        protected final void onCancelled()
        {
        }
        protected final void onPostExecute(Object aObject)
        {
            // Runs on the main thread and redraws the rows only when something changed and the
            // task was not cancelled.
            boolean changed = ((Boolean) aObject).booleanValue();
            if (!this.isCancelled())
            {
                if (changed)
                {
                    if (this.owner.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    private void showToast(String message)
    {
        // Empty messages are ignored; one Toast is reused, so quick taps replace its text instead
        // of queuing new toasts.
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    private void setPlayPauseVisible(boolean playing)
    {
        // The pause button shows only when playing is true and the service plays this list;
        // otherwise the play button shows. Example: playing true on another list still shows play.
        boolean paused = (playing && isPlayingCurrentPlaylist());
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (paused)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (paused)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // SHUFFLE keeps the current drawable and tints it with the main color; any other mode
            // resets the icon and uses the accent tint.
            switch(shuffleMode)
            {
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.toolbarAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.toolbarAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            // ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the main color
            // as tint, while OFF and any other mode get the accent.
            switch(repeatMode)
            {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.toolbarAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.toolbarAccentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void setTotalTimeText(String text)
    {
        // The view is looked up on first use and cached.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
    private void setTrackTitle(String title)
    {
        // statusText is updated even when no view is found, so saved state and later comparisons
        // see the newest text.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
    private void refreshPlayerUi()
    {
        // The seek bar is looked up again on every refresh, replacing the field onStop cleared.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The controls are live only when the service plays this screen's list.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // The seek bar range is the track duration; the title is replaced only when none
                // is shown or it reads no_track.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        String now_playing = audioService.getNowPlayingText();
                        setTrackTitle(now_playing);
                    }
                    // A position of -1 shows as 0 and "0:00".
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // An unknown duration of -1 shows "0:00".
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress updates while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this list; the
                        // time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                // Set the play/pause button
                setPlayPauseVisible(audioService.isPlaying());
            }
            else
            {
                // Otherwise everything resets to the no-track state and the rows redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter rcv_adapter = recyclerView.getAdapter();
                if (rcv_adapter != null)
                {
                    rcv_adapter.notifyDataSetChanged();
                }
            }
        }
    }
    private void resetBlink()
    {
        // Does nothing until the current-time view has been found.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
