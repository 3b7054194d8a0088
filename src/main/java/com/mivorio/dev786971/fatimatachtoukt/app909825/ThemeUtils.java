package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the theme points to, 0 when the theme does not set it.
     */
    public static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(final Context context, final int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getTextColor(final Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryTextColor(final Context context, final int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    public static int resolveColor(final Context context, final int attr) {
        return getColor(context, attr, Color.TRANSPARENT);
    }

    // A colour-state-list attribute gives its default colour.
    private static int getColor(final Context context, final int attr, final int fallback) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
