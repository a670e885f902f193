/*
 * Builds the "more" screen, whose rows and bottom bar open other screens, store pages, a rating
 * prompt and share or support dialogs. Share and support are list dialogs whose tapped index picks
 * Facebook, Twitter or email. The Twitter branches either authorize, reporting the outcome through
 * mTwLoginDialogListener, or open a post form whose text is sent on a worker thread. That thread
 * reports back through mHandler so the toast runs on the UI thread. The Facebook branch stores
 * mFacebook and mAsyncRunner in fields, and the feed dialog's listener then uses mAsyncRunner to
 * fetch the created post.
 */
package com.galdelin.apps.learn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelin.apps.learn.utils.FacebookBaseDialogListener;
import com.galdelin.apps.learn.utils.FacebookBaseRequestListener;
import com.galdelin.apps.learn.utils.FacebookSessionEvents;
import com.galdelin.apps.learn.utils.FacebookSessionStore;
import com.galdelin.apps.learn.utils.TwitterApp;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

public class MoreActivity extends Activity {

	/**
	 * Set only in the Facebook share branch; each tap replaces it with a new client.
	 */
	private Facebook mFacebook;
	/**
	 * Wraps mFacebook; SampleDialogListener reads it, which works because the share branch assigns
	 * it before opening the feed dialog.
	 */
	private AsyncFacebookRunner mAsyncRunner;

	/**
	 * Replaced on every Twitter tap in either dialog, so postToTwitter always uses the client from
	 * the latest tap.
	 */
	private TwitterApp mTwitter;

