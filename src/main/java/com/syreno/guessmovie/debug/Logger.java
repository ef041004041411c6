package com.syreno.guessmovie.debug;

import android.util.Log;

/**
 * Writes to the Android log. The tag is a String, the simple name of a Class, or the simple name of
 * any other object's class.
 */
public final class Logger {

    private Logger() {
    }

    public static void e(Object tag, String message) {
        String name;
        if (tag instanceof String) {
            name = (String) tag;
        } else if (tag instanceof Class) {
            name = ((Class<?>) tag).getSimpleName();
        } else {
            name = tag.getClass().getSimpleName();
        }
        Log.e(name, message);
    }
}
