package com.syreno.guessmovie.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Utils {

    private Utils() {
    }

    /** Makes a URL from the server ready to open: surrounding blanks are dropped, inner ones escaped. */
    public static String parseUrl(String url) {
        return url.trim().replace(" ", "%20");
    }

    /** Puts a colour from the server ("FFCC00" or "#FFCC00") in the "#RRGGBB" form of Color.parseColor. */
    public static String parseFormatColor(String color) {
        String mColor = color.trim();
        return mColor.startsWith("#") ? mColor : "#" + mColor;
    }

    /** The string with a space between its letters, the look of the screens' titles. */
    public static String addSpaceReplace(Context context, int resId) {
        return context.getString(resId).replace("", " ").trim();
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getStrAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
