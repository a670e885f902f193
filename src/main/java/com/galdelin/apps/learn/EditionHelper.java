package com.galdelin.apps.learn;

import android.app.Activity;
import android.util.Log;

/**
 * Maps a row status to active or inactive for the current app edition.
 */
public class EditionHelper {

	/**
	 * check app active-status
	 * @param context activity used to read the app edition
	 * @param status [<b>0</b>:Inactive, <b>1</b>:Active, <b>2</b>:Active for Pro]
	 * @return true if the status is active for this edition
	 */
	public static boolean isActive(Activity context, int status) {
	
		// Get app_edition
		String edition = context.getString(R.string.app_edition);
		Log.i("EditionHelper", edition);
		Log.i("EditionHelper", status + "");
		
		boolean blIsActive = true;
		
		/* Check app edition */		
		if (edition.equalsIgnoreCase("lite") && status > 1) {
			blIsActive = false;
		} else {
			blIsActive = status >= 1 ? true : false;
		}
		
		return blIsActive;
	}
	
}
