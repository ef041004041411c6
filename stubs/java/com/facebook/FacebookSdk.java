/*
 * Stand-in for the Facebook SDK's FacebookSdk, which is served only as an AAR with resources of
 * its own. Nothing needs starting: the stand-in share dialog opens Facebook's web share page.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
