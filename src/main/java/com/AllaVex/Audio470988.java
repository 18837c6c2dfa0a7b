/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, seek, skip, shuffle and repeat requests to a
 * bound AudioService as action intents. Loading, expanding and saving the playlist run in
 * Audio470988_PlaylistManager, and the results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps the new list into the adapter and syncs it with the
 * service. AudioServiceReceiver turns playback broadcasts into now-playing bar updates, but only
 * while the service holds a playlist that isSameAs this one. Binding and receiver registration
 * happen in onStart and are undone in onStop, so the receivers and the now-playing views are live
 * only between those calls. Context menu actions set ringtones, share tracks, manage the download
 * cache and open a track info dialog filled by background fetch tasks.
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
 * Receives clicks from the control buttons through onClick, and, as the adapter's callback, row
 * clicks and context menu creation for single rows.
 */
public class Audio470988 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ContextMenuProvider,
                   PlaylistAdapter.OnItemClickListener {

   /** Helper used to check whether the parent activity is reachable
    */
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

   /** Whether this activity is enabled
    */
   private static boolean enabled = true;

   /** Display ID of this application
    */
   int appDisplayKey = -1;

   /** The playlist being shown by the adapter
    */
   private Playlist playlist;
    
   // Values from intent
   private boolean startProgressWhenReady;
   /**
    * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
    * this is true, and the flag is saved and restored across recreation.
    */
   private boolean needRefreshAction;
   /**
    * Checked by onServiceConnected and setupAdapter to play track 0 when no autoPlayIndex is
    * pending; both clear it after acting, and onCreate starts it as false.
    */
   private boolean pendingAutoPlay;

   // Track info dialog
   private View trackInfoView;
   /**
    * Vertical scroll offset of the info dialog's scroll view; onSaveInstanceState captures it,
    * onPrepareDialog reapplies it after a recreate, and showTrackInfo resets it to 0 for each new
    * item.
    */
   int trackInfoScrollY;
   /**
    * The track info text fields are filled by setTrackInfo, saved and restored through the
    * instance state bundle, and read by onPrepareDialog, where a null or empty value hides that
    * section of the dialog.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * True from showTrackInfo until the info dialog is dismissed or cancelled; onPrepareDialog
    * fills the dialog only while it holds, and onCreate uses it to pick a zero maximum age for the
    * playlist load.
    */
   boolean showingTrackInfo;
   /**
    * Item whose info is being fetched behind the progress dialog; saved as a Parcelable so the
    * fetch can start again after a recreate, and cleared when the result arrives, on cancel and on
    * failure.
    */
   AudioItem gettingTrackInfo;
   /**
    * The running fetch task; it is cancelled in onDestroy and when the user cancels the progress
    * dialog.
    */
   InfoFetchTask infoTask;
   /**
    * Stream URI that isNewUri compares against: a live stream whose URI equals it is not fetched
    * again and gets empty stream data instead. Declared volatile, so a write from one thread is
    * visible to reads on others.
    */
   volatile String lastBadUri;

    // Indicator: whether we are retaining our non-configuration instance.
    private boolean retainingInstance;

   // Handler to the refresh icon
   private MenuItem refreshItem;
   /**
    * Result of Playlist.isExpandable for this screen's track resources; it chooses between the
    * playlist manager path and the static resource playlist, and gates the save in onStop and the
    * reload in onRestart.
    */
   private boolean playlistIsExpandable;

   // Current playing track indicator
   private TextView trackTitleView;
   /**
    * The now-playing views are looked up lazily by the set helpers and then cached; onStop and
    * playTrack null trackTitleView so the next setTrackTitle or updateNowPlaying looks it up
    * again.
    */
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * Re-fetched by updateNowPlaying on each call and nulled in onStop, which ends the
    * progressRunnable chain and makes POSITION_CHANGED broadcasts skip the seek bar while stopped.
    */
   private SeekBar seekBar;

   // Interface buttons
   private ImageButton playButton;
   /**
    * Play and pause share one slot in the bar: updatePlayButtons shows exactly one of them and
    * hides the other.
    */
   private ImageButton pauseButton;

   // Player type preference
   private PlayerType playerType = PlayerType.STREAM;
   
   /**
    * Lowercases the literal and appends the suffix, so the returned key is always "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   // Local broadcast manager
   private LocalBroadcastManager localBroadcastManager;

   // If context menu should include ringtone option
   private boolean showRingtoneOption = true;

   // If context menu should include notification option
   private boolean showNotificationOption = true;

   // If context menu should include alarm option
   private boolean showAlarmOption = true;

   // If context menu should include share option
   private boolean showShareOption = true;

   // If menu options should include share
   private boolean showShareMenu = true;

   // Blink state of the current time text
   private boolean blinkOn = false;
   /**
    * Each run toggles the elapsed time text between visible and invisible; startBlink and
    * stopBlink start and stop the controller, and stopBlink forces the text visible again
    * afterwards.
    */
   private BlinkController blinkController = new BlinkController(new Runnable() {
      @Override
      public final void run() {
         // Skipped until setCurrentTime has looked up the view, so a blink before any time is
         // shown changes nothing.
         if (currentTimeView != null) {
            if (blinkOn) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            // The flag is flipped after it is applied, and blinkOn starts false, so the first tick
            // hides the text and the second shows it.
            blinkOn = !blinkOn;
         }
      }
   });

   // Handler shared for all tasks and runnables
   private final Handler handler = new Handler();

   /**
    * Set in onCreate; layoutManager reports the first fully visible row that saveListPosition
    * stores and that setupAdapter scrolls back to.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   // Last screen orientation we got
   private int lastRotation = -1;

   // Cache loader
   private CacheLoader cacheLoader;
   /**
    * Cancelled with interruption and cleared in onStop, so no cache pass outlives the visible
    * screen.
    */
   private CacheSyncTask cacheSyncTask;

   // Now-playing status text
   private String statusText;

   // Index of track to auto-play following service bind
   private int autoPlayIndex = -1;

   // Type of ringtone to set
   private int pendingRingtoneType = -1;
   /**
    * pendingRingtoneType (1 ringtone, 2 notification, 3 alarm) and this playlist index hold a
    * sound request while a permission prompt or the settings screen is open; both return to -1
    * when the request completes, is refused or is cancelled.
    */
   private int pendingTrackIndex = -1;

   // Toolbar theme colors
   private int toolbarColor;
   /**
    * ARGB defaults with alpha 0xDF and full white channels, kept until applyThemeColors replaces
    * activeColor and derives inactiveColor from it.
    */
   private int activeColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;

   // Android service connection
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      // Runs on the main thread once bindService connects. It takes the service from the binder,
      // refreshes the bar, reconciles the playlists, runs any pending auto-play and finally
      // recolors the shuffle and repeat indicators.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         // The binder is cast to ServiceBinder and the service read from the reference it carries;
         // later steps check audioService for null, so a missing service only skips them.
         ServiceBinder binderObj = (ServiceBinder)binder;
         audioService = (AudioService)binderObj.service.get();
         // serviceBinding is left set here; onStop clears both flags together when it unbinds.
         serviceBound = true;
         
         // Refreshing before the reconciliation shows the state the service already had, which may
         // be a track from another playlist; that case disables the seek bar and shows the
         // no-track title.
         updateNowPlaying();
         
         // If this track is paused, then show it blinking
         if (audioService != null
             && isOurPlaylistLoaded()
             && audioService.getState() == AudioService.PlayerState.Paused) {
            startBlink();
         }

         // Three cases follow: the service has no playlist or an empty one, so ours is installed;
         // it holds one that isSameAs ours, so ours is replaced by the service's instance and
         // shared with the adapter; or it holds a different one, which is left in place until the
         // user starts a track here.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               // Service doesn't have a playlist yet; set it
               audioService.setPlaylist(playlist);
               // Installing a playlist in the service is paired with zeroing retryCount and
               // turning autoplay off, the same pair playTrack and several context actions use.
               audioService.retryCount = 0;
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(servicePlaylist)) {
               // Playlist is already in the service; use the service's copy
               playlist = servicePlaylist;
               audioService.retryCount = 0;
               audioService.setAutoPlay(false);

               // The adapter is pointed at the service's instance too, so rows and the service
               // read one shared current index and state.
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
            // else our playlist is different than the one in the service;
            // do not apply ours to the service yet

            if (autoPlayIndex >= 0) {
               // Play track pending auto-play, when the player is stopped or paused on another list
               if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylistLoaded())) {
                  // Example: started with AutoPlayTrack 3 while the service is stopped plays index
                  // 3; if the service is paused on this same list the pending index is dropped
                  // without playing, so a paused track here is not restarted.
                  playTrack(autoPlayIndex);
               }
               // Cleared whether or not it played, so a later reconnect after onStop and onStart
               // does not replay it.
               autoPlayIndex = -1;
               pendingAutoPlay = false;
            }
            else if (pendingAutoPlay) {
               // Play based on pending play
               playTrack(0);
               pendingAutoPlay = false;
            }
         }

         // Runs last so the indicators reflect the stored modes after any playlist swap above.
         updateIndicators();
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the bound flag is cleared; audioService keeps its last reference until onDestroy
         // nulls it.
         serviceBound = false;
      }
   };
   
   // Service connection to the cache service
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      // Takes the cache service from its binder and marks it bound; the download and cache context
      // actions call it directly while this reference is set, and fall back to intents otherwise.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         final ServiceBinder binderObj = (ServiceBinder)binder;
         audioCacheService = (AudioCacheService)binderObj.service.get();
         cacheBound = true;

         // switchFile runs before ensureLoaded, so the file switch is in place when this screen's
         // cache file is loaded.
         audioCacheService.switchFile("audio_cache.dat");

         // Load the cache file
         audioCacheService.ensureLoaded("Audio470988_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Clears the flag and the loader when the connection to the cache service is lost.
         cacheBound = false;
         cacheLoader = null;
      }
   };

   // Audio service bound to this activity
   private AudioService audioService;
   
   // Flag: audio service is bound to this activity
   private boolean serviceBound = false;
   
   // Flag: audio service is binding to this activity
   private boolean serviceBinding = false;
   
   // Flag: audio cache service is bound to this activity
   private boolean cacheBound;

   // Audio cache service bound to this activity
   private AudioCacheService audioCacheService;

   // Local broadcast receivers
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Each receiver is created and registered with the LocalBroadcastManager in onStart and
    * unregistered and nulled in onStop; the null checks keep each one registered at most once.
    */
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Delegates to the shared static helper, passing this activity and the literal key.
    */
   @Override
   protected boolean isParentReachable() {
      return activityHelper.isParentReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Parent class names are read from a string-array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio470988_activity_title);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Builds the screen in a fixed order: views and click listeners, then saved state, then intent
    * extras, and only then the playlist, because the load age and setupAdapter depend on flags set
    * by the earlier steps. The service is not bound here; onStart binds it, so the auto-play index
    * read here is acted on in onServiceConnected.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // Save local broadcast manager instance
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      // Set the title
      setToolbarTitle(R.string.Audio470988_activity_title);

      // Inflate the music controls
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      // The ViewStub is replaced by the controls layout; passing View.NO_ID keeps the inflated
      // root's own id instead of assigning a new one.
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View view = stub.inflate();
         if (view == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Initialize button event handlers
      if (playButton == null) {
         // Each control found is cached where needed and sends its clicks to onClick, which
         // dispatches on the view id.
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

      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }

      ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      // playTrack, the receivers and onClick read recyclerView without null checks, so it is set
      // here before any of them can run.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // A fixed size tells RecyclerView that item changes do not alter its own dimensions, so it
      // can skip relayout of itself.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Look up the display ID if one has not already been provided
      if (appDisplayKey == -1) {
         // The display key is looked up once; share actions fall back to the display name for this
         // key when no track text is available.
         appDisplayKey = AppDisplayHelper.getDisplayId(this);
      }

      // If the activity is being recreated, restore the saved state
      boolean processPlaylist = false;
      // Restores what onSaveInstanceState wrote, with the same keys; on a fresh start none of
      // these fields are read from a bundle.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // Read back under the same key onSaveInstanceState writes for lastBadUri.
         lastBadUri = savedInstanceState.getString("LastBad7Html");

         gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
         // A pending fetch or an open info dialog sets processPlaylist, which later makes the
         // playlist load pass a maximum age of 0 instead of one day.
         if (gettingTrackInfo != null || showingTrackInfo) {
            processPlaylist = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         // setTrackTitle both shows the text and stores it in statusText again; the controls were
         // inflated above, so the title view can be found here.
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         // The refresh flags come back so the menu and the animation state survive a rotation.
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Get arguments from Intent that started us
      Intent intent = getIntent();
      // AutoPlayTrack is a playlist index to start once the service connects; the default -1 means
      // no auto-play.
      if (intent != null) {
         autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      // Only an explicit index from the intent can start playback at startup; the track 0
      // auto-play path is off.
      pendingAutoPlay = false;

      // When the playlist manager is already busy on a recreate, no new load is issued; the result
      // arrives through PlaylistManagerReceiver. A fresh start always loads, since a status left
      // by an ended process is never finished.
      if (savedInstanceState != null && Audio470988_PlaylistManager.isLoadingOrExpanding(this)) {
         // Playlist manager has work to do
         if (savedInstanceState == null) {
            playlistIsExpandable = Playlist.isExpandable(this,
                                                         R.array.Audio470988_track_types,
                                                         R.array.Audio470988_track_files);
            needRefreshAction = playlistIsExpandable;
         }

         // Resumes the refresh animation for an expansion already running; if the menu does not
         // exist yet, startRefreshAnimation records the request in startProgressWhenReady for
         // onCreateOptionsMenu.
         if (Audio470988_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }
      else {
         // Playlist manager is not busy

         // Check whether the track list can be expanded
         playlistIsExpandable = Playlist.isExpandable(this,
                                                      R.array.Audio470988_track_types,
                                                      R.array.Audio470988_track_files);
         // An expandable list is loaded or expanded by the playlist manager and arrives through
         // PlaylistManagerReceiver, so playlist stays null until then; a static list is built at
         // once from the resource arrays.
         if (playlistIsExpandable) {
            // Track list is expandable
            needRefreshAction = true;

            // Load the playlist; a cached file expires after one day
            long maxAgeMilliseconds = (!showingTrackInfo && !processPlaylist)
               ? DateUtils.DAY_IN_MILLIS
               : 0L;
            // Example: a fresh start with no dialog state passes DateUtils.DAY_IN_MILLIS,
            // 86,400,000 ms, as the maximum age; a pending info fetch or an open info dialog
            // passes 0.
            requestPlaylistLoad(maxAgeMilliseconds);
         }
         else {
            // Track list is static; load from resources
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // The same path literal that expandPlaylist gives its builder.
            builder.path = "Audio470988/playlist_900202_245788_470988";
            // addTracks takes the files, titles, descriptions and types arrays and returns the
            // builder whose remaining fields are set next.
            Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                             R.array.Audio470988_track_files,
                             R.array.Audio470988_track_titles,
                             R.array.Audio470988_track_descriptions,
                             R.array.Audio470988_track_types);
            resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
            // Shuffle and repeat come from the preferences, so the chosen modes survive restarts
            // of the screen.
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            // The class name becomes the playlist id, which the download-and-play intent carries
            // as PLAYLIST_ID.
            resourceBuilder.id = getClass().getName();
            // setupAdapter then shows the list; audioService is still null on this path, so any
            // auto-play waits for onServiceConnected.
            playlist = resourceBuilder.build();

            // Set up adapter
            setupAdapter();
         }
      }

      // Use volume keys to control the music volume.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Attach ads
      LinearLayout adLayout = (LinearLayout)
          findViewById(R.id.contentAdLayout);
      // Attaches a content ad to the layout slot; onDelayedAdLoad repeats this later.
      AdLoader.loadContentAd(this, adLayout);

      // Initial orientation
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
          .getDefaultDisplay();
      // getRotation returns a Surface rotation constant, kept as the starting orientation.
      if (display != null) {
         lastRotation = display.getRotation();
      }

      // Color the controls using the theme
      applyThemeColors(-1);
   }

   /**
    * Sets activeColor from controlsColor, or from the toolbar theme's foreground color when it is
    * -1, derives inactiveColor, and tints the controls: play, pause, prev, next and the text views
    * get activeColor, while shuffle and repeat start with inactiveColor until updateIndicators
    * recolors them. Because -1 is also the int for opaque white, passing opaque white takes the
    * theme path. With no toolbar theme attribute in the -1 case, the previous activeColor is kept.
    */
   private void applyThemeColors(int controlsColor) {
      if (controlsColor == -1) {
         // Fall back to the theme's primary color
         int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
         }
      }
      else {
         activeColor = controlsColor;
      }
      // inactiveColor starts equal to activeColor, so without a toolbar theme both states look the
      // same.
      inactiveColor = activeColor;

      // Apply contrast color
      int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         // The secondary color is computed by ThemeUtils from the themed context and activeColor.
         inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
      }

      ImageView view;
      TextView textView;

      // Play button
      view = (ImageView)findViewById(R.id.play);
      if (view != null) {
         // SRC_IN keeps the icon's shape and alpha and replaces its color with the filter color.
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      // Pause button
      view = (ImageView)findViewById(R.id.pause);
      if (view != null) {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      // Now-playing text
      textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }

      // Time elapsed text
      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }

      // Prev button
      view = (ImageView)findViewById(R.id.prev);
      if (view != null) {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      // Next button
      view = (ImageView)findViewById(R.id.next);
      if (view != null) {
         view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle indicator
      view = (ImageView)findViewById(R.id.indicator_shuffle);
      if (view != null) {
         view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      // Repeat indicator
      view = (ImageView)findViewById(R.id.indicator_repeat);
      if (view != null) {
         view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      // Total time text
      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(activeColor);
      }
   }

   /**
    * Called once a toolbar palette is known; -1 for backgroundColor leaves the now-playing bar
    * background unchanged.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int controlsColor) {
      // Colorize toolbar background
      if (backgroundColor != -1) {
         // The toolbar color is stored and then painted onto the controls bar so both match.
         toolbarColor = backgroundColor;

         // Apply same background color for now-playing bar
         LinearLayout linearLayout = (LinearLayout) findViewById(
             R.id.music_controls);
         // Nothing is painted when the controls bar is not found in the current layout.
         if (linearLayout != null) {
            linearLayout.setBackgroundColor(toolbarColor);
         }
      }

      // Passing controlsColor through means a -1 value falls back to the theme color rather than
      // reusing the toolbar color.
      applyThemeColors(controlsColor);
   }

   /**
    * Binds the audio service and registers three local receivers, each guarded so repeated onStart
    * calls do not repeat the work; onStop undoes every step. BIND_AUTO_CREATE creates the service
    * if it is not running, and the final updateNowPlaying shows whatever state the last known
    * service reference holds until the connection callback refreshes it.
    */
   @Override
   protected void onStart() {
      super.onStart();

      // Read the player type preference
      playerType = PodcastPreferences.getPlayerType(Audio470988.this);

      // Bind to the audio service
      if (!serviceBound && !serviceBinding) {
         // Set before binding so a second onStart does not issue another bind before the first one
         // connects.
         serviceBinding = true;
         Intent intent = new Intent("com.AllaVex.audio.action.START",
                                    null,
                                    Audio470988.this,
                                    AudioService.class);
         // Player type 0 is passed as a literal; the download-and-play intent and the play button
         // send the same value.
         intent.putExtra("com.AllaVex.extra.PLAYER_TYPE", 0);

         // The connection result arrives in audioServiceConnection.onServiceConnected.
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Start listening to local broadcasts
      if (audioServiceReceiver == null) {
         // All five playback actions go to one receiver, whose handler ignores them unless the
         // service holds our playlist.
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
         IntentFilter filter = new IntentFilter("com.AllaVex.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.AllaVex.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new Audio470988.SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         // Each action string is matched again, by exact value, in PlaylistManagerReceiver, so
         // both lists must stay in step.
         IntentFilter filter = new IntentFilter("com.AllaVex.Audio470988.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.AllaVex.Audio470988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.AllaVex.Audio470988.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.AllaVex.Audio470988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.AllaVex.Audio470988.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new Audio470988.PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Update bottom pane status as audioService holds current play status and other info
      updateNowPlaying();
   }

   /**
    * Runs only when returning from the stopped state. For an expandable list it reads the
    * manager's last status: EXPANDED starts a fresh expansion, SAVED reloads the file with a
    * one-day age, and any other status does nothing here.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistIsExpandable) {
         AdLoader.refresh();

         LoadStatus playlistStatus = Audio470988_PlaylistManager.getStatus(this);
         if (playlistStatus == LoadStatus.EXPANDED) {
            // Playlist is expanded; expand it again
            expandPlaylist();
         }
         else if (playlistStatus == LoadStatus.SAVED) {
            // Playlist is saved; load it
            requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
    * saveListPosition runs on every pause, so the stored row is current before the screen can be
    * stopped or destroyed.
    */
   @Override
   protected void onPause() {
      super.onPause();

      // Save the list position
      saveListPosition();

      // Cleared on each pause; onRetainCustomNonConfigurationInstance, which runs after onPause
      // during a configuration change, sets it again.
      retainingInstance = false;
   }

   /**
    * Reattaches the content ad once the superclass signals that delayed ads may load.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      // Attach delayed ad
      LinearLayout adLayout = (LinearLayout)
          findViewById(R.id.contentAdLayout);
      AdLoader.loadContentAd(this, adLayout);
   }
   
   /**
    * Tears down in the reverse of onStart, after saving the playlist; the save is skipped while
    * the manager is saving or expanding, and an expansion started by expandPlaylist asks the
    * manager to save afterwards.
    */
   @Override
   protected void onStop() {
      super.onStop();
      // Stops the blink ticks and leaves the time text visible.
      stopBlink();

      // Save the playlist
      if (playlistIsExpandable) {
         // Don't save if we are saving or expanding
         if (!Audio470988_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is passed through the manager's static current playlist before the SAVE
            // intent is sent.
            savePlaylistToFile();
         }
      }

      // Stop any cache sync
      if (cacheSyncTask != null) {
         // cancel(true) may interrupt the worker thread; doInBackground also checks isCancelled on
         // each loop step.
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      
      // Unbind from the service
      if(serviceBound || serviceBinding){
         // Unbinding while a bind is still pending also drops that pending connection; both flags
         // are reset so the next onStart binds again.
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      
      // Stop listening to local broadcasts
      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      
      // Stop listening to ringtone set events
      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      
      // Stop listening to playlist manager events
      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Release views of the now-playing bar
      trackTitleView = null;
      // Both views are dropped so nothing writes to them while stopped; updateNowPlaying and
      // setTrackTitle look them up again on the next use.
      seekBar = null;

      // Collapses the refresh action view and clears startProgressWhenReady, so a menu rebuilt
      // later starts without the animation.
      stopRefreshAnimation();
   }

   /**
    * Cancels any running info fetch and drops the pending item and the service reference before
    * the superclass tears the activity down.
    */
   @Override
   protected void onDestroy() {
      // Cancel any pending track info request
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      gettingTrackInfo = null;
      audioService = null;

      super.onDestroy();
   }

   /**
    * Marks that state is being carried across a configuration change; the retained object itself
    * comes from the superclass.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
       retainingInstance = true;

       return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes every key onCreate reads back. The scroll offset is written only while the info dialog
    * is showing and its scroll view is found; otherwise the key is absent and onCreate restores 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // If we are getting information about an item,
      // save that item so we can recreate the dialog on a rotation.
      if (gettingTrackInfo != null) {
         // Only a pending fetch item is stored; on recreate onCreate sees it, sets processPlaylist
         // and keeps it in gettingTrackInfo so the fetch can start again for the same item.
         outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
      }
      outState.putString("LastBad7Html", lastBadUri);

      // If showing dialog, remember that and its contents
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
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

      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

      outState.putString("StatusText", statusText);
   }

   /**
    * The saved state is read in onCreate, so this only forwards to the superclass.
    */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /** Expands playlist
    */
   private void expandPlaylist() {
      // Create an intent to expand and save on a background thread
      Intent intent = new Intent("com.AllaVex.Audio470988.PlaylistManager.action.EXPAND",
                                 null,
                                 getApplicationContext(),
                                 Audio470988_PlaylistManager.class);
      // The empty builder fixes the path, origin, modes and id the expanded list will carry; it is
      // handed over through the manager's static setCurrentPlaylist before the service starts,
      // while the track resources travel as resource ids in the intent.
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.path = "Audio470988/playlist_900202_245788_470988";
      builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();
      Audio470988_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.AllaVex.PlaylistManager.extra.FILES_RES_ID",
                      R.array.Audio470988_track_files);
      intent.putExtra("com.AllaVex.PlaylistManager.extra.TITLES_RES_ID",
                      R.array.Audio470988_track_titles);
      intent.putExtra("com.AllaVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      R.array.Audio470988_track_descriptions);
      intent.putExtra("com.AllaVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                      R.array.Audio470988_track_types);

      // The same file name is used by requestPlaylistLoad, savePlaylistToFile and the load intent
      // built for download-and-play; all of them must use one name to share the file.
      intent.putExtra("com.AllaVex.PlaylistManager.extra.FILENAME", "Audio470988_playlist.json");
      // Asks the manager to save after expanding, which is why onStop skips its own save while an
      // expansion runs.
      intent.putExtra("com.AllaVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      // The outcome returns as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the
      // refresh animation started below.
      startService(intent);

      // Start animating refresh icon
      startRefreshAnimation();
   }

    /** Sets up an adapter
    */
   private void setupAdapter() {
      // Serves both the first playlist and every reload: it creates the adapter once and
      // afterwards only swaps its playlist, restores the saved scroll row, then runs any pending
      // auto-play when both the playlist and the service exist.
      if (recyclerView == null) {
         return;
      }
      // Set up adapter
      if (recyclerView.getAdapter() == null) {
         // The activity is passed three times, as context, context menu provider and item click
         // listener, matching the interfaces the class implements.
         recyclerView.setAdapter(new PlaylistAdapter(
                 Audio470988.this,
                 Audio470988.this,
                 Audio470988.this,
                 playlist,
                 R.layout.audio_list_row_audio470988));
      } else {
         PlaylistAdapter adapter
                 = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // Set the list's position
      SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
      if (sharedPrefs != null) {
         // listIndex is written by saveListPosition in the same activity preferences file; 0, the
         // default, scrolls to the top.
         int index = sharedPrefs.getInt("listIndex", 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }

      // Start playing if we were asked to
      if (playlist != null && audioService != null) {
         boolean isOurPlaylist;
         // Same rule as onServiceConnected: play only if the service is stopped, or paused on
         // another playlist, so a track paused on this list is not restarted.
         if (autoPlayIndex >= 0) {
            // Start a specific track in our playlist
            isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                || (audioService.isPaused() && !isOurPlaylist)) {
               playTrack(autoPlayIndex);
            }
            // The index is consumed whether or not it played.
            autoPlayIndex = -1;
         }
         else if (pendingAutoPlay) {
            // Start the first track in the playlist
            isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                || (audioService.isPaused() && !isOurPlaylist)) {
               playTrack(0);
            }
         }
         else {
            // Nothing is pending, so the reset of pendingAutoPlay below is skipped; it is already
            // false.
            return;
         }
         pendingAutoPlay = false;
      }
   }

   /**
    * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored; any other row starts
    * through playTrack.
    */
   @Override
   public final void onItemClick(int index) {
      if (index < 0) {
         return;
      }
      playTrack(index);

      getEventName();
      getActivityTitleForAnalytics();
   }

   /** Plays the track at the given position
    */
   private void playTrack(int position) {
      // The local current index moves first; then the item is read through the adapter, and if the
      // adapter has no item at that position nothing is sent to the service.
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem track = (adapter != null)
                ? (AudioItem) adapter.getItem(position)
                : null;
      if (track == null) {
         return;
      }
      
      // With no service reference yet, only the local current index changes and the tap does not
      // start playback.
      if (audioService != null) {
         // Update service with our list
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
         audioService.setAutoPlay(false);

         // The play action name comes from the service and the index travels as TRACK_INDEX;
         // startService delivers the command whether or not the activity is bound.
         Intent intent = new Intent(audioService.getPlayAction(),
                                        null,
                                        Audio470988.this,
                                        audioService.getClass());
         intent.putExtra("com.AllaVex.extra.TRACK_INDEX", position);
         startService(intent);

         // Clearing the cached view makes updateNowPlaying replace the title with the new track's
         // text, since it updates the title only when trackTitleView is null or the status is null
         // or the no-track string.
         trackTitleView = null;

         // Bind to the service if not already bound
         if (!serviceBound) {
            // Binding with the play intent reconnects when the service is not currently bound;
            // otherwise the bar is refreshed at once.
            serviceBinding = true;
            bindService(intent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
         }
         else {
            // Update our now-playing status immediately
            updateNowPlaying();
         }
      }
   }
   
   /** Returns the app preferences
    */
   private SharedPreferences getPrefs() {
      // A named preferences file, unlike the per-activity file from getPreferences; it holds the
      // REPEAT_MODE and PLAYLIST_MODE names.
      return getSharedPreferences("com.AllaVex.AudioActivity",
                                  Context.MODE_PRIVATE);
   }

   /** Sets the repeat mode
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode,
                              String toast) {
      // Applies the mode to the service, the local playlist, the indicator and the preferences, in
      // that order; a null or empty toast shows nothing.
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIndicator(repeatMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // Stored by enum name and parsed back with valueOf in getRepeatMode, so renaming a
            // RepeatMode constant makes stored values fail to parse.
            editor.putString("REPEAT_MODE", repeatMode.name());
            // commit writes synchronously and returns once the value is saved.
            editor.commit();
         }
      }

      if (toast != null && toast.length() > 0) {
         showToast(toast);
      }
   }

   /** Sets the shuffle mode
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                               String toast) {
      // Shuffles the local list first, then the service's list only when hasSameOrder reports it
      // differs from the local one; with no local list the service's list is always shuffled.
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         // Choosing SEQUENTIAL only changes the mode field; the current order of the list is not
         // changed here.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
            // Redraw the rows in the new order, so a tap plays the track its row shows
            if (recyclerView.getAdapter() != null) {
               recyclerView.getAdapter().notifyDataSetChanged();
            }
         }
      }

      Playlist servicePlaylist = (audioService != null)
                                    ? audioService.getPlaylist()
                                    : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // Only shuffle the playlist if it is different from the one we shuffled
            if (playlist != null) {
               if (!servicePlaylist.hasSameOrder(playlist)) {
                  servicePlaylist.shuffle();
               }
            }
            else {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(shuffleMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (toast != null && toast.length() > 0) {
         showToast(toast);
      }
   }

   /** Returns the current repeat mode
    */
   private Playlist.RepeatMode getRepeatMode() {
      // The preferences win whenever they can be read: a missing key yields OFF, so the playlist
      // and service fallbacks below run only when getPrefs returns null.
      Playlist.RepeatMode mode = null;

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String repeatModeName = prefs.getString("REPEAT_MODE",
                                                 Playlist.RepeatMode.OFF.name());
         // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
         // constant.
         mode = Playlist.RepeatMode.valueOf(repeatModeName);
      }

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         }
         else if (audioService != null) {
            mode = audioService.getRepeatMode();
         }
         else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /** Returns the current shuffle mode
    */
   private Playlist.ShuffleMode getShuffleMode() {
      // Same precedence as getRepeatMode, with SEQUENTIAL as the default name, so the fallbacks
      // below run only when getPrefs returns null.
      Playlist.ShuffleMode mode = null;

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
      }

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            mode = audioService.getShuffleMode();
         }
         else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      
      return mode;
   }

   /** Saves the list position
    */
   private void saveListPosition() {
      // Save list position
      if (layoutManager != null) {
         // Uses the first fully visible row; NO_POSITION, returned when no row is fully visible or
         // the list is empty, is stored as 0.
         int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (newIndex == RecyclerView.NO_POSITION) {
            newIndex = 0;
         }

         SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
         if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", newIndex);

               // Save the current player state
               if (playlist != null) {
                  // The player state name and the current index are written beside the scroll row
                  // in the same activity preferences file.
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Builds the menu from the options resource, then drops share and refresh when disabled.
    * onCreate can ask for the refresh animation before the menu exists, so startProgressWhenReady
    * carries that request here and it is replayed once refreshItem is found.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Add share option if enabled
      if (showShareMenu) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }

         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // Save reference to the refresh item
      if (needRefreshAction) {
         // Kept so startRefreshAnimation and stopRefreshAnimation can expand and collapse its
         // action view.
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startRefreshAnimation();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Returns through the superclass overload that also takes the inflater and a flag.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Runs before each display of the menu, checking the shuffle and repeat radio items that match
    * the stored modes, so changes made through the indicator buttons show the next time the menu
    * opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Check the appropriate shuffle mode radio
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeItem != null) {
         SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
         if (shuffleModeMenu != null) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any shuffle mode other than SEQUENTIAL checks the on item.
            MenuItem shuffleModeOption = shuffleModeMenu.findItem(
                  (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
            if (shuffleModeOption != null) {
               shuffleModeOption.setChecked(true);
            }
         }
      }
      
      // Check the appropriate repeat mode radio button
      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null) {
         SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
         if (repeatModeMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int id;
            switch (repeatMode) {
               // default falls through to OFF, so an unexpected mode shows as off.
               default:
               case OFF:
                  id = R.id.repeat_mode_off;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
            }
            MenuItem repeatModeOption = repeatModeMenu.findItem(id);
            if (repeatModeOption != null) {
               repeatModeOption.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Returns true for items it handled. The shuffle items leave handled false, so the superclass
    * also sees them, and the repeat items count as handled only when a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      
      switch (item.getItemId()) {
         case R.id.goto_current_track: {
            Toast.makeText(Audio470988.this,
                           R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }

         // Refresh stores the scroll row first, so setupAdapter can return to it when
         // PLAYLIST_EXPANDED swaps in the expanded list.
         case R.id.refresh: {
            // Save our list index before refreshing the list
            saveListPosition();

            // Expand the list
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
         }

         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }

         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
      
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }

         // Share text is chosen in order: the service's now-playing text plus the URI of its
         // current item when that is a web link, else the local current item's share text, else a
         // generic line with the app display name.
         case R.id.share: {
            // Share the current playing track, if any
            String shareText = "";
            // The service's track is used whenever it has one, even if it belongs to another
            // screen's playlist.
            if (audioService != null
                && audioService.hasTrack()) {
               // Show the current song we are playing
               String nowPlaying = audioService.getNowPlayingText();
               // The placeholder no-track string is never shared as a title.
               if (nowPlaying != null
                  && nowPlaying.length() > 0
                  && !(nowPlaying.equals(getString(R.string.no_track)))) {
                  shareText = getString(R.string.listening_to, nowPlaying);
               }

               // Include the current track's URI
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.isWebLink()) {
                  // Append to previous text
                  if (shareText.length() > 0) {
                     shareText += " ";
                  }
                  shareText += audioItem.uri;
               }
            }
            else if (playlist != null) {
               // An index of -1 means no current track, which leaves the text empty for the
               // fallback below.
               if (playlist.getCurrentIndex() != -1) {
                  AudioItem audioItem = playlist.getCurrentItem();
                  shareText = getShareText(audioItem);
               }
            }
            
            // Any empty result falls back to the listening line built from the app display name.
            if (shareText.length() == 0) {
               shareText = getString(R.string.listening_to,
                                     AppDisplayHelper.getDisplayName(Audio470988.this, appDisplayKey));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);

            handled = true;
            break;
         }

         // Stop is forwarded to the service; with no service reference it is still reported as
         // handled.
         case R.id.stop: {
            if(audioService!=null) {
               startService(new Intent(audioService.getStopAction(),
                                       null,
                                       Audio470988.this,
                                       audioService.getClass()));
            }
            handled = true;
            break;
         }

         default: {
            break;
         }
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /** Returns true if a track in our playlist is loaded
    * @return whether this activity has a track loaded
    */
   private boolean isOurPlaylistLoaded() {
      // The shared test used by the controls, the broadcast handlers and the cache pass: true only
      // when the service exists and its playlist isSameAs ours, whatever the play state.
      return (audioService != null
              && playlist != null
              && playlist.isSameAs(audioService.getPlaylist()));
   }

   /**
    * Builds the long-press menu for one row. Each item stores the row index as its item id and the
    * action as its group id, which onContextItemSelected reads back. Example: long-pressing row 5
    * with all options on yields items with group and id pairs (6, 5), (1, 5), (2, 5), (3, 5) and
    * (4, 5), the ringtone item only on phone-capable devices.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
      // A missing playlist or an out-of-range index gives no menu entries at all.
      if (playlist == null || !playlist.isValidIndex(index)) {
         return;
      }

      AudioItem audioItem = playlist.getItem(index);
      if (audioItem != null) {
         String audioTitle = audioItem.title;
         contextMenu.setHeaderTitle(audioTitle);
         // Track info is offered only when the item exists; a null item still gets the other
         // options under a generic header.
         contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else {
         contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      if (showRingtoneOption && isPhoneCapable()) {
         contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }

      if (showNotificationOption) {
         contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (showAlarmOption) {
         contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (showShareOption) {
         contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * Dispatches on the group id set when the menu was built, using the item id as the playlist
    * index. Groups 1 to 3 set sounds, 4 shares, 6 opens track info, and 11 to 19 act on downloads
    * and playback; unknown groups go to the superclass, and every known group returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int position = menuItem.getItemId();          // Index of current item
      // An item id of -1 carries no row index, so the item goes to the superclass.
      if (position == -1) {
         return super.onContextItemSelected(menuItem);
      }
      
      Intent intent = null;
      switch(menuItem.getGroupId()) {
         case 1:
            // Groups 1 to 3 share a two-step flow: without WRITE_SETTINGS the settings screen is
            // requested first and onActivityResult resumes with requestSoundPermission; with it,
            // the storage permission is checked next.
            if (showRingtoneOption) {
               if (canWriteSettings()) {
                  requestSoundPermission(1, position);
               }
               else {
                  // Ask for canWriteSettings permission
                  requestSettingsPermission(1, position);
               }
            }
            break;

         case 2:
            if (showNotificationOption) {
               if (canWriteSettings()) {
                  requestSoundPermission(2, position);
               }
               else {
                  // Ask for canWriteSettings permission
                  requestSettingsPermission(2, position);
               }
            }
            break;

         case 3:
            if (showAlarmOption) {
               if (canWriteSettings()) {
                  requestSoundPermission(3, position);
               }
               else {
                  // Ask for canWriteSettings permission
                  requestSettingsPermission(3, position);
               }
            }
            break;

         case 4:
            // Shares the chosen row's text, falling back to the display name line; a missing item
            // or playlist shows a toast instead.
            if (showShareOption) {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     String shareText = getShareText(audioItem);
                     if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to,
                                              AppDisplayHelper.getDisplayName(Audio470988.this, appDisplayKey));
                     }
                     intent = new Intent();
                     intent.setAction(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareText);
                  }
                  else {
                     Toast.makeText(Audio470988.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(Audio470988.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;

         case 6:
            // Get information about the selected item
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  audioItem.type.isLiveStream();
                  // gettingTrackInfo must be set before showDialog(3), because onPrepareDialog
                  // reads it to start the fetch and shows an error toast when it is null.
                  gettingTrackInfo = audioItem;
                  this.showDialog(3);
               }
            }
            break;

         // Download then play: a PLAY intent for this row is wrapped in a PendingIntent and handed
         // to the cache service as the intent to use after downloading, and a PendingIntent for
         // the playlist manager's load intent rides along under PLAYLIST_LOAD_INTENT.
         case 11:   // Download an item and play it afterwards
            if (playlist == null) {
               break;
            }
            AudioItem playItem = playlist.getItem(position);
            if (playItem == null) {
               break;
            }
            // Disallow download of an item that cannot be downloaded
            if (!playItem.isDownloadable()) {
               break;
            }
            
            // Streams are not downloaded
            if (playItem.type.isLiveStream()) {
               break;
            }
            
            // Separate request codes from IdGenerator keep each PendingIntent distinct;
            // PendingIntents for the same component and action that differ only in extras and
            // share a request code would otherwise be treated as one.
            final int downloadIntentRequestCode = IdGenerator.next();

            // Intent that plays the item once it is downloaded
            Intent audioIntent = new Intent("com.AllaVex.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
            audioIntent.putExtra("com.AllaVex.extra.TRACK_INDEX", position);
            audioIntent.putExtra("com.AllaVex.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
               audioIntent.putExtra("com.AllaVex.extra.PLAYLIST_ID", playlist.id);
            }
            // Tell playlist manager to use our prefix
            audioIntent.putExtra("com.AllaVex.extra.PLAYLIST_MANAGER_PREFIX", Audio470988_PlaylistManager.getActionPrefix());
            String streamTitle = playItem.title;
            if (streamTitle != null && !streamTitle.isEmpty()) {
               audioIntent.putExtra("com.AllaVex.extra.TITLE", streamTitle);
            }

            // Tell playlist manager how to load our playlist
            Intent loadPlaylistIntent = Audio470988_PlaylistManager.createLoadIntent(this, "Audio470988_playlist.json");
            audioIntent.putExtra("com.AllaVex.extra.PLAYLIST_LOAD_INTENT",
                                 PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

            PendingIntent downloadIntent = PendingIntent.getService(this, downloadIntentRequestCode, audioIntent, 0);
            if (downloadIntent != null) {
               // With the cache service bound it is called directly; otherwise the same request
               // goes out as a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
               // attached.
               if (audioCacheService != null) {
                  audioCacheService.startDownload(playItem.uri,
                                                  false,
                                                  true,
                                                  downloadIntent);
               }
               else {
                  Intent cacheIntent = new Intent("com.AllaVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.AllaVex.extra.FROM_URI", playItem.uri);
                  cacheIntent.putExtra("com.AllaVex.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.AllaVex.extra.AUTOPLAY_INTENT", downloadIntent);
                  startService(cacheIntent);
               }
            }
            else {
               Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               break;
            }

            getEventName();
            getActivityTitleForAnalytics();
            break;
         // Same checks as group 11, but the download carries no play intent, and the unbound
         // fallback sends AUTOPLAY false.
         case 12:   // Download an item, no play
            if (playlist == null) {
               break;
            }
            AudioItem addCacheItem = playlist.getItem(position);
            if (addCacheItem == null) {
               break;
            }
            // Disallow download of an item that cannot be downloaded
            if (!addCacheItem.isDownloadable()) {
               break;
            }
            
            // Streams are not downloaded
            if (addCacheItem.type.isLiveStream()) {
               break;
            }

            // Start the download
            if (audioCacheService != null) {
               audioCacheService.download(addCacheItem.uri);
            }
            else {
               Intent cacheIntent = new Intent("com.AllaVex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
               cacheIntent.putExtra("com.AllaVex.extra.FROM_URI", addCacheItem.uri);
               cacheIntent.putExtra("com.AllaVex.extra.AUTOPLAY", false);
               startService(cacheIntent);
            }
            break;

         // Cancelling needs the bound cache service; without it the selection is consumed and
         // nothing happens.
         case 13:    // Cancel download
            if (playlist != null && audioCacheService != null) {
               AudioItem cancelItem = playlist.getItem(position);
               if (cancelItem != null) {
                  audioCacheService.cancelDownload(cancelItem.uri);
               }
            }
            break;

         // Groups 14 and 15 both play the chosen row through playTrack.
         case 14:   // Start playing a track
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            break;

         case 15:   // Start playing a track
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            break;

         // Restart: for the current track of our loaded playlist it seeks the service to 0 and
         // also zeroes the cached progress when the cache service is bound; for any other row only
         // the cached progress is zeroed, which needs the bound cache service. The list is redrawn
         // only if something was reset.
         case 18:    // Restart play or download
            if (audioService != null && playlist != null) {
               boolean restarted = false;
               if (isOurPlaylistLoaded() && playlist.isCurrentIndex(position)) {
                  audioService.retryCount = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);

                  if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(position), 0);
                  }
                  restarted = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(position), 0);
                  restarted = true;
               }

               if (restarted) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         // Sends the service's pause action, and only for the current row of our loaded playlist;
         // other rows are ignored.
         case 16:    // Resume play
            if (audioService != null && playlist != null) {
               if (isOurPlaylistLoaded()) {
                  // Play if we are acting on the current track
                  if (playlist.isCurrentIndex(position)) {
                     audioService.retryCount = 0;
                     audioService.setAutoPlay(false);

                     startService(new Intent(audioService.getPauseAction(),
                                             null,
                                             Audio470988.this,
                                             audioService.getClass()));
                  }
               }
            }
            break;
            
         // Sends the stop action only for the current row of our loaded playlist, with the same
         // retry and autoplay reset first.
         case 17:    // Stop play
            if (audioService != null && playlist != null) {
               if (isOurPlaylistLoaded()) {
                  if (playlist.isCurrentIndex(position)) {
                     audioService.retryCount = 0;
                     audioService.setAutoPlay(false);

                     startService(new Intent(audioService.getStopAction(),
                                             null,
                                             Audio470988.this,
                                             audioService.getClass()));
                  }
               }
            }
            break;

         // Deletes the row's cached file, directly through the bound cache service or through a
         // DELETE intent otherwise.
         case 19:    // Delete cache
            AudioItem deleteItem = null;
            if (playlist != null) {
               deleteItem = playlist.getItem(position);
               if (deleteItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCache(deleteItem.uri);
                  }
                  else {
                     Intent cacheIntent = new Intent("com.AllaVex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.AllaVex.extra.FROM_URI", deleteItem.uri);
                     startService(cacheIntent);
                  }
               }
            }
            break;

         default:
            return super.onContextItemSelected(menuItem);
      }
      // Every known group consumes the selection, whether or not it acted.
      return true;
   }

   /** Asks the user for a permission to save an audio file on external storage
    * @param soundType 1 for ringtone, 2 for notification sound, 3 for alarm sound
    * @param position index of playlist entry
    */
   private void requestSoundPermission(int soundType, int position) {
      // The request is stored first because the permission answer arrives later in
      // onRequestPermissionsResult, which reads pendingTrackIndex; the sound type doubles as the
      // request code, so 1, 2 and 3 map back to ringtone, notification and alarm.
      pendingRingtoneType = soundType;
      pendingTrackIndex = position;

      if (ContextCompat.checkSelfPermission(Audio470988.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
         // shouldShowRequestPermissionRationale is true after an earlier refusal, so a dialog
         // explains first and its OK button makes the real request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(Audio470988.this,
                                                                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user before requesting the permission again
            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                     case DialogInterface.BUTTON_POSITIVE: {
                        // The stored type is used as the request code because this listener runs
                        // later, after the dialog closes.
                        ActivityCompat.requestPermissions(Audio470988.this,
                               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                               pendingRingtoneType);
                        break;
                     }
                     // Cancel, any other button, and cancelling the dialog all clear the pending
                     // request.
                     case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                     }
                     default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                     }
                  } // switch(which)
               }
             };
             DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
                 @Override
                 public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                 }
              };
            showPermissionDialog(getString(R.string.file_save_permission_request),
                                 buttonListener,
                                 cancelListener);
         }
         else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(Audio470988.this,
                                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                              soundType);
         }
      }
      else {
         // With storage already granted the sound is set at once and the pending values are
         // cleared; example: soundType 2 becomes RingtoneManager.TYPE_NOTIFICATION. Types outside
         // 1 to 3 do nothing.
         switch(soundType) {
            case 1:
               setSound(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setSound(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setSound(position, RingtoneManager.TYPE_ALARM);
               break;
         } // switch(soundType)
         
         pendingRingtoneType = -1;
         pendingTrackIndex = -1;
      }
   }
   
   /** Shows an AlertDialog to request permission
    * @param request  user prompt
    * @param buttonListener      listener for negative/positive buttons
    * @param cancelListener      listener if back button is pressed
    */
   private void showPermissionDialog(String request,
                                     DialogInterface.OnClickListener buttonListener,
                                     DialogInterface.OnCancelListener cancelListener) {
      // Both buttons share one listener, which tells them apart by the which argument; cancelling
      // the dialog goes to cancelListener instead.
      final AlertDialog.Builder builder
               = new AlertDialog.Builder(Audio470988.this);
      builder.setMessage(request);
      builder.setPositiveButton(android.R.string.ok, buttonListener);
      builder.setNegativeButton(android.R.string.cancel, buttonListener);
      builder.setOnCancelListener(cancelListener);

      // Display the dialog
      builder.create().show();
   }

   /**
    * Request codes 1 to 3 are the sound types sent by requestSoundPermission. A grant sets that
    * sound for pendingTrackIndex; in every case the pending request is cleared afterwards, so a
    * refusal needs a new menu tap.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[],
                                          int[] grantResults) {
      switch (requestCode) {
         // An empty grantResults array, as when the request is interrupted, counts as refused.
         case 1: {
               // If request is cancelled, the result arrays are empty.
               if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
               }
               break;
         }

         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   /** Requests permission to WRITE_SETTINGS
    * @param soundType 1 for ringtone, 2 for notification sound, 3 for alarm sound
    * @param position  index of playlist entry
    */
   private void requestSettingsPermission(int soundType, int position) {
      // Stores the request, then asks through a dialog; OK opens the system write-settings screen
      // with request code 50, and onActivityResult continues from there.
      pendingRingtoneType = soundType;
      pendingTrackIndex = position;
      // Ask the user for a permission
      DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI points the settings screen at this app's own entry.
                  intent.setData(Uri.parse("package:com.AllaVex"));
                  startActivityForResult(intent, 50);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE: {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
               }
               default: {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
               }
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      };
      showPermissionDialog(getString(R.string.write_settings_permission_request),
                           buttonListener,
                           cancelListener);
   }
   
   /** Returns whether we can write settings
    * @return true if user has enabled the permission
    */
   private boolean canWriteSettings() {
      // Before API 23 (M) WRITE_SETTINGS is granted at install, so this returns true; from M on,
      // Settings.System.canWrite reports the user's toggle.
      return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
               || Settings.System.canWrite(Audio470988.this);
   }

   /** Displays the track information dialog
    * @param item the current track item
    * @param playlistData information about the stream
    */
   void showTrackInfo(final AudioItem item,
                              final PlaylistData playlistData) {
      // Receives the fetch result from the task callbacks. It clears the fetch state at once and
      // posts the dialog swap to the main thread's handler, where the progress dialog (3) is
      // removed and the info dialog (2) opens with its scroll offset reset to 0.
      infoTask = null;
      gettingTrackInfo = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               // removeDialog discards the managed progress dialog entirely, so it is not restored
               // on a later rotation.
               removeDialog(3);
               setTrackInfo(item, playlistData);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewUri(item.uri);
            }
         });
      }
   }

   /** Fills the track info fields from the item and the stream information
    */
   private void setTrackInfo(AudioItem item, PlaylistData playlistData) {
      // With stream data, the title gets the stream's song title after a blank line and the status
      // section lists online state, listeners, peak, maximum and bitrate, one per line. With null
      // or the object PlaylistData.empty() returns, only the item title is kept and the status
      // section is emptied, which onPrepareDialog hides. Artist, album and year are emptied either
      // way.
      if (playlistData != null && playlistData != PlaylistData.empty()) {
         // On Android the line separator is a single newline.
         String EOL = System.getProperty("line.separator");
         // For a stream, show the station name and metadata information
         if (playlistData.getSongTitle().length() > 0) {
            // Example: item title "Station" and song title "Tune" give "Station", an empty line,
            // then "Tune".
            trackInfoTitle = item.title
                             + EOL
                             + EOL
                             + playlistData.getSongTitle();
         }
         else {
            trackInfoTitle = item.title;
         }

         // A non-zero online value picks the online string; the counts and bitrate fill the format
         // arguments of the other strings.
         trackInfoShoutcast =
                 getString(playlistData.online != 0
                               ? R.string.metadata_status_online
                               : R.string.metadata_status_offline)
                             + EOL
                             + getString(R.string.metadata_current_listeners,
                                         playlistData.currentListeners,
                                         playlistData.uniqueListeners)
                             + EOL
                             + getString(R.string.metadata_peak_listeners,
                                         playlistData.peakListeners)
                             + EOL
                             + getString(R.string.metadata_max_listeners,
                                         playlistData.maxListeners)
                             + EOL
                             + getString(R.string.metadata_bitrate,
                                         playlistData.bitrate);
      }
      else {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      // Show empty fields for this type of dialog
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";

      trackInfoDescription = item.description;
   }

   /** Determines if the passed stream URI is different from the last bad one.
    * @param  uri to check
    * @return true if this is a new URI
    */
   private boolean isNewUri(String uri) {
       // A null URI counts as not new, so it is never fetched; while lastBadUri is null every
       // non-null URI is new.
       return (uri != null) && !uri.equals(lastBadUri);
   }

   /**
    * Creates the two managed dialogs by id: 2 is the track info dialog, whose view is kept in
    * trackInfoView for onPrepareDialog and onSaveInstanceState, and 3 is the indeterminate
    * progress dialog shown during a fetch. Each is created once per id until removeDialog discards
    * it.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case 2:
            // Each creation replaces trackInfoView, so it always refers to the latest info dialog.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                                                              null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     // OK and cancel both clear showingTrackInfo, so a later save or rotation does
                     // not treat the dialog as open.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               });
            dialog = builder.create();
            break;

         case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch, clears the pending item
            // and discards the dialog; with no task running nothing is changed.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Stop fetching data
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;

                     // Clear the item so we know we are done even though we were cancelled
                     gettingTrackInfo = null;

                     // Remove and recreate the dialog
                     removeDialog(3);
                  }
               }
            });
            break;
         }
         
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return (dialog);
   }

   /**
    * Runs before each showing of a managed dialog. For 2 it copies the stored track info into the
    * view, showing each heading, divider and text group only when its value is non-empty. For 3 it
    * starts the fetch for gettingTrackInfo, choosing a stream metadata task, an asset task or a
    * remote task by the item.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
          case 2:   // Track info
             // While showingTrackInfo is false the view is left as it was.
             if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                // Set the title
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                   // An empty or null title shows the no-title placeholder instead.
                   if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                      textView.setText(trackInfoTitle);
                   }
                   else {
                      textView.setText(getString(R.string.track_has_no_title));
                   }
                }

                // Set the artist if available
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // setTrackInfo sets artist, album and year to empty strings, so these groups are
                // hidden for items it fills.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                   // No data; hide the views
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

                // Set the album if available
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                   // No data; hide the views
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

                // Set the year if available
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                   // No data; hide the views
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

                // Set the Shoutcast info if available
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream status text is empty for items without stream data, which hides this
                // group.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                   // No data; hide the views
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

                // Set the description if available
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                   if (descriptionHeading != null) {
                      descriptionHeading.setVisibility(View.VISIBLE);
                   }
                   if (descriptionLine != null) {
                      descriptionLine.setVisibility(View.VISIBLE);
                   }
                   if (descriptionText != null) {
                      descriptionText.setText(trackInfoDescription);
                      descriptionText.setVisibility(View.VISIBLE);
                      final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                      // The scroll is posted so it runs after layout; scrolling earlier would be
                      // clamped against an unmeasured child.
                      if (scrollView != null) {
                         // Restore the saved scroll position
                         scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                         });
                      }
                   }
                }
                else {
                   // No data; hide the views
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

      // The fetch is started on every showing of the progress dialog, so each show begins a new
      // request.
      case 3:   // Get Track Info dialog
          // Called every time the dialog is shown; start fetching the info
          final AudioItem item = gettingTrackInfo;
          // A null item removes the progress dialog and shows an error toast; both run in a
          // runnable posted after this prepare call returns.
          if (item != null) {
             // Live streams ask the stream server through MetadataTask, unless the URI matches
             // lastBadUri, in which case the dialog opens with empty stream data.
             if (item.type.isLiveStream()) {
                // Ask the server for track info
                String httpUri = item.uri;

                // A URI equal to lastBadUri is not fetched again; the dialog shows empty stream
                // data.
                if (isNewUri(httpUri)) {
                   gettingTrackInfo = item;
                   Callbacks<Void, Integer, PlaylistData> callbacks = new Callbacks<Void, Integer, PlaylistData>() {
                      @Override
                      public void onInfoFetched(PlaylistData playlistData) {
                         showTrackInfo(item, playlistData);
                      }
                   };
                   MetadataTask streamTask = new MetadataTask(callbacks);
                   infoTask = streamTask;
                   String[] taskParams = { httpUri };
                   // Start fetching data
                   streamTask.execute(taskParams);
                } else {
                   // Same URI as the last bad one; skip this download
                   showTrackInfo(item, PlaylistData.empty());
                }
             }
             else {
                gettingTrackInfo = item;
                Callbacks<Void, Integer, PlaylistData> callbacks = new Callbacks<Void, Integer, PlaylistData>() {
                   @Override
                   public void onInfoFetched(PlaylistData playlistData) {
                      showTrackInfo(item, playlistData);
                   }
                };
                // Asset items are opened from the app's assets under the playlist folder when one
                // is set; example: folder "music" and uri "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                   // Extract the description from the asset file
                   AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                   infoTask = assetTask;

                   // Get the file descriptor
                   try {
                      String assetPath = item.uri;
                      String assetFolder = playlist != null ? playlist.folder : null;
                      if (assetFolder != null && !"".equals(assetFolder)) {
                         assetPath = assetFolder + "/" + assetPath;
                      }
                      // openFd throws IOException when the asset is missing or stored compressed;
                      // the catch clears the fetch state and posts the error toast.
                      AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                      AssetFileDescriptor[] taskParams = { assetFileDescriptor };
                      // Start fetching data
                      assetTask.execute(taskParams);
                   } catch (IOException e) {
                      e.printStackTrace();

                      // Give up and show error
                      infoTask = null;
                      gettingTrackInfo = null;
                      if (handler != null) {
                         handler.post(new Runnable() {
                            @Override
                            public final void run() {
                               removeDialog(3);

                               // Show an error
                               Toast.makeText(Audio470988.this,
                                              R.string.error_cannot_fetch_track_info,
                                              Toast.LENGTH_LONG).show();
                            }
                         });
                      }
                   }
                }
                else {
                   // Extract the description from the remote file
                   RemoteInfoTask remoteTask = new RemoteInfoTask(callbacks);
                   // Other items are read from their URI by RemoteInfoTask, reporting through the
                   // same callbacks.
                   infoTask = remoteTask;
                   String[] taskParams = { item.uri };
                   // Start fetching data
                   remoteTask.execute(taskParams);
                }
             }
          }
          else {
             if (handler != null) {
                handler.post(new Runnable() {
                   @Override
                   public final void run() {
                      removeDialog(3);

                      // Show an error
                      Toast.makeText(Audio470988.this, R.string.error_cannot_fetch_track_info, Toast.LENGTH_LONG).show();
                   }
                });
             }
          }
          break;
      } // switch(id)
   }

   /**
    * Request 50 returns from the write-settings screen: if the toggle is now on and a request is
    * pending, the flow continues to the storage permission; if it is still off the pending request
    * is dropped. super is called for every request code.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingRingtoneType != -1
                && pendingTrackIndex != -1) {
               requestSoundPermission(pendingRingtoneType, pendingTrackIndex);
            }
         }
         else {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /** Returns whether this device has full phone capabilities
    * @return true if the phone type is not PHONE_TYPE_NONE
    */
   private boolean isPhoneCapable() {
      // A missing TelephonyManager counts as capable; otherwise any phone type except
      // PHONE_TYPE_NONE does.
      TelephonyManager telephonyManager = (TelephonyManager) 
               getSystemService(Context.TELEPHONY_SERVICE);
      boolean phoneCapable = (telephonyManager != null)
               ? (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
               : true;
      return (phoneCapable);
   }

   /** Sets the selected track as the ringtone, notification or alarm sound for this phone
    * @param position index of item from which to save ringtone
    * @param soundType one of RingtoneManager.TYPE_RINGTONE/TYPE_NOTIFICATION/TYPE_ALARM
    */
   private void setSound(int position, int soundType) {
      // Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
      // the item is not a live stream and, for ringtones, the device has a phone; each failure
      // shows a toast. On success SetRingtoneService receives the item, the playlist folder and
      // the RingtoneManager type.
      boolean isPresent = Environment.MEDIA_MOUNTED
               .equals(Environment.getExternalStorageState());
      if (isPresent) {
         if (playlist != null) {
            // Get the selected item
            final AudioItem selectedItem = playlist.isValidIndex(position)
                     ? playlist.getItem(position)
                     : null;
            if (selectedItem != null) {
               if (selectedItem.type.isLiveStream()) {
                  // Show an error, since we only set ringtones to audio files
                  Toast.makeText(Audio470988.this,
                                 getString(R.string.unable_to_set_live_stream,
                                           getSoundTypeName(soundType)),
                                 Toast.LENGTH_LONG).show();
               }
               else if (!isPhoneCapable()
                  && soundType == RingtoneManager.TYPE_RINGTONE) {
                  // Show an error; this device has no phone capabilities
                  Toast.makeText(Audio470988.this,
                                 R.string.unable_to_set_ringtone_on_wifi,
                                 Toast.LENGTH_LONG).show();
               }
               else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.AllaVex.SetRingtoneService.AUDIO_ITEM", selectedItem);
                  intent.putExtra("com.AllaVex.SetRingtoneService.AUDIO_FOLDER",
                                  playlist.folder);
                  intent.putExtra("com.AllaVex.SetRingtoneService.RINGTONE_TYPE", soundType);
                  startService(intent);
               }
            }
            else {
               Toast.makeText(Audio470988.this,
                              R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(Audio470988.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(Audio470988.this,
                        getString(R.string.unable_to_set_no_external_storage,
                                  getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG).show();
      }
   }
   
   // Returns a name for a sound type
   // soundType one of RingtoneManager.TYPE_RINGTONE/TYPE_NOTIFICATION/TYPE_ALARM
   private String getSoundTypeName(int soundType) {
      // Maps a RingtoneManager type to its display string; any other value throws
      // IllegalArgumentException, so callers pass only the three types used in setSound.
      String typeName;
      
      switch (soundType) {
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
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      
      return (typeName);
   }

   /** Returns a formatted text message for sharing an audio item
    */
   private String getShareText(AudioItem audioItem) {
      // Builds the title, then artist, album and year in parentheses joined by commas, then the
      // URI for web links, and wraps the result in the listening_to string. With no title it uses
      // the bare URI. Example: title "Song", artist "Band", album "Live", not a web link, gives
      // "Song (Band, Live)" inside the listening_to text.
      String shareText = "";

      if (audioItem != null) {
         String audioTitle = audioItem.title;
         if (audioTitle != null && audioTitle.length() > 0) {
            String audioArtist = audioItem.artist;
            String audioAlbum = audioItem.album;
            String audioYear = audioItem.year;
            boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
            boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
            boolean hasYear = audioYear != null && audioYear.length() > 0;

            // If artist, album, and/or year are available, then append them
            // to the song title with commas.
            shareText = audioTitle;
            // The opening parenthesis is added only when some detail exists; the same test adds
            // the closing one below.
            if (hasArtist || hasAlbum || hasYear) {
               shareText += " (";
            }
            if (hasArtist) {
               // Append artist
               shareText += audioArtist;

               // If album is present, then append it, too, with a comma as a separator
               if (hasAlbum) {
                  shareText += ", ";
                  shareText += audioAlbum;
               }

               // If year is present, then append it, too, with a comma as a separator
               if (hasYear) {
                  shareText += ", ";
                  shareText += audioYear;
               }
            }
            else if (hasAlbum) {
               // No artist; append album
               shareText += audioAlbum;

               // If year is present, then append it, too, with a comma as a separator
               if (hasYear) {
                  shareText += ", ";
                  shareText += audioYear;
               }
            }
            else if (hasYear) {
               // Append year alone
               shareText += audioYear;
            }
            if (hasArtist || hasAlbum || hasYear) {
               shareText += ")";
            }

            // If the track is shareable, then include its link
            if (audioItem.isWebLink()) {
               // The space is added only when text precedes the URI.
               if (shareText.length() > 0) {
                  shareText += " ";
               }
               shareText += audioItem.uri;
            }
         }
         else {
            // No title; use the URI
            String uri = audioItem.uri;
            if (uri != null && uri.length() > 0) {
               shareText = audioItem.uri;
            }
         }
      }

      // Empty text is returned unwrapped so callers can detect it and use their own fallback.
      if (shareText.length() == 0) {
         return (shareText);
      }
      String text = getString(R.string.listening_to,
                              shareText);
      return (text);
   }
   
   /**
    * Dispatches by view id. Play hands our playlist to the service and sends the local current
    * index, or 0 without a playlist; pause and stop forward the service's actions; prev and next
    * go through the service when our playlist is loaded and otherwise only move the local index;
    * the indicators cycle the modes.
    */
   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }

      int id = view.getId();
      if (id == R.id.play) {
         if (audioService != null) {
            // Update service with our list
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;

            // Build intent to start play
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       Audio470988.this,
                                       audioService.getClass());
            // A -1 from getCurrentIndex is passed through unchanged as the track index.
            intent.putExtra("com.AllaVex.extra.TRACK_INDEX",
                            (playlist != null)
                            ? playlist.getCurrentIndex() : 0);

            intent.putExtra("com.AllaVex.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
         }

         return;
      }
      else if (id == R.id.pause) {
         // With no service reference the pause and stop buttons do nothing.
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(),
               null,
               Audio470988.this,
               audioService.getClass()));
         }

         return;
      }
      else if (id == R.id.stop) {
         if(audioService!=null) {
            startService(new Intent(audioService.getStopAction(),
               null,
               Audio470988.this,
               audioService.getClass()));
         }

         return;
      }
      else if (id == R.id.prev) {
         // Move to previous track; first check if our playlist is playing
         if (isOurPlaylistLoaded()) {
            startService(new Intent(audioService.getPreviousAction(),
                                    null,
                                    Audio470988.this,
                                    audioService.getClass()));
         }
         else if (playlist != null) {
            // Move playlist position to previous
            playlist.previous();

            // Update the played list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The list is redrawn so the adapter reflects the moved local index.
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            // No playlist loaded -- show a toast
            Toast.makeText(Audio470988.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }

         return;
      }
      else if (id == R.id.next) {
         // Move to next track; first check if our playlist is playing
         if (isOurPlaylistLoaded()) {
            startService(new Intent(audioService.getNextAction(),
                                    null,
                                    Audio470988.this,
                                    audioService.getClass()));
         }
         else if (playlist != null) {
            // Move playlist position to next track
            playlist.next(Playlist.AdvanceReason.MANUAL);

            // Update the played list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            // No playlist loaded -- show a toast
            Toast.makeText(Audio470988.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         
         return;
      }
      else if (id == R.id.indicator_shuffle) {
         // Shuffle toggles between the two modes, with a toast naming the new state.
         Playlist.ShuffleMode mode = getShuffleMode();
         if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                           getString(R.string.audio_shuffle_is_on));
         }
         else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                           getString(R.string.audio_shuffle_is_off));
         }
         return;
      }
      else if (id == R.id.indicator_repeat) {
         Playlist.RepeatMode mode = getRepeatMode();
         // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; example: from ONE_TRACK a
         // tap selects ALL_TRACKS and shows the repeating-all message.
         switch(mode) {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                             getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                             getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF,
                             getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
         
         return;
      }

      return;
   }

    /** Starts the refresh animation
     */
   private void startRefreshAnimation() {
      // If the menu item does not exist yet, the request is remembered in startProgressWhenReady
      // and replayed by onCreateOptionsMenu; otherwise the item's action view is expanded at once.
      if (refreshItem != null) {
         refreshItem.expandActionView();
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

    /** Stops the refresh animation
     */
   private void stopRefreshAnimation() {
      // Clears the deferred request too, so a menu built later does not start the animation.
      if (refreshItem != null) {
         refreshItem.collapseActionView();
      }
      startProgressWhenReady = false;
   }
   
   // Updates the seek bar and the current time every second while playing
   private Runnable progressRunnable = new Runnable() {
      // Reschedules itself on the seek bar every 1000 ms only while the service reports playing,
      // so the chain ends on its own once playback pauses or stops; a -1 position is written to
      // the seek bar and shown as 0:00.
      @Override
      public final void run() {
         if (audioService != null) {
            // After onStop nulls seekBar, the next tick does nothing and the chain ends.
            if (seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormat.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
         }
      }
   };

    /** Updates the now-playing bar
     */
   private void updateNowPlaying() {
      // Re-fetches the seek bar on each call and returns early when the controls are absent. With
      // our playlist loaded it enables seeking, sets the maximum from the duration, refreshes the
      // title when none is set, shows both times and starts the progress ticks while playing;
      // otherwise it disables seeking, resets the times, shows the no-track title, stops the blink
      // and redraws the list.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar == null) {
         return;
      }

      if ((audioService != null) && isOurPlaylistLoaded()) {
         // Our playlist is loaded; allow SeekBar
         seekBar.setEnabled(true);
         if (audioService.hasTrack()) {
            int duration = audioService.getDuration();
            // The seek bar's range is the service's duration, in the same units getPosition and
            // seekTo use.
            seekBar.setMax(duration);

            // Set the current track only if we don't already have a title
            if (trackTitleView == null
                || statusText == null
                || statusText.equals(getString(R.string.no_track))) {
               setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
               seekBar.setProgress(position);
               setCurrentTime(TimeFormat.format(position));
            } else {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }

            // A duration of -1 shows 0:00 as the total.
            int total = audioService.getDuration();
            if (total != -1) {
               setTotalTime(TimeFormat.format(total));
            } else {
               setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressRunnable, 1000L);
            }
         } else {
            seekBar.setProgress(0);
         }

         // Respond to user seekbar changes.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // The listener is replaced on every call. Only user drags seek, and only while our
               // playlist is still loaded, but the time text follows the drag whenever a service
               // reference exists.
               if (fromUser) {
                  if (audioService != null) {
                     // Only seek if our playlist is loaded
                     if (isOurPlaylistLoaded()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormat.format(progress));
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

         // The play and pause buttons follow the service's playing state.
         updatePlayButtons(audioService.isPlaying());
      } else {
         // Our playlist is not playing; disallow seekbar
         seekBar.setEnabled(false);
         seekBar.setProgress(0);

         updatePlayButtons(false);
         
         setCurrentTime("0:00");
         setTotalTime("0:00");
         
         setTrackTitle(getString(R.string.no_track));

         // Hide the blinker
         stopBlink();

         // Redraw list to reflect no selected track
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

    /** Requests playlist be loaded
     */
   private void requestPlaylistLoad(long expirationMilliseconds) {
      // Asks the manager to load the saved JSON file, passing expirationMilliseconds as the
      // maximum age; the reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
      // receiver expand the list.
      Intent intent = new Intent("com.AllaVex.Audio470988.PlaylistManager.action.LOAD",
                                 null,
                                 Audio470988.this,
                                 Audio470988_PlaylistManager.class);
      intent.putExtra("com.AllaVex.PlaylistManager.extra.FILENAME", "Audio470988_playlist.json");
      intent.putExtra("com.AllaVex.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMilliseconds);
      startService(intent);
   }

    /** Saves playlist to file
     */
   private void savePlaylistToFile() {
      // Create an intent to save on a background thread
      Intent intent = new Intent("com.AllaVex.Audio470988.PlaylistManager.action.SAVE",
                                 null,
                                 Audio470988.this,
                                 Audio470988_PlaylistManager.class);
      // The playlist travels through the manager's static setCurrentPlaylist rather than the
      // intent; the reply is PLAYLIST_SAVED, on which the receiver takes no action.
      intent.putExtra("com.AllaVex.PlaylistManager.extra.FILENAME", "Audio470988_playlist.json");
      Audio470988_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }
   
   /** Updates the play/pause buttons
    * @param playing true if playing, false if paused or stopped
    */
   private void updatePlayButtons(boolean playing) {
      // Only show pause for our own playlist
      boolean actOnPlayback = playing && isOurPlaylistLoaded();

      // Pause shows only when playing and the service holds our playlist, otherwise play, so
      // another screen's playing track leaves play visible here.
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (actOnPlayback) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (actOnPlayback) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /** Updates shuffle mode indicator
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      // SHUFFLE tints the icon with activeColor; SEQUENTIAL and any other value reset the shuffle
      // icon and tint it with inactiveColor.
      ImageButton enabledView = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (enabledView == null) {
         return;
      }

      switch (shuffleMode) {
         case SEQUENTIAL:
            enabledView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            enabledView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            enabledView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            enabledView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            enabledView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
      }
   }

   /** Updates repeat indicator
     */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      // OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in activeColor,
      // and ALL_TRACKS the repeat icon in activeColor, set by the last setColorFilter call.
      ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView == null) {
         return;
      }

      switch (repeatMode) {
         case OFF:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            int repeatColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            imageView.setColorFilter(repeatColor);
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
      }
    }

    /**
     * One Toast is kept and reused by showToast.
     */
    private Toast toast = null;

    /** Shows a toast
     */
    private void showToast(String message) {
        // Reusing the Toast replaces the text of the one on screen instead of queueing another;
        // null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio470988.this, "",
                                       Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

   /** Sets the total time
    */
   private void setTotalTime(String position) {
      // Look up the view if it has not been loaded yet
      if (totalTimeView == null) {
         // The view is looked up once and cached; nothing is written when the layout has no such
         // view.
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(position);
      }
   }
   
   /** Sets the current time
    */
   private void setCurrentTime(String position) {
      // Look up the view if it has not been loaded yet
      if (currentTimeView == null) {
         // The cached view is also the one the blink controller toggles and stopBlink restores.
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(position);
      }
   }

   /** Sets the track title
    */
   private void setTrackTitle(String title) {
      // Save for onSaveInstanceState()
      statusText = title;

      // Look up the view if it has not been loaded yet
      if (trackTitleView == null) {
         // statusText is stored before the lookup, so it is saved and restored even when the view
         // is missing.
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }

      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /** Stops the blinking time
    */
   private void stopBlink() {
      // Does nothing until currentTimeView has been looked up, since there is then no view to
      // restore.
      if (blinkController != null
          && currentTimeView != null) {
         // Stop any pending blink requests
         blinkController.stop();

         // Make time progress box visible
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /** Starts the blinking time
    */
   private void startBlink() {
      // Starts the controller whose runnable toggles the elapsed time text.
      if (blinkController != null) {
         blinkController.start();
      }
   }

   /** Resets the seek bar and the current time
    */
   private void resetProgress() {
      // Re-fetches the seek bar when onStop has nulled it, then zeroes it and the time text.
      if (seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   /** Updates the shuffle and repeat indicators
    */
   private void updateIndicators() {
      // Reads both modes through their getters, so the indicators follow the stored preferences.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /** Returns whether the cached file at the given path exists
    */
   private boolean cachedFileExists(String path) {
      // False for a missing cache service or an empty path; otherwise the cache service maps the
      // path to a file path that is checked on disk.
      return audioCacheService != null
             && path != null
             && path.length() > 0
             && new File(audioCacheService.getFilePath(path)).exists();
   }

   /** Hands a newly loaded playlist to the audio service, keeping the current track
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      // When sameAs reports the service's list differs from playlist and isSameAs reports it
      // matches newPlaylist, the new list adopts the service's current track; a service list that
      // matches neither is left untouched. In the other cases the new list takes the service's
      // player state and is installed in the service.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkConsistency();
            if (!servicePlaylist.sameAs(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  // A service list that belongs to something else returns here without any change.
                  return;
               }
               // Example: the service's index 4 still holds its playing item, so the new list's
               // index becomes 4 if valid; if it no longer does, the playing item is searched in
               // the new list by item and then by URI, and -1 leaves the new list's index
               // unchanged.
               int currentIndex = servicePlaylist.getCurrentIndex();
               if (currentIndex == -1
                   || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem audioItem = audioService.getCurrentItem();
                  if (audioItem != null) {
                     currentIndex = newPlaylist.indexOf(audioItem);
                     if (currentIndex == -1) {
                        // Match using the URI
                        currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                     }
                  }
                  else {
                     currentIndex = -1;
                  }
               }
               if (newPlaylist.isValidIndex(currentIndex)) {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }
            // Preserve the player state
            newPlaylist.playerState = audioService.getState();
         }
         // Reached when the service had no playlist as well, so the new list is installed either
         // way.
         audioService.setPlaylist(newPlaylist);
         audioService.retryCount = 0;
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

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Overridden with an empty body, so the superclass's version does not run.
    */
   @Override
   protected void onUserLeaveHint() {
   }
   
   // Playlist manager receiver object
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      /**
       * Handles the manager's replies. LOADED and EXPANDED both replace playlist with the
       * manager's current one, reapply the stored modes, sync it with the service and rebuild the
       * adapter; LOADED also saves and refreshes the bar, EXPANDED stops the refresh animation,
       * NOT_LOADED starts an expansion, and ERROR stops the animation only for ERROR_EXPANDING.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.AllaVex.Audio470988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before playlist is replaced: true when the service has no playlist or one
            // that isSameAs the old list, in which case the new list is installed in the service
            // afterwards.
            boolean isSameAsServicePlaylist = (audioService != null)
                  && ((audioService.getPlaylist() == null)
                      || (audioService.getPlaylist().isSameAs(playlist)));

            // Preserve repeat and shuffle modes
            Playlist.RepeatMode repeatMode   = getRepeatMode();
            // The modes come from the preferences, not from the incoming list, so a loaded file
            // does not change the user's choices.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Load current playlist into master playlist
            Playlist currentPlaylist = Audio470988_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
               playlist = currentPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);

               // Set the adapter
               setupAdapter();

               updateIndicators();

               // Saving right after a load writes the list, with the reapplied modes, back to the
               // file.
               savePlaylistToFile();
               
               if (isSameAsServicePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }

               // Update button UI
               updateNowPlaying();

               // If this track is paused, then show it blinking
               if (audioService != null
                   && isOurPlaylistLoaded()
                   && audioService.getState() == AudioService.PlayerState.Paused) {
                  startBlink();
               }
            }
         }
         else if ("com.AllaVex.Audio470988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No existing playlist; expand it
            expandPlaylist();
         }
         else if ("com.AllaVex.Audio470988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean isSameAsServicePlaylist = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSameAs(playlist)));

            // Preserve repeat and shuffle modes
            Playlist.RepeatMode repeatMode   = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Load current playlist into master playlist
            Playlist currentPlaylist = Audio470988_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
               playlist = currentPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);

               // Set the adapter
               setupAdapter();

               updateIndicators();
               
               if (isSameAsServicePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
            }
            
            // Signal that we're done
            stopRefreshAnimation();
         }
         else if ("com.AllaVex.Audio470988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do after saving
         }
         else if ("com.AllaVex.Audio470988.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The failure kind arrives as a LoadStatus name in the STATUS extra; a missing extra
            // is ignored.
            String statusName = intent.getStringExtra("com.AllaVex.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // valueOf throws if the status string is not a LoadStatus name.
               LoadStatus status = LoadStatus.valueOf(statusName);
               switch(status) {
                  case ERROR_LOADING: {
                     break;
                  }
                  case ERROR_SAVING: {
                     break;
                  }
                  case ERROR_EXPANDING: {
                     // Signal that we're done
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

   // AudioService receiver object
   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Reacts to service broadcasts only while the service holds our playlist, so another
       * screen's playback never changes this bar.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isOurPlaylistLoaded()) {
            // We are receiving a broadcast for another playlist
            return;
         }

         if ("com.AllaVex.broadcast.STATE_CHANGED".equals(action)) {
            String stateName =
              intent.getStringExtra("com.AllaVex.extra.STATE");
            intent.getIntExtra("com.AllaVex.extra.PLAYER_TYPE", 0);
            // valueOf throws for a missing or unknown state name, so the service must send a
            // PlayerState constant name.
            switch(AudioService.PlayerState.valueOf(stateName)) {
               // Preparing already shows the pause button and zeroed progress before playback
               // begins.
               case Preparing: {
                  // Update the current playing track title
                  if (audioService != null) {
                     String nowPlaying = audioService.getNowPlayingText();
                     setTrackTitle(nowPlaying);
                  }

                  updatePlayButtons(true);
                  
                  // Hide the blinker
                  stopBlink();

                  // Reset progress bar
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  // Reset track time
                  setCurrentTime("0:00");
                  break;
               }
               // Stopped clears the title to empty unless it already shows the no-track string.
               case Stopped: {
                  // Reset progress bar and track time
                  resetProgress();
                  
                  updatePlayButtons(false);

                  // Hide the blinker
                  stopBlink();

                  // Clear the current track title
                  if (statusText != null
                      && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               }
               // updateNowPlaying re-reads the duration and title and restarts the progress ticks.
               case Playing: {
                  updateNowPlaying();
                  
                  // Turn on pause and turn off play icon
                  updatePlayButtons(true);

                  // Turn off the blinker
                  stopBlink();
                  break;
               }
               // Paused shows play and starts the blinking elapsed time.
               case Paused: {
                  // Turn on play and turn off pause image
                  updatePlayButtons(false);

                  // Show the blinker
                  startBlink();
                  break;
               }
               default: {
                  break;
               }
            }
            
            // Every state change redraws the list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.AllaVex.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates are dropped while seekBar is null, as after onStop.
            if (seekBar != null) {
               int position =
                 intent.getIntExtra("com.AllaVex.extra.SEEK_POSITION", 0);
               // Show track playing time on UI
               seekBar.setProgress(position);
               setCurrentTime(TimeFormat.format(position));
            }
         }
         else if ("com.AllaVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Update the current playing track title
            String nowPlaying = intent.getStringExtra("com.AllaVex.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no-track string. Non-empty text is replaced with an empty
            // title when the service is stopped and a status other than no-track is shown;
            // example: stopped with an error message in the title, the next text clears the title.
            if (nowPlaying == null
                || nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.no_track);
            }
            // If stopped while showing a status message, clear it
            else if (audioService != null
                && audioService.getState() == AudioService.PlayerState.Stopped
                && statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
               nowPlaying = "";
            }
            setTrackTitle(nowPlaying);
         }
         else if ("com.AllaVex.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to do when the track changes
         }
         else if ("com.AllaVex.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.AllaVex.extra.ERROR_MESSAGE");
            
            // Errors are shown in the title line; a null message leaves the title as it was.
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }
   
   // SetRingtoneService receiver object
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Both outcomes are received, and neither branch changes anything in this class.
         String action = intent.getAction();
         if ("com.AllaVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Ringtone was set
         }
         else if ("com.AllaVex.SetRingtoneService.ERROR".equals(action)) {
            // Setting the ringtone failed
         }
      }
   }

   // Cache service receiver object
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   // Synchronizes the cache status of the playlist items
   final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
      /**
       * Activity whose playlist and services the pass reads; the background thread reads its
       * fields directly.
       */
      Audio470988 activity;

      /**
       * Walks the playlist on a worker thread and brings each cached item's state in line with the
       * files on disk and with what the service is playing, returning whether anything changed;
       * each loop step checks isCancelled, so the cancel in onStop ends it early.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         boolean anyChanged = false;

         Playlist currentPlaylist = activity.playlist;
         if (currentPlaylist != null && activity.audioCacheService != null) {
            // Cached files count as present only on Wi-Fi: off Wi-Fi, pinned items are unpinned
            // and downloaded ones are reset.
            boolean onWifi = ConnectivityUtils.isWifi();
            boolean isOnline = ConnectivityUtils.isAvailable();

            if (activity.audioService != null) {
               // Find the currently playing item
               boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service plays another list, rows are matched against AudioItem.empty()
               // rather than a playing item.
               AudioItem playItem = isCurrentPlaylist
                  ? activity.audioService.getCurrentItem()
                  : AudioItem.empty();

               int count = activity.playlist.size();
               for (int i = 0; (i < count) && !isCancelled(); ++i) {
                  AudioItem testItem = activity.playlist.getItem(i);
                  if (testItem != null) {
                     String itemUri = testItem.uri;
                     boolean isCurrentTrack = testItem.matches(playItem);

                     if (activity.audioCacheService.containsKey(itemUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                        // Unpin the item if its file no longer exists
                        if (cacheItem.pinned) {
                           // Example: a pinned item while on mobile data is unpinned even if its
                           // file exists, because keeping the pin needs both Wi-Fi and the file.
                           if (!(onWifi && activity.cachedFileExists(cacheItem.filePath))) {
                              activity.audioCacheService.setPinned(itemUri, false);
                              anyChanged = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // A downloaded, unpinned item is pinned when on Wi-Fi with its file
                           // present, and set back to NONE otherwise.
                           if (onWifi && activity.cachedFileExists(cacheItem.filePath)) {
                              activity.audioCacheService.setPinned(itemUri, true);
                           }
                           else {
                              activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                           }
                           anyChanged = true;
                        }
                        // Next, by the status read from cacheItem: a queued item starts
                        // downloading when online unless it is not downloadable or is a live
                        // stream, and an item marked playing or streaming that is not the
                        // service's current track on this list becomes STOPPED.
                        CacheItem.CacheState itemStatus = cacheItem.state;

                        // Start downloading a queued item
                        if (isOnline
                            && itemStatus == CacheItem.CacheState.QUEUED) {
                           if (testItem.isDownloadable()
                               && !testItem.type.isLiveStream()) {
                              activity.audioCacheService.download(testItem.uri);
                           }
                        }
                        else if ((itemStatus == CacheItem.CacheState.PLAYING
                                  || itemStatus == CacheItem.CacheState.STREAMING)
                                 && (!isCurrentPlaylist || !isCurrentTrack)) {
                           // The item is no longer the playing one
                           activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                           anyChanged = true;
                        }
                     }

                     // Save status for the playing item
                     if (isCurrentPlaylist
                         && isCurrentTrack) {
                        // The current track's state is written from the service: STREAMING or
                        // PLAYING while playing and PAUSED when paused; a stopped service leaves
                        // the entry as it was and does not count as a change.
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                           }
                        }
                        else {
                           if (!activity.audioService.isPaused()) {
                              continue;
                           }
                           activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                        }

                        anyChanged = true;
                     }
                  }
               }
            }
            else {
               // Not using audio service; check everything in the cache
               int count = activity.playlist.size();
               // Without the service only pinned and downloaded entries are checked; queued and
               // playing states are left alone.
               for (int i = 0; (i < count) && !isCancelled(); ++i) {
                  AudioItem testItem = activity.playlist.getItem(i);
                  if (testItem != null) {
                     String itemUri = testItem.uri;
                     if (activity.audioCacheService.containsKey(itemUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                        if (cacheItem.pinned) {
                           if (onWifi && activity.cachedFileExists(cacheItem.filePath)) {
                              continue;
                           }
                           // Pinned file does not exist; cancel pinning
                           activity.audioCacheService.setPinned(itemUri, false);
                        }
                        else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (onWifi && activity.cachedFileExists(cacheItem.filePath)) {
                              activity.audioCacheService.setPinned(itemUri, true);
                           }
                           else {
                              activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                           }
                        }

                        anyChanged = true;
                     }
                  }
               }
            }
         }
         
         // Boxed because the task's result type is Object; onPostExecute unboxes it.
         return new Boolean(anyChanged);
      }
      
      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         // Runs on the main thread; the list is redrawn only when the pass changed something and
         // was not cancelled.
         Boolean anyChanged = (Boolean) result;
         if (!isCancelled()
             && anyChanged
             && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }
}
