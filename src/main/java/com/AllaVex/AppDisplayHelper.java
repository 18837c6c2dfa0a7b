package com.AllaVex;

import android.content.Context;

/** The app's display label, used as the share-text fallback. */
public final class AppDisplayHelper {

    private AppDisplayHelper() {
    }

    /** The string resource of the app's label (0 when the label is not a resource). */
    public static int getDisplayId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getDisplayName(Context context, int id) {
        // A labelRes of 0 means the label is not a resource, so it is loaded through the package
        // manager instead.
        if (id > 0) {
            return context.getString(id);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
