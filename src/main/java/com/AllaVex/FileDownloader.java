package com.AllaVex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, for AudioCacheService. Every
 * broadcast carries the extras of its request (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY, AUTOPLAY_INTENT, ...). The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService
{
    /**
     * Receivers match actions and extras built from these prefixes, so they must use the same
     * strings.
     */
    static final String ACTION_CANCEL = "com.ExampleStudioGucciManeWakeUpInTheSky.FileDownloader.action.CANCEL";
    static final String BROADCAST = "com.ExampleStudioGucciManeWakeUpInTheSky.FileDownloader.broadcast.";
    static final String EXTRA = "com.ExampleStudioGucciManeWakeUpInTheSky.extra.";

    /** {@code cancelled} holds the URIs a CANCEL has come for and not yet been handled. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is noted at once, so a running or queued download of the URI stops at its
        // next read; the cancel intent itself is queued after it and then clears the note.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The set holds one note per URI: a second cancel of the same URI adds nothing, and
            // the first cancel intent handled clears it.
            this.cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The superclass call queues the intent for onHandleIntent, cancels included.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Cleared only after every request queued before this cancel is done, so a later
            // download of the same URI runs.
            this.cancelled.remove(fromUri);
            return;
        }
        // A download queued before its cancel arrived is skipped with CANCELLED, without
        // connecting.
        if (this.cancelled.contains(fromUri)) {
            this.broadcastManager.sendBroadcast(this.result("CANCELLED", intent));
            return;
        }
        // DOWNLOADING goes out before connecting, so it precedes the final ERROR, CANCELLED or
        // DOWNLOADED broadcast.
        this.broadcastManager.sendBroadcast(this.result("DOWNLOADING", intent));

        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // The data goes to a ".part" file that is renamed when complete, so a file at TO_PATH
        // is always a whole download.
        File partFile = new File(toPath + ".part");
        String result;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            // A status other than 200 or a refused MIME type gives ERROR without reading the body.
            if ((connection.getResponseCode() != HttpURLConnection.HTTP_OK)||
                    !this.isAcceptable(connection.getContentType(), intent)) {
                result = "ERROR";
            } else if (this.copy(connection, partFile, intent)) {
                result = "CANCELLED";
            } else {
                // A failed rename reports ERROR; the .part file is removed below either way.
                result = partFile.renameTo(new File(toPath)) ? "DOWNLOADED" : "ERROR";
            }
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            if (connection != null) connection.disconnect();
        }
        // Runs for every outcome; after a rename no .part file is left, so this only removes
        // partial data.
        partFile.delete();
        this.broadcastManager.sendBroadcast(this.result(result, intent));
    }

    /** Returns false when the MIME type of the content type is one of UNACCEPTABLE_MIME_TYPES. */
    private boolean isAcceptable(String contentType, Intent intent)
    {
        ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        // A response without Content-Type, or a request without a refused list, is accepted.
        if ((contentType == null)||(refused == null)) return true;
        // Parameters are dropped and case is ignored: "Audio/MPEG; charset=x" matches
        // "audio/mpeg".
        String mimeType = contentType.split(";")[0].trim();
        for (String type : refused) {
            if (type.equalsIgnoreCase(mimeType)) return false;
        }
        return true;
    }

    /** Copies the response body to the file, broadcasting PROGRESS at most twice a second.
     *  Returns true when a CANCEL for the URI stopped it. */
    private boolean copy(HttpURLConnection connection, File file, Intent intent) throws IOException
    {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // getContentLength is -1 when the length is unknown or above the int range; TOTAL_BYTES
        // then carries -1.
        long totalBytes = connection.getContentLength();
        long receivedBytes = 0;
        // Starting at 0 makes the first chunk broadcast PROGRESS at once.
        long progressTime = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // The cancel is checked only after a read returns, so a read that blocks holds it
                // off until data, end or an error arrives.
                if (this.cancelled.contains(fromUri)) return true;
                out.write(buffer, 0, count);
                receivedBytes += count;
                long now = System.currentTimeMillis();
                if (now - progressTime >= 500) {
                    progressTime = now;
                    Intent progressIntent = this.result("PROGRESS", intent);
                    progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", receivedBytes);
                    progressIntent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                    this.broadcastManager.sendBroadcast(progressIntent);
                }
            }
        } finally {
            out.close();
            in.close();
        }
        return false;
    }

    private Intent result(String name, Intent request)
    {
        // The action is BROADCAST plus the result name, e.g. BROADCAST + "PROGRESS".
        Intent broadcastIntent = new Intent(BROADCAST + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied so receivers can tell which request the broadcast belongs
        // to by FROM_URI.
        broadcastIntent.putExtras(request);
        return broadcastIntent;
    }
}
