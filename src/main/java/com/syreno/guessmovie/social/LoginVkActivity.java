/*
 * Shows a full-screen WebView that loads an authorization page built by VkAuth, and inspects every
 * address the WebView starts loading. When an address begins with VkAuth.redirect_url, parseUrl
 * reads a token and a user id from it, returns them as the activity result and finishes. A
 * redirect containing "error=" finishes without setting a result. The close button and the back
 * key both finish with a custom exit animation.
 */
package com.syreno.guessmovie.social;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.syreno.guessmovie.R;
import com.syreno.guessmovie.StartGameActivity;
import com.syreno.guessmovie.app.Constants;

public class LoginVkActivity extends Activity {
	private static final String TAG = "LogIn Activity";
	/**
	 * These views are static, so each new instance's onCreate replaces the references that an
	 * earlier instance set.
	 */
	private static ProgressBar pb;
	private static WebView webview;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        StartGameActivity.setLocale(this);
        setContentView(R.layout.login);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
        webview = (WebView)findViewById(R.id.login_web_view);
        webview.getSettings().setJavaScriptEnabled(true);
        // Clearing the cache here and the cookies below means the page loads with no session
        // stored from an earlier login.
        webview.clearCache(true);
        webview.setWebViewClient(new LoginWebViewClient());
        pb = (ProgressBar) findViewById(R.id.loadingProgressBar);
        
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
		
	    ImageButton mCloseButton = (ImageButton) findViewById(R.id.imageButtonCloseWeb);
	    mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishVklogin();
			}
		});
	    
	    String url = VkAuth.getUrl(Constants.VK_API_ID, VkAuth.getSettings());
        webview.loadUrl(url);
    }
	
	/**
	 * Addresses that do not start with redirect_url are ignored, so normal navigation inside the
	 * page carries on. In the parsed result, auth[0] is taken as the token and auth[1] is parsed
	 * as a long. A non-numeric id throws, the stack trace is printed, and finish is skipped, so
	 * the activity stays open.
	 */
	private void parseUrl(String url) {
		try {
			if (url == null)
				return;
			if (url.startsWith(VkAuth.redirect_url)) {
				if (!url.contains("error=")) {
					String[] auth = VkAuth.parseRedirectUrl(url);
					Intent intent = new Intent();
					intent.putExtra("token", auth[0]);
					intent.putExtra("user_id", Long.parseLong(auth[1]));
					setResult(Activity.RESULT_OK, intent);
				}
				// Runs for every redirect, success or error. After an error no result was set, so
				// the caller receives Android's default cancelled result.
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private class LoginWebViewClient extends WebViewClient {
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		super.onPageStarted(view, url, favicon);
    		// Checking when the page starts loading catches the redirect as soon as navigation
    		// begins, before the redirect page itself finishes loading.
    		parseUrl(url);
    		pb.setVisibility(View.VISIBLE);
    	}
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		super.onPageFinished(view, url);
    		pb.setVisibility(View.INVISIBLE);
    	}
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// Applies the locale again on every start, not only at creation.
		StartGameActivity.setLocale(this);
	}
	
	private void finishVklogin() {
		finish();
		overridePendingTransition(R.anim.zoom_enter, R.anim.to_bottom_out);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back finishes with the custom animation, and the event is still passed on to the
        // superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        	finishVklogin();
        return super.onKeyDown(keyCode, event);
    }
}
