package com.galdelin.apps.learn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import twitterapi.TwitterApiServer;

/**
 * Starts the app in Robolectric, its host here, as a launcher would: the launch intent comes from
 * the manifest. It prints what the first screen shows. The Twitter replacement from stubs/ runs
 * beside it for as long as the app does. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		TwitterApiServer twitter = new TwitterApiServer("phrasebook_user");
		twitter.pointTwitter4jHere();
		System.out.println("Twitter replacement (stubs/twitterapi) listening at " + twitter.baseUrl());

		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		System.out.println("Started " + launcher.getSimpleName() + " of " + context.getPackageName());
		ListView list = (ListView) activity.findViewById(R.id.listview_category);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String title = ((TextView) row.findViewById(R.id.CategoryTitle)).getText().toString();
			boolean buy = row.findViewById(R.id.Buy).getVisibility() == View.VISIBLE;
			System.out.println("  " + title + (buy ? "   [Buy]" : ""));
		}
		twitter.stop();
	}
}
