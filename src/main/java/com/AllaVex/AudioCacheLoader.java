package com.AllaVex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map of FILENAME from the app's files folder and registers it with
 * AudioCacheService under that name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService
{
    static final String BROADCAST = "com.ExampleStudioGucciManeWakeUpInTheSky.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.ExampleStudioGucciManeWakeUpInTheSky.extra.FILENAME";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The file name is also the key the map is registered under, so the saver finds the map by
        // the same name.
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        File file = this.getFileStreamPath(filename);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered only after the whole file has been read; a read that fails
                // part way registers nothing.
                AudioCacheService.registerMap(filename, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The result is appended to the action, e.g. BROADCAST + "LOADED", so receivers filter by
        // action.
        Intent broadcastIntent = new Intent(BROADCAST + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All incoming extras are copied so receivers can tell which request this answers.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
