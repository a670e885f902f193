/*
 * Keeps two static, process-wide lists of listeners for Facebook sign-in and sign-out. The add
 * methods only append, so a listener added twice is held twice, and this class has no method that
 * removes or calls them.
 */
package com.galdelin.apps.learn.utils;

import java.util.LinkedList;

/**
 * Keeps the listeners that follow the Facebook session's sign-in and sign-out.
 */
public class FacebookSessionEvents {

	private static final LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	private static final LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}
}
