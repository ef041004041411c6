/*
 * Stand-in for the Yandex Metrica analytics SDK, which is served only as an AAR with resources of
 * its own and whose service can't be reached. Analytics only: it lets start-up run and sends
 * nothing.
 */
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {

    private YandexMetrica() {
    }

    public static void activate(Context context, String apiKey) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void setSessionTimeout(int sessionTimeoutSeconds) {
    }
}
