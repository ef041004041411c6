/*
 * Stand-in for the Play Games helper BaseGameUtils: shows a message in a dialog with an OK button.
 */
package com.nixsolutions.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

public final class BaseGameUtils {

    private BaseGameUtils() {
    }

    public static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setNeutralButton(android.R.string.ok, null).create().show();
    }
}
