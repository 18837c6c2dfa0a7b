package com.AllaVex;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.robolectric.Shadows.shadowOf;

/**
 * Hosts a screen as the system runs the app: the AudioService it binds is a real service, and the
 * intents it starts reach their services. Every media data source is a 10 s track.
 */
final class ScreenHost
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single instance per host, used both for binding and for every started AudioService intent.
     */
    final AudioService audioService;

    ScreenHost()
    {
        // Each test is a new run of the app: the support library keeps its LocalBroadcastManager in
        // a static, where screens of earlier tests would still get this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Every bindService to AudioService gets this instance's binder, so the screen and the
        // started intents reach the same object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    <T extends Activity> ActivityController<T> open(Class<T> screen)
    {
        // setup runs the screen up to visible. run then delivers what it started while opening.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        run();
        return controller;
    }

    /** Opens the screen as a launch that asks it to auto-play that track. */
    <T extends Activity> ActivityController<T> open(Class<T> screen, int autoPlayTrack)
    {
        ActivityController<T> controller =
                Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("AutoPlayTrack", autoPlayTrack)).setup();
        run();
        return controller;
    }

    /** Idles the main thread and hands every started intent to its service, until none is left. */
    void run()
    {
        Intent intent;
        do
        {
            // A service may post work that starts another service, so the loop alternates idling
            // and starting one intent until nothing new is started.
            ShadowLooper.idleMainLooper();
            intent = shadowOf(app).getNextStartedService();
            if(intent != null)
            {
                start(intent);
            }
        }
        while(intent != null);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent)
    {
        try
        {
            // The intent must name an existing component class. A missing class fails the test.
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if(service == AudioService.class)
            {
                // Goes to the shared instance rather than a new one, so player state carries over
                // between intents.
                audioService.onStartCommand(intent, 0, 1);
            }
            else if(IntentService.class.isAssignableFrom(service))
            {
                // Each IntentService intent gets a new instance, handled on this thread.
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
            }
            else
            {
                Robolectric.buildService((Class<android.app.Service>) service, intent).create().startCommand(0, 1);
            }
        }
        catch(ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /** The row view of the list at that position. */
    static View row(Activity screen, int position)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list is laid out on a 1080x1920 area so its rows get view holders. A position with
        // no row laid out gives null and throws.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row at that position and runs what the tap started. */
    void tap(Activity screen, int position)
    {
        row(screen, position).performClick();
        run();
    }

    /** The title the row at that position shows. */
    static String title(Activity screen, int position)
    {
        return ((TextView) row(screen, position).findViewById(R.id.row_title)).getText().toString();
    }

    /** The text of the screen's TextView with that id. */
    static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The options menu as the action bar shows it. */
    static Menu menu(Activity screen)
    {
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
    }

    /** The row's context menu as a long press builds it. */
    static ContextMenuBuilder contextMenu(Activity screen, int position)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    /** The item of that group in the row's context menu. */
    static MenuItem contextItem(Activity screen, int position, int group)
    {
        ContextMenuBuilder menu = contextMenu(screen, position);
        // If several items share the group, the last one is returned. If none do, null is
        // returned.
        MenuItem item = null;
        for(int i = 0; i < menu.size(); i++)
        {
            if(menu.getItem(i).getGroupId() == group)
            {
                item = menu.getItem(i);
            }
        }
        return item;
    }

    /**
     * A started server on 127.0.0.1:8080, where the shipped lists' remote entries point, answering
     * each path with its page (path, page, path, page, ...). The caller stops it.
     */
    static HttpServer serve(String... pathsAndPages) throws IOException
    {
        // The port is fixed at 8080, so binding throws while an earlier server on that port is
        // still running.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        // Needs an even count. An odd count throws at the last path.
        for(int i = 0; i < pathsAndPages.length; i += 2)
        {
            final byte[] body = pathsAndPages[i + 1].getBytes("UTF-8");
            // Any request method on that path gets the same 200 response with the whole page.
            server.createContext(pathsAndPages[i], exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                try(OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            });
        }
        server.start();
        return server;
    }
}