	/**
	 * Built with the no-argument constructor, so it binds to the thread that creates the activity
	 * and its toasts run there rather than on the posting thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what carries postToTwitter's result code: 0 after updateStatus returns, 1 after it
			// throws.
			String text = (msg.what == 0) ? "Posted to Twitter" : "Post to Twitter failed";
			Toast.makeText(MoreActivity.this, text, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Receives the result of mTwitter.authorize(); it only shows a toast, so after authorizing the
	 * user taps Twitter again to get the post form.
	 */
	private final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {
		public void onComplete(String value) {

			String username = mTwitter.getUsername();

			// An empty username is shown as "No Name", so the toast reads "Connected to Twitter as
			// No Name".
			username = (username.equals("")) ? "No Name" : username;

			Toast.makeText(MoreActivity.this, "Connected to Twitter as " + username, Toast.LENGTH_LONG).show();
		}

		public void onError(String value) {
			Toast.makeText(MoreActivity.this, "Twitter connection failed", Toast.LENGTH_LONG).show();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);

		// developer's apps
		LinearLayout bGaldelin = (LinearLayout) findViewById(R.id.btn_codegentapp);
		bGaldelin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.url_galdelin_apps)));
				startActivity(intent);
			}
		});

		// btn_upgrade
		ImageView bUpgrade = (ImageView) findViewById(R.id.btn_upgrade);
		// Compared ignoring case, so "Pro" or "PRO" also hides the upgrade button.
		if (getString(R.string.app_edition).equalsIgnoreCase("pro")) {
			bUpgrade.setVisibility(View.GONE);
		} else {
			bUpgrade.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(getString(R.string.uri_app_pro_on_market)));
					startActivity(intent);
				}
			});
		}

		// about
		LinearLayout bAbout = (LinearLayout) findViewById(R.id.btn_about);
		bAbout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), AboutActivity.class));
			}
		});

		// tips
		LinearLayout bTips = (LinearLayout) findViewById(R.id.btn_tips);
		bTips.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), TipsActivity.class));
			}
		});

		// settings
		LinearLayout bSettings = (LinearLayout) findViewById(R.id.btn_settings);
		bSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), PreferencesActivity.class));
			}
		});

		// ourapps
		LinearLayout bOurapps = (LinearLayout) findViewById(R.id.btn_ourapps);
		bOurapps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initDialogOurapps().create().show();
			}
		});

		// rate
		LinearLayout bRate = (LinearLayout) findViewById(R.id.btn_rate);
		bRate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initDialogRate().create().show();
			}
		});

		// share
		final CharSequence[] itemsshare = { "Facebook", "Twitter", "Email" };
		LinearLayout bShare = (LinearLayout) findViewById(R.id.btn_share);
		bShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initDialogShare(itemsshare).create().show();
			}
		});

		// support
		final CharSequence[] itemsSupport = { "Twitter", "Email" };
		LinearLayout bSupport = (LinearLayout) findViewById(R.id.btn_support);
		bSupport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initDialogSupport(itemsSupport).create().show();
			}
		});

		// Wires the bottom bar only after setContentView, because it looks its views up in this
		// layout.
		menuBarBottom();
	}

	/**
	 * Returns an unshown builder, so each tap builds a new dialog.
	 */
	private AlertDialog.Builder initDialogSupport(CharSequence[] items) {
		AlertDialog.Builder builderSupport = new AlertDialog.Builder(this);
		builderSupport.setTitle(R.string.dialog_support);
		builderSupport.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Twitter
				if (item == 0) {
					mTwitter = new TwitterApp(MoreActivity.this, getString(R.string.twitter_consumer_key),
							getString(R.string.twitter_secret_key));
					mTwitter.setListener(mTwLoginDialogListener);
					// With a stored token the form opens at once; otherwise authorize() runs and
					// the form does not open on this tap.
					if (mTwitter.hasAccessToken()) {
						initDialogFormPostToTwitter("Send to support",
								"Your message to support @" + getString(R.string.twitter_account_admin)).show();
					} else {
						mTwitter.authorize();
					}
				} else {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					// EXTRA_EMAIL takes an array of recipients, here just the one support address.
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { getString(R.string.email_admin) });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
					// The chooser lets the user pick the mail app instead of Android picking one.
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				}
			}
		});

		return builderSupport;
	}

	private AlertDialog.Builder initDialogShare(CharSequence[] items) {
		AlertDialog.Builder builderShare = new AlertDialog.Builder(this);
		builderShare.setTitle(R.string.dialog_share);
		builderShare.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Facebook
				if (item == 0) {
					mFacebook = new Facebook(getString(R.string.facebook_app_id));
					mAsyncRunner = new AsyncFacebookRunner(mFacebook);

					// Restores any saved session onto the new client before the dialog opens.
					FacebookSessionStore.restore(mFacebook, getApplicationContext());
					FacebookSessionEvents.addAuthListener(new SampleAuthListener());
					FacebookSessionEvents.addLogoutListener(new SampleLogoutListener());

					Bundle parameters = new Bundle();
					parameters.putString("link", getString(R.string.facebook_share_linkto));
					parameters.putString("name", getString(R.string.app_name));
					parameters.putString("description", getString(R.string.app_description));

					// The "feed" dialog posts link, name and description; SampleDialogListener
					// gets the outcome.
					mFacebook.dialog(MoreActivity.this, "feed", parameters, new SampleDialogListener());
				} else if (item == 1) {
					// Twitter
					mTwitter = new TwitterApp(MoreActivity.this, getString(R.string.twitter_consumer_key),
							getString(R.string.twitter_secret_key));
					mTwitter.setListener(mTwLoginDialogListener);
					if (mTwitter.hasAccessToken()) {
						// The string resource is a format template and the admin account name
						// fills its placeholder.
						initDialogFormPostToTwitter(
								"Share to twitter",
								String.format(getString(R.string.twitter_message),
										getString(R.string.twitter_account_admin))).show();
					} else {
						mTwitter.authorize();
					}
				} else {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_email_subject));
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							String.format(getString(R.string.share_email_body), getString(R.string.twitter_account_admin)));
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				}
			}
		});

		return builderShare;
	}

	/**
	 * Returns the dialog unshown; the caller calls show().
	 */
	private Dialog initDialogFormPostToTwitter(String title, String message) {
		final Dialog dialogFormPost = new Dialog(MoreActivity.this);
		dialogFormPost.setContentView(R.layout.form_post_twitter);
		dialogFormPost.setTitle(title);

		final TextView textTweet = (TextView) dialogFormPost.findViewById(R.id.textTweet);
		textTweet.setText(message);

		Button btnPost = (Button) dialogFormPost.findViewById(R.id.btnPost);
		btnPost.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Reads the text when Post is tapped, so the dialog's current content is what gets
				// posted; the dialog closes at once while the post runs on its own thread.
				MoreActivity.this.postToTwitter(textTweet.getText().toString());
				dialogFormPost.cancel();
			}
		});

		Button btnCancel = (Button) dialogFormPost.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogFormPost.cancel();
			}
		});

		return dialogFormPost;
	}

	/**
	 * Keeps updateStatus off the UI thread; the result reaches the user only through mHandler.
	 */
	private void postToTwitter(final String review) {
		new Thread() {
			@Override
			public void run() {
				int what = 0;

				try {
					mTwitter.updateStatus(review);
				} catch (Exception e) {
					what = 1;
				}

				mHandler.sendMessage(mHandler.obtainMessage(what));
			}
		}.start();
	}

	private AlertDialog.Builder initDialogRate() {
		AlertDialog.Builder builderRate = new AlertDialog.Builder(this);
		// setCancelable(false) stops Back from dismissing it, so the user must press Yes or No.
		builderRate.setMessage(R.string.dialog_rate).setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The store URI is built from the running package name, so one build of
						// this code opens the page for whichever package runs it.
						intent.setData(Uri.parse("market://details?id=" + getApplication().getPackageName()));
						Log.d("Test app_package", "market://details?id=" + getApplication().getPackageName());
						startActivity(intent);
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		return builderRate;
	}

	private AlertDialog.Builder initDialogOurapps() {
		AlertDialog.Builder builderOurapps = new AlertDialog.Builder(this);
		builderOurapps.setMessage(R.string.dialog_ourapps).setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(getString(R.string.uri_app_ourapps)));
						startActivity(intent);
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		return builderOurapps;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Asks for a 32-bit RGBA window surface for this screen.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Home and Favorite finish this activity after starting their screen, so Back does not come
	 * here; the store link and search leave it on the stack.
	 */
	private void menuBarBottom() {
		ImageView imageViewHome = (ImageView) findViewById(R.id.bHome);
		imageViewHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), CategoryActivity.class));
				finish();
			}
		});

		ImageView imageViewMoreApps = (ImageView) findViewById(R.id.bMoreApps);
		imageViewMoreApps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.uri_app_ourapps)));
				startActivity(intent);
			}
		});

		ImageView imageViewFavorite = (ImageView) findViewById(R.id.bFavorite);
		imageViewFavorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), ItemsFavoriteActivity.class));
				finish();
			}
		});

		ImageView imageViewSearch = (ImageView) findViewById(R.id.bSearch);
		imageViewSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSearchRequested();
			}
		});
	}

	public class SampleDialogListener extends FacebookBaseDialogListener {
		public void onComplete(Bundle values) {
			// A missing post_id means the dialog closed without a post being made.
			final String postId = values.getString("post_id");
			if (postId != null) {
				Log.d("Facebook-Example", "Dialog Success! post_id=" + postId);
				// Fetches the new post by its id; WallPostRequestListener only logs the reply.
				mAsyncRunner.request(postId, new WallPostRequestListener());
			} else {
				Log.d("Facebook-Example", "No wall post made");
			}
		}
	}

	public class WallPostRequestListener extends FacebookBaseRequestListener {
		public void onComplete(final String response, final Object state) {
			Log.d("Facebook-Example", "Got response: " + response);
		}
	}

	/*
	 * The Callback for notifying the application when authorization succeeds or
	 * fails.
	 */

	public class SampleAuthListener implements FacebookSessionEvents.AuthListener {

		/**
		 * Empty: registering this listener changes nothing in the share flow.
		 */
		public void onAuthSucceed() {
		}

		public void onAuthFail(String error) {
		}
	}

	/*
	 * The Callback for notifying the application when log out starts and
	 * finishes.
	 */
	public class SampleLogoutListener implements FacebookSessionEvents.LogoutListener {
		/**
		 * Also empty, so logout events cause no action here.
		 */
		public void onLogoutBegin() {
		}

		public void onLogoutFinish() {
		}
	}
}
