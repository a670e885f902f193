/*
 * Shows the user's favourite phrases as an expandable list, one group per phrase and its
 * translation, pronunciation and tips as children, and plays each phrase's voice clip. onCreate
 * sets the layout, then fillData reads the voice and click-sound preferences, opens the database,
 * builds the adapter and sets the title count, and menuBarBottom wires the footer buttons. The
 * group cursor, the database helper and the static MediaPlayer are shared by the expand, click and
 * binder code and are released in onDestroy. Phrase status decides, through EditionHelper, whether
 * a row plays sound and can be toggled or instead opens the upgrade dialog.
 */
package com.galdelin.apps.learn;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.galdelin.apps.learn.model.DbAdapter;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class ItemsFavoriteActivity extends ExpandableListActivity {
	private final String TAG = "ItemsExpand";

	private Boolean DEBUG = false;
	// webtracker for google
	GoogleAnalyticsTracker tracker;

	private int mGroupIdColumnIndex;
	private int mStatusColumnIndex;

	private String typeOfVoice;
	private Boolean playSoundWhenClick;

	/**
	 * Static, so one player is shared by every instance of this activity; playSimpleSound releases
	 * the previous clip before creating the next.
	 */
	public static MediaPlayer player;

	private DbAdapter dbHelper;

	private Cursor phraseCursor;

	/**
	 * Row count of the favourites cursor, taken once in fillData; onGroupExpand uses it as the
	 * upper bound of the groups it collapses.
	 */
	private Integer allItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Google Analytic
		tracker = GoogleAnalyticsTracker.getInstance();
		// Start the tracker in manual dispatch mode...
		tracker.start(getString(R.string.web_property_id), this);
		// The layout must be set before fillData and menuBarBottom, because both look up views in
		// it with findViewById.
		setContentView(R.layout.item_favourite);
		// Lets the hardware volume keys control the music stream that MediaPlayer clips play on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		fillData();
		menuBarBottom();
	}

	@Override
	protected void onResume() {
		if (DEBUG)
			Log.i(TAG, "Call onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (DEBUG)
			Log.i(TAG, "Call onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (DEBUG)
			Log.i(TAG, "Call onDestroy");
		super.onDestroy();
		// Releases everything opened in fillData and playSimpleSound, plus the tracker started in
		// onCreate.
		phraseCursor.close();
		dbHelper.closeDB();
		stopSimpleSound();
		tracker.stop();
	}

	// Activate the search box
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (DEBUG)
			Log.i(TAG, "Call onKeyUp");
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return onSearchRequested();
		}
		return super.onKeyUp(keyCode, event);
	}

	// hit every pixel of the screen and prevent dithering the images in the
	// view hierarchy
	@Override
	public void onAttachedToWindow() {
		if (DEBUG)
			Log.i(TAG, "Call onAttachedToWindow");
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

	// set title
	private void setTitlePage(String sTitle) {
		if (DEBUG)
			Log.i(TAG, "Call setTitlePage:('" + sTitle + "')");
		// With 12 favourite rows, fillData passes "Favourites (12)".
		TextView tvTitlePage = (TextView) findViewById(R.id.TitlePage);
		tvTitlePage.setText(sTitle);
	}

	private void fillData() {
		if (DEBUG)
			Log.i(TAG, "Call fillData");

		// update state of application
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The voice preference selects both the male or female database columns and the suffix of
		// the clip name in playSimpleSound.
		typeOfVoice = preferences.getString("typeOfVoicePref",
				getString(R.string.voice_default));
		playSoundWhenClick = preferences.getBoolean("playClickAtPhrasePref",
				true);
		// Get all of the favourite phrases from the database and create the item list
		dbHelper = new DbAdapter(this);

		phraseCursor = dbHelper.getPhraseItemFromFavorite(typeOfVoice);
		startManagingCursor(phraseCursor);

		allItems = phraseCursor.getCount();

		setTitlePage("Favourites (" + allItems + ")");

		// Both indexes refer to the group cursor; getChildrenCursor reads the group id at
		// mGroupIdColumnIndex, and MyViewBinder reads status at mStatusColumnIndex.
		mGroupIdColumnIndex = phraseCursor
				.getColumnIndexOrThrow("_id"); // ID
		mStatusColumnIndex = phraseCursor.getColumnIndexOrThrow("status");

		// Set up our adapter
		String[] groupFrom = new String[] { "english", "_id" };
		// The _id column is bound to the favourite icon, so MyViewBinder receives the phrase id
		// and uses it to load and toggle the favourite flag.
		int[] groupTo = new int[] { R.id.phraseTitle, R.id.bFavorites };

		String TransPField = "trans_p_female";
		String TransNField = "trans_n_female";
		String Tips = "tips_female";
		// Only a case-insensitive "male" selects the male columns; any other value keeps the
		// female ones.
		if (typeOfVoice.equalsIgnoreCase("male")) {
			TransPField = "trans_p_male";
			TransNField = "trans_n_male";
			Tips = "tips_male";
		}

		String childFrom[] = new String[] { TransNField,
				"voice",
				TransPField, Tips };
		int childTo[] = new int[] { R.id.phraseDescription, R.id.bVoice,
				R.id.phraseKaraoke, R.id.phraseTips };

		PhraseCursorAdapter PhrasecAdapter = new PhraseCursorAdapter(this,
				phraseCursor, // Cursor
				R.layout.item_expand_row, // Layout for collapsed state
				R.layout.item_expand_row, // Layout for expanded state
				groupFrom, // Cursor column(s) to use ofr group
				groupTo, // View ID(s) to put group column data into
				R.layout.item_expand_row_c1, // Default layout to use for
				// children
				R.layout.item_expand_row_c1, // Optional - layout to use for last
				// child of
				// each group (overrides
				// childLayout
				// if set)
				childFrom, // Cursor columns to use or children
				childTo); // View IDs to put Cursor columns into

		// The binder handles every mapped view itself, replacing the adapter's default text
		// binding.
		PhrasecAdapter.setViewBinder(new MyViewBinder());
		setListAdapter(PhrasecAdapter);
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		stopSimpleSound();
		super.onGroupCollapse(groupPosition);
	}

	private boolean isActive(int status) {
		return EditionHelper.isActive(this, status);
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		// Collapses every other group, so at most one phrase is open at a time and only its clip
		// plays.
		ExpandableListView ep = getExpandableListView();
		// keep only the selected group expanded
		for (Integer ItemIdex = 0; ItemIdex < allItems; ItemIdex++) {
			if (!ItemIdex.equals(groupPosition)) {
				ep.collapseGroup(ItemIdex);
			}
		}
		// Moves the shared group cursor to the expanded row, so the status and voice values read
		// below belong to that phrase.
		if (phraseCursor.moveToPosition(groupPosition)) {
			int status = phraseCursor.getInt(phraseCursor
					.getColumnIndex("status"));
			Log.i(TAG, "This phrase is " + status);
			// Sound plays on expand only when the phrase is active and the click-sound preference
			// is on; an inactive phrase stays silent here.
			if (isActive(status)) {
				if (playSoundWhenClick) {
					playSimpleSound(this, phraseCursor.getString(phraseCursor.getColumnIndex("voice")));
				}
			}
		}
		super.onGroupExpand(groupPosition);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// A tap on any child replays the clip of its group when the phrase is active; otherwise it
		// offers the upgrade dialog.
		if (phraseCursor.moveToPosition(groupPosition)) {
			int status = phraseCursor.getInt(phraseCursor
					.getColumnIndex("status"));
			Log.i(TAG, "This phrase is " + status);
			if (isActive(status)) {
				playSimpleSound(this, phraseCursor.getString(phraseCursor.getColumnIndex("voice")));
			} else {
				initUpgradeDialog().create().show();
			}
		}
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}

	private AlertDialog.Builder initUpgradeDialog() {
		AlertDialog.Builder builderUpgrade = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed with Back, so the user must pick Yes, which logs a page
		// view and opens the store address, or No, which cancels it.
		builderUpgrade.setMessage(R.string.dialog_buy_proversion)
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// tracker : click to interesting up
								tracker.trackPageView("/click_category_and_shows_list_of_phrases");
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse(getString(R.string.uri_app_pro_on_market)));
								startActivity(intent);
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		return builderUpgrade;
	}

	/* play the voice clip of a phrase */
	public void playSimpleSound(Context c, String filename) {
		// The suffix follows the voice preference: with voice "hello" and a female voice the raw
		// resource looked up is "hello_f", with any other voice "hello_m".
		String Suffix;
		if (typeOfVoice.equalsIgnoreCase("female"))
			Suffix = "f";
		else
			Suffix = "m";

		filename = filename + "_" + Suffix;

		if (player != null) {
			player.release();
		}
		// Any exception from the resource lookup, player creation or start is caught, so a missing
		// clip leaves no sound and is logged only when DEBUG is on.
		try {
			int resID = c.getResources().getIdentifier(filename, "raw",
					c.getPackageName());
			player = MediaPlayer.create(c, resID);
			player.start();
			if (DEBUG)
				Log.i(TAG, "Playing '" + filename + "'...");
		} catch (Exception e) {
			if (DEBUG)
				Log.i(TAG, "There is no have '" + filename + "'!!!");
		}
	}

	public void stopSimpleSound() {
		if (player != null) {
			player.release();
		}
	}

	/**
	 * Each footer button starts its target first and then releases the current clip, so no sound
	 * keeps playing after the user leaves the list.
	 */
	private void menuBarBottom() {
		// menu Home option
		ImageView imageViewHome = (ImageView) findViewById(R.id.bHome);
		imageViewHome.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), CategoryActivity.class));
				stopSimpleSound();
			}
		});
		ImageView imageViewInfo = (ImageView) findViewById(R.id.bInformation);
		imageViewInfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), MoreActivity.class));
				stopSimpleSound();
			}
		});
		// menu Setting option
		ImageView imageViewSetting = (ImageView) findViewById(R.id.bSetting);
		imageViewSetting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent ourApps = new Intent(Intent.ACTION_VIEW);
				ourApps.setData(Uri.parse(getString(R.string.uri_app_ourapps)));
				startActivity(ourApps);
				stopSimpleSound();
			}
		});
		// menu Favorite option
		ImageView imageViewFavorite = (ImageView) findViewById(R.id.bFavorite);
		imageViewFavorite.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(),
						ItemsFavoriteActivity.class));
				stopSimpleSound();
			}
		});
		// menu Search option
		ImageView imageViewSearch = (ImageView) findViewById(R.id.bSearch);
		imageViewSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opens the same search box as the hardware search key handled in onKeyUp.
				onSearchRequested();
				stopSimpleSound();
			}
		});
	}

	class PhraseCursorAdapter extends SimpleCursorTreeAdapter {

		public PhraseCursorAdapter(Context context, Cursor cursor,
				int collapsedGroupLayout, int expandedGroupLayout, String[] groupFrom,
				int[] groupTo, int childLayout,
				int lastChildLayout, String[] childFrom, int[] childTo) {

			super(context, cursor, collapsedGroupLayout, expandedGroupLayout, groupFrom,
					groupTo, childLayout, lastChildLayout, childFrom,
					childTo);
		}

		@Override
		protected void bindChildView(View view, Context context, Cursor cursor,
				boolean isLastChild) {
			super.bindChildView(view, context, cursor, isLastChild);
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor,
				boolean isExpanded) {
			// The background is chosen before super binds the columns, so an expanded phrase gets
			// the active bar and a collapsed one the plain container, both dithered.
			if (isExpanded) {
				view.setBackgroundResource(R.drawable.bg_item_active_m_bar);
				view.getBackground().setDither(true);
			} else {
				view.setBackgroundResource(R.drawable.item_container);
				view.getBackground().setDither(true);
			}
			super.bindGroupView(view, context, cursor, isExpanded);
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			return super.getGroupView(groupPosition, isExpanded, convertView,
					parent);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			return super.getChildView(groupPosition, childPosition, isLastChild,
					convertView, parent);
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// Given the group, we return a cursor for all the children within
			// that group

			Cursor tmpC = dbHelper.getPhraseItemsDescFromID(groupCursor.getLong(mGroupIdColumnIndex));
			startManagingCursor(tmpC);
			return tmpC;
		}
	}

	class MyViewBinder implements SimpleCursorTreeAdapter.ViewBinder {

		public boolean setViewValue(final View view, final Cursor cursor,
				int columnIndex) {

			int viewId = view.getId();

			// Status is read at the column index found in the group cursor and captured for the
			// favourite click handler below.
			final int status = cursor.getInt(mStatusColumnIndex);

			switch (viewId) {
			case R.id.phraseTitle:
				TextView tv = (TextView) view;
				tv.setText(cursor.getString(columnIndex));
				break;
			case R.id.bFavorites:

				final Long phraseId = cursor.getLong(columnIndex);

				final ImageView tvf = (ImageView) view;

				// The current flag is fetched again from the database for this phrase id rather
				// than taken from the list cursor, and that cursor is closed right after reading.
				Cursor cFavStatus = dbHelper
						.getPhraseItemsDescFromID(phraseId);
				String FavoriteFlag = cFavStatus.getString(cFavStatus
						.getColumnIndexOrThrow("favorite"));
				cFavStatus.close();

				// A null flag, "no" or 0 shows ic_fav_press; any other string shows ic_fav.
				if (FavoriteFlag != null
						&& !FavoriteFlag.equalsIgnoreCase("no") && !FavoriteFlag.equals("0")) {
					tvf.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_fav));
				} else {
					tvf.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_fav_press));
				}
				
				// The listener is reattached on every bind, so it always carries the phrase id and
				// status of the row currently shown in this view.
				tvf.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (isActive(status)) {
							Cursor cFavoriteFlag = dbHelper
									.getFavoriteFromPhraseID(phraseId);
							int FavoriteFlag = cFavoriteFlag
									.getInt(cFavoriteFlag
											.getColumnIndex("favorite"));
							cFavoriteFlag.close();
							int FavoriteNextFlag = 0;
							// Flag 0 becomes 1 and any other value becomes 0; for example 1
							// becomes 0 and the icon switches to ic_fav_press.
							if (FavoriteFlag == 0) {
								FavoriteNextFlag = 1;
							}
							boolean favoriteResult = dbHelper.updateFavorite(
									phraseId, FavoriteNextFlag);
							// The icon changes only after the update succeeds, so on failure it
							// keeps showing the old state.
							if (favoriteResult) {
								if (FavoriteNextFlag == 1) {
									tvf.setImageDrawable(getResources()
											.getDrawable(R.drawable.ic_fav));
								} else {
									tvf.setImageDrawable(getResources()
											.getDrawable(R.drawable.ic_fav_press));
								}
							} else {
								if (DEBUG)
									Log
											.e(TAG,
													"Favorite function is not work!");
							}
						} else {
							initUpgradeDialog().create().show();
						}
					}
				});
				break;
			case R.id.phraseDescription:
				TextView tvd = (TextView) view;
				tvd.setText(cursor.getString(columnIndex));

				break;
			case R.id.phraseKaraoke:
				TextView tvk = (TextView) view;
				tvk.setText(cursor.getString(columnIndex));

				break;
			case R.id.phraseTips:
				TextView tvt = (TextView) view;
				String tips = cursor.getString(columnIndex);
				// Null or empty tips hide the view entirely; otherwise "Speak slowly" becomes
				// "<b>Tips:</b> <i>Speak slowly</i>" and is shown as styled text.
				if (tips!=null
						&& !tips.equalsIgnoreCase("")) {

					String htmlTips = "<b>Tips:</b> <i>" + tips + "</i>";
					tvt.setText(Html.fromHtml(htmlTips), BufferType.SPANNABLE);

					tvt.setVisibility(View.VISIBLE);
				} else {
					tvt.setVisibility(View.GONE);
				}
				break;
			}

			// Returning true for every view tells the adapter the value is bound here, including
			// views not matched by any case, which are left unchanged.
			return true;
		}

	}
}
