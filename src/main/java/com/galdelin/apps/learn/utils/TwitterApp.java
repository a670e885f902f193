/*
 * Signs a user in to Twitter by OAuth with twitter4j and posts statuses with the resulting token.
 * authorize fetches a request token on a worker thread, and the main thread then shows a WebView
 * dialog. When the page redirects to CALLBACK_URL, processVerifier trades the verifier for an
 * access token on another worker thread and saves the token, secret and screen name to the
 * twitter-session preferences. Every outcome reaches mListener through a main-looper Handler, so
 * setListener must be called before authorize. A later instance reloads the saved token in its
 * constructor.
 */
package com.galdelin.apps.learn.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter sign-in by OAuth and posting, on twitter4j. The access token and screen name are kept in
 * SharedPreferences. Network calls run off the main thread; the listener is called on it.
 */
public class TwitterApp {

	private static final String TAG = "TwitterApp";
	private static final String SESSION = "twitter-session";
	private static final String TOKEN = "access_token";
	private static final String TOKEN_SECRET = "access_token_secret";
	private static final String SCREEN_NAME = "screen_name";
	public static final String CALLBACK_URL = "twitterapp://connect";

	private final Activity mActivity;
	private final Twitter mTwitter;
	private final SharedPreferences mSession;
	/**
	 * This Handler is bound to the main looper whichever thread builds the object, so the worker
	 * threads can hand results back to the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Kept between the two steps of sign-in: it is written by the authorize thread and read by the
	 * processVerifier thread.
	 */
	private RequestToken mRequestToken;
	private TwDialogListener mListener;

	public interface TwDialogListener {
		void onComplete(String value);

		void onError(String value);
	}

	public TwitterApp(Activity activity, String consumerKey, String secretKey) {
		mActivity = activity;
		mSession = activity.getSharedPreferences(SESSION, Context.MODE_PRIVATE);
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(consumerKey, secretKey);
		// Restores a session saved by processVerifier, so updateStatus works without signing in
		// again.
		if (hasAccessToken()) {
			mTwitter.setOAuthAccessToken(new AccessToken(mSession.getString(TOKEN, null),
					mSession.getString(TOKEN_SECRET, null)));
		}
	}

	public void setListener(TwDialogListener listener) {
		mListener = listener;
	}

	public boolean hasAccessToken() {
		return mSession.getString(TOKEN, null) != null;
	}

	public String getUsername() {
		return mSession.getString(SCREEN_NAME, "");
	}

	/**
	 * Blocks on the network on the calling thread, and failures are thrown to the caller instead
	 * of going to the listener.
	 */
	public void updateStatus(String status) throws Exception {
		mTwitter.updateStatus(status);
	}

	/**
	 * Gets a request token, shows the authorization page, and on its callback gets and stores
	 * the access token.
	 */
	public void authorize() {
		new Thread() {
			@Override
			public void run() {
				try {
					mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
					final String url = mRequestToken.getAuthorizationURL();
					mHandler.post(new Runnable() {
						public void run() {
							showLoginDialog(url);
						}
					});
				} catch (Exception e) {
					fail("Failed to get request token", e);
				}
			}
		}.start();
	}

	private void showLoginDialog(String url) {
		final Dialog dialog = new Dialog(mActivity);
		WebView webView = new WebView(mActivity);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Pages of the authorization flow load normally in the WebView; only the redirect
				// to the callback address is intercepted.
				if (!url.startsWith(CALLBACK_URL)) {
					return false;
				}
				dialog.dismiss();
				// A redirect without oauth_verifier, as when the user declines, is reported as an
				// error, and nothing is stored.
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier == null) {
					mListener.onError("Authorization denied");
				} else {
					processVerifier(verifier);
				}
				return true;
			}
		});
		webView.loadUrl(url);
		dialog.setContentView(webView);
		dialog.show();
	}

	private void processVerifier(final String verifier) {
		new Thread() {
			@Override
			public void run() {
				try {
					AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
					mTwitter.setOAuthAccessToken(accessToken);
					final String screenName = accessToken.getScreenName();
					// commit writes synchronously on this worker thread, and the listener is
					// posted only after the save, so hasAccessToken is already true when
					// onComplete runs.
					mSession.edit().putString(TOKEN, accessToken.getToken())
							.putString(TOKEN_SECRET, accessToken.getTokenSecret())
							.putString(SCREEN_NAME, screenName).commit();
					mHandler.post(new Runnable() {
						public void run() {
							mListener.onComplete(screenName);
						}
					});
				} catch (Exception e) {
					fail("Failed to get access token", e);
				}
			}
		}.start();
	}

	/**
	 * Logs the cause with its stack trace, but only the message reaches the listener, on the main
	 * thread.
	 */
	private void fail(final String message, Exception e) {
		Log.e(TAG, message, e);
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onError(message);
			}
		});
	}
}
