/*
 * Shows one audio playlist in a RecyclerView with play, pause, seek, next, previous, shuffle and
 * repeat controls, and drives playback through the bound AudioService. The list is either built
 * straight from resource arrays or requested from Audio470958_PlaylistManager, which reports back
 * by local broadcast; PlaylistManagerReceiver then adopts the new list, hands it to the service
 * and redraws. The fields playlist and audioService are shared by the service connection, the
 * receivers and the UI handlers, so each path null-checks them before use. onStart binds the
 * service and registers the receivers, and onStop saves the list, unbinds and unregisters, so
 * every callback that uses the service runs between those two calls. Context-menu actions set
 * tracks as ringtones through a write-settings step, then a storage-permission step, then
 * SetRingtoneService, and the track-info dialog is filled by background metadata tasks.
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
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

import com.AllaVex.CacheItem.CacheState;
import com.AllaVex.Playlist.ShuffleMode;
import com.AllaVex.Playlist.PlaylistBuilder;
import com.AllaVex.Playlist.PlaylistOrigin;
import com.AllaVex.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener, the row click listener and the context-menu
 * provider for PlaylistAdapter; refreshPlaylistView passes this instance in all three roles when
 * it creates the adapter.
 */
public class Audio470958 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuProvider {
    /**
     * Last text given to setTrackTitle. It is saved across recreation and is compared with the
     * no_track string to decide whether a later refresh may replace the title shown.
     */
    private String statusText;
    /**
     * Assigned to builder.path both when the list is built directly from resources and when it is
     * seeded for expansion, so the two routes give lists with the same path.
     */
    private static final String PLAYLIST_PATH = "Audio470958/playlist_900202_245788_470958";
    /**
     * The one file name passed to the playlist manager for load, save, expand and the reload
     * PendingIntent. A list saved by one route can therefore be found by the others.
     */
    private static final String PLAYLIST_FILENAME = "Audio470958_playlist.json";
    /**
     * Starts at -1 and is filled from AppDisplayHelper in onCreate. The share actions use it to
     * look up a display name when no track text can be built.
     */
    int stationId = -1;
    private View trackInfoView;
    /**
     * Menu group ids. onContextItemSelected switches on the group, and the item id of every entry
     * carries the track position. onCreateContextMenu adds the track info, ringtone, notification,
     * alarm and share entries; the groups from 11 to 19 are handled by the same switch.
     */
    private static final int PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_NOW_MENU_GROUP = 14;
    private static final int SELECT_AND_PLAY_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int RESET_MENU_GROUP = 18;
    private static final int DELETE_MENU_GROUP = 19;
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    /**
     * Dialog ids for showDialog. DIALOG_GET_TRACK_INFO is a progress dialog that stays up while
     * metadata is fetched; it is removed and replaced by DIALOG_TRACK_INFO when the result
     * arrives.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * These values serve three purposes: the permission request code, the stored
     * pendingPermissionType, and the key that onRequestPermissionsResult uses to pick the
     * RingtoneManager type for the pending track.
     */
    private static final int WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION = 1;
    private static final int WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION = 2;
    private static final int WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * resuming the pending ringtone action.
     */
    private static final int RINGTONE_MANAGER_REQUEST_CODE = 50;
    /**
     * Both fields hold -1 when nothing is pending. They are set before any permission prompt and
     * are cleared on denial, on cancel and after every permission result, so a late result cannot
     * act on a stale track.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private static boolean defaultEnabled = true;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    private int toolbarSwatchColor;
    /**
     * Overwritten by applyToolbarColors in onCreate whenever the toolbar theme attribute resolves.
     * The value here is only used if no theme is found.
     */
    private int toolbarColor = -536870913;
    private int accentColor = -536870913;
    private static final String EVENT_PREFIX = "Audio";
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. Until the bind
     * completes it is null, and the UI then shows the idle state.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding is raised before bindService is called, so that onStart or playTrackAt does
     * not bind a second time while a bind is still in flight. onStop unbinds when either flag is
     * set.
     */
    private boolean serviceBound         = false;
    private boolean serviceBinding       = false;
    private boolean cacheBound;
    private AudioServiceReceiver        audioServiceReceiver;
    private SetRingtoneReceiver         setRingtoneReceiver;
    private PlaylistManagerReceiver     playlistManagerReceiver;
    private CacheCheckTask     cacheCheckTask;
    /**
     * Contents of the track-info dialog, kept in fields so that onSaveInstanceState can carry them
     * across recreation and onPrepareDialog can refill the view from them.
     */
    int         trackInfoScrollY;
    String      trackInfoTitle;
    String      trackInfoAlbum;
    String      trackInfoArtist;
    String      trackInfoYear;
    String      trackInfoShoutcast;
    String      trackInfoDescription;
    /**
     * The item whose info is being fetched. It is parcelled on save, so a recreated activity sees
     * a fetch in progress and treats it like a dialog that was showing.
     */
    AudioItem   pendingTrackItem;
    InfoFetchTask metadataTask;
    /**
     * A stream URI equal to this one gets no live metadata fetch. It is volatile because the
     * metadata tasks run off the main thread.
     */
    volatile String lastBadUri;
    /**
     * True when the playlist comes from the playlist manager service by load or expand. False when
     * onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Keys for getPreferences. They hold the first visible row, the player state name and the
     * current track index written by savePlaybackState.
     */
    private static final String PLAYER_STATE_KEY    = "playerState";
    private static final String CURRENT_LIST_INDEX_KEY      = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * When set and no explicit track index is pending, the first track is played once the list and
     * the service are both available.
     */
    private boolean autoPlayPending;
    /**
     * Raised when the activity hands over a non-configuration instance, and cleared again at the
     * next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private static final String PARCEL_KEY_LAST_BAD_URI   = "LastBad7Html";
    private static final String PARCEL_KEY_LOADING_TRACK_INFO = "GettingTrackInfo";
    private static final String PARCEL_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PARCEL_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PARCEL_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PARCEL_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PARCEL_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PARCEL_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PARCEL_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PARCEL_KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String PARCEL_KEY_TRACK_TITLE_TEXT = "StatusText";
    private static final String PARCEL_KEY_START_PROGRESS_WHEN_ACTION_READY  = "StartProgressWhenActionReady";
    private static final String PARCEL_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PARCEL_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), passed as the maximum age when
     * the playlist manager is asked to load the saved list.
     */
    private static final long MAX_SHOW_PLAYLIST_AGE_IN_MILLISECONDS = 86400000;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is cleared after the
     * first place that can act on it has done so.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The refresh menu item whose action view serves as the spinner. It is null before the menu
     * exists or when the refresh item was removed; startRefreshSpinner then defers the spinner
     * through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list this activity shows. It is replaced by the service's own instance when the two
     * lists match on connect, and by the manager's list on load or expand broadcasts.
     */
    private Playlist playlist;
    private CacheLoader cacheRefreshTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggled on each blinker tick to alternate the current-time view between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Used to move dialog changes from the metadata task callbacks onto the main thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    /**
     * Static helper shared by all instances of this activity, used for the parent-navigation
     * check.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean
    isParentReachable() {
        // Asks the shared helper whether a parent activity can be reached under the "material"
        // style.
        return sharedHelper.isParentReachable(this, "material");
    }

    @Override
    public String[]
    getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource and are not built in
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void
    setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String
    getActivityTitleForAnalytics() {
        return getString(R.string.Audio470958_activity_title);
    }

    /**
     * Builds the controls, restores the saved dialog and title state, then gets a playlist:
     * directly from resources, by a request to the playlist manager, or by waiting for an expand
     * already running. The playlist work must follow the view setup, because refreshPlaylistView
     * needs playlistView and layoutManager.
     */
    @Override
    public void
    onCreate(Bundle savedState) {
        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio470958_activity_title);

