package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google's analytics SDK of the app's era, which no registry serves. It sends
 * nothing: it keeps the page views that it is given while started.
 */
public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	/** Page views tracked so far, oldest first. */
	public final List<String> pageViews = new ArrayList<String>();

	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
		this.accountId = accountId;
	}

	public void trackPageView(String page) {
		if (accountId != null) {
			pageViews.add(page);
		}
	}

	public void stop() {
		accountId = null;
	}
}
