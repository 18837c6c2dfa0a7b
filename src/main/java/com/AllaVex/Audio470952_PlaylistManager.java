/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a LoadStatus both
 * in a field and in private shared preferences, so the static helpers can read progress from any
 * component without a service instance. The loaded or expanded playlist is kept in a static field
 * that receivers read after a LOADED or EXPANDED broadcast. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the loader and builder the worker is using.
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

public class Audio470952_PlaylistManager
  extends IntentService
{
  /**
   * Shared between the worker and the static accessors. It is replaced before the LOADED or
   * EXPANDED broadcast goes out, so receivers calling getCurrentPlaylist see the new playlist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
   * while the worker thread uses them. savePlaylist reuses the loader field for its writer.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;
  /**
   * Set by a CANCEL intent. LOAD checks it after reading, and EXPAND checks it before building.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the value last written to preferences; error and not-loaded broadcasts send its name
   * so receivers know why a request ended.
   */
  private volatile LoadStatus status = LoadStatus.UNKNOWN;
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Reads the status persisted by setStatus, so it works from any context without a running
   * service; with nothing stored it returns UNKNOWN. The preferences name and the STATUS key must
   * match those used in setStatus.
   */
  static LoadStatus getStatus(ContextWrapper context)
  {
    LoadStatus status = LoadStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.example.audioplayer.Audio470952.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == LoadStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    LoadStatus status = getStatus(context);
    return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
  }
  
  /**
   * Expanding counts here because an EXPAND request goes on to save when SAVE_AFTER_EXPANDING is
   * set.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    LoadStatus status = getStatus(context);
    return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
  }
  
  /**
   * A max age of 0 turns off the staleness test in loadPlaylist, so a playlist loaded through this
   * intent is never reported STALE, however old its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.example.audioplayer.Audio470952.PlaylistManager.action.LOAD", null, context, Audio470952_PlaylistManager.class);
    intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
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
    // The loader is not flagged while saving, because savePlaylist holds its writer in the same
    // field.
    if ((this.status != LoadStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if ((this.builder != null) && ((this.builder.isPending()) || (this.builder.isRunning()))) {
      this.builder.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Because onStartCommand runs on the main thread, a CANCEL reaches a running load or expansion
    // at once instead of waiting behind it in the worker's queue. The intent is still passed to
    // super and queued, but onHandleIntent does nothing with it.
    if ((intent != null) && ("com.example.audioplayer.Audio470952.PlaylistManager.action.CANCEL".equals(intent.getAction())))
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
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.example.audioplayer.Audio470952.PlaylistManager.action.LOAD".equals(action))
    {
      // Stored before any check, so the static helpers report LOADING while the file is read.
      setStatus(LoadStatus.LOADING);
      String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
      // Default maximum age is one day
      long maxAgeMillisecs = intent.getLongExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      // A missing or empty filename fails at once with ERROR_LOADING and an error broadcast.
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(LoadStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      // loadPlaylist sets no status when the loader is cancelled, so this check supplies
      // CANCELLED_LOADING. The builder field may still hold a builder from an earlier EXPAND, and
      // that builder is checked as well.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.builder != null) && (this.builder.isCancelled())))
      {
        setStatus(LoadStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before sending so receivers can fetch the playlist through getCurrentPlaylist;
          // loadPlaylist has already set the status to FRESH.
          currentPlaylist = playlist;
          broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
          broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(broadcastIntent);
        }
        return;
      }
      // Reached after STALE, NOT_FOUND or ERROR_LOADING, and the status extra tells receivers
      // which one.
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", this.status.name());
      broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(broadcastIntent);
      return;
    }
    if ("com.example.audioplayer.Audio470952.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(LoadStatus.EXPANDING);
      // Expansion works on whatever the last LOAD or EXPAND left in currentPlaylist. With none, it
      // ends in ERROR_EXPANDING with no id in the broadcast.
      Playlist source = currentPlaylist;
      if (source != null)
      {
        String playlistId = source.id;
        // Each id names a string-array resource. A missing extra leaves 0, which is never a valid
        // resource id, so callers must supply all four.
        int filesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
        // A null filename passes this test, since only the empty string is excluded. savePlaylist
        // then rejects it with ERROR_SAVING after the expansion has succeeded.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist expandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(LoadStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        }
        else
        {
          Resources resources = null;
          if (source != null) {
            resources = getResources();
          }
          if (resources != null)
          {
            // Kept in the field so onStartCommand and onDestroy can cancel it while addTracks and
            // build run.
            this.builder = new Playlist.PlaylistBuilder(source.id, source.name);
            if (this.builder != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.builder.title = source.title;
              this.builder.author = source.author;
              this.builder.description = source.description;
              this.builder.artwork = source.artwork;
              this.builder.path = source.folder;
              expandedPlaylist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING even if
        // build returned a playlist.
        if ((this.builder != null) && (this.builder.isCancelled()))
        {
          setStatus(LoadStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(LoadStatus.EXPANDED);
          // AudioService receives the source playlist, before currentPlaylist is replaced below.
          AudioService.onPlaylistExpanded(source);
          if (expandedPlaylist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
          // Saving comes after the EXPANDED broadcast. The status then moves to SAVING and on to
          // SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
          {
            savePlaylist(expandedPlaylist, filename);
            return;
          }
        }
        else
        {
          setStatus(LoadStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else
      {
        setStatus(LoadStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      return;
    }
    if ("com.example.audioplayer.Audio470952.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(LoadStatus.SAVING);
      // Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.example.audioplayer.Audio470952.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancellation is handled in onStartCommand
    }
  }
  
  /**
   * Returns null on cancel, failure, staleness, a missing file or an I/O error. Each case except
   * cancel sets its own status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        // Taken before reading, so time spent loading does not add to the measured age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (this.loader.isFailed()) setStatus(LoadStatus.ERROR_LOADING);
        if ((this.loader.isCancelled()) || (this.loader.isFailed()))
        {
          playlist = null;
          return playlist;
        }
        // Example with the one-day limit of 86,400,000 ms: a timestamp 129,600,000 ms before now
        // gives STALE. A timestamp in the future gives a negative age, which is also STALE. A
        // limit of 0 or less skips both tests.
        long age = now - this.loader.timestamp;
        if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
        {
          setStatus(LoadStatus.STALE);
          playlist = null;
          return playlist;
        }
        // Only a playlist that passed the age test is built, and AudioService is told of it before
        // the caller broadcasts.
        playlist = this.loader.createPlaylist(this);
        setStatus(LoadStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // Caught before its parent IOException, so a missing file reports NOT_FOUND rather than
        // ERROR_LOADING.
        setStatus(LoadStatus.NOT_FOUND);
        return playlist;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(LoadStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(LoadStatus.SAVING);
      // Replaces the loader field with one that wraps the playlist; onDestroy skips it while the
      // status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(LoadStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached for a null playlist, a null or empty filename, or an IOException thrown by save.
    setStatus(LoadStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(LoadStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.example.audioplayer.Audio470952.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        // commit writes before returning, so the worker does not move on until the stored value is
        // in place for getStatus.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.audioplayer.Audio470952.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers learn the cause from the status extra; the filename and id extras are added only
    // when known.
    broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  public static String getActionPrefix()
  {
    // Matches the action names only; the extra keys use a prefix without the Audio470952 segment.
    return "com.example.audioplayer.Audio470952.PlaylistManager.";
  }
}
