package com.bravenix.indiaterlengkap;

import android.content.Context;

/**
 * Facts about the app: its theme colour and its name.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The theme's primary colour, or -1 when the theme sets none. */
    public static int getDefaultThemeColor(Context context) {
        return ThemeUtils.attrColor(context, R.attr.colorPrimary, -1);
    }

    /** The app's label; the colour is not used. */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
