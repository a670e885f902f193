package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's error of the app's era: what a failed dialog or request reports.
 */
public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
