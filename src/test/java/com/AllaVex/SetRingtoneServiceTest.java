/*
 * Exercises SetRingtoneService directly, without a screen. setAsSound starts it with an AudioItem,
 * the asset folder and a RingtoneManager type, runs it on the test thread, then idles the main
 * looper so the service's RINGTONE_SET or ERROR broadcast reaches a receiver that records each
 * action. Results are read back through RingtoneManager's default URI for the type, resolved via
 * MediaStore to the file on disk.
 */
package com.AllaVex;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Passed as the asset folder with every request.
     */
    private static final String FOLDER = "Audio470952/playlist_900202_245788_470952";

    private Application app;
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void setUp()
    {
        // The receiver is registered before each test starts the service, so its first broadcast
        // is recorded.
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.AllaVex.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.AllaVex.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service the way the screens' setAsSound does. */
    private void setAsSound(AudioItem item, int type)
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.AllaVex.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.AllaVex.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.AllaVex.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service synchronously on the test thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Delivers the broadcasts LocalBroadcastManager queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file behind the default sound of the type, as the MediaStore lists it. */
    private File defaultSoundFile(int type)
    {
        // The default URI points at a MediaStore row; its DATA column holds the file path.
        Cursor cursor = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        return file;
    }

    @Test
    public void remoteFileIsDownloadedAndBecomesDefaultNotification() throws IOException
    {
        // Four bytes, so a downloaded file of length 4 shows the whole body was written.
        final byte[] body = new byte[]{1, 2, 3, 4};
        // Port 0 picks a free port, read back into the URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/bell.ogg", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/bell.ogg";
            // A FILE track given by an http URL is fetched from the server.
            setAsSound(new AudioItem(url, "Bell", null, AudioItem.TrackType.FILE), RingtoneManager.TYPE_NOTIFICATION);
        }
        finally
        {
            // The service has already finished, so the server can stop before the assertions.
            server.stop(0);
        }

        // The notification default now points at a file holding exactly the served body.
        assertEquals(body.length, defaultSoundFile(RingtoneManager.TYPE_NOTIFICATION).length());
        assertEquals("com.AllaVex.SetRingtoneService.RINGTONE_SET", broadcasts.get(0));
    }

    @Test
    public void missingAssetBroadcastsError()
    {
        // An ASSET track whose name is not in the folder.
        setAsSound(new AudioItem("missing.ogg", "Missing", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);

        // No default alarm was set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // The failure is reported as the first broadcast.
        assertEquals("com.AllaVex.SetRingtoneService.ERROR", broadcasts.get(0));
    }
}
