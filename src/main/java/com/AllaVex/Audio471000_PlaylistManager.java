/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a local broadcast. onHandleIntent picks the branch from the intent
 * action. Loading goes through loadPlaylist, expanding rebuilds the current playlist from four
 * string-array resources, and saving goes through savePlaylist. The static currentPlaylist is
 * shared by these steps: a successful load or expansion replaces it, and the expand and save
 * branches read it. Each step records a LoadStatus through setStatus, which also writes it to
 * shared preferences so the static helpers can read the last state from any context, while cancel
 * intents are handled early on the main thread in onStartCommand.
 */
package com.AllaVex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the results through local broadcasts.
 */
public class Audio471000_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance; broadcastPlaylistLoaded sets it after a
     * load, the expand branch replaces it with the expanded result, and other classes reach it
     * through the two accessors below.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled = false;

    /**
     * The loader and builder in use, volatile because onStartCommand and onDestroy cancel them
     * from the main thread while the worker thread runs them; store is reused for both loading and
     * saving.
     */
    private volatile Playlist.PlaylistLoader store = null;
    private volatile Playlist.PlaylistBuilder  expander = null;
    /**
     * In-memory copy of the last status; error and not-loaded broadcasts send its name, and
     * onDestroy reads it to decide whether the loader may be cancelled.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public Audio471000_PlaylistManager() {
        super("Audio471000_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlistToSet){
        currentPlaylist = playlistToSet;
    }
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Gets the singleton instance of LocalBroadcastManager.
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // While saving, store holds the loader created by savePlaylist, and it is not marked
        // cancelled, so a save in progress can finish when the service is destroyed.
        if (status != LoadStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Handles cancel requests right away, before the intent is queued for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        // Check for stop request
        if (intent != null) {
            action =intent.getAction();
            // This runs on the main thread before the intent is queued, so it can interrupt the
            // job that is currently running on the worker thread; the cancel intent is still
            // passed to super and reaches onHandleIntent, which does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null)
                    store.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started
     * the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcastIntent;
            Resources r;

            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String dataFile = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age defaults to one day; a value of zero or less
                // turns off the staleness check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name reports ERROR_LOADING without creating a loader.
                if (dataFile == null || "".equals(dataFile)){
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(dataFile, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(dataFile, maxAgeMillisecs);

                    // The cancel flags are checked after loadPlaylist returns, because a cancel
                    // can arrive while the load blocks; a cancelled load is reported as
                    // CANCELLED_LOADING even if a playlist was produced.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(dataFile, null);
                    } else {
                        if (newPlaylist != null) {
                            broadcastPlaylistLoaded(newPlaylist, dataFile);
                        } else {
                            // A null result without cancellation carries the status loadPlaylist
                            // left behind, such as NOT_FOUND, STALE or ERROR_LOADING, so receivers
                            // can tell these cases apart.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, dataFile);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expansion starts from the current playlist, so it needs an earlier successful
                // load or a call to setCurrentPlaylist.
                if (currentPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs both the flag and a file name other than the empty
                // string; savePlaylist also rejects a null name.
                final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null && (r = getResources()) != null
                        && (expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name)) != null) {
                    // The builder was stored in the field by the condition above, so a cancel from
                    // the main thread can reach it while addTracks and build run; the four arrays
                    // come from the resource IDs passed in the intent and are handed over
                    // together.
                    String[] files = r.getStringArray(filesResId);
                    String[] titles = r.getStringArray(titlesResId);
                    String[] descr = r.getStringArray(descrResId);
                    String[] trackType = r.getStringArray(trackTypeResId);
                    // Copy the remaining attributes of the current playlist into the builder
                    expander.description = currentPlaylist.description;
                    expander.author = currentPlaylist.author;
                    expander.album = currentPlaylist.album;
                    expander.category = currentPlaylist.category;
                    expander.path = currentPlaylist.folder;
                    newPlaylist = expander.addTracks(files, titles, descr, trackType).build();
                }
                // A cancelled builder is reported as CANCELLED_EXPANDING before any result it
                // built is looked at.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (newPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService receives the playlist that was expanded, before currentPlaylist
                    // is swapped for the new one a few lines below.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (newPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread right after the expanded broadcast,
                    // so the status moves from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; a null playlist or an empty
                // name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand()
            }
        }
    }

    /**
     * Loads a playlist from a file with Playlist.PlaylistLoader.
     * Returns null if the file is missing, stale, unreadable or the loading was cancelled.
     */
    private Playlist loadPlaylist(String dataFile, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        long now;
        //== Load the playlist ============================
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before load, so the time spent reading the file does not count
                // toward the playlist's age.
                now = System.currentTimeMillis();
                store.load(this, dataFile);
                // A failed load sets ERROR_LOADING and returns null; a cancelled load leaves the
                // status at LOADING and returns null, and onHandleIntent then reports it as
                // cancelled.
                if (store.isFailed()) setStatus(LoadStatus.ERROR_LOADING);
                if (!store.isCancelled() && !store.isFailed()) {
                    // For example, now 100000 and timestamp 40000 give an age of 60000 ms, fresh
                    // under the one-day default; a negative age means a timestamp in the future
                    // and counts as stale, and a maximum of 0 accepts any age.
                    long playlistAge = now - store.timestamp;

                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        // Only a fresh playlist is built and passed to AudioService;
                        // currentPlaylist is set later, in broadcastPlaylistLoaded.
                        newPlaylist = store.createPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before IOException because it is a subclass; a
                // missing file is reported as NOT_FOUND rather than as a load error.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Saves a playlist to a file with Playlist.PlaylistLoader and broadcasts the result.
     */
    private void savePlaylist(Playlist thePlaylist, String fileName) {
        if (thePlaylist == null || fileName == null || "".equals(fileName)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // This replaces store, so after a save the field holds the saving loader, which
            // onDestroy leaves alone while the status is SAVING.
            store = new Playlist.PlaylistLoader(thePlaylist);
            if (store == null) return;
            try {

                store.save(this, fileName);
                // On success SAVED is recorded and the file name is broadcast; an IOException is
                // logged and reported as ERROR_SAVING.
                setStatus(LoadStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Records the attribute value and synchronizes it with the shared preferences.
     */
    private void setStatus(LoadStatus status) {
        final String status_STATUS = "STATUS";
        this.status = status;
        // The status is kept both in the field and in preferences, so static callers without a
        // reference to the running service can read it.
        SharedPreferences playlistManagerPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (playlistManagerPreferences != null) {
            SharedPreferences.Editor playlistManagerEditor = playlistManagerPreferences.edit();
            if (playlistManagerEditor != null) {
                playlistManagerEditor.putString(status_STATUS, status.name());
                // commit writes synchronously, so the new value is stored before the broadcast
                // that usually follows a status change.
                playlistManagerEditor.commit();
            }
        }
    }

    /**
     * Fetches the last status recorded by setStatus() from the shared preferences.
     *
     * @return LoadStatus
     */
    static LoadStatus getStatus(ContextWrapper whichService) {
        final String status_STATUS = "STATUS";
        // UNKNOWN is returned when no status has been stored yet.
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences playlistManagerPreferences = whichService
                .getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (playlistManagerPreferences != null
                && playlistManagerPreferences.contains(status_STATUS)) {
            String statusName = playlistManagerPreferences
                    .getString(status_STATUS,
                            LoadStatus.UNKNOWN.name());
            result = LoadStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * This and the next two helpers read the stored status, not the instance field, so they work
     * from any context.
     */
    static boolean isExpanding(ContextWrapper whichService) {
        boolean result = false;
        result = (getStatus(whichService) == LoadStatus.EXPANDING);
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper whichService) {
        boolean result = false;
        LoadStatus currentStatus = getStatus(whichService);
        result = (currentStatus == LoadStatus.LOADING)
                || (currentStatus == LoadStatus.EXPANDING);
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper whichService) {
        boolean result = false;
        LoadStatus currentStatus = getStatus(whichService);
        result = (currentStatus == LoadStatus.SAVING)
                || (currentStatus == LoadStatus.EXPANDING);
        return result;
    }

    /**
     * The maximum age is set to 0L, so loads started this way skip the staleness check and accept
     * a file of any age.
     */
    static Intent createLoadIntent(Context parent, String dataFilename) {
        Intent result;
        result = new Intent(ACTION_LOAD, null, parent, Audio471000_PlaylistManager.class);
        //Data file parameter
        result.putExtra(EXTRA_FILENAME, dataFilename);
        //Cache configuration parameter
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Broadcasts an error with current status, and optionally with a file name and a playlist ID.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Each error carries the current status name, which tells receivers whether the input was
        // missing, the work was cancelled or a step failed; the file name and ID are added only
        // when they are not null.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a playlist after it was loaded successfully.
     */
    private void broadcastPlaylistLoaded(Playlist newPlaylist, String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before the broadcast is sent, so a receiver that calls
        // getCurrentPlaylist finds the new playlist.
        currentPlaylist = newPlaylist;
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private static final String SHARED_PREFERENCES_NAME =
            "com.ExampleStudioGucciManeWakeUpInTheSky.Audio471000.PlaylistManager";

    // Various action names
    private static final String ACTION_PREFIX =
            "com.AllaVex.Audio471000.PlaylistManager.";
    /**
     * The request actions are private, so outside this class a load intent is made through
     * createLoadIntent, while the broadcast actions below are visible to receivers in the package.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Various broadcast action names
    static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Defines various name of extra data in an intent
    private static final String EXTRA_PREFIX =
            "com.AllaVex.PlaylistManager.extra.";
    /**
     * The extras use their own prefix, which differs from the action prefix.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Returns the prefix shared by both the request and the broadcast action names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
