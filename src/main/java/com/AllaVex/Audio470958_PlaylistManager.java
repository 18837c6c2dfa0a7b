/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the action. LOAD reads a file through a
 * PlaylistLoader and checks its age, EXPAND builds a new playlist from four resource string arrays
 * on top of the static current playlist, and SAVE writes the current playlist. Each status change
 * goes into a volatile field and into private shared preferences, so other components can query it
 * through the static helpers. onStartCommand runs on the main thread, which lets a CANCEL intent
 * flag the in-flight loader and builder while the worker is still busy.
 */
package com.AllaVex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio470958_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance of the service and read by EXPAND and SAVE; it is replaced only
     * after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the main thread reads it in onDestroy while the worker thread writes it
     * through setStatus.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so it affects every later intent this instance
     * handles.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save; the main thread cancels it by writing its state directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Created in onCreate, so every result broadcast stays inside the app.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio470958_PlaylistManager()
    {
        super("Audio470958_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        return;
    }

    /**
     * A loader is left alone while the status is SAVING, so a save in progress is not cut off; a
     * running builder is cancelled either way.
     */
    @Override
    public void onDestroy()
    {
        if (status != LoadStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can mark the work the
     * worker is doing right now; the worker then reports CANCELLED_LOADING or CANCELLED_EXPANDING
     * instead of a result.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.AllaVex.Audio470958.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still handed to the superclass and queued, but onHandleIntent
        // matches none of its branches for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.AllaVex.Audio470958.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(LoadStatus.LOADING);
            String filename = intent.getStringExtra("com.AllaVex.PlaylistManager.extra.FILENAME");
            // Default is one day; createLoadIntent passes 0,
            // which disables the age check.
            long maxAgeMillisecs = intent.getLongExtra("com.AllaVex.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing filename produces an ERROR broadcast without a FILENAME extra, because
            // broadcastError drops null values.
            if (filename == null || "".equals(filename))
            {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loading returns, because a cancel can arrive mid-load; any cancel flag
            // wins even if a playlist was built, and that playlist is then not made current.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent loaded = new Intent();
                    loaded.setAction("com.AllaVex.Audio470958.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loaded.addCategory("android.intent.category.DEFAULT");
                    // The current playlist is set before the broadcast is sent, so receivers that
                    // call getCurrentPlaylist get the new one.
                    currentPlaylist = playlist;
                    loaded.putExtra("com.AllaVex.PlaylistManager.extra.FILENAME", filename);
                    loaded.putExtra("com.AllaVex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loaded);
                }
                return;
            } else
            {
                Intent notLoaded = new Intent();
                notLoaded.setAction("com.AllaVex.Audio470958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoaded.addCategory("android.intent.category.DEFAULT");
                // The status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
                // tells receivers why no playlist was produced.
                notLoaded.putExtra("com.AllaVex.PlaylistManager.extra.STATUS", status.name());
                notLoaded.putExtra("com.AllaVex.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoaded);
                return;
            }
        }
        if ("com.AllaVex.Audio470958.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(LoadStatus.EXPANDING);
            boolean saveAfterExpanding = false;
            // Expansion always builds on whatever playlist was last loaded or expanded.
            Playlist source = currentPlaylist;
            if (source == null)
            {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            int filesResId = intent.getIntExtra("com.AllaVex.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.AllaVex.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.AllaVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.AllaVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.AllaVex.PlaylistManager.extra.FILENAME");
            // Saving is requested only when the flag is true and the filename is not empty; a null
            // filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra("com.AllaVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
            {
                saveAfterExpanding = true;
            }
            Playlist expanded;
            if (cancelled)
            {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                expanded = null;
                return;
            } else
            if (source != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The builder keeps the source id, name, metadata and folder, and adds tracks
                    // from four parallel arrays: files, titles, descriptions and track types.
                    expander = new Playlist.PlaylistBuilder(source.id, source.name);
                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.title = source.title;
                        expander.subtitle = source.subtitle;
                        expander.description = source.description;
                        expander.artwork = source.artwork;
                        expander.path = source.folder;
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
            } else
            {
                expanded = null;
            }
            // A cancel during the build is detected through the builder's own flag rather than the
            // cancelled field.
            if (expander != null && expander.isCancelled())
            {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null)
            {
                setStatus(LoadStatus.EXPANDED);
                AudioService.onPlaylistExpanded(source);
                if (expanded != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.AllaVex.Audio470958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist replaces the current one before the broadcast, as on
                    // load.
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.AllaVex.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding)
                {
                    // Runs after the EXPANDED broadcast, so the status then moves on to SAVED or
                    // ERROR_SAVING.
                    savePlaylist(expanded, filename);
                    return;
                }
            } else
            {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.AllaVex.Audio470958.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(LoadStatus.SAVING);
            // Saves the static current playlist, which may be null; savePlaylist turns that into
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.AllaVex.PlaylistManager.extra.FILENAME"));
            return;
        }
        "com.AllaVex.Audio470958.PlaylistManager.action.CANCEL".equals(action);
    }

    /**
     * Stores the loader in the field so a cancel can reach it, and returns a playlist only when
     * loading neither failed nor was cancelled and the file is within maxAgeMillisecs; otherwise
     * it returns null with the status set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed()) setStatus(LoadStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long age = now - loader.timestamp;
                    // Example: with a one-day limit of 86,400,000 ms and a two-day-old timestamp,
                    // age 172,800,000 exceeds the limit and the result is STALE; a timestamp in
                    // the future gives a negative age, which is also STALE; a limit of 0 or less
                    // skips the check.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
                    {
                        setStatus(LoadStatus.STALE);
                    } else
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file gets its own NOT_FOUND status.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to the
     * ERROR_SAVING broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(LoadStatus.SAVING);
            // Assigned to the field while the status is SAVING, so onDestroy will not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction("com.AllaVex.Audio470958.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved.addCategory("android.intent.category.DEFAULT");
                saved.putExtra("com.AllaVex.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(saved);
                // Returns early so the error tail below runs only on failure.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus called from any component sees the new value at
     * once, and the value is still there after the service is gone.
     */
    private void setStatus(LoadStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.AllaVex.Audio470958.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus getStatus(ContextWrapper context)
    {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.AllaVex.Audio470958.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
            {
                status = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        LoadStatus loadStatus = getStatus(context);
        return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        LoadStatus loadStatus = getStatus(context);
        return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent for this service that turns off the age check.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.AllaVex.Audio470958.PlaylistManager.action.LOAD", null, context, Audio470958_PlaylistManager.class);
        intent.putExtra("com.AllaVex.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.AllaVex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Always carries the current status; FILENAME and PLAYLIST_ID are added only when they are not
     * null, so receivers must handle either one being missing.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.AllaVex.Audio470958.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.AllaVex.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.AllaVex.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.AllaVex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every action and broadcast name in this class starts with this prefix; the extra keys use a
     * different one.
     */
    public static String getActionPrefix()
    {
        return "com.AllaVex.Audio470958.PlaylistManager.";
    }

}
