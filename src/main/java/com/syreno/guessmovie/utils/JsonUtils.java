/*
 * Builds signed URLs for the quiz server and sends blocking HTTP requests through the
 * application's shared OkHttp client. Each request returns the response body as a string, or null
 * when the call throws an IOException. URLs are signed by MD5-hashing the part of the URL after
 * the API base path, plus an optional uuid and a fixed suffix, and appending the hex digest as the
 * "key" query parameter. getStringFromJson reads single string fields out of the responses.
 * Because execute() blocks, every request method must be called off the main thread.
 */
package com.syreno.guessmovie.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.syreno.guessmovie.app.GuessMovieApplication;
import com.syreno.guessmovie.debug.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtils {
    private static final boolean DEBUG = false;

    private static final String TAG = "JSON Utils";
    private static final String OS_HEADER = "android";

    /**
     * Returns the body for any HTTP status, not only for success; only an IOException gives null.
     */
    private static String executeRequest(Request request) {
        String mJsonStr = null;

        try {
            Response response = GuessMovieApplication.getClient().newCall(request).execute();
            Logger.e(JsonUtils.class, "response code: " + response.code());
            mJsonStr = response.body().string();
        } catch (IOException e) {
            mJsonStr = null;
        }
        return mJsonStr;
    }

    /**
     * The resolution header is added only when screenSize is non-null; the other header values are
     * sent as given.
     */
    public static String readFromUri(String uri, String lang, String imageWidth, String screenSize) {
        Logger.e(JsonUtils.class, "URL: " + uri);
        Request.Builder builder = new Request.Builder()
                .header("Content-Type", "Application/JSON")
                .header("Client-sys", OS_HEADER)
                .header("Content-Lang", lang)
                .header("device", "android")
                .header("Image-Width", imageWidth)
                .url(uri);
        if (screenSize != null) {
            builder.header("resolution", screenSize);
        }
        Request request = builder.build();
        return executeRequest(request);
    }

    public static String checkVersionReq(String uri, String locale){
        Logger.e(TAG, uri);
        Request request = new Request.Builder()
                .header("Content-Type", "Application/JSON")
                .header("Client-sys", OS_HEADER)
                .header("Content-Lang", locale)
                .header("device", "android")
                .url(uri)
                .build();

        return executeRequest(request);
    }

    /**
     * The response body is read and dropped.
     */
    public static void advertCounterReq(String url) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        executeRequest(request);
    }

    /**
     * Sends value as a UTF-8 text/plain body.
     */
    public static String callServerPost(String url, String value) {
        Request request = new Request.Builder()
                .url(url)
                .header("Client-sys", OS_HEADER)
                .header("device", "android")
                .post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), value))
                .build();
        return executeRequest(request);
    }

    /**
     * Returns "" when the text is not a JSON object, the key is missing or parsing fails.
     * getString also turns numbers and booleans into text.
     */
    public static String getStringFromJson(String mJsonStr, String mKey) {
        String myRes = "";
        try {
            JSONObject object = (JSONObject) new JSONTokener(mJsonStr).nextValue();
            myRes = object.getString(mKey);
        } catch (Exception e) {
            myRes = "";
        }
        return myRes;
    }

    /**
     * page and timed are part of the signed query, so changing them changes the key.
     */
    public static String buildRequestString(int page, int timed, String uuid) {
        String mReq = "https://api.example/qs/1.1.0/getStillsForQuiz?page=" + page + "&isTimed=" + timed;

        Uri mReqKey = buildWithSign(mReq, uuid);

        return mReqKey.toString();
    }

    public static String buildAdvertRequestString(String uuid) {
        String mReq = "https://api.example/qs/1.1.0/getLoadingImage";

        Uri mReqKey = buildWithSign(mReq, uuid);

        return mReqKey.toString();
    }

    public static String buildPostRequestString(String uuid) {
        String mReq = "https://api.example/qs/1.1.0/setGameOverData?";

        Uri mReqKey = buildWithSign(mReq, uuid);

        return mReqKey.toString();
    }

    public static String buildCheckVersionRequestString(String appVersion, String uuid) {
        String mReq = "https://api.example/qs/check-new-version.php?appVersion=" + appVersion;

        Uri mReqKey = buildWithSign(mReq, uuid);

        return mReqKey.toString();
    }

    /**
     * The signed text is everything after the base path and its following "/", plus "?" when there
     * is no query, plus the fixed suffix. Example: ".../getLoadingImage" is signed as
     * "getLoadingImage?" followed by the suffix.
     */
    public static Uri buildWithSign(final String url) {
        final Uri uri = Uri.parse(url);
        String signQuery = url.substring("https://api.example/qs/1.1.0".length() + 1) +
                ((uri.getQuery() == null) ? "?" : "") + "SIGN_SALT_PLACEHOLDER";
        String key = getMd5(signQuery);
        return uri.buildUpon().appendQueryParameter("key", key).build();
    }

    /**
     * With a uuid, "uuid=<uuid>" is joined with "?" or "&" before the suffix. Example:
     * "getStillsForQuiz?page=2&isTimed=0&uuid=<uuid>" plus the suffix is hashed, then key and uuid
     * are appended as query parameters in that order. Without a uuid, only key is added.
     */
    public static Uri buildWithSign(final String url, String uuid) {
        Uri uri = Uri.parse(url);
        String signQuery = url.substring("https://api.example/qs/1.1.0".length() + 1) +
                ((uri.getQuery() == null) ? "?" : "");
        Uri mUri;
        if (!(TextUtils.isEmpty(uuid))) {
            signQuery = signQuery.concat((signQuery.endsWith("?") ? "uuid=" : "&uuid=")).concat(uuid).concat("SIGN_SALT_PLACEHOLDER");
            String key = getMd5(signQuery);
            mUri = uri.buildUpon().
                    appendQueryParameter("key", key).
                    appendQueryParameter("uuid", uuid).build();
        } else {
            signQuery = signQuery.concat("SIGN_SALT_PLACEHOLDER");
            String key = getMd5(signQuery);
            mUri = uri.buildUpon().
                    appendQueryParameter("key", key).build();
        }

        return mUri;
    }

    /**
     * BigInteger drops leading zeros, so the hex is left-padded to 32 digits; a digest whose hex
     * is 30 digits long gets "00" in front. Any failure returns "".
     */
    public static String getMd5(String text) {
        String md5Hex = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(text.getBytes("UTF-8"));
            byte[] md5hash = md5.digest();

            StringBuilder result = new StringBuilder(32);
            BigInteger bi = new BigInteger(1, md5hash);
            result.append(bi.toString(16));
            int zeroBegin = 32 - result.length();

            if (zeroBegin > 0) {
                char[] zeroBeginArr = new char[zeroBegin];
                Arrays.fill(zeroBeginArr, Character.forDigit(0, 16));
                result.insert(0, zeroBeginArr);
            }

            md5Hex = result.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }
        return md5Hex;
    }
}
