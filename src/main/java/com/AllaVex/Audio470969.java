/*
 * Shows this screen's audio playlist in a RecyclerView and drives a bound AudioService for
 * playback, keeping the controls bar in step with the service's local broadcasts. The playlist is
 * either built straight from four resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved through Audio470969_PlaylistManager by intents, with results coming back as
 * broadcasts to PlaylistManagerReceiver. That receiver replaces the playlist field, re-applies the
 * shuffle and repeat modes kept in shared preferences, and hands the list to the service. onStart
 * binds the service and registers three receivers, and onStop undoes both, so every callback that
 * touches audioService or the views must allow them to be null. Row context menus fetch track info
 * into a dialog, share a track, change cache state, or set a ringtone after write-settings and
 * storage permission checks.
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
import android.graphics.Color;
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

import com.AllaVex.AudioService.PlayerState;
import com.AllaVex.CacheItem.CacheState;
import com.AllaVex.Playlist.AdvanceReason;
import com.AllaVex.Playlist.PlaylistBuilder;
import com.AllaVex.Playlist.PlaylistOrigin;
import com.AllaVex.Playlist.RepeatMode;
import com.AllaVex.Playlist.ShuffleMode;
import com.AllaVex.PlaylistAdapter.ContextMenuProvider;
import com.AllaVex.PlaylistAdapter.OnItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as both the row click listener and the
 * context menu provider for PlaylistAdapter, which is why refreshList passes this activity to the
 * adapter three times.
 */
public class Audio470969 extends AndromoActivity implements View.OnClickListener, OnItemClickListener, ContextMenuProvider {

    /**
     * getEventPrefix lower-cases this and appends "_event", giving "audio_event".
     */
    private static final String ACTION_PREFIX = "Audio";

    private static final String PACKAGE_PREFIX = "com.AllaVex";

    /**
     * The filters built in onStart match these exact strings, so a broadcast sent under any other
     * action name never reaches AudioServiceReceiver.
     */
    private static final String ACTION_START = PACKAGE_PREFIX + ".audio.action.START";
    private static final String ACTION_PLAY = PACKAGE_PREFIX + ".audio.action.PLAY";
    private static final String BROADCAST_STATE_CHANGED = PACKAGE_PREFIX + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE_PREFIX + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE_PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE_PREFIX + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";

    /**
     * Extra keys share one prefix; for example EXTRA_TRACK_INDEX comes out as
     * "com.AllaVex.extra.TRACK_INDEX".
     */
    private static final String EXTRA_PREFIX = PACKAGE_PREFIX + ".extra";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + ".TRACK_INDEX";
    private static final String EXTRA_STATE = EXTRA_PREFIX + ".STATE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + ".SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + ".NOW_PLAYING_TEXT";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + ".PLAYER_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + ".ERROR_MESSAGE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + ".PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + ".TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + ".PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + ".FROM_URI";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + ".AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + ".AUTOPLAY_INTENT";

    /**
     * Sent to AudioCacheService by startService only when no cache service instance is bound;
     * otherwise its methods are called directly.
     */
    private static final String ACTION_CACHE_DOWNLOAD = PACKAGE_PREFIX + ".AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = PACKAGE_PREFIX + ".AudioCache.action.DELETE";

    /**
     * SetRingtoneReceiver listens for the two broadcasts, and setAsSound puts the three extras on
     * the intent it sends to SetRingtoneService.
     */
    private static final String BROADCAST_RINGTONE_SET = PACKAGE_PREFIX + ".SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = PACKAGE_PREFIX + ".SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = PACKAGE_PREFIX + ".SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PACKAGE_PREFIX + ".SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PACKAGE_PREFIX + ".SetRingtoneService.RINGTONE_TYPE";

    /**
     * The playlist manager's actions and broadcasts sit under this activity's own prefix, so each
     * one comes out as, for example, "com.AllaVex.Audio470969.PlaylistManager.action.LOAD".
     */
    private static final String PLAYLIST_MANAGER_PREFIX = PACKAGE_PREFIX + ".Audio470969.PlaylistManager";
    private static final String PLAYLIST_ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + ".action.EXPAND";
    private static final String PLAYLIST_ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + ".action.LOAD";
    private static final String PLAYLIST_ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + ".action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR";

    private static final String PLAYLIST_EXTRA_PREFIX = PACKAGE_PREFIX + ".PlaylistManager.extra";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = PLAYLIST_EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PLAYLIST_EXTRA_PREFIX + ".STATUS";

    /**
     * The same file name goes to load, save, expand and createLoadIntent, so all of them read and
     * write one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio470969_playlist.json";
    /**
     * Used as the builder path both in onCreate's non-expandable branch and in expandPlaylist.
     */
    private static final String PLAYLIST_FOLDER = "Audio470969/playlist_900202_245788_470969";

    /**
     * These values double as context menu group ids in onContextItemSelected, where one switch
     * covers them and the CONTEXT_GROUP_* values; they must stay distinct from 1 to 4 and 6.
     */
    private static final int DOWNLOAD_REQUEST_CODE = 11;
    private static final int CACHE_REQUEST_CODE = 12;
    private static final int CANCEL_DOWNLOAD_REQUEST_CODE = 13;
    private static final int PLAY_REQUEST_CODE = 14;
    private static final int STREAM_REQUEST_CODE = 15;
    private static final int PAUSE_REQUEST_CODE = 16;
    private static final int STOP_REQUEST_CODE = 17;
    private static final int SEEK_REQUEST_CODE = 18;
    private static final int DELETE_REQUEST_CODE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_DOWNLOADING_TRACK_INFO = 3;

