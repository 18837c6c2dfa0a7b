/*
 * Robolectric tests of AudioCacheService, driven by the action intents a screen sends. An
 * HttpServer on a free loopback port serves paths: /page paths answer as HTML, all others as
 * audio, and /slow paths block until the release latch opens. A local broadcast receiver collects
 * the service's result broadcasts, and the until and await helpers poll the main looper until the
 * wanted broadcast arrives. The service hands its work to helper services it starts, and runNext
 * builds and starts the next of those so downloads, saves and loads really run. Every controller
 * built is kept so tearDown can destroy it.
 */
package com.AllaVex;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cache jobs, with AudioCacheService started by the intents a screen sends and its helper
 *  services run as the host would run them; the files come from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of the service's result broadcasts and of the save, load, filename and path names;
     * the download and delete intents use the com.AllaVex prefix instead.
     */
    private static final String EX = "com.ExampleStudioGucciManeWakeUpInTheSky.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread by the receiver as broadcasts are delivered while the looper
     * idles.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Holds /slow requests open until counted down; tearDown opens it so a blocked handler can
     * return.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Accept header of the latest request, read to check what the downloader asks for.
     */
    private String accept;

    @Before
    public void setUp() throws Exception
    {
        // "/page..." is HTML, anything else audio; "/slow..." waits for release before answering
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before the slow wait, so it is set as soon as a request arrives.
            this.accept = exchange.getRequestHeaders().getFirst("Accept");
            if (path.startsWith("/slow")) {
                try { this.release.await(); } catch (InterruptedException e) { }
            }
            // The type is chosen by path, so /page.mp3 comes back as HTML despite its audio
            // extension.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            // The body names the path, so a cached file's contents show which URL filled it.
            byte[] body = ("audio of " + path).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        this.server.start();
        IntentFilter filter = new IntentFilter();
        // Intent matching needs every category a broadcast carries to be in the filter, so the
        // default category is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(EX + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // Opens the latch first, so a handler blocked on /slow returns before the services and the
        // server shut down.
        this.release.countDown();
        for (ServiceController<?> service : this.services) service.destroy();
        this.server.stop(0);
    }

    private String url(String path)
    {
        // Port 0 in setUp lets the system pick a free port, so URLs are built from the port
        // actually bound.
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    private static Intent download(String uri)
    {
        return new Intent("com.AllaVex.AudioCache.action.DOWNLOAD").putExtra("com.AllaVex.extra.FROM_URI", uri);
    }

    private AudioCacheService start(Intent intent)
    {
        // The service gets start id 1 here; later direct onStartCommand calls use 2, 3 and 4.
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        this.services.add(controller);
        return controller.get();
    }

    /** Runs the next service that was started, as the host would. */
    private ServiceController<? extends Service> runNext() throws Exception
    {
        // Each call takes the next queued started-service intent, so successive calls run
        // different helpers; the service class is loaded from the intent's component name.
        Intent intent = shadowOf(this.app).getNextStartedService();
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        this.services.add(controller);
        return controller;
    }

    private void until(BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 1000 times with 10 ms sleeps (about 10 s), idling the main looper each time
        // so posted broadcasts are delivered; the final assertion fails the test if the condition
        // never held.
        for (int i = 0; (i < 1000)&&!condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent await(String name) throws InterruptedException
    {
        until(() -> this.broadcasts.stream().anyMatch(b -> b.getAction().endsWith(".broadcast." + name)));
        // Returns the first matching broadcast, so a second await with the same name gets that
        // earlier intent again.
        return this.broadcasts.stream().filter(b -> b.getAction().endsWith(".broadcast." + name)).findFirst().get();
    }

    private AudioCacheService downloaded(String uri) throws Exception
    {
        AudioCacheService service = start(download(uri));
        // Runs the helper the download intent started, which fetches the file; DOWNLOADED marks
        // the end.
        runNext();
        await("DOWNLOADED");
        return service;
    }

    @Test
    public void downloadPutsTheFileInTheCacheFolder() throws Exception
    {
        AudioCacheService service = downloaded(url("/song.mp3"));
        String path = await("DOWNLOADED").getStringExtra(EX + "extra.TO_PATH");
        // The cached file sits directly in audio_cache under the app's files directory.
        assertEquals(new File(this.app.getFilesDir(), "audio_cache"), new File(path).getParentFile());
        assertEquals("audio of /song.mp3", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url("/song.mp3")).state);
        // The downloader asks for any audio subtype.
        assertEquals("audio/*", this.accept);
    }

    @Test
    public void secondDownloadIsAlreadyInCache() throws Exception
    {
        AudioCacheService service = downloaded(url("/song.mp3"));
        // Sent straight to the same instance; since the file is cached, the answer is
        // ALREADY_IN_CACHE and no helper is started.
        service.onStartCommand(download(url("/song.mp3")), 0, 2);
        assertEquals(service.getFilePath(url("/song.mp3")), await("ALREADY_IN_CACHE").getStringExtra(EX + "extra.TO_PATH"));
        assertNull(shadowOf(this.app).getNextStartedService());
        // the "downloading" notification is not left up
        assertTrue(shadowOf((NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception
    {
        AudioCacheService service = downloaded(url("/song.mp3"));
        String path = service.getFilePath(url("/song.mp3"));
        service.onStartCommand(new Intent("com.AllaVex.AudioCache.action.DELETE").putExtra("com.AllaVex.extra.FROM_URI", url("/song.mp3")), 0, 2);
        assertEquals(path, await("DELETED").getStringExtra(EX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception
    {
        AudioCacheService first = downloaded(url("/song.mp3"));
        String path = first.getFilePath(url("/song.mp3"));
        // runNext then runs the saver service that this SAVE_CACHE intent starts.
        first.onStartCommand(new Intent(EX + "AudioCache.action.SAVE_CACHE").putExtra(EX + "extra.FILENAME", "audio_cache.dat"), 0, 2);
        runNext();
        await("SAVED");
        // Destroys the first service, the first controller kept, before a new service loads the
        // file.
        this.services.remove(0).destroy();
        AudioCacheService.registerMap("audio_cache.dat", null);   // only the file is left

        AudioCacheService second = start(new Intent(EX + "AudioCache.action.LOAD_CACHE").putExtra(EX + "extra.FILENAME", "audio_cache.dat"));
        runNext();
        await("LOADED");
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(url("/song.mp3")).state);
        // Items read back from the saved file are expected to be pinned.
        assertTrue(second.getItem(url("/song.mp3")).pinned);
        assertEquals(path, second.getFilePath(url("/song.mp3")));
    }

    @Test
    public void aChangeDuringASaveIsSavedAgain() throws Exception
    {
        AudioCacheService service = downloaded(url("/song.mp3"));
        service.onStartCommand(new Intent(EX + "AudioCache.action.SAVE_CACHE").putExtra(EX + "extra.FILENAME", "audio_cache.dat"), 0, 2);
        // A short pause so the save is under way before the download arrives.
        Thread.sleep(10);
        service.onStartCommand(download(url("/other.mp3")), 0, 3);   // queued while the save runs
        runNext();
        await("SAVED");
        // Clears the queue so that the next started service is the one the ONLY_IF_CHANGED save
        // starts; a saver is expected there because the download changed the cache after the first
        // save began.
        shadowOf(this.app).clearStartedServices();
        service.onStartCommand(new Intent(EX + "AudioCache.action.SAVE_CACHE").putExtra(EX + "extra.FILENAME", "audio_cache.dat")
                .putExtra(EX + "extra.ONLY_IF_CHANGED", true), 0, 4);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(this.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void switchingFileKeepsTheItemsOfTheUnnamedMap() throws Exception
    {
        AudioCacheService service = downloaded(url("/song.mp3"));
        // Switching to another file name keeps the items made before any file was named.
        service.switchFile("switched_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url("/song.mp3")).state);
    }

    @Test
    public void unreachableUrlEndsInError() throws Exception
    {
        int port;
        // Binds a free port and closes it at once, so nothing listens there and the connection
        // fails.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        AudioCacheService service = start(download("http://127.0.0.1:" + port + "/song.mp3"));
        runNext();
        await("ERROR");
        assertEquals(CacheItem.CacheState.ERROR, service.getItem("http://127.0.0.1:" + port + "/song.mp3").state);
    }

    @Test
    public void refusedMimeTypeEndsInError() throws Exception
    {
        AudioCacheService service = start(download(url("/page.mp3")));
        runNext();
        await("ERROR");
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url("/page.mp3")).state);
        // The refused response leaves no file at the item's path.
        assertFalse(new File(service.getFilePath(url("/page.mp3"))).exists());
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws Exception
    {
        String uri = url("/slow.mp3");
        AudioCacheService service = start(download(uri));
        ServiceController<? extends Service> downloader = runNext();
        // Waits for DOWNLOADING, so the request is blocked on the latch when the cancel arrives.
        until(() -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(uri);
        // The cancel starts a new intent for the downloader, and it is delivered to the same
        // running controller as start id 2 before the server is released.
        downloader.withIntent(shadowOf(this.app).getNextStartedService()).startCommand(0, 2);
        // Releasing the blocked request lets the download finish its path; the item must end
        // CANCELLED with no file left.
        this.release.countDown();
        until(() -> service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }
}
