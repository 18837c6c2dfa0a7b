package com.AllaVex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks without a Context argument. The application context is set by
 * AudioCacheService.onCreate; the screens call these only while they hold that service.
 */
public final class ConnectivityUtils
{
    /** {@code appContext} is the application context, also used by AudioCacheMap. */
    static Context appContext;

    private ConnectivityUtils()
    {
    }

    public static void setContext(Context context)
    {
        // Only the application context is kept, so this static field does not hold on to a screen.
        appContext = context.getApplicationContext();
    }

    /** Returns true when the active network is connected through Wi-Fi. */
    public static boolean isWifi()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null)&&info.isConnected()&&(info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /** Returns true when a network is connected. */
    public static boolean isAvailable()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null)&&info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo()
    {
        // appContext is null until setContext runs, so a call before AudioCacheService.onCreate
        // throws NullPointerException.
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
