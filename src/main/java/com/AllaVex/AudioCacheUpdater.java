package com.AllaVex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache map of
 * AUDIO_CACHE_FILENAME, a map that is not the active one, and writes that map to its file. Then
 * broadcasts SAVED or ERROR with the extras it came with (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
    static final String BROADCAST = "com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheUpdater.broadcast.";
    static final String EXTRA = "com.ExampleStudioGucciManeWakeUpInTheSky.extra.";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so every start goes to the foreground; the
        // notification goes when the service stops.
        this.startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        File file = this.getFileStreamPath(filename);
        String result = "SAVED";
        try {
            // The map in memory if AudioCacheService holds it, else the one in the file
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // A map read from the file is never registered, so only the file gets this change.
            if (map == null) map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            // The path, pinned flag and state all go on the same key, creating the item when it is
            // missing.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setPinned(key, true);
            // The state is set last so a status listener, if any, sees the path and pinned flag
            // already set.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The file is written on every request, whether the map came from AudioCacheService or
            // from the file.
            map.write(file);
        } catch (IOException e) {
            // Only IOException becomes ERROR; other exceptions escape and no broadcast is sent.
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent(BROADCAST + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All incoming extras go back, so AUTOPLAY and AUTOPLAY_INTENT reach the receiver
        // unchanged.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
