package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's client of the app's era, a sign-in and social service that
 * can't be reached here. It holds the session that the app restores, and its "feed" dialog
 * answers as a user who posts: the post is kept here, made from the dialog's parameters, and its
 * post_id is handed back.
 */
public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onCancel();
	}

	private final String appId;
	private String accessToken;
	private long accessExpires;
	final Map<String, JSONObject> posts = new HashMap<String, JSONObject>();

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/** A session is valid with a token that has not expired; 0 means it never expires. */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!"feed".equals(action)) {
			listener.onFacebookError(new FacebookError("Unknown dialog: " + action));
			return;
		}
		String postId = appId + "_" + (posts.size() + 1);
		JSONObject post = new JSONObject();
		try {
			post.put("id", postId);
			for (String key : parameters.keySet()) {
				post.put(key, parameters.getString(key));
			}
		} catch (JSONException e) {
			listener.onFacebookError(new FacebookError(e.getMessage()));
			return;
		}
		posts.put(postId, post);
		Bundle values = new Bundle();
		values.putString("post_id", postId);
		listener.onComplete(values);
	}
}
