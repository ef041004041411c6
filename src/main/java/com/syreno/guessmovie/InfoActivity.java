/*
 * Shows the information screen. It displays the app version, a logo chosen by locale and a
 * background image. Buttons open the game's store page, write a feedback mail with device details,
 * or open another app (falling back to its store page), and a close button or back key ends the
 * screen with a transition. The mail listener builds its text from the version string and the
 * application context kept in a static field during onCreate.
 */
package com.syreno.guessmovie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syreno.guessmovie.app.Constants;
import com.syreno.guessmovie.customview.SetImage;
import com.syreno.guessmovie.utils.Utils;

public class InfoActivity extends Activity {

    /**
     * Set in onCreate and read later by the mail button's listener.
     */
    private static Context mAppContext; //Контекст приложения

    private static ImageView mBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        StartGameActivity.setLocale(this);
        setContentView(R.layout.info_lay);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mAppContext = getApplicationContext();

        // An HTML fragment, rendered here with Html.fromHtml and reused in the mail body.
        final String myVersion = getAppVersion(mAppContext);

        TextView mVersionText = (TextView) findViewById(R.id.textInfoVersion);
        mVersionText.setText(Html.fromHtml(myVersion));
        TextView mKinopoiskText = (TextView) findViewById(R.id.buttonRunKinopoiskApp);
        mKinopoiskText.setVisibility(View.VISIBLE);
        // Title in bold. The description's newlines become <br> because HTML ignores plain
        // newlines.
        mKinopoiskText.setText(Html.fromHtml("<b>" + getText(R.string.kinopoisk_app_title) + "</b><br>" + getText(R.string.kinopoisk_app_description).toString().replace("\n", "<br>")));

        // The English logo is used when the locale equals the second entry of localeTypes.
        int logoR = R.drawable.game_logo_w;
        if (StartGameActivity.mAppLocale.equals(StartGameActivity.localeTypes[1]))
            logoR = R.drawable.game_logo_w_en;

        ImageView mGameLogo = (ImageView) findViewById(R.id.imageInfoLogo);
        // SetImage loads the image only when the layout gave the view no drawable.
        if (mGameLogo.getDrawable() == null)
            new SetImage(mGameLogo, logoR, getApplicationContext());

        mBack = (ImageView) findViewById(R.id.imageInfoBackground);
        if (mBack.getDrawable() == null)
            new SetImage(mBack, R.drawable.info_back, getApplicationContext());


        //Блок кнопок
        Button mRatingButton = (Button) findViewById(R.id.ratingButton);
        mRatingButton.setTypeface(StartGameActivity.mTf);
        mRatingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openAppDetailsGooglePlay(true);
            }
        });
        Button mMailButton = (Button) findViewById(R.id.linkMailButton);
        mMailButton.setTypeface(StartGameActivity.mTf);
        mMailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The body lists model and brand, the Android release with the language code
                    // (for example "en"), and the version followed by the version code in
                    // brackets.
                    String locale = mAppContext.getResources().getConfiguration().locale.getLanguage();

                    CharSequence mText = getText(R.string.device_info) + "\n"
                            + "\u2022 " + Build.MODEL + " (" + Build.BRAND + ")\n"
                            + "\u2022 " + "Android " + Build.VERSION.RELEASE + " | " + locale + "\n"
                            + "\u2022 " + Html.fromHtml(myVersion + " (" + Utils.getVersionCode(mAppContext.getApplicationContext()) + ")");
                    // Any failure while building or sending the mail is ignored.
                    sendMail(new String[]{"feedback@filmquiz.example"},
                            getText(R.string.feed_back).toString(),
                            mText);
                } catch (Exception e) {
                }
            }
        });

        // The same view whose text was set above. Button is a TextView subclass, so the text stays
        // and only the click listener is added.
        Button mRunKinopoiskButton = (Button) findViewById(R.id.buttonRunKinopoiskApp);
        mRunKinopoiskButton.setVisibility(View.VISIBLE);

        mRunKinopoiskButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openKinopoiskApp();
            }
        });

        ImageButton closeBtn = (ImageButton) findViewById(R.id.imageButtonCloseInfo);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishInfo();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        StartGameActivity.setLocale(this);
    }

    private void finishInfo() {
        finish();
        overridePendingTransition(R.anim.zoom_enter, R.anim.to_bottom_out);
    }

    private String getAppVersion(Context context) {
        // Builds a paragraph with the version label, a space and the version number in bold.
        return "<p>" + getString(R.string.version)
                + "<b>" + " "
                + Utils.getStrAppVersion(context)
                + "</b>";
    }

    private void openKinopoiskApp() {
        // The launch intent is null when the package is not installed, and then the store page URI
        // is opened instead.
        Intent intent = getPackageManager().getLaunchIntentForPackage(Constants.APP_KINOPOISK_PACKAGE_NAME);

        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(Constants.GAME_GOOGLE_MARKET_KP_URI));
        }

        try {
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // Переходим на страницу приложения в Google Play Market
    private void openAppDetailsGooglePlay(boolean guessmovie) {
        // true selects the game's own store page and false the other app's page.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mMarketStr = Constants.GAME_GOOGLE_MARKET_KP_URI;
        if (guessmovie)
            mMarketStr = Constants.GAME_GOOGLE_MARKET_GAME_URI;

        intent.setData(Uri.parse(mMarketStr));
        // FLAG_ACTIVITY_NEW_TASK starts the store page in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
        }
    }


    private void sendMail(String[] emails, String subject, CharSequence body) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, emails);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        // The text/html type together with the chooser lets the user pick a mail app. A failure to
        // start is ignored.
        sendIntent.setType("text/html");
        try {
            startActivity(Intent.createChooser(sendIntent, getString(R.string.Send_email)));
        } catch (Exception ex) {
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the zoom transition, and the default handling still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishInfo();
        }
        return super.onKeyDown(keyCode, event);
    }

}
