package com.galdelin.apps.learn.utils;

import android.util.Log;

import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

/**
 * Base for the Facebook dialog listeners: subclasses handle onComplete, errors are logged.
 */
public abstract class FacebookBaseDialogListener implements DialogListener {

	public void onFacebookError(FacebookError e) {
		Log.e("Facebook", "Dialog failed", e);
	}

	public void onCancel() {
		Log.d("Facebook", "Dialog cancelled");
	}
}