    /**
     * Bundle keys used by onSaveInstanceState to write and by onCreate to read back the track info
     * state.
     */
    private static final String LAST_BAD_URI_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String HAS_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean configChanging;

    /**
     * Read by isNewUri to decide whether a live stream needs a metadata fetch; it is saved and
     * restored with the instance state.
     */
    volatile String lastBadUri;
    /**
     * The item whose info is being fetched; it is non-null from the context menu choice until
     * showTrackInfo or a cancel clears it. Saving it lets onCreate tell that a fetch was running.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; onDestroy and the progress dialog's cancel listener both cancel it.
     */
    InfoFetchTask infoTask;

    private static boolean enabled = true;

    /**
     * One helper shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        // The parent check is delegated to the shared helper with the theme name "material".
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470969_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both are set once in onCreate; the layout manager is also used to save and restore the
     * scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The broadcast manager is fetched first because onStart registers receivers through it. Saved
     * state is restored before the playlist is chosen, since hasTrackInfo and showingTrackInfo
     * decide how old a stored playlist may be.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio470969_activity_title);

        // With -1, which is View.NO_ID, the inflated root keeps the id from its own layout instead
        // of taking one from the stub. If inflation yields no view, the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only while the fields are null; updatePlayPauseButtons uses the
        // same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Each button is optional; a layout without prev, next, shuffle or repeat just gets no
        // listener for it.
        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The recycler is dereferenced without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed once per instance; the share actions use it to get the app's display name as
        // fallback text.
        if (displayId == -1) {
            displayId = AppDisplayHelper.getDisplayId(this);
        }

        // Becomes true only when the restored state carries a trackInfoItem, that is, when an info
        // fetch was running when the activity was destroyed.
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {

            // These restored strings let onPrepareDialog rebuild the track info dialog after
            // recreation.
            showingTrackInfo = savedInstanceState.getBoolean(HAS_TRACK_INFO_KEY);

            // The last failed url is restored so that isNewUri can tell whether stream info
            // needs fetching again.
            lastBadUri = savedInstanceState.getString(LAST_BAD_URI_KEY);
            trackInfoItem =
                savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                hasTrackInfo = true;
            }

            trackInfoTitle =
                savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum =
                savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist =
                savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear =
                savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast =
                savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription =
                savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY =
                savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // The restored status text goes straight into the title view, so the bar shows the
            // last text before the service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A pending spinner survives recreation; onCreateOptionsMenu starts it once the
            // refresh item exists.
            refreshAnimationPending =
                savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction =
                savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable =
                savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // The launching intent may name a track to play, and -1 means none; it is acted on in
        // onServiceConnected or refreshList, whichever finds both the playlist and the service.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack =
                intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        // refreshList and onServiceConnected start track 0 only while this is true.
        playFirstTrack = false;

        // While the playlist manager is already loading or expanding on a recreate, no new request
        // is started here. The result will arrive through PlaylistManagerReceiver once it is
        // registered in onStart. A fresh start always loads, since a status left by an ended
        // process is never finished.
        if (savedInstanceState == null || !Audio470969_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists show a refresh action. A stored playlist up to one day old
            // (86,400,000 ms) is requested; when track info was showing or being fetched, 0 is
            // passed as the maximum age instead.
            playlistExpandable =
                Playlist.isExpandable(this,
                                 R.array.Audio470969_track_types,
                                 R.array.Audio470969_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                if (!showingTrackInfo && !hasTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable playlists are built in place from the four resource arrays. The
                // id is this class's full name, as in expandPlaylist, so both paths produce
                // playlists with the same id.
                PlaylistBuilder builder =
                    new PlaylistBuilder(this);

                builder.path = PLAYLIST_FOLDER;
                PlaylistBuilder tracksBuilder =
                    builder.addTracks(this,
                                       R.array.Audio470969_track_files,
                                       R.array.Audio470969_track_titles,
                                       R.array.Audio470969_track_descriptions,
                                       R.array.Audio470969_track_types);
                tracksBuilder.origin = PlaylistOrigin.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = this.getClass().getName();

                playlist = tracksBuilder.build();

                // Attaches the adapter now, since no broadcast will arrive for a playlist built in
                // place.
                refreshList();
            }
        }
        else {
            // Busy on a fresh start: only the flags are set here, and the broadcast from the
            // manager fills in the playlist later.
            if (savedInstanceState == null) {
                // Just now starting activity - check if playlist is
                // expandable.
                playlistExpandable =
                    Playlist.isExpandable(this,
                                     R.array.Audio470969_track_types,
                                     R.array.Audio470969_track_files);

                needRefreshAction = playlistExpandable;
            }

            // The spinner is restarted only for an expansion, because PLAYLIST_EXPANDED or
            // ERROR_EXPANDING is what stops it.
            if (Audio470969_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm =
            (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The rotation is recorded only when a default display is available; otherwise
        // lastRotation stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // White is passed as "no toolbar text color yet", so applyColors takes the color from the
        // toolbar theme.
        applyColors(Color.WHITE);
    }

    /**
     * For white, activeColor comes from the toolbar theme's foreground, or keeps its previous
     * value if the theme attribute resolves to 0; any other color is used as given. inactiveColor
     * equals activeColor unless the theme yields a secondary color. For example, black text with a
     * toolbar theme gives active black and an inactive color derived from black.
     */
    private void applyColors(int textColor) {
        if (textColor == Color.WHITE) {
            final int resource =
                ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);

            if (resource != 0) {
                final Context themedContext =
                    ThemeUtils.getThemedContext(this, resource);
                activeColor = ThemeUtils.getForegroundColor(themedContext);
            }
        }
        else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        final int resource =
            ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (resource != 0) {
            final Context themedContext = ThemeUtils.getThemedContext(this, resource);
            inactiveColor = ThemeUtils.getSecondaryColor(themedContext, activeColor);
        }

