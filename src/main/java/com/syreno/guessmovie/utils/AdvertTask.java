/*
 * Gets the advert description for one language, either from a private file cached per language or
 * from the network, then loads the advert image into memory. The JSON is saved whenever it differs
 * from the cached copy. It is parsed into an AdvertFrame, and the image is downloaded once into
 * the app's cache folder and decoded into a BitmapDrawable. The context, the bitmap and the parsed
 * advert are static, so every AdvertTask instance shares them, and the getters return whatever the
 * last run left. An empty result, a server "no advert" code or a failed image clears both cached
 * files and sets the application-wide noAdvert flag.
 */
package com.syreno.guessmovie.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.syreno.guessmovie.StartGameActivity;
import com.syreno.guessmovie.app.Constants;
import com.syreno.guessmovie.app.GuessMovieApplication;
import com.syreno.guessmovie.models.AdvertFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class AdvertTask extends AsyncTask <String, Void, String> {

    private static final String TAG = "Advert Req Task";

    private String hdrLang = "";
    private String hdrWidth = "";
    private String screenSize = "";
    /**
     * When true and a cached response exists, the network is not called, and the show time is not
     * saved.
     */
    private boolean fromcache = false;

    /**
     * Static and overwritten by each new task, so all instances and the static helpers use the
     * context of the most recently built task.
     */
    private static Context c;
    private static BitmapDrawable advertBitmap = null;
    private static AdvertFrame mAdvertData = null;

    public AdvertTask(String lang, String width, Context context, boolean fromCache, String screen){
        hdrLang = lang;
        hdrWidth = width;
        screenSize = screen;
        c = context;
        fromcache = fromCache;
    }

    public AdvertFrame getAdvertData(){
        return mAdvertData;
    }

    public BitmapDrawable getAdvertBitmap(){
        return advertBitmap;
    }

    public void clearBitmap(){
        advertBitmap = null;
    }

    /**
     * Returns null when the image could not be cached (empty path) or when BitmapFactory cannot
     * decode the file.
     */
    private static Bitmap getBitmapFromPath(Context mc, URL url){
        Bitmap mb = null;
        String fileName = getFileName(url);
        String mPath = loadImageFileCache(mc, url, fileName);
        if (!mPath.equals("")){
            mb = BitmapFactory.decodeFile(mPath);
        }
        return mb;
    }

    /**
     * Keeps only the text after the last "/". A URL ending in "/img/ad.png" gives "ad.png", one
     * ending in "/" gives "", and a null URL gives "".
     */
    private static String getFileName(URL url){
        String wallName = "";
        if (url == null){
            wallName = "";
        } else {
            wallName = url.toString();
            int index = wallName.lastIndexOf("/");
            if (index != -1) {
                wallName = wallName.substring(index + 1);
            }
        }
        return wallName;
    }

    /**
     * Downloads only when the file is not yet in the cache folder, so an existing file with the
     * same name is reused without contacting the URL. Returns "" when any argument is null or
     * empty, when the download throws, or when no file exists afterwards.
     */
    public static String loadImageFileCache(Context context, URL imageUrl, String fName){
        String mFilePath = "";
        if (context != null && imageUrl != null && !TextUtils.isEmpty(fName)){
            File cacheDir = context.getCacheDir();
            File f = new File(cacheDir, fName);
            mFilePath = f.getAbsolutePath();
            try {
                if (!f.exists()) {
                    if (imageUrl != null) {
                        InputStream is = imageUrl.openStream();
                        OutputStream os = new FileOutputStream(f);
                        // The finally block closes both streams even when the copy throws, so the
                        // catch below can still delete the file.
                        try {
                            copyStream(is, os);
                        } finally {
                            os.close();
                            is.close();
                        }
                    }
                }
            } catch (Exception e) {
                // A part-written image would pass for a whole one next time.
                f.delete();
                mFilePath = "";
            }
            // Covers a download that finished without an exception but left no file.
            if (!f.exists()) {
                mFilePath = "";
            }
        }
        return mFilePath;
    }

    /**
     * Removes a file from the app's private files folder, where writeToFile stores the JSON; an
     * empty name returns false.
     */
    private static boolean deleteFile(Context context, String name) {
        boolean deleted = false;
        if (c != null && !TextUtils.isEmpty(name)) {
            deleted = context.deleteFile(name);
        }
        return deleted;
    }

    /**
     * Writes exactly the count returned by each read, so a short final chunk of a 2500-byte stream
     * (1024, 1024, 452) is copied without padding.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] bytes = new byte[1024];
        int count = -1;
        while ((count = is.read(bytes, 0, 1024)) != -1) {
            os.write(bytes, 0, count);
        }
    }

    /**
     * Replaces any existing file and encodes with the platform default charset, the same charset
     * readFromFile decodes with. Any exception gives false.
     */
    public static boolean writeToFile(Context mContext, String mText, String mFileName) {
        boolean bCache = false;
        try {
            FileOutputStream fos = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);
            fos.write(mText.getBytes());
            fos.close();
            bCache = true;
        } catch (Exception e) {
            bCache = false;
        }
        return bCache;
    }

    /**
     * Sizes the buffer from available() and reads it in one call. A missing file or any error,
     * including a failure when closing, gives "".
     */
    public static String readFromFile(Context mContext, String mFileName) {
        String myRes = "";
        FileInputStream rd = null;
        try {
            rd = mContext.openFileInput(mFileName);
            byte[] myReadings = new byte[rd.available()];
            rd.read(myReadings);
            myRes = Charset.defaultCharset().decode(ByteBuffer.wrap(myReadings)).toString();
        }catch(Exception ex){
            myRes = "";
        }
        finally{
            try{
                if (rd !=null) {
                    rd.close();
                }
            }catch(Exception fex){
                myRes = "";
            }
        }
        return myRes;
    }

    @Override
    protected void onPreExecute() {
        try{
            if (GuessMovieApplication.wifiLock != null) {
                if (!GuessMovieApplication.wifiLock.isHeld()) {
                    GuessMovieApplication.wifiLock.acquire();
                }
            }
        }catch(Exception e){
        }
    }

    @Override
    protected String doInBackground(String... uri) {
        String mReqString = "";
        try {
            // Stays "canceled" if the task was cancelled before starting. That value is non-empty,
            // so onPostExecute does not delete advert data for it.
            mReqString = "canceled";
            if (!isCancelled()) {
                // Read even when a network request follows, so the new response can be compared
                // with it. For language "en" the file is ADVERT_REQUEST_FILENAME + "_en".
                String mCacheString = readFromFile(c, Constants.ADVERT_REQUEST_FILENAME + "_" + hdrLang);
                if (fromcache && !mCacheString.equals("")) {
                    mReqString = mCacheString;
                } else {
                    mReqString = JsonUtils.readFromUri(uri[0], hdrLang, hdrWidth, screenSize);
                }
                // readFromUri returns null on an I/O failure, and isEmpty treats null like "", so
                // nothing is parsed or cached in that case.
                if (!TextUtils.isEmpty(mReqString)) {
                    boolean new_bitmap = false;
                    // Any change from the cached text rewrites the cache and forces the image to
                    // be loaded again.
                    if (!mCacheString.equals(mReqString)) {
                        writeToFile(c, mReqString, Constants.ADVERT_REQUEST_FILENAME + "_" + hdrLang);
                        new_bitmap = true;
                    }
                    String mResultCode = JsonUtils.getStringFromJson(mReqString, Constants.KEY_RESULT_CODE);
                    if (!TextUtils.isEmpty(mResultCode)) {
                        // "1" means no advert; a missing code leaves the previous flag as it was.
                        GuessMovieApplication.noAdvert = mResultCode.equals("1");
                    }
                    if (!GuessMovieApplication.noAdvert) {
                        // The current bitmap survives only when the response is unchanged and the
                        // stored advert has the same language; otherwise it is dropped so that a
                        // new image is decoded.
                        if (mAdvertData != null && !new_bitmap) {
                            if (!mAdvertData.getLocale().equals(hdrLang)) {
                                new_bitmap = true;
                                advertBitmap = null;
                            }
                        } else {
                            advertBitmap = null;
                        }
                        String mAdvertString = JsonUtils.getStringFromJson(mReqString, Constants.KEY_DATA);
                        mAdvertData = new AdvertFrame(mAdvertString, hdrLang);
                        URL imageUrl = mAdvertData.getImageURL();
                        String fileString = imageUrl.getFile();
                        // Example: a cached, unchanged response for the same language with the
                        // bitmap still in memory skips decoding. Any other case loads the image
                        // from the cache folder or the URL.
                        if (new_bitmap || advertBitmap == null) {
                            Bitmap bitmap = getBitmapFromPath(c, imageUrl);
                            advertBitmap = (bitmap != null) ? new BitmapDrawable(c.getResources(), bitmap) : null;
                        }
                        // A failed decode, or an image URL whose file part is "" or "/", discards
                        // the whole advert.
                        if (advertBitmap == null || fileString.equals("/") || fileString.equals("")) {
                            deleteAdvertData();
                        }
                        // The time is recorded only for a fresh network response that produced a
                        // bitmap.
                        if (advertBitmap != null && !fromcache){
                            //store time for show advert position
                            StartGameActivity.saveCurrentTime(Constants.PREFS_CHECK_ONE_HOUR);
                        }
                    } else {
                        deleteAdvertData();
                    }
                }
            }
        }
        catch (Exception e){
            // Any exception, for example a null image URL, returns "" so that onPostExecute clears
            // the advert.
            mReqString = "";
        }
        return mReqString;
    }

    @Override
    protected void onPostExecute(String mRes) {
        // Empty covers both the exception path and a null network result.
        if (TextUtils.isEmpty(mRes)){
            deleteAdvertData();
        }
    }

    /**
     * The parsed mAdvertData is kept; only the JSON file for the current language, the image file
     * and the bitmap are cleared, and noAdvert is forced to true.
     */
    private void deleteAdvertData(){
        deleteFile(c, Constants.ADVERT_REQUEST_FILENAME + "_" + hdrLang);
        if (mAdvertData != null){
            // The image is kept in the cache folder (loadImageFileCache), not with the files.
            String imageName = getFileName(mAdvertData.getImageURL());
            if (!TextUtils.isEmpty(imageName)) new File(c.getCacheDir(), imageName).delete();
        }
        advertBitmap = null;
        GuessMovieApplication.noAdvert = true;
    }

}
