package com.syreno.guessmovie.social;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * VK's OAuth implicit flow: the authorize page redirects to redirect_url with the token and the
 * user id in the fragment.
 */
public final class VkAuth {

    public static final String redirect_url = "https://oauth.vk.com/blank.html";

    private VkAuth() {
    }

    /** The permissions asked for: posting to the wall, with a token that does not expire. */
    public static String getSettings() {
        return "wall,offline";
    }

    public static String getUrl(String appId, String settings) {
        return "https://oauth.vk.com/authorize?client_id=" + appId + "&scope=" + settings
                + "&redirect_uri=" + Uri.encode(redirect_url) + "&display=touch&response_type=token";
    }

    /** Returns {access_token, user_id}; throws when the redirect lacks either. */
    public static String[] parseRedirectUrl(String url) throws Exception {
        return new String[]{fragmentValue(url, "access_token"), fragmentValue(url, "user_id")};
    }

    private static String fragmentValue(String url, String key) throws Exception {
        Matcher m = Pattern.compile("[#&]" + key + "=([^&]*)").matcher(url);
        if (!m.find()) {
            throw new Exception("No " + key + " in " + url);
        }
        return m.group(1);
    }
}