        // Playback buttons and time labels take the active color, while shuffle and repeat start
        // out inactive; the two indicator updaters later switch those two to active when a mode is
        // on.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * A white swatch background is ignored, so the controls keep their layout background in that
     * case, but the text color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != Color.WHITE) {
            swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * The result is "audio_event".
     */
    private static String getEventPrefix() {
        return ACTION_PREFIX.toLowerCase() + "_event";
    }

    /**
     * Bundle keys for the track info dialog fields and the refresh menu state, written in
     * onSaveInstanceState and read in onCreate.
     */
    static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    static final String STATUS_TEXT_KEY = "StatusText";
    static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * showTrackInfo fills these fields and onPrepareDialog reads them. They are kept in fields
     * rather than only in the views so that the dialog can be rebuilt from saved state.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * playlistExpandable picks the load and expand path; needRefreshAction keeps the refresh menu
     * item. refreshItem is null until the menu is built, and refreshAnimationPending carries a
     * spinner request made before then.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean refreshAnimationPending;

    /**
     * Binding happens once per start: the two flags block a second bindService while one is
     * pending. Receivers are created only when null, and onStop nulls them, so each start
     * registers exactly one of each.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // playerConnection.
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, MEDIA_PLAYER);
            int mode = Context.BIND_AUTO_CREATE;
            bindService(intent, playerConnection, mode);
        }

        // The five player broadcasts reach this receiver only through the local broadcast manager,
        // not from other apps.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // This receiver must be registered before a load or expand finishes, or that result is
        // lost; onCreate relies on this when it skips a new request on recreate.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls from whatever audioService holds now; onServiceConnected redraws them
        // once binding completes.
        updateControls();
    }

    /**
     * On return to the screen, an EXPANDED status triggers a fresh expansion and a SAVED status
     * triggers a load accepting data up to a day old; other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            LoadStatus status = Audio470969_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll position is saved on every pause so refreshList can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding, which avoids two
     * writes of the same file at once.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopBlink();
        if (playlistExpandable &&
            !Audio470969_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling the cache sync stops its loop at the next isCancelled check and suppresses
        // its onPostExecute redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending bind counts too: bindService was already called, so it must be matched by
        // unbindService even if the connection never arrived.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Clearing these views makes the next setTrackTitle and updateControls look the views up
        // again after the activity restarts.
        trackTitle = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch so its callback does not try to show a dialog for a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view only while it is showing; otherwise
     * the last stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }

        outState.putString(LAST_BAD_URI_KEY, lastBadUri);
        outState.putBoolean(HAS_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_KEY, refreshAnimationPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Player type sent with start and play intents to the audio service.
     */
    private static final int MEDIA_PLAYER = 0;

    /**
     * Replaced in onStart by the type stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound is true between connect and disconnect or onStop; bindRequested is true from
     * bindService until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

    /**
     * -1 means no track was requested; both autoplay paths reset it after use.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstTrack;

    /**
     * Takes the service from the binder, then reconciles the two playlists. If the service holds
     * none, or an empty one, it receives this activity's list. If it holds the same playlist, this
     * activity adopts the service's instance and the adapter shows it, so both share one current
     * index and player state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName holder, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updateControls();

            // A service paused on this playlist makes the elapsed time blink at once, without
            // waiting for a state broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Playlist reconciliation needs both objects; if onCreate has not yet built a
            // playlist, this step waits for PlaylistManagerReceiver.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // A track index from the launching intent wins over playFirstTrack. Both are
                // cleared so a later reconnect does not start playback again. The track starts only
                // when the player is stopped, or paused on another list.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // The indicators are read from preferences, not from the service, so they show the
            // modes the user last chose.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName holder) { serviceBound = false; }
    };

    /**
     * Hands the manager a playlist with this class's id and the current modes but no tracks, plus
     * the four resource ids so the manager can build the tracks itself. SAVE_AFTER_EXPANDING asks
     * it to store the result in PLAYLIST_FILENAME. The result arrives as PLAYLIST_EXPANDED in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null,
                                   getApplicationContext(),
                                   Audio470969_PlaylistManager.class);

        PlaylistBuilder builder =
            new PlaylistBuilder(this);

        builder.path = PLAYLIST_FOLDER;
        builder.origin = PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        // The playlist goes through a static setter rather than the intent, so it must be set
        // before startService is called.
        Audio470969_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(EXTRA_FILES_RES_ID,
                        R.array.Audio470969_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID,
                        R.array.Audio470969_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.Audio470969_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID,
                        R.array.Audio470969_track_types);
        intent.putExtra(EXTRA_FILENAME,
                        PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        true);
        startService(intent);
        startRefreshAnimation();
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheLoader cacheLoader;


    /**
     * The share item stays only when optionsShareEnabled, and the refresh item only when
     * needRefreshAction. refreshItem is cached here because the spinner methods act on it, and a
     * spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareEnabled) {
            MenuItem item =  menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimationPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entry that matches each stored mode; for example SHUFFLE checks
     * shuffle_mode_on, and a repeat mode that is neither ONE_TRACK nor ALL_TRACKS checks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu shuffleModeMenu = item.getSubMenu();
            if (shuffleModeMenu != null) {
                item =
                    shuffleModeMenu.findItem(
                        getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu repeatModeMenu = item.getSubMenu();
            if (repeatModeMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                item = repeatModeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * -1 until onCreate asks AppDisplayHelper for it.
     */
    int displayId = -1;

    /**
     * handled is set to false for the shuffle entries, and for the repeat entries when there is no
     * playlist, so the superclass also sees those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                 // This entry always answers with the no-current-track message.
                 Toast.makeText(this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Saves the scroll position first, so refreshList can return to it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off: {
                applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                applyShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String message = "";
                // The share text comes from the service when it has a track. The uri is added only
                // when the current item reports isWebLink().
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        message =
                            getString(
                                R.string.listening_to,
                                title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isWebLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildShareText(playlist.getCurrentItem());
                }
                // If both sources give nothing, the text becomes the "listening to" string wrapped
                // around the app's display name.
                if (message.length() == 0) {
                    message =
                        getString(
                            R.string.listening_to,
                            AppDisplayHelper.getDisplayName(this, displayId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }
            case R.id.stop:
                // Stopping goes through a start intent for the service's own stop action, not a
                // direct method call.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }
        // Returns true for handled items; otherwise the superclass decides.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * False whenever either side is missing, so callers can treat "no service" and "another
     * playlist" the same way.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Each run flips the elapsed time label between visible and invisible. The controller is
     * started when playback pauses, and stopBlink stops it and leaves the label visible.
     */
    private BlinkController blinkController =
        new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (timeCurrent != null) {
                    if (blinkOn) {
                        timeCurrent.setVisibility(View.VISIBLE);
                    }
                    else {
                        timeCurrent.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });

    /**
     * Every broadcast is dropped unless the service is playing this activity's playlist, so
     * another screen's playback never changes this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                // PlayerState.valueOf throws if the state extra is null or not the name of a
                // PlayerState constant.
                String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, MEDIA_PLAYER);
                PlayerState ps =
                    PlayerState.valueOf(state);
                switch (ps) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    }
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before it is reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked after a stop unless it already shows the no-track
                        // text.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused shows the play button and starts the elapsed time blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so each row can show the new player
                // state.
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Position updates are ignored while seekBar is null, that is, after onStop and
                // before updateControls looks it up again.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormat.format(seekPosition));
                }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text =
                    intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text shows the no-track string. While stopped, new text is replaced by ""
                // unless the title already shows no-track; for example, with the title "Song A"
                // and the player stopped, incoming "Song B" gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                        audioService.getState() == PlayerState.Stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            }
            else if (BROADCAST_ERROR.equals(action)) {
                // Error text replaces the title; a null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the current
    // track when the service is already playing the same playlist.
    private void syncServicePlaylist(Playlist p) {
        // Nothing happens without a service and a playlist. When the service holds no playlist, p
        // is handed over directly. When the service's list fails both other.sameAs(playlist) and
        // other.isSameAs(p), the method returns without handing anything over.
        if (audioService != null && p != null) {
            Playlist other = audioService.getPlaylist();
            if (other != null) {
                Playlist.checkConsistency();
                if (!other.sameAs(playlist)) {
                    if (!other.isSameAs(p)) {
                        return;
                    }
                    // Recovers the playing track's index in p. The service list's own current
                    // index is kept if it points at the service's current item. Otherwise the item
                    // is looked up in p, first with indexOf and then by uri. For example, a track
                    // at index 3 in the old list that sits at 5 in p gives 5.
                    int i = other.getCurrentIndex();
                    if (i == -1 || !AudioItem.areSame(other.getItem(i), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            i = p.indexOf(item);
                            if (i == -1) {
                                i = p.indexOfUri(item.uri);
                            }
                        }
                        else {
                            i = -1;
                        }
                    }
                    // An index of -1 leaves p's current index as it was.
                    if (p.isValidIndex(i)) {
                        p.setCurrentIndex(i);
                    }
                }
                // Copying the player state lets the rows of the new list show the service's real
                // state before the next broadcast.
                p.playerState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.retryCount = 0;
        }
    }

    /**
     * Handles the manager's results. For LOADED and EXPANDED it installs the manager's static
     * current playlist, re-applies the stored modes, syncs the service and redraws. NOT_LOADED
     * falls back to a full expansion, and only ERROR_EXPANDING acts among the error statuses.
     */
    public class PlaylistManagerReceiver

    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist p;
            boolean firstLoad;

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Worked out before playlist is replaced, so it compares against the old list:
                // true when the service has no playlist or holds the old version of this one. In
                // that case the service is given the new instance even after syncServicePlaylist.
                firstLoad = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                p = Audio470969_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // Modes come from preferences rather than from the stored file, so a choice
                    // made while the load ran is kept.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is passed straight back to the manager to be
                    // saved.
                    savePlaylist();

                    if (firstLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Expansion starts the spinner again; it stops when PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING status arrives.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                firstLoad = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                p = Audio470969_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (firstLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to give.
                stopRefreshAnimation();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            }
            else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String status =
                    intent.getStringExtra(EXTRA_STATUS);
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not the name
                    // of a LoadStatus constant.
                    LoadStatus ps = LoadStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The adapter is created once and later just given the new playlist. The scroll position
     * stored by saveListPosition is restored, with 0 as the default. Autoplay then runs only when
     * both the playlist and the service exist; otherwise it waits for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this,
                                    this,
                                    this,
                                    playlist,
                                    R.layout.audio_list_row_audio470969));
        }
        else {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }

        if (playlist != null && audioService != null) {
            boolean matched;
            // autoPlayTrack is reset after one attempt, even if the service state blocked
            // playback.
            if (autoPlayTrack >= 0) {
                Playlist otherPlaylist = audioService.getPlaylist();
                matched = playlist.isSameAs(otherPlaylist);
                // Autoplay starts when the service is stopped, or when it is paused on a different
                // playlist. A paused playback of this same playlist is left alone.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !matched)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstTrack) {
                Playlist otherPlaylist = audioService.getPlaylist();
                matched = playlist.isSameAs(otherPlaylist);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !matched)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing to autoplay the method returns here, leaving playFirstTrack
                // untouched.
                return;
            }
            playFirstTrack = false;
        }
    }

    /**
     * Keys in this activity's private preferences, written by saveListPosition.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;
        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist's index is set first so the service receives the list already pointing at the
     * chosen track. The item is checked through the adapter, so nothing is played without an
     * adapter, a row at that position, or a service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                 audioService.setPlaylist(playlist);
                 audioService.retryCount = 0;
                 audioService.setAutoPlay(false);

                 // The track index travels in the intent, so the service starts from the clicked
                 // row even if its playlist was replaced by setPlaylist.
                 Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                 intent.putExtra(EXTRA_TRACK_INDEX, position);
                 startService(intent);

                // Clearing the cached title view makes updateControls replace the title with the
                // new track's text.
                trackTitle = null;
                // When not bound, the play intent is also used to bind, and onServiceConnected
                // then refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent,
                                playerConnection,
                                Context.BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    /**
     * With preferences present, the stored name decides and "OFF" is the default.
     * RepeatMode.valueOf throws IllegalArgumentException if the stored string is not a constant's
     * name. The playlist, service and OFF fallbacks apply when the result is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_SAVE, RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * The mode goes to the service, the playlist, the indicator and the app preferences. commit
     * writes synchronously, so getRepeatMode sees it at once. Menu choices pass a null message and
     * so show no toast.
     */
    private void applyRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(REPEAT_MODE_SAVE, mode.name());
                prefsEd.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            result =
                ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_SAVE,
                                                    ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Switching to SHUFFLE reshuffles the activity's playlist. The service's playlist is shuffled
     * only when its order differs from the activity's, so a single shared instance is not shuffled
     * twice. Switching to SEQUENTIAL only sets the mode field on both lists.
     */
    private void applyShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The rows are redrawn in the new order, so a tap plays the track its row shows.
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE &&
                (playlist != null ?
                    !p.hasSameOrder(playlist):true)) {
                p.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(PLAYLIST_MODE_SAVE, mode.name());
                prefsEd.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, with 0 when none is fully visible, for example on an
     * empty list. When a playlist exists, its player state name and current index are stored in
     * the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos =
                layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1) pos = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    prefsEd.putInt(LIST_INDEX, pos);
                    if (playlist != null) {
                        prefsEd.putString(PLAYER_STATE,
                                          playlist.playerState.name());

                        prefsEd.putInt(CURRENT_TRACK,
                                       playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }
    }

    /**
     * One Toast object is reused so quick repeated taps replace its text instead of queueing
     * several messages.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Keys in the app preferences file read through getAppPreferences, not in this activity's
     * private preferences.
     */
    private static final String REPEAT_MODE_SAVE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_SAVE = "PLAYLIST_MODE";

    private Toast toast = null;

    /**
     * Defaults used until applyColors sets the theme colors.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int swatchColor;

    /**
     * Each item's id is the row position and its group is the action, which is how
     * onContextItemSelected gets both. The info entry is added only for a non-null item, and the
     * ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null &&
            playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids for the row context menu, which share onContextItemSelected's switch with the
     * request codes 11 to 19.
     */
    private static final int CONTEXT_GROUP_INFO = 6;
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position, set in onCreateContextMenu; -1 is left to the
        // superclass.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = true;

        switch (item.getGroupId()) {

            // trackInfoItem must be set before showDialog, because onPrepareDialog reads it to
            // decide which fetch to start.
            case CONTEXT_GROUP_INFO: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        trackInfoItem = ai;
                        showDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                    }
                }
                break;
            }
            // Setting a sound takes two permissions: on Android M and later the write-settings
            // grant is checked first, and setSoundWithPermission then checks storage permission.
            case CONTEXT_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_GROUP_RINGTONE, position);
                    }
                    else {
                        requestWriteSettings(CONTEXT_GROUP_RINGTONE, position);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_GROUP_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestWriteSettings(CONTEXT_GROUP_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_GROUP_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettings(CONTEXT_GROUP_ALARM_SOUND, position);
                    }
                }
                break;
            }
            // Builds the share text for the chosen row, falling back to the app's display name;
            // failures show a toast instead of opening the chooser.
            case CONTEXT_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            String text = buildShareText(ai);
                            if (text.length() == 0) {
                                text = getString(
                                    R.string.listening_to,
                                    AppDisplayHelper.getDisplayName(this, displayId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Download then play: the play intent for AudioService is wrapped in a PendingIntent
            // whose request code comes from IdGenerator. PendingIntents that differ only in extras
            // are treated as equal, so a fresh code keeps each track's intent separate. A second
            // PendingIntent inside it carries the playlist load intent.
            case DOWNLOAD_REQUEST_CODE: {
                if (playlist != null) {
                    AudioItem ai =
                        playlist.getItem(position);
                    if (ai != null) {
                        if (ai.isDownloadable() &&
                            !ai.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist p = playlist;
                            String title = ai.title;
                            Intent intent =
                                new Intent(ACTION_PLAY, null, Audio470969.this, AudioService.class);
                            intent.putExtra(EXTRA_TRACK_INDEX, position);
                            intent.putExtra(EXTRA_PLAYER_TYPE, MEDIA_PLAYER);
                            if (p != null) {
                                intent.putExtra(EXTRA_PLAYLIST_ID,
                                                p.id);
                            }
                            intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                            Audio470969_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra(EXTRA_TITLE, title);
                            }
                            Intent playlistLoaded =
                                        Audio470969_PlaylistManager.createLoadIntent(Audio470969.this, PLAYLIST_FILENAME);

                            intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                            PendingIntent.getService(Audio470969.this,
                                                                     IdGenerator.next(),
                                                                     playlistLoaded,
                                                                     0));

                            PendingIntent pendingIntent =
                                        PendingIntent.getService(Audio470969.this,
                                                                 requestCode,
                                                                 intent,
                                                                 0);
                            // When the cache service is bound it is called directly; otherwise the
                            // same PendingIntent travels as EXTRA_AUTOPLAY_INTENT in a DOWNLOAD
                            // start intent with autoplay true.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(ai.uri, false, true, pendingIntent);
                                }
                                else {
                                        intent =
                                            new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra(EXTRA_FROM_URI, ai.uri);
                                        intent.putExtra(EXTRA_AUTOPLAY, true);
                                        intent.putExtra(EXTRA_AUTOPLAY_INTENT,
                                                        pendingIntent);
                                        startService(intent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(Audio470969.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Caches only: same checks as the download-and-play case, but autoplay is false and no
            // play intent is built.
            case CACHE_REQUEST_CODE: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(ai.uri);
                        }
                        else {
                            Intent intent =
                                new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, ai.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling works only with a bound cache service; there is no intent fallback as
            // there is for download and delete.
            case CANCEL_DOWNLOAD_REQUEST_CODE: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            }
            case PLAY_REQUEST_CODE: {
                playTrack(position);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case STREAM_REQUEST_CODE: {
                playTrack(position);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing; other rows do nothing.
            case PAUSE_REQUEST_CODE: {
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case STOP_REQUEST_CODE: {
                if (audioService != null &&
                    playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            // Resetting to the start seeks the player to 0 only for the service's current track of
            // this playlist; other rows reset just their cache progress. Rows are redrawn only
            // when some progress was reset.
            case SEEK_REQUEST_CODE: {
                boolean saveCacheProgress = false;
                if (audioService != null &&
                    playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        saveCacheProgress = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        saveCacheProgress = true;
                    }
                    if (saveCacheProgress) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly when the cache service is bound, and otherwise
            // through a DELETE intent.
            case DELETE_REQUEST_CODE: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(ai.uri);
                        }
                        else {
                            Intent intent =
                                new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, ai.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The type and row are kept in fields because the permission result reports only a request
     * code; the type is used as that code. With storage permission already granted the sound is
     * set at once and the pending fields are cleared.
     */
    private void setSoundWithPermission(final int type, int position) {
        pendingType = type;
        pendingPosition = position;
        int p = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (p != PackageManager.PERMISSION_GRANTED) {
            // Do we have to show a rationale dialog?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't
                // block this thread waiting for the user's response! After the
                // user sees the explanation, try again to request the
                // permission.

                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int action) {
                            switch (action) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Prompt the user once explanation has been
                                    // shown.
                                    ActivityCompat.requestPermissions(
                                        Audio470969.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);

                                    break;
                                }
                                default: {
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     listener,
                                     cancelListener);
            }
            else {
                // No explanation needed, can request the permission.

                ActivityCompat.requestPermissions(Audio470969.this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        }
        else {
            // Maps the context menu group to the RingtoneManager type that setAsSound and
            // getSoundName expect.
            switch (type) {
                case CONTEXT_GROUP_RINGTONE: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_GROUP_NOTIFICATION_SOUND: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_GROUP_ALARM_SOUND: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Finished with previous request. Reset request code and
            // index in playlist.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * The request code is the sound type passed by setSoundWithPermission, and the row comes from
     * pendingPosition. The pending fields are cleared after any result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_GROUP_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_GROUP_ALARM_SOUND: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Finished with previous request. Reset request code and
        // index in playlist.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * The positive button opens the system's write-settings page for "package:com.AllaVex";
     * onActivityResult picks up the return through WRITE_SETTINGS_CODE. Any other button or a
     * cancel clears the pending request.
     */
    private void requestWriteSettings(final int type, int position) {
        pendingType = type;
        pendingPosition = position;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + PACKAGE_PREFIX));
                        startActivityForResult(intent, WRITE_SETTINGS_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingPosition = -1;
                }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             dialogClickListener,
                             cancelListener);
    }

    /**
     * Before Android M the write-settings permission is granted at install, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A request code distinct from the sound types used as permission request codes.
     */
    private static final int WRITE_SETTINGS_CODE = 50;
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * The fetch references are cleared at once, so a later cancel of the progress dialog finds no
     * task. The dialog work is posted to the handler, which was created with the activity and so
     * runs on its thread.
     */
    void showTrackInfo(final AudioItem item, final PlaylistData data) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                    // PlaylistData.empty() is compared by reference, so the shared empty instance
                    // means "no data". A song title is added below the item title after a blank
                    // line; for example "Station" and "Song" give "Station", two line separators,
                    // then "Song".
                    if (data != null &&
                        data != PlaylistData.empty()) {
                        String sep =
                            System.getProperty("line.separator");
                        if (data.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep +
                                data.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of stream status: online or offline, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                            new StringBuilder()
                                .append(getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(sep)
                                .append(getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_peak_listeners, data.peakListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_max_listeners, data.maxListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_bitrate, data.bitrate))
                                .toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for every track shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The return value is not used, and lastBadUri is not updated.
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * With lastBadUri "u1", the url "u1" gives false and "u2" gives true.
     */
    private boolean isNewUri(final String url) {
        // A null url never counts as new. With lastBadUri null, any non-null url counts as new.
        return (url != null && !url.equals(lastBadUri));
    }

    /**
     * Created with the track info dialog; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;

    /**
     * The OK button and a cancel both clear showingTrackInfo, so a closed dialog is not restored
     * after recreation. Cancelling the progress dialog stops the fetch and drops the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);

                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
            }
            case DIALOG_DOWNLOADING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                            }
                        }
                    });
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, so each time the progress dialog appears, including when a managed
     * dialog is shown again after recreation, a new fetch starts from trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_DOWNLOADING_TRACK_INFO: {
                final AudioItem ai = trackInfoItem;
                if (ai != null) {
                    // Live streams are fetched with MetadataTask; the other tracks go to
                    // AssetInfoTask or RemoteInfoTask depending on isAsset.
                    if (ai.type.isLiveStream()) {
                        // Live streams are queried only when their url differs from lastBadUri.
                        // Otherwise empty data is shown at once.
                        if (isNewUri(ai.uri)) {
                            trackInfoItem = ai;
                            Callbacks<Void, Integer, PlaylistData> callbacks =
                                new Callbacks<Void, Integer, PlaylistData>() {
                                    public void onInfoFetched(final PlaylistData result) {
                                        showTrackInfo(ai, result);
                                    }

                                    public void cancelled(final PlaylistData result) {
                                    }
                                };
                            MetadataTask task =
                                new MetadataTask(callbacks);
                            infoTask = task;
                            task.execute(new String[]{ai.uri});
                        }
                        else {
                            showTrackInfo(ai, PlaylistData.empty());
                        }
                    }
                    else {
                        trackInfoItem = ai;
                        Callbacks<Void, Integer, PlaylistData> callbacks =
                            new Callbacks<Void, Integer, PlaylistData>() {
                                public void onInfoFetched(final PlaylistData result) {
                                    showTrackInfo(ai, result);
                                }

                                public void cancelled(final PlaylistData result) {
                                }
                            };

                        // An asset path is "folder/uri" when the playlist has a folder; for
                        // example folder "f" and uri "a.mp3" give "f/a.mp3".
                        if (ai.isAsset()) {
                            AssetInfoTask task =
                                new AssetInfoTask(callbacks);
                            infoTask = task;
                            try {
                                String uri = ai.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ?
                                    folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(ai, PlaylistData.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task =
                                new RemoteInfoTask(callbacks);
                            infoTask = task;
                            task.execute(new String[]{ai.uri});
                        }
                    }
                }
                else {
                    // With no item to fetch, the progress dialog is removed through a post, so the
                    // removal runs after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }

            case DIALOG_TRACK_INFO: {

                // Each optional section's heading, divider and text are shown together or hidden
                // together, depending on whether its text is non-empty. A missing title shows the
                // "no title" string instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout through a post;
                            // scrolling before layout would have no content height to scroll in.
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Returning from the write-settings page: if the grant was given and a request is pending, the
     * storage permission step runs next; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent resultData) {
        if (requestCode == WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingType != -1 &&
                    pendingPosition != -1) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * A missing telephony manager counts as a phone being present; only PHONE_TYPE_NONE counts as
     * no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * External storage must be mounted, live streams cannot be used, and a ringtone needs
     * telephony. Only then does SetRingtoneService get the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getSoundName(type)), Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                    getSoundName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {
            }
            else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private String statusText;
    private final Handler handler = new Handler();
    /**
     * Each flag gates one row context menu entry, and optionsShareEnabled gates the toolbar share
     * item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;

    /**
     * Accepts only the three RingtoneManager types this class passes; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundName(int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return result;
    }

    /**
     * For example, title "A", artist "B" and year "1999" give "A (B, 1999)". The uri is added when
     * the item isWebLink(). Everything is wrapped in the "listening to" string, even when empty.
     */
    private String buildShareText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            // Without a title the uri alone is used; for example no title and uri "u" give the
            // "listening to" string around "u". With title "A", no artist, album "C" and year
            // "2001", the result is "A (C, 2001)".
            if (title != null && title.length() > 0) {
                boolean a = (artist != null && artist.length() > 0);
                boolean b = (album != null && album.length() > 0);
                boolean y = (year != null && year.length() > 0);
                if (a || b || y) {
                    title += " (";
                    if (a) {
                        title += artist;
                        if (b) {
                            title += ", " + album;
                        }
                        if (y) {
                            title += ", " + year;
                        }
                    }
                    else if (b) {
                        title += album;
                        if (y) {
                            title += ", " + year;
                        }
                    }
                    else if (y) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                message += title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message += item.uri;
                }
            }
        }
        // An empty message stays empty, so callers that test for length 0 fall back to the app's
        // name.
        if (message.length() == 0) {
            return message;
        }
        message =
            getString(
                R.string.listening_to,
                message);
        return message;
    }

    // This method is called when the app control buttons are clicked
    @Override
    public void onClick(View v) {
        // A null view is ignored, since its id is needed to pick the action.
        if (v == null) {
            return;
        }
        int id = v.getId();

        // Play hands the activity's playlist to the service and starts from its current index, or
        // from 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX,
                                playlist != null ?
                                playlist.getCurrentIndex():0);
                intent.putExtra(EXTRA_PLAYER_TYPE, MEDIA_PLAYER);
                startService(intent);

                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next go to the service; otherwise
            // only the local index moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and announces the new one in a
            // toast.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                applyShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
                case OFF: {
                    applyRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    applyRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    applyRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * If the menu is not built yet the request is remembered, and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            refreshAnimationPending = false;
        }
        else {
            refreshAnimationPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a finished load does not start a
     * spinner later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        refreshAnimationPending = false;
    }

    /**
     * The cache service fields are set by cacheConnection; the view fields are looked up lazily
     * and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitle;
    private boolean cacheBound;

    /**
     * Null or empty names count as not cached, as does any file the cache service's path does not
     * point to on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null &&
            fileName != null &&
            fileName.length() > 0 &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Brings cache entries in line with connectivity and player state. Pinned entries stay pinned
     * only on Wi-Fi with the file present, and downloaded entries are pinned in that case or reset
     * to NONE otherwise. Queued entries download when a connection exists, and stale PLAYING or
     * STREAMING marks become STOPPED. onPostExecute redraws the rows only if something changed and
     * the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean listChanged = false;

            if (playlist != null && audioCacheService != null) {
                boolean isWifi = ConnectivityUtils.isWifi();

                boolean isMobile = ConnectivityUtils.isAvailable();

                if (audioService != null) {
                    boolean isSameAs =
                        playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, and isCurrentTrack is used only together with isSameAs.
                    AudioItem currentItem = isSameAs ?
                        audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);
                            if (audioCacheService.containsKey(url)) {
                                CacheItem cacheItem =
                                    audioCacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    if (!(isWifi && isCachedFileAvailable(cacheItem.filePath))) {
                                        audioCacheService.setPinned(url, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (isWifi && isCachedFileAvailable(cacheItem.filePath)) {
                                        audioCacheService.setPinned(url, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheState state = cacheItem.state;
                                // Queued entries start downloading only when a connection is available.
                                if (isMobile &&
                                    state == CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheState.PLAYING ||
                                          state == CacheState.STREAMING) &&
                                         (!isSameAs || !isCurrentTrack)) {
                                    audioCacheService.setStatus(url, CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // The current track's status follows the player: streaming, playing or
                            // paused. A stopped player skips the listChanged flag through
                            // continue.
                            if (isSameAs &&
                                isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setStatus(url, CacheState.PLAYING);
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
                else {
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.containsKey(url)) {
                                CacheItem cacheItem =
                                    audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (isWifi && isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    audioCacheService.setPinned(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && isCachedFileAvailable(cacheItem.filePath)) {
                                        audioCacheService.setPinned(url, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled() {
        }


        @Override
        protected final void onPostExecute(Object result) {
            // The result is always the Boolean built in doInBackground.
            boolean listChanged = ((Boolean)result).booleanValue();

            if (!(isCancelled()) && listChanged) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*This loads the service for use*/
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName holder, IBinder binder) {
            // switchFile is called before ensureLoaded with the two file names, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Audio470969_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName holder) {
            // A lost connection clears the bound flag and drops cacheLoader; audioCacheService
            // keeps its reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private boolean blinkOn = false;

    /**
     * Resolves to the preferences file "com.AllaVex.AudioActivity", which holds the shuffle and
     * repeat modes.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
            PACKAGE_PREFIX + ".AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * When the service is not playing this playlist, the bar is reset to a disabled, zeroed,
     * no-track state. Otherwise the seek bar's maximum is set to the duration and position and
     * times are shown, with -1 shown as "0:00". The title is replaced only when no real text is
     * showing, and the once-a-second progress updates start only while playing.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null ||
                !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormat.format(duration));
                    }
                    else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the progressRunnable chain, which reposts itself every 1000 ms
                        // while the service keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                /* Changes tracks progress every time bar is moved*/
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only on this playlist; updates made by the
                        // code itself arrive with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Only acts once the time label has been found, because making it visible again needs the
     * view.
     */
    private void stopBlink() {
        if (blinkController != null && timeCurrent != null) {
            blinkController.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    // Updates the seek bar once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {

            if (audioService != null &&
                seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * The maximum age travels as an extra; onCreate passes one day or 0, and onRestart passes one
     * day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Audio470969_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager's static holder before startService, so it is in place
     * when the SAVE intent is handled.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent(PLAYLIST_ACTION_SAVE, null, this, Audio470969_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME,
                        PLAYLIST_FILENAME);
        Audio470969_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Shows either the play or the pause button
    private void updatePlayPauseButtons(boolean playingSound) {
        // Pause shows only when the service plays and the playlist is this one; for example, a
        // service playing another screen's list leaves the play button here.
        boolean turnOnPauseButton =
            playingSound && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (turnOnPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton =  (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (turnOnPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unknown modes are drawn as SEQUENTIAL; SHUFFLE keeps the current drawable and only switches
     * to the active tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon, with
     * the active and inactive tints respectively.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Set in onCreate from the default display when one is available.
     */
    private int lastRotation = -1;

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The label is looked up only once it is needed, so a layout without it just ignores the time
     * text.
     */
    private void setTimeTotal(String text) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    /**
     * This method shows the amount of time that has passed in the current
     * track
     */
    private void setTimeCurrent(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so saved state and the Stopped and
     * now-playing checks always see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }
}
