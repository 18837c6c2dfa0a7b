package com.AllaVex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme look-ups for tinting the player controls. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme resource an attribute points at, or 0 when it is not set. */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value. resourceId is 0 when
        // that value is a literal rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Attributes read through the wrapper resolve against themeResId laid over the base context's
     * theme.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the (themed) context: the active tint of the controls. */
    public static int getForegroundColor(Context themed) {
        // Black when the theme does not set the attribute.
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The secondary text colour of the (themed) context, or activeColor when it has none. */
    public static int getSecondaryColor(Context themed, int activeColor) {
        return getColor(themed, android.R.attr.textColorSecondary, activeColor);
    }

    /**
     * 0 (transparent) when unset, which callers cannot tell apart from a theme colour that is
     * itself transparent.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // A one-element attribute array, so the value sits at index 0. The TypedArray is recycled
        // even when getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
