package com.facebook.android;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's request runner of the app's era. A request for a post answers
 * with that post from the stand-in Facebook, as JSON, on the caller's thread.
 */
public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(String graphPath, RequestListener listener) {
		JSONObject post = facebook.posts.get(graphPath);
		if (post == null) {
			listener.onFacebookError(new FacebookError("Unknown object: " + graphPath), null);
		} else {
			listener.onComplete(post.toString(), null);
		}
	}
}
