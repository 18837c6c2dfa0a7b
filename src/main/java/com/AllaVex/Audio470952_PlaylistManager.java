package com.AllaVex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread. The
 * latest status is stored in shared preferences so other components can poll it.
 */
public class Audio470952_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the loaded playlist outlives this service instance and can be read by other
   * classes.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;
  /**
   * Set from onStartCommand on the main thread and read on the worker thread, hence volatile. It
   * is never reset while this instance lives.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile LoadStatus status = LoadStatus.UNKNOWN;
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a LoadStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static LoadStatus getStatus(ContextWrapper paramContextWrapper)
  {
    LoadStatus localLoadStatus = LoadStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.example.audioplayer.Audio470952.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localLoadStatus = LoadStatus.valueOf(localSharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
    }
    return localLoadStatus;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == LoadStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    LoadStatus localLoadStatus = getStatus(paramContextWrapper);
    return (localLoadStatus == LoadStatus.LOADING) || (localLoadStatus == LoadStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    LoadStatus localLoadStatus = getStatus(paramContextWrapper);
    return (localLoadStatus == LoadStatus.SAVING) || (localLoadStatus == LoadStatus.EXPANDING);
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    // A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
    // is accepted.
    Intent localIntent = new Intent("com.example.audioplayer.Audio470952.PlaylistManager.action.LOAD", null, paramContext, Audio470952_PlaylistManager.class);
    localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  public Audio470952_PlaylistManager()
  {
    super("Audio470952_PlaylistManager");
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is saving is not marked cancelled here, so a write in progress is left alone.
    if ((this.status != LoadStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if ((this.builder != null) && ((this.builder.isPending()) || (this.builder.isRunning()))) {
      this.builder.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Cancel is handled here because onStartCommand runs at once on the main thread, while
    // onHandleIntent would only run after the queued work ends.
    if ((paramIntent != null) && ("com.example.audioplayer.Audio470952.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (this.builder != null) {
        this.builder.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str1 = paramIntent.getAction();
    String str2;
    if ("com.example.audioplayer.Audio470952.PlaylistManager.action.LOAD".equals(str1))
    {
      setStatus(LoadStatus.LOADING);
      str2 = paramIntent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
      // Default maximum age is one day
      long l = paramIntent.getLongExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      // Null and empty file names are both rejected before any file access.
      if ((str2 == null) || ("".equals(str2)))
      {
        setStatus(LoadStatus.ERROR_LOADING);
        broadcastError(str2, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str2, l);
      // Cancellation is checked after the load returns, so a result that arrives after a cancel is
      // dropped.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.builder != null) && (this.builder.isCancelled())))
      {
        setStatus(LoadStatus.CANCELLED_LOADING);
        broadcastError(str2, null);
        return;
      }
      if (localPlaylist != null)
      {
        if (localPlaylist != null)
        {
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is replaced just before the broadcast, so receivers that read it get
          // the new playlist.
          currentPlaylist = localPlaylist;
          localIntent2.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", str2);
          localIntent2.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          this.broadcastManager.sendBroadcast(localIntent2);
        }
        return;
      }
      Intent localIntent1 = new Intent();
      localIntent1.setAction("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntent1.addCategory("android.intent.category.DEFAULT");
      // Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so receivers can tell
      // why loading failed.
      localIntent1.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", this.status.name());
      localIntent1.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", str2);
      this.broadcastManager.sendBroadcast(localIntent1);
      return;
    }
    if ("com.example.audioplayer.Audio470952.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(LoadStatus.EXPANDING);
      Playlist localPlaylist = currentPlaylist;
      if (localPlaylist != null)
      {
        String str4 = localPlaylist.id;
        // Each missing resource id defaults to 0.
        int i = paramIntent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str5 = paramIntent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
        // Saving happens only when a file name is given and the save flag is true. A null name
        // passes this test, but savePlaylist then reports ERROR_SAVING.
        boolean bool = ("".equals(str5)) || (!paramIntent.getBooleanExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? false : true;
        Playlist localPlaylist2 = null;
        if (this.cancelled)
        {
          setStatus(LoadStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist.id);
          return;
        }
        else
        {
          Resources localResources = null;
          if (localPlaylist != null) {
            localResources = getResources();
          }
          Playlist localPlaylist4 = null;
          if (localResources != null)
          {
            // Kept in a field so onStartCommand and onDestroy can cancel the build while it runs.
            this.builder = new Playlist.PlaylistBuilder(localPlaylist.id, localPlaylist.name);
            if (this.builder != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistBuilder localPlaylistBuilder = this.builder;
              localPlaylistBuilder.title = localPlaylist.title;
              localPlaylistBuilder.author = localPlaylist.author;
              localPlaylistBuilder.description = localPlaylist.description;
              localPlaylistBuilder.artwork = localPlaylist.artwork;
              localPlaylistBuilder.path = localPlaylist.folder;
              // The four arrays are passed to addTracks in this order: files, titles,
              // descriptions, track types.
              localPlaylist4 = localPlaylistBuilder.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
          localPlaylist2 = localPlaylist4;
        }
        if ((this.builder != null) && (this.builder.isCancelled()))
        {
          setStatus(LoadStatus.CANCELLED_EXPANDING);
          broadcastError(null, str4);
          return;
        }
        if (localPlaylist2 != null)
        {
          setStatus(LoadStatus.EXPANDED);
          // Called with the playlist from before expansion; the expanded playlist is only
          // published through currentPlaylist below.
          AudioService.onPlaylistExpanded(localPlaylist);
          if (localPlaylist2 != null)
          {
            Intent localIntent4 = new Intent();
            localIntent4.setAction("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent4.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist2;
            localIntent4.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
            this.broadcastManager.sendBroadcast(localIntent4);
          }
          if (bool)
          {
            savePlaylist(localPlaylist2, str5);
            return;
          }
        }
        else
        {
          setStatus(LoadStatus.ERROR_EXPANDING);
          broadcastError(null, str4);
        }
      }
      else
      {
        setStatus(LoadStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      return;
    }
    if ("com.example.audioplayer.Audio470952.PlaylistManager.action.SAVE".equals(str1))
    {
      setStatus(LoadStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.example.audioplayer.Audio470952.PlaylistManager.action.CANCEL".equals(str1))
    {
      // Cancellation is handled in onStartCommand
    }
  }
  
  /**
   * Returns null on cancel, failure, staleness, a missing file or an I/O error. Each case except
   * cancel sets its own status.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if (this.loader.isFailed()) setStatus(LoadStatus.ERROR_LOADING);
        if ((this.loader.isCancelled()) || (this.loader.isFailed()))
        {
          localPlaylist = null;
          return localPlaylist;
        }
        // Age is measured from the start of the read. Example: a 90,000,000 ms age with a max of
        // 86,400,000 ms is STALE. A negative age, meaning a timestamp in the future, is also
        // STALE.
        long l2 = l1 - this.loader.timestamp;
        if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
        {
          setStatus(LoadStatus.STALE);
          localPlaylist = null;
          return localPlaylist;
        }
        localPlaylist = this.loader.createPlaylist(this);
        setStatus(LoadStatus.FRESH);
        AudioService.onPlaylistLoaded(localPlaylist);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(LoadStatus.NOT_FOUND);
        return localPlaylist;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(LoadStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }
  
  /**
   * A null playlist or a null or empty name skips the write and goes straight to ERROR_SAVING.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(LoadStatus.SAVING);
      // Replaces the field, so from here on a cancel or onDestroy acts on the writer and not on
      // the earlier loader.
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(LoadStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(LoadStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * commit() writes synchronously, so pollers see the new status before any broadcast that
   * follows.
   */
  private void setStatus(LoadStatus paramLoadStatus)
  {
    this.status = paramLoadStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.example.audioplayer.Audio470952.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramLoadStatus.name());
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  public static String getActionPrefix()
  {
    return "com.example.audioplayer.Audio470952.PlaylistManager.";
  }
}