        // control and display are inflated on demand via layout resources
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout and does not give it
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // control buttons must be retrieved after the ViewStub inflation above
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Each control is null-checked because the inflated controls layout may lack some buttons;
        // a missing button is then simply inactive.
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) previousButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton  = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)  repeatButton.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that the list's size does not depend on row contents, so adapter updates do not
        // force a full relayout of the RecyclerView.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = AppDisplayHelper.getDisplayId(this);

        // restoringTrackInfo is true if the dialog was showing or a fetch was pending. Either case
        // makes the playlist request below use a maximum age of 0 rather than one day.
        boolean restoringTrackInfo = false;
        if (savedState != null) {
            restoringTrackInfo = savedState.getBoolean(PARCEL_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;

            lastBadUri = savedState.getString(PARCEL_KEY_LAST_BAD_URI);

            // check the pending track info parcelable
            //
            pendingTrackItem = savedState.getParcelable(PARCEL_KEY_LOADING_TRACK_INFO);
            // A parcelled pending item means a fetch was in flight when the activity was torn
            // down, so it counts as restoring.
            if (pendingTrackItem != null) restoringTrackInfo = true;

            // if we were showing or loading a track info dialog we may
            // need to restore its contents
            //
            trackInfoTitle = savedState.getString(PARCEL_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(PARCEL_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(PARCEL_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(PARCEL_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(PARCEL_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(PARCEL_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(PARCEL_KEY_TRACK_INFO_SCROLLY, 0);

            // restore status text
            statusText = savedState.getString(PARCEL_KEY_TRACK_TITLE_TEXT);

            // Puts the previous title back right away; setTrackTitle updates both statusText and
            // the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedState.getBoolean(PARCEL_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedState.getBoolean(PARCEL_KEY_NEED_REFRESH_ACTION);

            playlistExpandable = savedState.getBoolean(PARCEL_KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // intent extras
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the playlist manager is still loading on a recreate, the list arrives later by
        // broadcast. Building one here as well would race with it. A fresh start always loads,
        // since a status left by an ended process is never finished.
        if (savedState == null || !Audio470958_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist needs the manager is decided from the track types and files
            // arrays. needRefreshAction makes onCreateOptionsMenu keep the refresh item.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio470958_track_types, R.array.Audio470958_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: if the track-info dialog was open before recreation, maxAge is 0; on a
                // normal start it is 86,400,000 ms.
                long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0 : MAX_SHOW_PLAYLIST_AGE_IN_MILLISECONDS;
                requestPlaylistLoad(maxAge);
            } else {
                // The non-expandable route builds the list synchronously from four parallel
                // resource arrays, applies the shuffle and repeat modes stored in preferences, and
                // uses the class name as the list id. expandPlaylist uses the same id.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.path = PLAYLIST_PATH;
                builder = builder.addTracks(this,
                                R.array.Audio470958_track_files,
                                R.array.Audio470958_track_titles,
                                R.array.Audio470958_track_descriptions,
                                R.array.Audio470958_track_types);
                builder.origin = PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                // Attaches the adapter and, if the service is already bound, runs the auto-play
                // check.
                refreshPlaylistView();
            }
        } else {
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio470958_track_types, R.array.Audio470958_track_files);
                needRefreshAction = playlistExpandable;
            }
            // On a recreate during a manager operation, playlistExpandable and needRefreshAction
            // come from the saved state, and the spinner is restarted only if an expand is still
            // running.
            if (Audio470958_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        // The display rotation at creation time is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the foreground colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Picks a main colour (the given one, or the toolbar theme's foreground when the argument is
     * -1) and an accent colour derived from it by the theme. The main colour tints play, pause,
     * previous, next, the title and both time labels; the accent colour tints the shuffle and
     * repeat indicators. If the theme attribute is absent, accent equals the main colour.
     */
    private void applyToolbarColors(int color) {

        if (color == -1) {
            int theme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            toolbarColor = color;
        }

        accentColor = toolbarColor;
        int theme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), toolbarColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) titleLabel.setTextColor(toolbarColor);

        TextView timeLabel = (TextView) findViewById(R.id.time_current);
        if (timeLabel != null) timeLabel.setTextColor(toolbarColor);

        ImageView previousImage = (ImageView) findViewById(R.id.prev);
        if (previousImage != null) previousImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView forwardImage = (ImageView) findViewById(R.id.next);
        if (forwardImage != null) forwardImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImage  = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage  != null) shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView  repeatImage  = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage  != null)  repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) totalTimeLabel.setTextColor(toolbarColor);
    }

    /**
     * A swatch of -1 means no swatch, so the controls keep their background; otherwise the
     * controls are filled with the swatch colour. In both cases the controls are recoloured with
     * the toolbar colour passed in.
     */
    @Override
    protected void
    onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    /**
     * Lower-cases the prefix and appends a suffix, so "Audio" gives "audio_event".
     */
    private static String getEventName() {
        return EVENT_PREFIX.toLowerCase() + "_event";
    }

    /**
     * Binds the audio service with a START action and player type 0, then registers the three
     * local receivers. Each registration is guarded by a null check, so an onStart without a
     * matching onStop does not register twice. The final refresh draws with whatever service
     * reference exists; before the first connect that is null, which shows the idle state.
     */
    @Override
    protected void
    onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.AllaVex.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.AllaVex.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AllaVex.broadcast.STATE_CHANGED");
            filter.addAction("com.AllaVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.AllaVex.broadcast.POSITION_CHANGED");
            filter.addAction("com.AllaVex.broadcast.TRACK_CHANGED");
            filter.addAction("com.AllaVex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.AllaVex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.AllaVex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.AllaVex.Audio470958.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.AllaVex.Audio470958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.AllaVex.Audio470958.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.AllaVex.Audio470958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.AllaVex.Audio470958.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Repeated in onServiceConnected once the binder arrives; this call covers the case where
        // the reference from an earlier connection is still set.
        refreshPlaybackUi();
    }

    /**
     * For manager-backed lists only. If the manager last expanded, the expand runs again. If it
     * last saved, the saved list is reloaded with the one-day maximum age. Any other status leaves
     * the list as it is.
     */
    @Override
    protected void
    onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            LoadStatus loadStatus = Audio470958_PlaylistManager.getStatus(this);
            if (loadStatus == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == LoadStatus.SAVED) {
                requestPlaylistLoad(MAX_SHOW_PLAYLIST_AGE_IN_MILLISECONDS);
            }
        }
    }

    @Override
    protected void
    onResume() {
        super.onResume();
    }

    @Override
    public void
    onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes the scroll position and player state on every pause, so refreshPlaylistView can
     * scroll back after a restart.
     */
    @Override
    protected void
    onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public void
    onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    /**
     * The order of steps matters. The saved list is handed to the manager before the service is
     * unbound, and the play-state broadcasts stop only after that. titleView and seekBar are
     * dropped so the next refresh looks them up again, and a null titleView lets refreshPlaybackUi
     * overwrite the title with the service's text.
     */
    @Override
    protected void
    onStop() {
        super.onStop();
        resetBlinker();

        if (playlistExpandable) {
            // A save is skipped while the manager is already saving or expanding, so two saves of
            // the same file do not overlap.
            if (! Audio470958_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbinds while binding is still in flight as well, because bindService registers the
        // connection before onServiceConnected runs.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Cancels the metadata fetch so that its callbacks do not post dialogs to an activity that is
     * going away.
     */
    @Override
    protected void
    onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override protected void
    onUserLeaveHint()
    {
    }

    @Override
    public Object
    onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view only while the dialog is showing.
     * Otherwise the key is not written, and onCreate reads it back as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(PARCEL_KEY_LOADING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(PARCEL_KEY_LAST_BAD_URI, lastBadUri);

        outState.putBoolean(PARCEL_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(PARCEL_KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(PARCEL_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(PARCEL_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(PARCEL_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(PARCEL_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(PARCEL_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(PARCEL_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(PARCEL_KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(PARCEL_KEY_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(PARCEL_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // save UI state
        outState.putString(PARCEL_KEY_TRACK_TITLE_TEXT, statusText);
    }

    @Override
    protected void
    onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager with an empty list that has the same path, id and stored modes, then asks
     * it to expand from the four resource arrays and save the result under PLAYLIST_FILENAME. The
     * result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast; either one stops the spinner
     * started here.
     */
    private void
    expandPlaylist()
    {
        Intent intent = new Intent("com.AllaVex.Audio470958.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio470958_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = PLAYLIST_PATH;
        builder.origin = PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio470958_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.AllaVex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio470958_track_files);
        intent.putExtra("com.AllaVex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio470958_track_titles);
        intent.putExtra("com.AllaVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio470958_track_descriptions);
        intent.putExtra("com.AllaVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio470958_track_types);

        intent.putExtra("com.AllaVex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.AllaVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and later only swaps its list, then scrolls to the row
     * saved by savePlaybackState. With the service bound, a pending auto-play is served. Example:
     * autoPlayTrackIndex is 3 and the service is paused on another list, so track 3 starts; if it
     * is paused on this same list, nothing starts. Either way the index is reset to -1 so the
     * request runs once.
     */
    void
    refreshPlaylistView() {
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio470958));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int pos = settings.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        boolean nowPlayingThis = false;

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                nowPlayingThis = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !nowPlayingThis)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                nowPlayingThis = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !nowPlayingThis)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void
    onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) return;

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list cursor, takes the item from the adapter, and returns quietly if there is no
     * such item or no service. Otherwise it gives the service this list, resets its retry count,
     * turns off its auto-play and starts it with the play action and the index. titleView is
     * nulled so the next refresh writes the service's title. If the service is not bound yet, the
     * same intent is used to bind it.
     */
    private void
    playTrackAt(int index) {
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        item = adapter != null ? adapter.getItem(index) : null;

        if (item == null) return;
        if (audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.AllaVex.extra.TRACK_INDEX", index);
        startService(intent);
        titleView = null;

        if (! serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat mode names, kept apart from
     * getPreferences, which stores the scroll position and player state.
     */
    private SharedPreferences
    getActivityPrefs() {
        return getSharedPreferences("com.AllaVex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local list, redraws the indicator, and stores the
     * enum name so getRepeatMode returns it later. A null or empty status string skips the toast.
     */
    private void
    setRepeatMode(RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
            showToast(status);
    }

    /**
     * Sets the mode on both the local list and the service's list. Only SHUFFLE reorders anything;
     * switching back to SEQUENTIAL only records the mode here.
     */
    private void
    setPlaylistMode(Playlist.ShuffleMode playlistMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The rows are redrawn in the new order, so a tap plays the track its row shows.
                if (playlistView.getAdapter() != null) playlistView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist currentList = audioService != null ? audioService.getPlaylist() : null;
        // Example: after onServiceConnected both fields point at the same Playlist, so once it is
        // shuffled above hasSameOrder holds and it is not shuffled a second time.
        if (currentList != null) {
            currentList.shuffleMode = playlistMode;
            // The service's list is shuffled when no local list exists or it holds another order.
            if (playlistMode == ShuffleMode.SHUFFLE &&
                    (playlist == null || !currentList.hasSameOrder(playlist))) {
                currentList.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
            showToast(status);
    }

    /**
     * The stored name defaults to OFF. Enum.valueOf throws IllegalArgumentException for a name
     * that is not one of the constants. The fallback to the list, then the service, then OFF is
     * reached only if no preferences object is returned.
     */
    private Playlist.RepeatMode
    getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF; // default
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode
    getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Records the first fully visible row. NO_POSITION, returned for an empty list or when no row
     * is fully visible, is stored as 0. The player state and current index are added only when a
     * list exists. commit writes synchronously before onPause returns.
     */
    private void
    savePlaybackState() {
        if (layoutManager != null) {

            // Save first completely visible item
            int listIndex = 0; // default
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                
                    if (playlist != null) {
	                    editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
	                    editor.putInt(CURRENT_LIST_INDEX_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Handle the menu
    @Override
    public boolean
    onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the bar with its icon or removed. The refresh item is kept
        // only for manager-backed lists, and a spinner requested before the menu existed starts
        // here. The call to super uses the superclass overload that takes the inflater and a false
        // flag.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            // Set share action visibility
            MenuItem item = null;
            item = menu.findItem(R.id.share);
            if (item != null) {
            	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (item != null) {
	            	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	item.setIcon(R.drawable.ic_share_black_24dp);
	            }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked radio items follow the stored modes even after
     * the indicator buttons changed them.
     */
    @Override
    public boolean
    onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        // shuffle
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.shuffle_mode_on;
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(resId);
                if (item != null) item.setChecked(true);
            }
        }

        // repeat
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position and then re-expands the list. The repeat entries act only
     * when a list exists; otherwise, like the shuffle entries, they fall through to the
     * superclass.
     */
    @Override
    public boolean
    onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this,R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                return true;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                } else {
                    break;
                }

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                } else {
                    break;
                }

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                } else {
                    break;
                }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText(); // may be an empty string

                    // A blank now-playing text or the no_track placeholder yields no "listening
                    // to" phrase. A web-link track still adds its URI.
                    if (name != null && name.length() > 0 && ! name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a loaded track in the service, the share text describes the local
                    // list's current item through buildNowPlayingText.
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }

                // The last fallback names the station, so the shared text is not empty.
                if (text.length() == 0) {
                    String name = AppDisplayHelper.getDisplayName(this, stationId);
                    text = getString(R.string.listening_to, name);
                }

                Intent intent = new Intent (android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    private boolean
    isPlayingThisPlaylist() {
        boolean nowPlaying = false;
        if (audioService != null && playlist != null) {
            nowPlaying = playlist.isSameAs(audioService.getPlaylist());
        }
        return nowPlaying;
    }

    /**
     * An invalid position produces a menu with no entries. Every entry stores the position as its
     * item id, so onContextItemSelected can find the track again. The ringtone entry is offered
     * only on devices with a phone radio.
     */
    @Override
    public final void
    onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || ! playlist.isValidIndex(position)) return;

        AudioItem selectedItem = playlist.getItem(position);

        if (selectedItem != null) {
            contextMenu.setHeaderTitle(selectedItem.title);
            contextMenu.add(TRACK_INFO_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            contextMenu.add(RINGTONE_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            contextMenu.add(NOTIFICATION_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            contextMenu.add(ALARM_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            contextMenu.add(SHARE_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean
    onContextItemSelected(MenuItem item) {
        Intent intent = null;
        AudioItem audioItem;

        // confirm that this may be an item context menu selection
        int id = item.getItemId();

    	// Items with id -1 are not track entries and go to the superclass.
    	if (id == -1)
    		return super.onContextItemSelected(item);

        id = item.getGroupId();

        switch (id) {
            case RINGTONE_MENU_GROUP:
                if (ringtoneEnabled) {
                    // When settings are writable, the flow goes straight to the storage-permission
                    // step. Otherwise the user is first sent to the write-settings screen, and
                    // onActivityResult resumes from there.
                    if (canWriteSettings()) {
                        ensureStoragePermission(
                                WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION, item.getItemId());
                    } else {
                        ensureSettingsPermission(
                                WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION, item.getItemId());
                    }
                }
                return true;

            case NOTIFICATION_MENU_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(
                                WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION, item.getItemId());
                    } else {
                        ensureSettingsPermission(
                                WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION, item.getItemId());
                    }
                }
                return true;

            case ALARM_MENU_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(
                                WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION, item.getItemId());
                    } else {
                        ensureSettingsPermission(
                                WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION, item.getItemId());
                    }
                }
                return true;

            case SHARE_MENU_GROUP:
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);

                            if (text.length() == 0) {
                                String name = AppDisplayHelper.getDisplayName(this, stationId);
                                text = getString(R.string.listening_to, name);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case TRACK_INFO_MENU_GROUP:
                if (playlist != null) {
                    audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;

            case PLAY_MENU_GROUP:
                if (playlist != null) {
                    // Download-then-play: the item must be downloadable and not a live stream. A
                    // PendingIntent to the service's PLAY action, carrying the index, playlist id,
                    // manager prefix and title, is passed to the cache so playback can start when
                    // the download finishes.
                    AudioItem cacheItem = playlist.getItem(item.getItemId());

                    // download
                    if (cacheItem != null && cacheItem.isDownloadable() && ! cacheItem.type.isLiveStream()) {
                        // create 'play' action for autoplay
                        int requestCode = IdGenerator.next();
                        // Each PendingIntent gets its own IdGenerator request code, so intents
                        // with different extras do not replace one another.
                        String title = cacheItem.title;

                        intent = new Intent("com.AllaVex.audio.action.PLAY", null,
                                            this, AudioService.class);

                        intent.putExtra("com.AllaVex.extra.TRACK_INDEX", item.getItemId());
                        intent.putExtra("com.AllaVex.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                    		intent.putExtra("com.AllaVex.extra.PLAYLIST_ID",
                                    playlist.id);

                    	// add fields so audio service can initialize the playlist when it starts
                    	intent.putExtra("com.AllaVex.extra.PLAYLIST_MANAGER_PREFIX",
                    		Audio470958_PlaylistManager.getActionPrefix());

                        if (title != null && ! title.isEmpty())
                        	intent.putExtra("com.AllaVex.extra.TITLE", title);

                        // Create intent to reload the playlist
                        Intent playlistManagerIntent = Audio470958_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // A second PendingIntent lets the service ask the manager to reload the
                        // saved list by file name, in case it starts without one.
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0);
                        intent.putExtra("com.AllaVex.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (pendingIntent != null) {
                            // The bound cache service is called directly when available; otherwise
                            // the same request is sent as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(cacheItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.AllaVex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.AllaVex.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.AllaVex.extra.AUTOPLAY", true);
                                intent.putExtra("com.AllaVex.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            case DOWNLOAD_MENU_GROUP:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(item.getItemId());

                    // download
                    if (cacheItem != null && cacheItem.isDownloadable() && ! cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(cacheItem.uri);
                        } else {
                            intent = new Intent("com.AllaVex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.AllaVex.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.AllaVex.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case CANCEL_DOWNLOAD_MENU_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheItem = playlist.getItem(item.getItemId());
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                return true;

            case PLAY_NOW_MENU_GROUP:
            case SELECT_AND_PLAY_MENU_GROUP:
                playTrackAt(item.getItemId());
                getEventName();
                getActivityTitleForAnalytics();

                return true;

            case PAUSE_MENU_GROUP:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(item.getItemId())) {

                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case STOP_MENU_GROUP:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(item.getItemId())) {

                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case RESET_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    // nowPlaying is reused as a changed flag. It is set when the playing track is
                    // rewound or when the cache's stored position for the row is reset to 0, and
                    // either case redraws the rows.
                    boolean nowPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(item.getItemId());

                    if (nowPlaying) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                    }

                    // Reset the cached playback position
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                        nowPlaying = true;
                    }
                    if (nowPlaying) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case DELETE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(item.getItemId());
                    if (cacheItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(cacheItem.uri);
                        } else {
                            intent = new Intent("com.AllaVex.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.AllaVex.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stores the pending action first, because each later callback reads it from the fields.
     * Without the permission, either a rationale dialog is shown or the system prompt opens
     * directly, with permissionType as the request code. With the permission, the tone is set at
     * once and the pending state is cleared.
     */
    private void ensureStoragePermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio470958.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            switch (permissionType) {
                case WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons; the which argument distinguishes OK from Cancel.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The track comes from pendingTrackIndex, stored when the request was made. An empty
     * grantResults array, as on a dismissed prompt, does nothing. The pending state is cleared
     * after every request code.
     */
    @Override
    public void
    onRequestPermissionsResult(int requestCode,
                               @NonNull String permissions[],
                               @NonNull int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                // other request codes are left to the superclass
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system screen where the user grants write-settings access for this package. The
     * outcome returns through onActivityResult with RINGTONE_MANAGER_REQUEST_CODE.
     */
    private void
    ensureSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.AllaVex"));
                                startActivityForResult(intent, RINGTONE_MANAGER_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean
    canWriteSettings() {
        // Before Android M, write-settings access needs no runtime grant, so the check returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called from the metadata task callbacks, which may run off the main thread, so the dialog
     * work is posted to mainHandler. With data, the title becomes the item title, two line
     * separators and the song title, for example "Radio" and "Tune" giving "Radio", a blank line,
     * then "Tune". The status block lists online state, listeners and bitrate.
     */
    void
    showTrackInfo(final AudioItem item, final PlaylistData data)
    {
        metadataTask = null;
        pendingTrackItem = null;
        if (mainHandler == null) return;

        mainHandler.post(new Runnable() {
            public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);

                // The comparison with PlaylistData.empty() is by reference, so only that shared
                // empty instance is treated as no data.
                if (data != null && data != PlaylistData.empty()) {
                    String newline = System.getProperty("line.separator");

                    if (data.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newline + newline + data.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    int onlineStringId = R.string.metadata_status_offline;
                    if (data.online != 0) onlineStringId = R.string.metadata_status_online;

                    trackInfoShoutcast = getString(onlineStringId) + newline +
                            getString(R.string.metadata_current_listeners,
                                    data.currentListeners, data.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, data.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, data.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, data.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewUri(item.uri);
            }
        });
    }

    /**
     * False for a null URI or one equal to lastBadUri, so neither starts a live metadata fetch.
     */
    private boolean
    isNewUri(String uri) {
        return uri != null && ! uri.equals(lastBadUri);
    }

    @Override
    protected Dialog
    onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. Dismissing by OK or by cancel
                // both clear showingTrackInfo, so a recreate does not reopen it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running task and forgets the
                        // item. Without a running task the cancel changes no state.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Refills the dialog from the stored fields each time it is shown. Each section's heading,
     * rule and text are hidden together when its string is empty or null, so a stream shows no
     * artist, album or year blocks.
     */
    @Override
    protected void
    onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView    != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView    != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView    != null) artistLineView.setVisibility(View.GONE);
                    if (artistTextView    != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView    != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView    != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView    != null) albumLineView.setVisibility(View.GONE);
                    if (albumTextView    != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView    != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView    != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView    != null) yearLineView.setVisibility(View.GONE);
                    if (yearTextView    != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView    != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView    != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView    != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView    != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView    != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView    != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the dialog content has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView    != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView    != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Chooses the fetch route for the pending item. A live stream uses MetadataTask unless
            // its URI matches lastBadUri, in which case empty data is shown at once. An asset file
            // uses AssetInfoTask on a descriptor opened from the app's assets, and any other URI
            // uses RemoteInfoTask.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URL equals lastBadUri is not fetched again, and empty
                    // metadata is shown instead.
                    if (isNewUri(item.uri)) {
                        pendingTrackItem = item;
                        Callbacks<Void, Integer, PlaylistData> listener =
                                new Callbacks<Void, Integer, PlaylistData>() {
                                    public void onInfoFetched(final PlaylistData info) {
                                        showTrackInfo(item, info);
                                    }

                                    public void onTaskCancelled() {
                                        metadataTask = null;
                                        pendingTrackItem = null;
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                };
                        MetadataTask task = new MetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, PlaylistData.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback listener =
                            new TrackInfoCallback() {
                                public void onTrackInfo(final TrackInfo info) {
                                    metadataTask = null;
                                    pendingTrackItem = null;
                                    // Only the progress-dialog removal is posted; the fields and
                                    // showDialog below run in the callback's own context.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });


                                    // The title falls back to the playlist title, and the artist,
                                    // album and year fields become empty strings when the file has
                                    // no such tag, which hides those sections.
                                    trackInfoTitle = item.title;
                                    if (info.hasTitle()) {
                                        trackInfoTitle = info.getTitle();
                                    }

                                    trackInfoArtist = "";
                                    if (info.hasArtist()) {
                                        trackInfoArtist = info.getArtist();
                                    }

                                    trackInfoAlbum = "";
                                    if (info.hasAlbum()) {
                                        trackInfoAlbum = info.getAlbum();
                                    }

                                    trackInfoYear = "";
                                    if (info.hasYear()) {
                                        trackInfoYear = info.getYear();
                                    }

                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }

                                public void onTaskCancelled() {
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;

                        try {
                            String name = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Asset names are relative to the playlist folder, so folder "music"
                            // and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && ! "".equals(folder)) {
                                name = folder + "/" + name;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(name);

                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // On a missing or unreadable asset the fetch state is cleared, and the
                            // dialog removal and an error toast are posted to the main thread.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (mainHandler == null) return;

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    Toast.makeText(Audio470958.this, R.string.error_unable_to_access_audio_file,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example when the dialog is shown again with nothing to
                // fetch, the progress dialog is removed and an error is shown.
                if (mainHandler == null) return;

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        Toast.makeText(Audio470958.this, R.string.error_unable_to_access_audio_file,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * After the write-settings screen: if access was granted and a track is still pending, the
     * flow continues to the storage-permission step; otherwise the pending state is dropped.
     */
    @Override
    protected void
    onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RINGTONE_MANAGER_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Permission granted. Continue with whatever we were doing before.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on a
        // device without a radio, returns false.
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, that a list exists, that the index is
     * valid, that the item is not a live stream, and that a phone radio exists for the plain
     * ringtone type. It then sends the item, the list folder and the type to SetRingtoneService,
     * and the outcome comes back to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio470958.this, SetRingtoneService.class);
                        intent.putExtra("com.AllaVex.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.AllaVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.AllaVex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Callers pass only the three RingtoneManager types handled above; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds the share phrase. Example: title "Song", album "Alb", artist "Art" and no year give
     * "Song (Alb, Art)"; with only a year the bracket holds just the year. A web-link item also
     * gets its URI. With no title, the URI alone is used.
     */
    private String
    buildNowPlayingText(AudioItem item) {
        String name = "";

        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    name = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = false, hasArtist = false, hasYear = false;
                if (album != null && album.length() > 0) hasAlbum = true;
                if (artist != null && artist.length() > 0) hasArtist = true;
                if (year != null && year.length() > 0) hasYear = true;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) title = title + ", " + artist;
                        if (hasYear) title = title + ", " + year;
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) title = title + ", " + year;
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                if (item.isWebLink()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                name = title;
            }
        }

        // An empty result is returned unwrapped, so callers can test its length and fall back to
        // the station name.
        if (name.length() == 0) return name;
        return getString(R.string.listening_to, name);
    }

    /**
     * Play starts the service at the list's current index, or 0 without a list. Previous and next
     * go to the service only while it plays this list; otherwise they move the local cursor and
     * redraw the rows, so the highlighted row changes without sound.
     */
    @Override
    public void
    onClick(View view)
    {
        Intent intent;

        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.AllaVex.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.AllaVex.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode playlistMode = getPlaylistMode();
            if (playlistMode == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();

            // Each tap moves to the next repeat mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
            // ALL_TRACKS to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    void
    startRefreshSpinner()
    {
        // Expanding the refresh item's action view shows the spinner. Without a menu, the request
        // is remembered and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void
    stopRefreshSpinner()
    {
        // The deferred request is cleared as well, so a menu created later does not start a
        // spinner that was already stopped.
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is enabled
     * only while the service is playing this list, and its maximum is the track duration. A
     * position or duration of -1 is shown as 0:00.
     */
    private void
    refreshPlaybackUi() {
        int currentPosition;
        int totalTime;

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Don't overwrite an already assigned title
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The progress updater is started only while playing; it keeps rescheduling
                    // itself while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek, and only while this list is playing;
                        // progress set by code changes nothing in the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The idle state: seek bar disabled, times zeroed, no_track title, blinker
                // stopped, and rows redrawn so none shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlinker();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the list instead.
     */
    private void
    requestPlaylistLoad(long maxAge) {
        Intent playlistIntent = new Intent("com.AllaVex.Audio470958.PlaylistManager.action.LOAD",
                null, this,
                Audio470958_PlaylistManager.class);

        playlistIntent.putExtra("com.AllaVex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.AllaVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(playlistIntent);
    }

    /**
     * The list travels to the manager through its static setter, not through the intent. Only the
     * file name goes in the intent.
     */
    private void
    savePlaylist() {
        Intent playlistIntent = new Intent("com.AllaVex.Audio470958.PlaylistManager.action.SAVE",
                null, this,
                Audio470958_PlaylistManager.class);

        playlistIntent.putExtra("com.AllaVex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio470958_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    private void
    updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only if it is playing this list; exactly one of the play and
        // pause buttons is then visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void
    updateShuffleIndicator(ShuffleMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) return;

        // SHUFFLE tints the indicator with the main colour, and SEQUENTIAL restores the plain icon
        // with the accent colour, so the tint shows whether shuffle is on.
        switch (playlistMode) {
            case SHUFFLE:
                shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void
    updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) return;

        // ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and OFF share the plain icon and
        // differ only in tint, main colour versus accent.
        switch (repeatMode) {
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void
    showToast(String text) {
        if (text == null) return;
        if (text.length() > 0) {

            // create new toast if needed
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            // One Toast object is reused, so quick taps on the indicators replace its text and do
            // not queue a toast per tap.
            if (toast == null) return;

            toast.setText(text);
            toast.show();
        }
    }

    private void
    setTotalTimeText(String text) {
        // The time views are found on first use and cached; onStop leaves them in place, but the
        // controls are never re-inflated.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void
    setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void
    setTrackTitle(String title) {
        // statusText is recorded even if the title view cannot be found, so the text is still
        // saved and restored.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    void
    resetBlinker() {
        // Only acts once the time view has been looked up. It stops the blinking and makes the
        // time visible again.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the current track if it is the same list
    private void
    applyLoadedPlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. With a service list present, the new list
        // gets the service's state and, when needed, its current track before the service switches
        // to it. A service list of null or zero length is replaced directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // The service list differs from the activity's old list. If it also differs from
                // the new one, the service is playing something else and is left untouched.
                if (! servicePlaylist.sameAs(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index 4 no longer points at the playing item, and
                    // that item sits at 2 in the new list, so index 2 is used. The search tries
                    // item identity first, then the URI.
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the service was already on the old list, so
                // row icons in the new list match what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Resets the service's retry count for the new list.
            audioService.retryCount = 0;
        }
    }

    /**
     * While paused, each tick from BlinkController flips the current-time view between visible and
     * invisible; resetBlinker ends it and leaves the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself one second later while the service plays, and ends when playback stops or
     * when the seek bar reference has been dropped in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;

            int progress = audioService.getPosition();

            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormat.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Stores the service, refreshes the UI, and resumes blinking if this list is paused. It then
     * reconciles lists: an empty service list receives this one, and a matching service list is
     * adopted, so both sides share one instance with one cursor and one shuffle order. The
     * service's auto-play is switched off in both cases.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void
        onServiceConnected(ComponentName component, IBinder service) {
            ServiceBinder binder;
            binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // use the service's playlist, but don't allow it to start playing
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The auto-play request from the intent is handled here when the service binds
                // after the playlist was built. refreshPlaylistView handles the opposite order
                // under the same check, and both clear the request so the track starts only once.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // The auto-play request made before the bind completed is served here and then
                    // cleared.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void
        onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void
        onServiceConnected(ComponentName component, IBinder service) {
            ServiceBinder binder;
            binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            // The cache service is switched to the shared cache file, then made to load this
            // activity's own cache file.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Audio470958_cache.dat");
        }

        @Override
        public void
        onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRefreshTask = null;
        }
    };

    /**
     * Walks the playlist in the background and brings cache entries in line with the files on disk
     * and with playback. It returns whether any entry changed, and onPostExecute then redraws the
     * rows. Each loop stops early once the task is cancelled.
     */
    final class
    CacheCheckTask extends AsyncTask<Object, Integer, Boolean> {
        Audio470958 owner;

        @Override
        protected final Boolean
        doInBackground(Object... parameters) {
            boolean didChange = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean isCacheEnabled = ConnectivityUtils.isWifi();
                boolean isWifi = ConnectivityUtils.isAvailable();

                if (owner.audioService != null) {
                    boolean nowPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    AudioItem nowPlayingItem = nowPlaying ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    AudioItem item = null;

                    // With a bound service, the pass also adjusts play-state flags for the current
                    // item and starts queued downloads.
                    for (int index = 0; index < size && ! isCancelled(); ++index) {
                        item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlayingId = item.matches(nowPlayingItem);

                            if (owner.audioCacheService.containsKey(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // check if it is still on the file system; reset
                                    // the pin if the file is gone
                                    boolean exists = false;
                                    // The file check runs only when isCacheEnabled is true. When
                                    // it is false, exists stays false and the pinned entry is
                                    // unpinned.
                                    if (isCacheEnabled &&
                                            owner.audioCacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(cacheItem.filePath));
                                        exists = file.exists();
                                    }

                                    if (! exists) {
                                        owner.audioCacheService.setPinned(uri, false);
                                        didChange = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is pinned if its file exists,
                                    // and set to NONE if it does not.
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        // check if it is still on the file system; reset
                                        // the status if the file is gone
                                        boolean exists = false;
                                        if (isCacheEnabled &&
                                                owner.audioCacheService != null &&
                                                cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0) {
                                            File file = new File(owner.audioCacheService.getFilePath(cacheItem.filePath));
                                            exists = file.exists();
                                        }

                                        if (exists) {
                                            owner.audioCacheService.setPinned(uri, true);
                                        } else {
                                            owner.audioCacheService.setStatus(uri, CacheState.NONE);
                                        }
                                        didChange = true;
                                    }
                                }

                                CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading when isWifi is true, unless
                                // the item is a live stream or cannot be downloaded.
                                if (isWifi && state == CacheState.QUEUED) {
                                    boolean start = true;

                                    if (! item.isDownloadable() || item.type.isLiveStream()) {
                                        start = false;
                                    }
                                    if (start) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark left on an item that is not the
                                    // service's current track is reset to STOPPED.
                                    if (! nowPlaying || ! isNowPlayingId) {
                                        owner.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        didChange = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused; other states leave its mark
                            // unchanged.
                            if (nowPlaying && isNowPlayingId) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    didChange = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    didChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the on-disk checks run; a pinned entry whose file
                    // exists is skipped by continue.
                    int size = owner.playlist.size();
                    AudioItem item = null;

                    for (int index = 0; index < size && ! isCancelled(); ++index) {
                        item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.audioCacheService.containsKey(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // check if it is still on the file system; reset
                                    // the pin if the file is gone
                                    boolean exists = false;
                                    if (isCacheEnabled &&
                                            owner.audioCacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0) {
                                        File file = new File(owner.audioCacheService.getFilePath(cacheItem.filePath));
                                        exists = file.exists();
                                    }

                                    if (exists) {
                                        continue;
                                    } else {
                                        owner.audioCacheService.setPinned(uri, false);
                                        didChange = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if (isCacheEnabled &&
                                                owner.audioCacheService != null &&
                                                cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0) {
                                            File file = new File(owner.audioCacheService.getFilePath(cacheItem.filePath));
                                            exists = file.exists();
                                        }

                                        if (exists) {
                                            owner.audioCacheService.setPinned(uri, true);
                                        } else {
                                            owner.audioCacheService.setStatus(uri, CacheState.NONE);
                                        }
                                        didChange = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(didChange);
        }

        @Override
        protected final void
        onPostExecute(Boolean didChange) {
            if (! isCancelled() && didChange.booleanValue()) {
                if (owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void
        onCancelled() {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's list, so another
     * list's playback does not move these controls.
     */
    public class
    AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            int progress;
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return; // do nothing if not playing this activity's audio list
            }

            if ("com.AllaVex.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.AllaVex.extra.STATE");
                intent.getIntExtra("com.AllaVex.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and the pause button. Playing runs a full refresh,
                // which restarts the progress timer. Paused starts the blinker. Stopped zeroes the
                // position and clears a real title to an empty string.
                switch (AudioService.PlayerState.valueOf(stateValue)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetBlinker();

                        if (! (statusText == null ||
                                statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's icon follows the player
                // state.
                adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.AllaVex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds, the same unit as the seek bar maximum
                    // set from the duration.
                    progress = intent.getIntExtra("com.AllaVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            } else if ("com.AllaVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.AllaVex.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Example: playback is stopped and a real title is shown, so an incoming
                    // non-empty text is replaced by "". An empty text becomes no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (! (statusText == null ||
                            statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.AllaVex.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do on a track change
            } else if ("com.AllaVex.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.AllaVex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error text takes the title's place; refreshPlaybackUi keeps it, because
                    // it is not the no_track placeholder.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Listens for the RINGTONE_SET and ERROR results from SetRingtoneService; it is registered in
     * onStart and unregistered in onStop.
     */
    public class
    SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.AllaVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.AllaVex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class
    AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void
        onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED both adopt the manager's current list, apply
     * the stored modes, pass it through applyLoadedPlaylist and redraw. LOADED also saves the list
     * again and refreshes playback, while EXPANDED relies on the manager's save after expanding
     * and stops the spinner.
     */
    public class
    PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void
        onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistIsCurrent = false;
            // playlistIsCurrent is worked out before the list is replaced, so it compares the
            // service's list with the old local list. When it holds, the service is pointed at the
            // new list even if applyLoadedPlaylist did not change its index.
            if ("com.AllaVex.Audio470958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // check if the playlists are already the same
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist))) {
                    playlistIsCurrent = true;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Audio470958_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The modes stored in preferences override whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinker != null) blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.AllaVex.Audio470958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // if PlaylistManager gives up, just make one
                expandPlaylist();
            } else if ("com.AllaVex.Audio470958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // check if the playlists are already the same
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playlistIsCurrent = true;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Audio470958_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.AllaVex.Audio470958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.AllaVex.Audio470958.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusValue = intent.getStringExtra("com.AllaVex.PlaylistManager.extra.STATUS");

                if (statusValue != null) {
                    // Only ERROR_EXPANDING changes the UI, by stopping the spinner. valueOf throws
                    // if the status is not a LoadStatus name.
                    LoadStatus loadStatus = LoadStatus.valueOf(statusValue);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String
    getActivityTypeForAnalytics() {
        // The type label reported to analytics for this activity.
        return "Audio";
    }

    @Override
    protected boolean
    getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean
    isDetailActivity() {
        return false;
    }

    @Override
    protected boolean
    isToolbarEnabled() {
        return true;
    }
}
