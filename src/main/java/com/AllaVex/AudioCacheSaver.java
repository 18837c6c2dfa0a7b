package com.AllaVex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * files folder, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    static final String BROADCAST = "com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheSaver.broadcast.";
    static final String EXTRA_FILENAME = "com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILENAME";
    /**
     * This differs from AudioService (1) and AudioCacheUpdater (3), so the notifications do not
     * replace one another.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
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
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only a map registered with AudioCacheService is written; with none, the result is ERROR
        // and no file is touched.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // The whole file is overwritten with the map as it is at this moment.
                map.write(this.getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                // result stays ERROR
            }
        }
        Intent broadcastIntent = new Intent(BROADCAST + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader, only FILENAME is passed on, not the other incoming extras.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
