/*
 * Tests the VK login screen. It loads the OAuth authorize page in its WebView. When the WebView
 * starts loading the redirect page, it finishes with the token and user id read from the URL
 * fragment, or cancels on an error.
 */
package com.syreno.guessmovie.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.syreno.guessmovie.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginVkActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so the first page has already
     * been requested. Each test gets its own activity.
     */
    private final LoginVkActivity login = Robolectric.buildActivity(LoginVkActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), LoginVkActivity.class)).setup().get();
    private final WebView web = login.findViewById(R.id.login_web_view);

    /**
     * This calls the WebView client's onPageStarted directly, as the WebView would on a redirect,
     * because Robolectric's WebView fetches nothing.
     */
    private void redirect(String url) {
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    @Test
    public void redirectReturnsTheTokenAndTheUserId() {
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith("https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&scope=wall,offline&"));
        assertTrue(page, page.contains("response_type=token"));

        // The fragment's access_token comes back as the token extra, and user_id 4242 comes back
        // as a long extra.
        redirect("https://oauth.vk.com/blank.html#access_token=t0k3n&expires_in=0&user_id=4242");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Intent result = shadowOf(login).getResultIntent();
        assertEquals("t0k3n", result.getStringExtra("token"));
        assertEquals(4242L, result.getLongExtra("user_id", 0));
    }

    @Test
    public void otherPagesAndErrorsGiveNoResult() {
        // An ordinary page leaves the screen open. The blank page with an error fragment finishes
        // with RESULT_CANCELED and no result intent.
        redirect("https://oauth.vk.com/authorize?client_id=1");
        assertFalse(login.isFinishing());
        redirect("https://oauth.vk.com/blank.html#error=access_denied&error_reason=user_denied");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertNull(shadowOf(login).getResultIntent());
    }

    @Test
    public void closeButtonCloses() {
        login.findViewById(R.id.imageButtonCloseWeb).performClick();
        assertTrue(login.isFinishing());
    }
}
