/*
 * Keeps an in-memory cache map of audio items keyed by source URI, and starts downloads, saves and
 * loads by launching other services whose results come back as local broadcasts. Requests arrive
 * through onStartCommand or through direct calls from bound clients, and lead to startDownload,
 * startSaving, startLoading, ensureLoaded or deleteCache. Four inner receivers, registered in
 * onCreate, take the results, update item states in the current map, settle pendingDownloads and
 * activeDownloads, and rebroadcast AudioCache events. The static audioCacheMaps registry keeps
 * maps by filename across file switches. A save is due when changedTime is later than savedTime,
 * and the foreground notification stays up while activeDownloads is above zero.
 */
package com.AllaVex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started and as a bound service. As a CacheRefreshTask it takes progress and
 * status updates by key and passes them to whichever map is current.
 */
public class AudioCacheService
        extends Service
        implements CacheRefreshTask
{
    /**
     * Sets up shared helpers, the notification channel, the current map's listener and the four
     * local receivers. Each receiver is registered only while its field is null, and onDestroy
     * unregisters it and sets the field back to null, so a receiver is never registered twice on
     * one instance.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // ConnectivityUtils is handed this context here, before onStartCommand or any bound call
        // can reach startDownload or deleteCache, which both ask ConnectivityUtils.isAvailable.
        ConnectivityUtils.setContext(this);

        // Every registerReceiver and sendBroadcast in this class goes through this instance, so it
        // must be set before the receivers below are registered.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Get the notification manager
        this.notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Configure the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance lets progress updates show without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            CharSequence name = this.getString(R.string.audio_manager_notification_channel);
            // The id "audio_cache" must match the channel id passed to NotificationCompat.Builder
            // in getNotificationBuilder, or notifications built there on API 26 and later have no
            // channel to post to.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            // Hidden on the lock screen, with no badge, lights or vibration, so frequent progress
            // updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // onCreate runs once per service instance; creating a channel whose id already exists
            // does not add a second channel.
            this.notificationManager.createNotificationChannel(channel);
        }

        // Setup the map

        if ((this.cache == null)||(this.cache == AudioCacheMap.EMPTY)) this.cache = new AudioCacheMap(this.deleteCallback);

        // The map created by the field initializer gets no status listener, because saveListener
        // is declared after cache and is still null when cache is built. Without this line, state
        // changes in the map would never move changedTime, and hasChanged would stay false.
        this.cache.statusListener = this.saveListener;

        // Register the file downloader receiver
        if (this.downloaderReceiver == null) {
            // Downloader results: progress, completion, cancellation and errors, all handled by
            // FileDownloaderReceiver.
            IntentFilter intentFilter =
                    new IntentFilter("com.ExampleStudioGucciManeWakeUpInTheSky.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ExampleStudioGucciManeWakeUpInTheSky.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ExampleStudioGucciManeWakeUpInTheSky.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ExampleStudioGucciManeWakeUpInTheSky.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ExampleStudioGucciManeWakeUpInTheSky.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }

        // Register the saver receiver
        if (this.saverReceiver == null) {
            // Saver results: SAVED, CANCELLED and ERROR, handled by AudioCacheSaverReceiver.
            IntentFilter intentFilter =
                    new IntentFilter("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // An empty savingFile means no save is in flight, so the next startSaving for any
                // non-empty name goes ahead.
                this.savingFile = "";
            }
        }

        // Register the loader receiver
        if (this.loaderReceiver == null) {
            // Loader results, including FILE_NOT_FOUND, handled by AudioCacheLoaderReceiver.
            IntentFilter intentFilter =
                    new IntentFilter("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // An empty loadingFile means no load is in flight, so startLoading accepts any
                // non-empty name.
                this.loadingFile = "";
            }
        }

        // Register the updater receiver
        if (this.updaterReceiver == null) {
            // Updater results, for downloads that were written into a map other than the current
            // one.
            IntentFilter intentFilter =
                    new IntentFilter("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        }
    }

    /**
     * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE use the FILENAME extra, or
     * currentFile when that extra is missing or empty. When both are empty, startSaving and
     * startLoading ignore the empty name. START and SET_ITEM do nothing here beyond starting the
     * service. DOWNLOAD and DELETE pass their FROM_URI extra to startDownload and deleteCache.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCache.action.START")) {
            // No-op
        }
        else if (action.equals("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILENAME");
            if (((filename == null)||(filename.length() == 0))&&
                    ((this.currentFile != null)&&(this.currentFile.length() > 0))) {
                filename = this.currentFile;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always starts a save. With
            // the extra set, the save runs only when changedTime is later than savedTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.ONLY_IF_CHANGED",false);
            if ((!onlyIfChanged)||(this.hasChanged())) this.saveFile(filename);
        }
        else if (action.equals("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILENAME");
            if (((filename == null)||(filename.length() == 0))&&
                    ((this.currentFile != null)&&(this.currentFile.length() > 0))) {
                filename = this.currentFile;
            }
            // startLoading drops the request when that filename is already the one loading.
            this.startLoading(filename);
        }
        else if (action.equals("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.AllaVex.AudioCache.action.DOWNLOAD")) {
            // Senders must use these exact extra keys: FROM_URI, AUTOPLAY and AUTOPLAY_INTENT use
            // the shorter package prefix here, while OVERWRITE uses the same prefix as the other
            // actions.
            String fromUri = intent.getStringExtra("com.AllaVex.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.AllaVex.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.AllaVex.extra.AUTOPLAY_INTENT");
            // Goes through the same checks as a bound client's call, so a DOWNLOAD for a URI
            // already pending returns at once without raising the counter.
            this.startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.AllaVex.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.AllaVex.extra.FROM_URI");
            this.deleteCache(fromUri);
        }

        // Don't let the system restart this service
        return START_NOT_STICKY;
    }

    /**
     * Each bind returns a new ServiceBinder built around this instance, so bound clients call the
     * public methods on the same object that the started commands use.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again after
     * every client has unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Return true to indicate that onRebind should be used
        return true;
    }

    /**
     * Receivers are unregistered first, then a save is started if the map changed, then the map is
     * detached. Results of that final save reach no receiver here, because saverReceiver is
     * already gone. The save has to start before cache is set to null, because startSaving reads
     * this.cache. startSaving also registers the map by filename, so the saver can still find it.
     */
    @Override
    public void onDestroy()
    {
        // Unregister the file downloader receiver
        if (this.downloaderReceiver != null) {
            // Setting each field to null after unregistering keeps a later onDestroy from
            // unregistering the same receiver twice.
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        // Unregister the saver receiver
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        // Unregister the loader receiver
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        // Unregister the updater receiver
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Save the map
        this.saveIfChanged();
        // The map may still be held in the static audioCacheMaps registry after this instance is
        // gone, so its listeners are cleared to stop it calling back into a destroyed service.
        if (this.cache != null) {
            // Unregister callbacks from the map
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }
        // Nullify the map object
        this.cache = null;

        super.onDestroy();
    }

    /**
     * Saves to currentFile, and does nothing while currentFile is empty, because startSaving
     * ignores empty names.
     */
    private void saveIfChanged()
    {
        if (this.hasChanged()) {
            this.startSaving(this.currentFile, this.cache);
        }
    }

    /**
     * Saves the current map under the given name whether or not it changed.
     */
    private void saveFile(String filename)
    {
        this.startSaving(filename, this.cache);
    }

    /**
     * Needs a non-empty filename and a non-null map. A name equal to savingFile is skipped, so two
     * saves of one file never overlap, but a different name starts even while another save runs
     * and takes over savingFile. The intent carries only the filename; the map itself goes into
     * the static registry under that same name.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        if ((filename != null)&&(filename.length() > 0)) {
            if ((cache != null)&&(!filename.equals(this.savingFile))) {
                Intent saveIntent = new Intent(this,AudioCacheSaver.class);
                registerMap(filename,cache);
                saveIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILENAME",filename);
                this.savingFile = filename;
                // Example: a change at time 100, this save starting at 150 and another change at
                // 170. When SAVED arrives, savedTime becomes 150, which is less than changedTime
                // 170, so hasChanged stays true and the later change is saved next time.
                this.savingTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on API 26 and later and plain
                // startService below that.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Only one load name is tracked. A request for the name already in loadingFile is dropped, and
     * any other non-empty name replaces loadingFile and starts AudioCacheLoader. Its LOADED or
     * failure broadcast is matched against loadingFile in AudioCacheLoaderReceiver.
     */
    final void startLoading(String filename)
    {
        if ((filename != null)&&(filename.length() > 0)) {
            if (!filename.equals(this.loadingFile)) {
                // This filename isn't being loaded yet
                Intent loadIntent = new Intent(this,AudioCacheLoader.class);
                loadIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILENAME",filename);
                this.loadingFile = filename;
                this.startService(loadIntent);
                // We're no longer pending
                if (filename.equals(this.pendingLoad)) this.pendingLoad = "";
            }
        }
    }

    /**
     * The registry is static, so it outlives service instances, and it is created the first time a
     * map is registered. A null map removes the key, which also keeps null values out of
     * ConcurrentHashMap, since it rejects them. Null or empty keys are ignored.
     */
    public static void registerMap(String key, AudioCacheMap map)
    {
        if ((key != null)&&(key.length() > 0)) {
            if (audioCacheMaps == null) audioCacheMaps = new ConcurrentHashMap<>();
            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(key,map);
                } else {
                    audioCacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, for a name never registered, and before anything has
     * been registered at all.
     */
    public static AudioCacheMap getMap(String key)
    {
        AudioCacheMap map = null;
        if ((key != null)&&(key.length() > 0)&&(audioCacheMaps != null)) {
            map = audioCacheMaps.get(key);
        }
        return map;
    }

    /**
     * Starts a MERGE_AND_DELETE load of another cache file. When it succeeds,
     * AudioCacheLoaderReceiver folds the current map into the map registered under that name,
     * makes that map current, deletes the old file and marks it not found. filename must not be
     * null. Nothing starts when the name is the current file or has already been flagged.
     */
    public final void ensureLoaded(String filename)
    {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = this.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (prefs != null) {
                // The flag is written by markNotFound after a merge or after a FILE_NOT_FOUND in
                // merge mode, so once a file has been merged or found missing, later calls skip
                // it.
                notFound = prefs.getBoolean("notfound_" + filename,false);
            }
            if ((!notFound)&&(!(filename).equals(this.currentFile))) {
                // Load from this filename, then merge it into the current map
                // and delete the file
                Intent loadIntent = new Intent(this,AudioCacheLoader.class);
                loadIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILENAME",filename);
                loadIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.MERGE_AND_DELETE",true);
                this.startService(loadIntent);
            }
        }
    }

    private void activateFile(String filename, boolean mergePrevious)
    {
        // A filename with no map in memory gets a new map, holding the previous map's items when
        // asked, and a load from its file is started; a known map is reused and given this
        // service's listeners.
        AudioCacheMap newCache = getMap(filename);
        if (newCache == null) {
            // This filename is unknown, start with empty map
            newCache = new AudioCacheMap(this.deleteCallback);
            // The merge has to happen before this.cache is replaced, because the outgoing map
            // cannot be reached afterwards.
            if (mergePrevious && (this.cache != null)) newCache.mergeFrom(this.cache);
            this.cache = newCache;
            newCache.statusListener = this.saveListener;
            // Registering the map lets a later switch back to this name reuse the same object
            // instead of building a new map and loading again.
            registerMap(filename,newCache);
            // When LOADED arrives for this name, activateFile runs again and takes the branch
            // below, because the map is now registered.
            this.startLoading(filename);
        } else {
            // Set saveListener and deleteCallback on retrieved cache
            newCache.deleteCallback = this.deleteCallback;
            newCache.statusListener = this.saveListener;
            // The identity check stops a map from merging into itself, which is the case when
            // LOADED arrives for the file that is already active.
            if (mergePrevious && (this.cache != null) && (newCache != this.cache)) {
                newCache.mergeFrom(this.cache);
            }
            this.cache = newCache;
        }
        // currentFile changes only after this.cache points at the map for that name.
        this.currentFile = filename;
    }

    /**
     * There are three cases once a map exists. The same name returns at once. With a non-empty
     * current file, the current map is registered and saved, and the new file is activated without
     * merging. With no current file, the new file is activated with merging, so items gathered
     * before any file was chosen carry over. Example: currentFile is "" and the map holds 3 items;
     * switchFile("a") builds a map for "a" that holds those 3 items and starts loading "a".
     * filename must not be null.
     */
    public final void switchFile(String filename)
    {
        if (filename.length() > 0) {
            if (this.cache != null) {
                // Don't load again if this is the current file
                if (filename.equals(this.currentFile)) return;
                // Keep the current map in memory and save it to its file
                if ((this.currentFile != null)&&(this.currentFile.length() > 0)) {
                    registerMap(this.currentFile,this.cache);
                    this.saveFile(this.currentFile);
                } else {
                    this.activateFile(filename,true);
                    return;
                }
            }
            // Also reached when there is no map at all, for example after onDestroy, in which case
            // there is nothing to merge.
            this.activateFile(filename,false);
        }
    }

    /**
     * Both timestamps start at 0 and are in milliseconds, so a fresh service reports no change
     * until saveListener or a loader result stamps changedTime. Equal values count as saved.
     */
    private boolean hasChanged()
    {
        return (this.changedTime > this.savedTime);
    }

    /**
     * The set is created on first use and set back to null by the receivers once it empties, so
     * every reader checks for null. Adding a key that is already there has no effect.
     */
    private void addPendingDownload(String key)
    {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key)
    {
        return (this.pendingDownloads != null)&&
                (key != null)&&
                this.pendingDownloads.contains(key);
    }

    /**
     * One builder is created and reused. Each build takes whatever content text and progress were
     * last set, so callers set them just before calling build. Ongoing, only-alert-once and no
     * timestamp keep repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (this.notificationBuilder == null) {
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this.getApplicationContext(),"audio_cache");
            builder.setContentTitle(this.getString(R.string.status_downloading));
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            builder.setSmallIcon(android.R.drawable.stat_sys_download);
            builder.setTicker("");
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(true);
            builder.setShowWhen(false);
            this.notificationBuilder = builder;
        }
        return this.notificationBuilder;
    }

    /**
     * Shorthand for a download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri)
    {
        return this.startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its file is already on disk, or when a
     * download has been queued. Returns false when there is no map, the URI is null or empty, or
     * there is no connectivity. activeDownloads goes up before startForeground and is taken back
     * on the two paths that launch nothing, so only a launched download leaves the count raised.
     */
    public final boolean startDownload(String fromUri,
            boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Returning before the counter goes up means a repeated request does not count the same
        // download twice.
        if (this.isPendingDownload(fromUri)) {
            // Already downloading
            return true;
        }

        // Get the notification builder
        NotificationCompat.Builder builder = this.getNotificationBuilder();
        // Build notification
        Notification notification = builder.setContentText("").build();

        // Increase the active downloads counter
        this.activeDownloads++;
        // Notify
        this.startForeground(R.id.audio_download_notification,notification);

        // Past this point the notification is already in the foreground, so each exit must either
        // launch a download or undo the increment.
        if ((this.cache != null)&&(fromUri != null)&&(fromUri.length() > 0)) {
            // Check the cache if the file hasn't already been downloaded
            if ((!overwrite)&&(this.cache.hasFile(fromUri))) {
                // hasFile only means the map has an entry for the URI. When the file is missing
                // from disk, the code falls through to a fresh download.
                String filePath = this.cache.getFilePath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    // File already exists and overwrite is not set
                    this.cache.setState(fromUri,CacheItem.CacheState.READY);
                    // Broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FROM_URI",fromUri);
                    broadcastIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.TO_PATH",filePath);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    // Undoes the increment made above. With no other download active,
                    // stopForeground(true) also removes the notification.
                    this.activeDownloads--;
                    if (this.activeDownloads <= 0) {
                        this.activeDownloads = 0;
                        this.stopForeground(true);
                    }
                    return true;
                }
            }
            // Without connectivity, nothing is queued and control drops to the failure tail below.
            if (ConnectivityUtils.isAvailable()) {
                // Queue the download and start the downloader
                this.cache.setState(fromUri,CacheItem.CacheState.QUEUED);

                // Create the downloads directory
                File downloadsDir = new File(this.cache.getDirectory());
                // mkdirs returns false when the directory already exists, so its result is not
                // used to decide anything.
                downloadsDir.mkdirs();

                // Create the file path
                String path = this.cache.createFilePath(fromUri);

                // Set path and start downloading
                this.cache.setPath(fromUri,path);
                // The path is stored in the map before the intent is built, because TO_PATH reads
                // it back through getFilePath.
                Intent downloadIntent = new Intent(this,FileDownloader.class);
                downloadIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FROM_URI",fromUri);
                downloadIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.TO_PATH",this.cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.ACCEPT_HEADER","audio/*");
                downloadIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.AUTOPLAY",autoplay);
                // This tags the download with the map that was current when it started.
                // FileDownloaderReceiver compares the tag with currentFile to decide whether the
                // result belongs to the active map or has to go to AudioCacheUpdater.
                downloadIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.AUDIO_CACHE_FILENAME",this.currentFile);
                downloadIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.TIMESTAMP",System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.AUTOPLAY_INTENT",autoplayIntent);
                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the on-disk check above runs.
                downloadIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.OVERWRITE",false);
                // Make sure we're not saving HTML
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Along with the audio Accept header, this lists text/html as a type the
                // downloader should not store.
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.ExampleStudioGucciManeWakeUpInTheSky.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);
                // Start downloader
                this.startService(downloadIntent);
                // The URI joins pendingDownloads only once a download is really launched.
                // Receivers use that set to decide whether a result should lower activeDownloads.
                this.addPendingDownload(fromUri);
                return true;
            }
        }
        // Nothing's happening, assume something went wrong
        this.activeDownloads--;
        // Clamped at zero, so a count that has already been settled elsewhere cannot go negative.
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.stopForeground(true);
        }
        return false;
    }

    /**
     * Acts only while the item is QUEUED or DOWNLOADING. The downloader's CANCELLED broadcast then
     * reaches FileDownloaderReceiver, which clears the pending entry and lowers the counter. The
     * intent carries the same filename tag as the download intent.
     */
    public final void cancelDownload(String fromUri)
    {
        if ((this.cache != null)&&(fromUri != null)&&(fromUri.length() > 0)) {
            CacheItem.CacheState state = this.cache.getState(fromUri);
            if ((state == CacheItem.CacheState.QUEUED)||
                    (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.ExampleStudioGucciManeWakeUpInTheSky.FileDownloader.action.CANCEL",
                        null,this.getApplicationContext(),FileDownloader.class);
                cancelIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FROM_URI",fromUri);
                cancelIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.TIMESTAMP",System.currentTimeMillis());
                cancelIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.AUDIO_CACHE_FILENAME",this.currentFile);
                this.startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once the map has an entry for the URI and connectivity is available, even when
     * the stored path is empty. The result of the file deletion arrives later in the callback.
     * When the file is already gone from disk, the item is simply unpinned and set to READY, and
     * no DELETED broadcast is sent.
     */
    public final boolean deleteCache(final String fromUri)
    {
        if ((this.cache != null)
                &&(fromUri != null)&&(fromUri.length() > 0)
                &&ConnectivityUtils.isAvailable()
                &&(this.cache.hasFile(fromUri))) {

            String path = this.cache.getFilePath(fromUri);
            if ((path != null)&&(path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean result)
                        {
                            if (result) {
                                // Success leaves the item in the same state as the missing-file
                                // branch below, then reports the URI and path.
                                cache.setPinned(fromUri,false);
                                cache.setState(fromUri,CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri,path);
                            } else {
                                // The failed path is formatted into the error text, and the URI
                                // goes in the FILE extra.
                                broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file,path));
                            }
                        }
                    });
                    fileDeleteTask.execute(path);
                } else {
                    this.cache.setPinned(fromUri,false);
                    this.cache.setState(fromUri,CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map, so callers always get an
     * item.
     */
    public final CacheItem getItem(String key)
    {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean containsKey(String fromUri)
    {
        if (this.cache != null) return this.cache.contains(fromUri);
        return false;
    }

    public final boolean hasFile(String fromUri)
    {
        if (this.cache != null) return this.cache.hasFile(fromUri);
        return false;
    }

    public final void setPinned(String key, boolean pinned)
    {
        if (this.cache != null) this.cache.setPinned(key,pinned);
    }

    /**
     * Comes from the CacheRefreshTask contract. Updates are dropped while there is no map, for
     * example after onDestroy.
     */
    @Override
    public final void setProgress(String key, int progress)
    {
        if (this.cache != null) this.cache.setProgress(key,progress);
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState state)
    {
        if (this.cache != null) this.cache.setState(key,state);
    }

    /**
     * Returns an empty string rather than null when there is no map.
     */
    public final String getFilePath(String key)
    {
        if (this.cache != null) return this.cache.getFilePath(key);
        return "";
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Called by FileDownloaderReceiver for downloads into the current map, and by
     * AudioCacheUpdaterReceiver for downloads written into another map.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FROM_URI",fromUri);
        broadcastIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.TO_PATH",toPath);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after a loaded file becomes current, or after a merge-and-delete finishes.
     */
    final void broadcastLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILENAME",filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by save and load cancellations; the filename tells listeners which file it was.
     */
    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILENAME",filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FROM_URI",fromUri);
        broadcastIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.TO_PATH",toPath);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The generic error carries an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILE","");
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * deleteCache and deleteCallback pass the item's key as file and a formatted text as message.
     */
    final void broadcastErrorMessage(String file, String message)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.ERROR_MESSAGE",message);
        broadcastIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILE",file);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes "notfound_" plus the filename as true into the private "AudioCacheService"
     * preferences, the same key that ensureLoaded reads. It is static and takes the context
     * explicitly. apply writes in the background. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null)&&(filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Shared by every instance in the process and kept after onDestroy. It is created on first use
     * by registerMap.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Package-visible, and read by the inner receivers and by saveListener when they send
     * broadcasts.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Counts launched downloads not yet settled by a downloaded, cancelled or error result, and is
     * never allowed below zero.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The name of the save in flight, or empty when there is none. Saver results for any other
     * name are ignored.
     */
    private String savingFile;
    /**
     * Stamped with the current time whenever an item's status changes and whenever a loaded or
     * merged map becomes current.
     */
    private long changedTime;
    /**
     * Set from savingTime when the matching save succeeds, never from the time of the result.
     */
    private long savedTime;
    private long savingTime;
    /**
     * Empty until switchFile or a load makes some file current; the map used before that is saved
     * nowhere.
     */
    private String currentFile = "";
    /**
     * A name waiting to load after the save in flight ends. startLoading and the receivers clear
     * it once it has been started.
     */
    private String pendingLoad = "";
    private String loadingFile;
    /**
     * Another listener that saveListener calls after its own broadcast, when one is set.
     */
    private CacheRefreshTask.StatusListener listener;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /** {@code pendingDownloads} contains the keys of the downloads that
     *  haven't finished, been cancelled or failed yet. */
    private Set<String> pendingDownloads;

    /** {@code deleteCallback} reports the result of deleting a cached file. */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        // Reports the same two outcomes as the callback in deleteCache: DELETED with the path on
        // success, an error naming the path on failure.
        @Override
        public void onDeleteResult(final String fileId, final String filePath, boolean result)
        {
            if (result) {
                broadcastDeleted(fileId,filePath);
            } else {
                broadcastErrorMessage(fileId,getString(R.string.unable_to_delete_file,filePath));
            }
        }
    };

    /**
     * Field initializers run in the order they are written, so deleteCallback is already built
     * when this map receives it. onCreate keeps this map unless it is null or the EMPTY map.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /** {@code saveListener} marks the map as changed and broadcasts status
     *  changes. */
    private CacheRefreshTask.StatusListener saveListener = new CacheRefreshTask.StatusListener()
    {
        // Each status change stamps changedTime, so the next saveIfChanged saves the map. It also
        // broadcasts the new state by its enum name, with the key in FILE.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status)
        {
            // Mark the file as having been updated
            changedTime = System.currentTimeMillis();

            // Broadcast
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.STATUS",status.name());
            broadcastIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILE",key);
            broadcastManager.sendBroadcast(broadcastIntent);

            // The extra listener is called only after the broadcast has gone out.
            if (listener != null) listener.onStatusChanged(key,status);

        }
    };

    /**
     * Handles the downloader's five actions. A result is applied when its filename tag equals
     * currentFile, or when the active map already holds the URI. A DOWNLOADED result tagged with
     * another file is also passed to AudioCacheUpdater, so the map for that file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Check whether the broadcast refers to the current file map
            String filename = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never counts as current, so such a result is applied only when the
            // active map holds the URI.
            boolean current = ((filename != null)&&(filename.equals(currentFile)));

            if ("com.ExampleStudioGucciManeWakeUpInTheSky.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FROM_URI");
                if ((fromUri != null)&&(fromUri.length() > 0)) {
                    if (current || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.TO_PATH");
                        // Set status to download
                        cache.setState(fromUri,CacheItem.CacheState.DOWNLOADING);
                        // Adding the URI again is harmless, because pendingDownloads is a set.
                        addPendingDownload(fromUri);
                        // Broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FROM_URI",fromUri);
                        broadcastIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.TO_PATH",toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.ExampleStudioGucciManeWakeUpInTheSky.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FROM_URI");
                if ((fromUri != null)&&(fromUri.length() > 0)) {
                    if (current || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.TO_PATH");
                        // Set path and status
                        cache.setPinned(fromUri,true);
                        cache.setState(fromUri,CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.AUTOPLAY",false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled autoplay target is ignored; the download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Make sure this download is pending or current
                        boolean isRelevant = (current || isPendingDownload(fromUri));
                        // Preemptively remove from pending
                        if (pendingDownloads != null) {
                            // Example: pending holds {a, b} and activeDownloads is 2. DOWNLOADED
                            // for a leaves {b} and 1, and the service stays in the foreground.
                            // DOWNLOADED for b sets pending to null and the count to 0, saves if
                            // changed and stops the foreground.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // Broadcast
                        broadcastDownloaded(fromUri,toPath);
                        // Decrement the number of downloads active
                        if (isRelevant) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // All set, deregister
                                activeDownloads = 0;
                                // The save starts before the foreground notification is dropped.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // If this is not the current file, let the updater
                    // record the download in that file's map
                    if (!current) {
                        // This also runs when the active map held the URI. In that case the
                        // pending entry is already gone, so the updater's SAVED result only
                        // broadcasts DOWNLOADED again and does not lower the counter a second
                        // time.
                        String toPath = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.TO_PATH");
                        if ((filename != null)&&!filename.isEmpty()&&
                                (fromUri != null)&&!fromUri.isEmpty()&&
                                (toPath != null)&&!toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,getApplicationContext(),AudioCacheUpdater.class);
                            // All original extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT, and AudioCacheUpdaterReceiver reads those same keys
                            // from the SAVED broadcast. KEY and PATH are then added explicitly.
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.KEY",fromUri);
                            updateIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.PATH",toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                // Returning here ends handling for this action, so no later branch is checked.
                return;
            }
            if ("com.ExampleStudioGucciManeWakeUpInTheSky.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FROM_URI");
                if ((fromUri != null)&&(fromUri.length() > 0)) {
                    if (current || cache.contains(fromUri)) {
                        // Missing byte counts default to 0.
                        long receivedBytes = intent.getLongExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.PROGRESS_BYTES",0);
                        long totalBytes = intent.getLongExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.TOTAL_BYTES",0);

                        // Show the file name of the target path
                        String toPath = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.TO_PATH");
                        String tickerText = "";
                        if (toPath != null) {
                            // The text is the last path segment after '/', or after '\' when there
                            // is no '/'. Example: "dir/song.mp3" gives "song.mp3", and a path with
                            // no separator is used whole. The update uses the same id as
                            // startForeground, so it replaces the foreground notification instead
                            // of adding one.
                            int startIndex = toPath.lastIndexOf('/');
                            if (startIndex < 0) startIndex = toPath.lastIndexOf('\\');
                            if (startIndex >= 0) {
                                tickerText = toPath.substring(startIndex + 1);
                            } else {
                                tickerText = toPath;
                            }
                        }

                        // Get the builder
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        // Notification
                        Notification notification =
                                builder
                                        .setContentText(tickerText)
                                        .setProgress((int)totalBytes,(int)receivedBytes,false)
                                        .build();
                        // Notify
                        notificationManager.notify(
                                R.id.audio_download_notification,notification);
                    }
                }
                return;
            }
            if ("com.ExampleStudioGucciManeWakeUpInTheSky.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FROM_URI");
                if ((fromUri != null)&&(fromUri.length() > 0)) {
                    if (current || cache.contains(fromUri)) {
                        // Update status
                        cache.setState(fromUri,CacheItem.CacheState.CANCELLED);
                        // Check if pending
                        if (current || isPendingDownload(fromUri)) {
                            // Preemptively remove
                            if (pendingDownloads != null) {
                                // The entry is removed and the counter lowered only for a current
                                // or pending download, so a cancellation started elsewhere does
                                // not lower activeDownloads.
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            // Decrement the number of downloads active
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // All set, deregister
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.ExampleStudioGucciManeWakeUpInTheSky.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FROM_URI");
                if ((fromUri != null)&&(fromUri.length() > 0)) {
                    if (current || cache.contains(fromUri)) {
                        // Set status to error
                        cache.setState(fromUri,CacheItem.CacheState.ERROR);
                        // Check if we got an error message
                        String errorMessage = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.ERROR_MESSAGE");
                        // A specific message is rebroadcast without a FILE extra. Otherwise the
                        // generic error is sent, with an empty FILE.
                        if ((errorMessage != null)&&(errorMessage.length() > 0)) {
                            // Send an error to the receiver
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.ERROR_MESSAGE",errorMessage);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // Send a generic error to the receiver
                            broadcastError();
                        }
                        // Check if pending
                        if (current || isPendingDownload(fromUri)) {
                            // Preemptively remove
                            if (pendingDownloads != null) {
                                // Same settling as for cancellations: only a current or pending
                                // download lowers the counter, and reaching zero saves and leaves
                                // the foreground.
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            // Decrement the number of downloads active
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // All set, deregister
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads that were written into a map other than
     * the current one. Only keys still in pendingDownloads lower activeDownloads. DOWNLOADED is
     * broadcast on SAVED whether the key was pending or not.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.KEY");
                if ((key != null)&&(key.length() > 0)) {
                    String path = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.PATH");
                    // Check if autoplay requested
                    boolean autoplay = intent.getBooleanExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.AUTOPLAY",false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A key that is not pending was either settled already by
                    // FileDownloaderReceiver, because the active map also held it, or was never
                    // started by startDownload here.
                    if (isPendingDownload(key)) {
                        // Preemptively remove from pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // Broadcast now
                        broadcastDownloaded(key, path);
                        // Decrement the number of downloads active
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // All set, deregister
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not pending, only broadcast
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast of its own and only settles the pending
                // count.
                String key = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.KEY");
                if ((key != null)&&(key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        // Preemptively remove
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // Decrement the number of downloads active
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // All set, deregister
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update likewise only settles the pending count, with no error
                // broadcast.
                String key = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.KEY");
                if ((key != null)&&(key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        // Preemptively remove
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // Decrement the number of downloads active
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // All set, deregister
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores results for any name but savingFile, so a result from a save that another name has
     * since replaced is dropped. Each of the three outcomes clears savingFile and then starts any
     * load waiting in pendingLoad.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILENAME");
                if ((filename != null)&&(filename.equals(savingFile))) {
                    // savedTime is when the confirmed save started, so changes made while it ran
                    // still count as unsaved.
                    savedTime = savingTime;

                    // Broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILENAME",filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    savingFile = "";
                    // A load waiting in pendingLoad starts only once the save in flight has ended.
                    if ((pendingLoad != null)&&(pendingLoad.length() > 0)) {
                        startLoading(pendingLoad);
                        // startLoading already clears pendingLoad when the names match; it is
                        // cleared here as well for the case where startLoading dropped the name
                        // because it was already loading.
                        pendingLoad = "";
                    }
                }
            } else if ("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILENAME");
                // A cancelled save leaves savedTime unchanged, so hasChanged still reports the
                // unsaved changes.
                if ((filename != null)&&(filename.equals(savingFile))) {
                    // Broadcast
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((pendingLoad != null)&&(pendingLoad.length() > 0)) {
                        startLoading(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILENAME");
                // A failed save also leaves savedTime unchanged, so the next saveIfChanged tries
                // again.
                if ((filename != null)&&(filename.equals(savingFile))) {
                    broadcastError();
                    savingFile = "";
                    if ((pendingLoad != null)&&(pendingLoad.length() > 0)) {
                        startLoading(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. Merge-and-delete loads come from ensureLoaded, and ordinary loads
     * are matched against loadingFile or currentFile. Failures of ordinary loads are reported and
     * clear loadingFile. Failures of merge loads are handled apart from that, and only a missing
     * file sets the not-found flag.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILENAME");

                if ((filename != null)&&(filename.length() > 0)) {
                    // Check if we just need to merge and delete the indicated file
                    if (intent.getBooleanExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.MERGE_AND_DELETE",false)) {
                        if (filename.equals(currentFile)) {
                            // Don't merge the current file into itself
                            return;
                        }

                        boolean merged = false;
                        // Example: the old file's map holds {x} and the current map holds {y}.
                        // Afterwards the old map object holds x and y, is the current map, is
                        // registered under currentFile, and its old name is removed from the
                        // registry.
                        AudioCacheMap previousCache = getMap(filename);
                        if (previousCache != null) {
                            previousCache.deleteCallback = deleteCallback;
                            previousCache.statusListener = saveListener;
                            if ((previousCache != cache)&&(cache != null)) {
                                previousCache.mergeFrom(cache);
                            }
                            cache = previousCache;
                            // When currentFile is empty, registerMap ignores the call and the
                            // merged map is current without being registered.
                            registerMap(currentFile,cache);

                            // Delete obsolete file
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback()
                                {
                                    @Override
                                    public void onResult(boolean result)
                                    {
                                    }
                                });
                                fileDeleteTask.execute(path);
                            }
                            // Flagged so ensureLoaded never asks for this file again.
                            markNotFound(AudioCacheService.this,filename);

                            // The old name is dropped from the registry, so getMap no longer
                            // returns the merged map under it.
                            if ((filename.length() > 0)&&(audioCacheMaps != null)) {
                                // And remove the map
                                audioCacheMaps.remove(filename);
                            }
                            merged = true;
                        }
                        // With no map registered under the old name, nothing is merged, no flag is
                        // set and nothing is broadcast.
                        if (merged) {
                            changedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // The current file, or the file LOAD_CACHE asked for, becomes the active map
                        if (filename.equals(currentFile) || filename.equals(loadingFile)) {
                            // Passing true folds the map being replaced into the loaded one,
                            // unless both are the same object.
                            activateFile(filename, true);
                            // We're no longer pending
                            if (filename.equals(pendingLoad)) pendingLoad = "";
                            // Stamping changedTime makes the next saveIfChanged write the merged
                            // result back.
                            changedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadingFile is cleared last, after the map is active and LOADED is
                            // sent.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILENAME");
                // Only a cancellation of the load in flight is reported.
                if ((filename != null)&&(filename.equals(loadingFile))) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILENAME");
                // A missing file in merge mode is flagged so ensureLoaded skips it from then on.
                // markNotFound ignores a null name.
                if (intent.getBooleanExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.MERGE_AND_DELETE",false)) {
                    markNotFound(AudioCacheService.this,filename);
                } else if ((filename != null)&&(filename.equals(loadingFile))) {
                    // Report a generic error for the missing file
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILENAME");
                // Errors in merge mode are not reported and set no flag, so a later ensureLoaded
                // tries that file again.
                if (!intent.getBooleanExtra("com.ExampleStudioGucciManeWakeUpInTheSky.extra.MERGE_AND_DELETE",false)) {
                    if ((filename != null)&&(filename.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
}
