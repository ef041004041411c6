package com.syreno.guessmovie.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syreno.guessmovie.app.GuessMovieApplication;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads stills by URL through the application's client.
 */
public class ImageFetcher extends ImageResizer {

    public ImageFetcher(Context context) {
        super(context);
    }

    /**
     * Returns null when the still can't be downloaded or decoded, so that it counts as failed.
     */
    @Override
    protected Bitmap processBitmap(Object data) {
        Request request = new Request.Builder().url(String.valueOf(data)).build();
        try (Response response = GuessMovieApplication.getClient().newCall(request).execute()) {
            return response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
