package com.AllaVex;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not part of this build: the screens hand it their
 * contentAdLayout, and it leaves that layout empty. No network is touched.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would fill contentAdLayout with a content ad; the stand-in leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    /** Would refresh the loaded ads; the stand-in has none. */
    public static void refresh() {
    }
}
