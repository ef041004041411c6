/*
 * Stand-in for the Facebook SDK's ShareDialog. Facebook's app and services can't be had here, so
 * show() opens Facebook's web share page for the content's URL, quote and hashtag. A page that no
 * app can open is reported to the registered callback as an error.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private static final String SHARE_PAGE = "https://www.facebook.com/sharer/sharer.php";

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        Uri.Builder page = Uri.parse(SHARE_PAGE).buildUpon()
                .appendQueryParameter("u", String.valueOf(content.getContentUrl()))
                .appendQueryParameter("quote", content.getQuote());
        if (content.getShareHashtag() != null && content.getShareHashtag().getHashtag() != null) {
            page.appendQueryParameter("hashtag", content.getShareHashtag().getHashtag());
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, page.build()));
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onError(new FacebookException(e.getMessage()));
            }
        }
    }
}
