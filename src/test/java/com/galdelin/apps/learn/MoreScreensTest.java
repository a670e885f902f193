/*
 * Drives the More screen and the screens it reaches under Robolectric. It covers the intents of
 * its buttons, the pages loaded in WebViews, the voice preference and its effect on phrase counts,
 * email sharing, and Twitter and Facebook sharing. One TwitterApiServer serves the whole class,
 * and twitter4j is pointed at it. Twitter sign-in runs on real background threads, so those tests
 * poll with await and idle the main looper between checks. The Facebook result is read back from
 * the log.
 */
package com.galdelin.apps.learn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import twitterapi.TwitterApiServer;

@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

	/**
	 * Static because JUnit builds a new instance for each test: setUp creates the server on the
	 * first test, and stopTwitter stops it once after the last.
	 */
	private static TwitterApiServer twitter;
	private final Context context = RuntimeEnvironment.getApplication();
	private MoreActivity more;

	@Before
	public void setUp() throws Exception {
		if (twitter == null) {
			twitter = new TwitterApiServer("phrasebook_user");
			twitter.pointTwitter4jHere();
		}
		more = Robolectric.setupActivity(MoreActivity.class);
	}

	@AfterClass
	public static void stopTwitter() {
		twitter.stop();
	}

	/**
	 * Returns the next intent the activity started, or null if the click started none. Callers
	 * dereference it, so a missing start shows up as a NullPointerException.
	 */
	private Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	private Intent answerYes() {
		// Answers the confirmation dialog, then idles the main looper so the click's posted work
		// runs before the started intent is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(more).getNextStartedActivity();
	}

	private void pick(int button, int item) {
		more.findViewById(button).performClick();
		// Opens the button's chooser dialog and clicks the entry at the given index. As the tests
		// below use it, Share lists Facebook at 0, Twitter at 1 and email at 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times with 20 ms sleeps, about ten seconds, running main-looper tasks
		// each round so that handler posts from worker threads get delivered. The final assert
		// fails the test if the condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void awaitToast(String text) throws InterruptedException {
		// Compares against the text of the latest toast only, so an earlier toast with the same
		// text would satisfy the wait at once.
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String loaded(Activity activity) {
		// Reads the last URL handed to the WebView with id webview.
		return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void moreOpensPagesScreensAndMarket() {
		assertEquals(context.getString(R.string.url_galdelin_apps), click(more, R.id.btn_codegentapp).getDataString());
		assertEquals(context.getString(R.string.uri_app_pro_on_market), click(more, R.id.btn_upgrade).getDataString());
		assertEquals(AboutActivity.class.getName(), click(more, R.id.btn_about).getComponent().getClassName());
		assertEquals(TipsActivity.class.getName(), click(more, R.id.btn_tips).getComponent().getClassName());
		assertEquals(PreferencesActivity.class.getName(), click(more, R.id.btn_settings).getComponent().getClassName());
		// Our apps and Rate ask for confirmation first, so their intents appear only after
		// answerYes.
		more.findViewById(R.id.btn_ourapps).performClick();
		assertEquals(context.getString(R.string.uri_app_ourapps), answerYes().getDataString());
		more.findViewById(R.id.btn_rate).performClick();
		assertEquals("market://details?id=com.galdelin.apps.learn.german", answerYes().getDataString());
	}

	@Test
	public void pagesLoadAndOurAppsButtonsReachOurAppsScreen() {
		assertEquals("file:///android_asset/about.html", loaded(Robolectric.setupActivity(AboutActivity.class)));
		assertEquals("file:///android_asset/tips.html", loaded(Robolectric.setupActivity(TipsActivity.class)));
		assertEquals(context.getString(R.string.uri_app_ourapps), loaded(Robolectric.setupActivity(OurAppsActivity.class)));
		// bMoreApps starts an intent without a class, so it is resolved through the package
		// manager to check that it lands on OurAppsActivity.
		Intent ourApps = click(more, R.id.bMoreApps);
		assertEquals(OurAppsActivity.class.getName(),
				context.getPackageManager().resolveActivity(ourApps, 0).activityInfo.name);
	}

	@Test
	public void voiceSettingShowsItsSummaryAndPhraseScreensFollowIt() {
		PreferencesActivity settings = Robolectric.setupActivity(PreferencesActivity.class);
		@SuppressWarnings("deprecation")
		ListPreference voice = (ListPreference) settings.findPreference("typeOfVoicePref");
		// Male is the summary with no stored choice. Picking item 1 must change it to Female and
		// keep it on a newly built settings screen.
		assertEquals("Male", voice.getSummary());
		shadowOf(Looper.getMainLooper()).idle();
		// Clicks the first preference row, passing a null view, to open the ListPreference's
		// choice dialog.
		settings.getListView().performItemClick(null, 0, 0);
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choices).clickOnItem(1);
		// ListPreference posts its dismiss to the dialog's window, which Robolectric never runs.
		choices.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Female", voice.getSummary());
		@SuppressWarnings("deprecation")
		ListPreference reopened = (ListPreference) Robolectric.setupActivity(PreferencesActivity.class).findPreference("typeOfVoicePref");
		assertEquals("Female", reopened.getSummary());
		// With the female voice saved, the Greetings category shows 3 phrases instead of the 4 it
		// shows by default.
		ItemsExpandActivity phrases = Robolectric.buildActivity(ItemsExpandActivity.class,
				new Intent(context, ItemsExpandActivity.class).putExtra("_id", 1L)).setup().get();
		assertEquals("Greetings (3)", ((TextView) phrases.findViewById(R.id.TitlePage)).getText().toString());
	}

	@Test
	public void emailShareAndSupportOpenAChooser() {
		pick(R.id.btn_share, 2);
		// The chooser intent wraps the real send intent in EXTRA_INTENT, so the extras are read
		// from there.
		Intent send = shadowOf(more).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(context.getString(R.string.share_email_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Only the end of the body is checked: it must close with the help account's handle.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("@phrasebook_help)"));
		pick(R.id.btn_support, 1);
		send = shadowOf(more).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "support@phrasebook.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	/** Picks Twitter under Share with no token: signs in through the replacement as a user who allows. */
	private void signInToTwitter() throws Exception {
		// With no saved token, picking Twitter starts authorize. Its dialog appears only after a
		// worker thread returns, so the wait is for a dialog that is not an AlertDialog, since the
		// chooser is one.
		pick(R.id.btn_share, 1);
		await(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof AlertDialog));
		Dialog login = ShadowDialog.getLatestDialog();
		// The login dialog's content is the WebView that TwitterApp set, the first child of
		// android.R.id.content.
		WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the 302's Location, the callback address with its
		// verifier, can be handed to the WebViewClient as if the page had navigated there.
		authorize.setInstanceFollowRedirects(false);
		assertEquals(302, authorize.getResponseCode());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, authorize.getHeaderField("Location"));
		// This toast shows that processVerifier stored the token and that the listener ran on the
		// main thread.
		awaitToast("Connected to Twitter as phrasebook_user");
	}

	private Dialog openTwitterForm(int button, int item) {
		pick(button, item);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void twitterSignsInThenPostsTheMessage() throws Exception {
		signInToTwitter();
		// Once signed in, picking Twitter again is expected to open the post form.
		Dialog form = openTwitterForm(R.id.btn_share, 1);
		TextView tweet = (TextView) form.findViewById(R.id.textTweet);
		String message = String.format(context.getString(R.string.twitter_message), "phrasebook_help");
		assertEquals(message, tweet.getText().toString());
		form.findViewById(R.id.btnPost).performClick();
		awaitToast("Posted to Twitter");
		// The server records each posted status, and the last one must equal the prefilled
		// message.
		assertEquals(message, twitter.statuses.get(twitter.statuses.size() - 1));
	}

	@Test
	public void twitterSupportPostOfEmptyTextFails() throws Exception {
		signInToTwitter();
		Dialog form = openTwitterForm(R.id.btn_support, 0);
		TextView tweet = (TextView) form.findViewById(R.id.textTweet);
		assertEquals("Your message to support @phrasebook_help", tweet.getText().toString());
		// Posting an empty status must end in the failure toast.
		tweet.setText("");
		form.findViewById(R.id.btnPost).performClick();
		awaitToast("Post to Twitter failed");
	}

	@Test
	public void facebookShareReadsBackThePostItMade() throws Exception {
		// The Facebook classes call their listeners on the calling thread, so the log is already
		// complete when pick returns and no waiting is needed.
		pick(R.id.btn_share, 0);
		String response = null;
		// Keeps the last response logged under Facebook-Example. The post's link, name and
		// description come from the parameters of the feed dialog.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Facebook-Example")) {
			if (item.msg.startsWith("Got response: ")) {
				response = item.msg.substring("Got response: ".length());
			}
		}
		JSONObject post = new JSONObject(response);
		assertEquals(context.getString(R.string.facebook_share_linkto), post.getString("link"));
		assertEquals(context.getString(R.string.app_name), post.getString("name"));
		assertEquals(context.getString(R.string.app_description), post.getString("description"));
	}
}
