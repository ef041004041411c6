/*
 * Checks the signed URLs that JsonUtils builds for the stills and loading-image requests. An empty
 * uuid drops the uuid parameter from both the URL and the signed text.
 */
package com.syreno.guessmovie.utils;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    /** The key is the MD5 of the method and its query, the uuid last, then the salt. */
    @Test
    public void requestsAreSignedWithTheirQueryAndTheUuid() {
        // The arguments 2, 0 and u-1 fill page, isTimed and uuid. The key sits before uuid in the
        // URL, even though uuid comes before the salt in the signed text.
        Uri stills = Uri.parse(JsonUtils.buildRequestString(2, 0, "u-1"));
        // md5("getStillsForQuiz?page=2&isTimed=0&uuid=u-1SIGN_SALT_PLACEHOLDER")
        assertEquals("https://api.example/qs/1.1.0/getStillsForQuiz?page=2&isTimed=0&key="
                + "7b8b0aff6a6f39d86e9a069f648a3e97&uuid=u-1", stills.toString());

        // md5("getLoadingImage?SIGN_SALT_PLACEHOLDER")
        assertEquals("https://api.example/qs/1.1.0/getLoadingImage?key=e9652a2d8f3580ef168569d5bbd758c5",
                JsonUtils.buildAdvertRequestString(""));
        // md5("getLoadingImage?uuid=u-1SIGN_SALT_PLACEHOLDER")
        assertEquals("https://api.example/qs/1.1.0/getLoadingImage?key=25a8e4df09d8faa70af6b2370b18c0ee&uuid=u-1",
                JsonUtils.buildAdvertRequestString("u-1"));
    }
}
