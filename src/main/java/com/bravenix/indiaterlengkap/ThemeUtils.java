package com.bravenix.indiaterlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: resource ids, themed contexts and colours.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points at, or 0. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with a theme (e.g. a toolbar overlay) laid over its own. */
    public static Context getThemed(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getTextColor(Context context) {
        return attrColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return attrColor(context, android.R.attr.textColorSecondary, fallback);
    }

    public static int getColor(Context context, int attr) {
        return attrColor(context, attr, Color.BLACK);
    }

    /** The colour (or a colour list's default) of a theme attribute, or the fallback. */
    static int attrColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
