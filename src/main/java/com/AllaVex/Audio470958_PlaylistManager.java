package com.AllaVex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background worker for LOAD, EXPAND and SAVE intents, handled one at a time on the IntentService
 * worker thread; results go out as local broadcasts, never as return values.
 */
public class Audio470958_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and read by EXPAND and SAVE, so a LOAD must succeed before either
     * has anything to work on.
     */
    private static Playlist currentPlaylist = null;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread while onHandleIntent runs on the worker, hence
     * volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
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

    @Override
    public void onDestroy()
    {
        // A loader created for saving is left alone so a write in progress is not cut short; only
        // a pending or running read is cancelled.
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

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // CANCEL is handled here, before queueing, because a queued intent would wait behind the
        // very job it is meant to stop.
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
            // The flag stays set for this instance, so any later queued LOAD or EXPAND also
            // reports as cancelled.
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String s = intent.getAction();
        if ("com.AllaVex.Audio470958.PlaylistManager.action.LOAD".equals(s))
        {
            setStatus(LoadStatus.LOADING);
            String filename = intent.getStringExtra("com.AllaVex.PlaylistManager.extra.FILENAME");
            // Default is 0x5265c00 ms, which is 86,400,000 ms, one day; createLoadIntent passes 0,
            // which disables the age check.
            long l = intent.getLongExtra("com.AllaVex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if (filename == null || "".equals(filename))
            {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, l);
            // Cancellation is checked after the load returns, so a playlist read before CANCEL
            // arrived is still discarded.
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
                    // Set before the broadcast so receivers that call getCurrentPlaylist see the
                    // new playlist.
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
                // The status name tells receivers why nothing was loaded, such as NOT_FOUND, STALE
                // or ERROR_LOADING.
                notLoaded.putExtra("com.AllaVex.PlaylistManager.extra.STATUS", status.name());
                notLoaded.putExtra("com.AllaVex.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoaded);
                return;
            }
        }
        if ("com.AllaVex.Audio470958.PlaylistManager.action.EXPAND".equals(s))
        {
            setStatus(LoadStatus.EXPANDING);
            boolean flag = false;
            Playlist source = currentPlaylist;
            if (source == null)
            {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String s2 = source.id;
            // Each id defaults to 0 when absent; getStringArray would then throw rather than
            // return an empty array.
            int i = intent.getIntExtra("com.AllaVex.PlaylistManager.extra.FILES_RES_ID", 0);
            int j = intent.getIntExtra("com.AllaVex.PlaylistManager.extra.TITLES_RES_ID", 0);
            int k = intent.getIntExtra("com.AllaVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int i1 = intent.getIntExtra("com.AllaVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String s3 = intent.getStringExtra("com.AllaVex.PlaylistManager.extra.FILENAME");
            // Saving after expansion needs both the flag and a filename that is not empty.
            if (!"".equals(s3) && intent.getBooleanExtra("com.AllaVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
            {
                flag = true;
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
                    expander = new Playlist.PlaylistBuilder(source.id, source.name);
                    if (expander != null)
                    {
                        String as[] = resources.getStringArray(i);
                        String as2[] = resources.getStringArray(j);
                        String as3[] = resources.getStringArray(k);
                        String as4[] = resources.getStringArray(i1);
                        Playlist.PlaylistBuilder playlistExpander = expander;
                        playlistExpander.title = source.title;
                        playlistExpander.subtitle = source.subtitle;
                        playlistExpander.description = source.description;
                        playlistExpander.artwork = source.artwork;
                        playlistExpander.path = source.folder;
                        expanded = playlistExpander.addTracks(as, as2, as3, as4).build();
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
            if (expander != null && expander.isCancelled())
            {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, s2);
                return;
            }
            if (expanded != null)
            {
                setStatus(LoadStatus.EXPANDED);
                // Receives the playlist before expansion, not the expanded one.
                AudioService.onPlaylistExpanded(source);
                if (expanded != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.AllaVex.Audio470958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.AllaVex.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if (flag)
                {
                    // On save, the status moves on from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING.
                    savePlaylist(expanded, s3);
                    return;
                }
            } else
            {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, s2);
            }
            return;
        }
        if ("com.AllaVex.Audio470958.PlaylistManager.action.SAVE".equals(s))
        {
            setStatus(LoadStatus.SAVING);
            // Saves whatever currentPlaylist holds; a null playlist or filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.AllaVex.PlaylistManager.extra.FILENAME"));
            return;
        }
        "com.AllaVex.Audio470958.PlaylistManager.action.CANCEL".equals(s);
    }

    /**
     * Returns null when the read fails, is cancelled, the file is missing or the data is stale;
     * the reason is left in status.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;
        if (currentLoader != null)
        {
            try
            {
                long l1 = System.currentTimeMillis();
                loader.load(this, s);
                if (loader.isFailed()) setStatus(LoadStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Age of the saved data in ms, for example now 10,000 minus timestamp 4,000
                    // gives 6,000.
                    l1 -= loader.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale, but
                    // only when a positive max age was given.
                    if (l > 0L && (l1 < 0L || l1 > l))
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
     * Reaches ERROR_SAVING on a null playlist, a null or empty filename, or a write IOException.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if (playlist != null && s != null && !"".equals(s))
        {
            setStatus(LoadStatus.SAVING);
            // Replaces the field, so onDestroy sees this loader while status is SAVING and does
            // not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, s);
                setStatus(LoadStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction("com.AllaVex.Audio470958.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved.addCategory("android.intent.category.DEFAULT");
                saved.putExtra("com.AllaVex.PlaylistManager.extra.FILENAME", s);
                broadcastManager.sendBroadcast(saved);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * Also persisted with commit(), so other components can read the status through getStatus even
     * when they hold no instance.
     */
    private void setStatus(LoadStatus loadstatus)
    {
        status = loadstatus;
        Object obj = getSharedPreferences("com.AllaVex.Audio470958.PlaylistManager", 0);
        if (obj != null)
        {
            obj = ((SharedPreferences) (obj)).edit();
            if (obj != null)
            {
                ((android.content.SharedPreferences.Editor) (obj)).putString("STATUS", loadstatus.name());
                ((android.content.SharedPreferences.Editor) (obj)).commit();
            }
        }
    }

    /**
     * Reads the persisted status, which may be left over from a previous run; UNKNOWN if none was
     * stored.
     */
    static LoadStatus getStatus(ContextWrapper contextwrapper)
    {
        Object obj1 = LoadStatus.UNKNOWN;
        SharedPreferences preferences = contextwrapper.getSharedPreferences("com.AllaVex.Audio470958.PlaylistManager", 0);
        Object obj = obj1;
        if (preferences != null)
        {
            obj = obj1;
            if (preferences.contains("STATUS"))
            {
                obj = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
            }
        }
        return ((LoadStatus) (obj));
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        LoadStatus loadStatus = getStatus(contextwrapper);
        return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        LoadStatus loadStatus = getStatus(contextwrapper);
        // EXPANDING also counts as saving, since an expansion may end by saving.
        return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent("com.AllaVex.Audio470958.PlaylistManager.action.LOAD", null, context, Audio470958_PlaylistManager.class);
        intent.putExtra("com.AllaVex.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.AllaVex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.AllaVex.Audio470958.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.AllaVex.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
        {
            intent.putExtra("com.AllaVex.PlaylistManager.extra.FILENAME", s);
        }
        if (s1 != null)
        {
            intent.putExtra("com.AllaVex.PlaylistManager.extra.PLAYLIST_ID", s1);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix()
    {
        return "com.AllaVex.Audio470958.PlaylistManager.";
    }

}
