/*
 * Sends share text and links from the given Activity to VK, Twitter, Facebook or email. Posts to
 * an app go out as send intents, while the VK fallback and tweets open a web share URL built from
 * a pattern with URL-encoded arguments. Every intent is launched through one private startActivity
 * wrapper on the held Activity. Only shareOnVK catches ActivityNotFoundException; the other
 * methods let it reach the caller.
 */
package com.syreno.guessmovie.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.syreno.guessmovie.debug.Logger;

public class SharingHelper {
    public static final String TWEET_PATTERN = "https://twitter.com/intent/tweet?text=%s&url=%s";
    public static final String VK_PACKAGE_NAME = "com.vkontakte.android";
    public static final String VK_SHARING_PATTERN = "https://vk.com/share.php?title=%s&description=%s&url=%s";
    private final Activity activity;

    public SharingHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Tries the VK app first with the description and url joined by a newline; if no VK app can
     * take the intent, it falls back to the web share page, which fills title, description and url
     * in that order.
     */
    public void shareOnVK(String name, String description, String url) {
        try {
            share(VK_PACKAGE_NAME, description + "\n" + url);
        } catch (ActivityNotFoundException e) {
            shareByUrl(VK_SHARING_PATTERN, name, description, url);
        }
    }

    public void tweet(CharSequence tweet, String url) {
        shareByUrl(TWEET_PATTERN, tweet, url);
    }

    public void shareOnFacebook(String url, String quote, String hashtag, CallbackManager callbackManager, FacebookCallback<Sharer.Result> shareResultCallback) {
        // The callback is registered before show so the result of this dialog reaches
        // shareResultCallback through callbackManager.
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, shareResultCallback);

        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                .setQuote(quote + "")
                .setShareHashtag(new ShareHashtag.Builder()
                        .setHashtag(hashtag)
                        .build())
                .setContentUrl(Uri.parse(url))
                .build();
        shareDialog.show(shareLinkContent);
    }

    public void sendEmail(CharSequence subject, CharSequence text) {
        // The mailto: data on ACTION_SENDTO limits the chooser to email apps; the body is added as
        // EXTRA_TEXT by the private share.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        share(intent, text);
    }

    public void share(String packageName, CharSequence text) {
        // Setting the package sends the intent only to that app, so if it is not installed,
        // startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage(packageName)
                .setType("text/html");
        share(intent, text);
    }

    /**
     * The arguments fill the pattern's %s slots in order, each URL-encoded; tweet() passes text
     * then url.
     */
    private void shareByUrl(String urlPattern, Object ... args) {
        // Encodes in place, overwriting the varargs array, so a space in "a b" becomes "%20" and
        // "&" cannot split the query.
        for (int i = 0; i < args.length; i++) args[i] = Uri.encode(String.valueOf(args[i]));
        String url = String.format(urlPattern, args);
        Logger.e(this, "url: " + url);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    private void share(Intent intent, CharSequence text) {
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    /**
     * Each launch from this class ends here.
     */
    private void startActivity(Intent intent) {
        activity.startActivity(intent);
    }
}
