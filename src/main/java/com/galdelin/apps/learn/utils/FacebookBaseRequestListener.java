package com.galdelin.apps.learn.utils;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

/**
 * Base for the Facebook request listeners: subclasses handle onComplete, errors are logged.
 */
public abstract class FacebookBaseRequestListener implements RequestListener {

	public void onFacebookError(FacebookError e, Object state) {
		Log.e("Facebook", "Request failed", e);
	}
}
