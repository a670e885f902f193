/*
 * Shows the phrases of one category as an expandable list, where each group is a phrase row and
 * its children come from a per-phrase query. onCreate sets the layout, then fillData reads the
 * category id from the intent extra "_id", queries the phrases, caches column indexes and installs
 * the tree adapter, and then the bottom bar is wired. The voice preference picks the male or
 * female text columns and the suffix of the sound resource. Expanding a group collapses the others
 * and may play the phrase's clip through one static MediaPlayer, which lifecycle and navigation
 * handlers release. Inactive phrases are shown in gray and offer an upgrade dialog instead of
 * sound or favorites.
 */
package com.galdelin.apps.learn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.SimpleCursorTreeAdapter.ViewBinder;
import android.widget.TextView;

import com.galdelin.apps.learn.model.DbAdapter;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class ItemsExpandActivity extends ExpandableListActivity {
	private final String TAG = "ItemsExpand";
	private Boolean DEBUG = true;
	GoogleAnalyticsTracker tracker;
	/**
	 * Index of "_id" in phraseCursor, cached in fillData and read by getChildrenCursor to query
	 * each group's children.
	 */
	private int mGroupIdColumnIndex;
	private int mStatusColumnIndex;
	private Boolean playSoundWhenClick;	

	/**
	 * Static, so one player is shared by every instance of this activity; playSimpleSound releases
	 * it before creating the next one.
	 */
	public static MediaPlayer player;
	private String typeOfVoice;
	/**
	 * Row count of phraseCursor, used both in the title and as the loop bound when collapsing
	 * groups.
	 */
	private Integer allItems;

	private DbAdapter dbHelper;
	private Cursor phraseCursor;
	private Long cateID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		// Start the Tracker.
		tracker.start(getString(R.string.web_property_id), this);
		
		// The layout must be set before fillData and menuBarBottom, because both look up views by
		// id.
		setContentView(R.layout.item_expand);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);	
		fillData();
		menuBarBottom();
	}
	
	/**
	 * Builds a new dialog on each call showing the category tips; its button cancels the dialog.
	 */
	private Dialog initDialogTips(final String tips) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_tips);
		dialog.setTitle("Tips");
		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setText(tips);
		Button close = (Button) dialog.findViewById(R.id.btn_closetips);
		close.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		return dialog;
	}

	@Override
	protected void onResume() {
		if (DEBUG) {
			Log.i(TAG, "Call onResume");
		}
		// Releases any clip still held by the shared player when the activity comes back.
		stopSimpleSound();
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (DEBUG) {
			Log.i(TAG, "Call onPause");
		}
		stopSimpleSound();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (DEBUG) {
			Log.i(TAG, "Call onDestroy");
		}
		super.onDestroy();
		// Closes the phrase cursor and the database, then releases the player and stops the
		// tracker.
		phraseCursor.close();
		dbHelper.closeDB();
		stopSimpleSound();
		tracker.stop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// On API level 11 and above the activity is finished once it stops.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.finish();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (DEBUG) {
			Log.i(TAG, "Call onKeyUp");
		}
		// handle key press
		boolean retn = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			// The search key opens the search UI; every other key goes to the default handling.
			retn = onSearchRequested();
			break;
		default:
			retn = super.onKeyUp(keyCode, event);
			break;
		}
		return retn;
	}

	@Override
	public void onAttachedToWindow() {
		if (DEBUG) {
			Log.i(TAG, "Call onAttachedToWindow");
		}
		super.onAttachedToWindow();

		Window window = getWindow();
		// Use a 32-bit window format.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Sets the page title.
	 * 
	 * @param sTitle
	 *            Title text
	 */
	private void setTitlePage(String sTitle) {
		if (DEBUG) {
			Log.i(TAG, "Call setTitlePage:" + "('" + sTitle + "')");
		}
		TextView tvTitlePage = (TextView) findViewById(R.id.TitlePage);
		tvTitlePage.setText(sTitle);
	}

	private void fillData() {
		if (DEBUG) {
			Log.i(TAG, "Call fillData");
		}
		/*
		 * Get Data and then re-assign.
		 */
		final Bundle extras = getIntent().getExtras();
		// Category id that selects both the phrases and the title row; it is also handed back to
		// CategoryActivity by the Home button.
		cateID = extras.getLong("_id");

		if (DEBUG) {
			Log.i(TAG, "Category:" + cateID);
		}
		
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The voice preference drives column choice here and the sound-file suffix in
		// playSimpleSound.
		typeOfVoice = mySharedPreferences.getString("typeOfVoicePref", getString(R.string.voice_default));
		playSoundWhenClick = mySharedPreferences.getBoolean("playClickAtPhrasePref", true);
		
		dbHelper = new DbAdapter(this);
		// Phrase query filtered by category and voice; it is managed by the activity and closed in
		// onDestroy.
		phraseCursor = dbHelper.getPhraseItems(cateID,typeOfVoice);
		this.startManagingCursor(phraseCursor);
		allItems = phraseCursor.getCount();
		
		if (DEBUG) {
			Log.i(TAG, "Count:" + allItems);
		}
		Cursor cCategoryTitle = dbHelper.getCatgoryTitleByID(cateID);
		// Title and tips come from the category row, which is closed right after both strings are
		// read.
		String titlePage = cCategoryTitle.getString(cCategoryTitle.getColumnIndexOrThrow("english"));
		final String tips = cCategoryTitle.getString(cCategoryTitle.getColumnIndexOrThrow("tips"));
		cCategoryTitle.close();	
	
	    // The row count is appended to the title, e.g. a category with 12 phrases shows "<title>
	    // (12)".
	    setTitlePage(titlePage + " (" + allItems + ")");
		
	    TextView tv = (TextView) this.findViewById(R.id.Tips);
	    // The tips view is hidden when the category has null or empty tips; otherwise tapping it
	    // opens the tips dialog.
	    if(tips!=null && !tips.equalsIgnoreCase("")){
	    	tv.setOnClickListener(new OnClickListener() {
	    		public void onClick(View v) {
		    		initDialogTips(tips).show();
		    	}				    	
	        });	
	    }else{
	    	tv.setVisibility(View.GONE);
	    }
		
		// Column indexes are read once and cached.
		mGroupIdColumnIndex = phraseCursor.getColumnIndexOrThrow("_id");
		mStatusColumnIndex = phraseCursor.getColumnIndexOrThrow("status");
		
		String[] groupFrom = new String[] { "english", "_id" };
		// "_id" is bound to the favorites icon so the binder gets the phrase id for that view.
		int[] groupTo = new int[] { R.id.phraseTitle, R.id.bFavorites };

		String TransPField = "trans_p_female";
		String TransNField = "trans_n_female";
		String Tips = "tips_female";
		
		// The female columns are the default; only a voice equal to "male", ignoring case,
		// switches to the male columns.
		if (typeOfVoice.equalsIgnoreCase("male") ) {
			TransPField = "trans_p_male";
			TransNField = "trans_n_male";
			Tips = "tips_male";
		}
		// Order matches childTo: trans_n goes to description, voice to bVoice, trans_p to karaoke
		// and tips to phraseTips.
		String[] childFrom = new String[] {													
				TransNField,
				"voice",
				TransPField,	
				Tips };

		int[] childTo = new int[] { R.id.phraseDescription, R.id.bVoice, R.id.phraseKaraoke, R.id.phraseTips };

		final PhraseCursorAdapter PhrasecAdapter = new PhraseCursorAdapter(this, phraseCursor,
				R.layout.item_expand_row, R.layout.item_expand_row, groupFrom,
				groupTo, R.layout.item_expand_row_c1,
				R.layout.item_expand_row_c1, childFrom, childTo);

		// The custom binder returns true for every view, so the adapter does none of its own
		// binding.
		PhrasecAdapter.setViewBinder(new MyViewBinder());

		// Set the new adapter data.
		setListAdapter(PhrasecAdapter);
	}

	/**
	 * Here we handle some UI tweaks whenever any group gets opened or closed.
	 */
	@Override
	public void onGroupCollapse(int groupPosition) {
		// Collapsing a group stops any clip that is playing.
		stopSimpleSound();
		super.onGroupCollapse(groupPosition);
	}
	
	private boolean isActive(int status) {		
		// Delegates the status check to EditionHelper; every gray-or-black, play-or-upgrade choice
		// in this class goes through here.
		return EditionHelper.isActive(this, status);
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		ExpandableListView ep = this.getExpandableListView();
		// Collapses every group except the one being expanded, so only one stays open, e.g. with 5
		// items and group 2 expanded, groups 0, 1, 3 and 4 are collapsed.
		for (Integer ItemIdex = 0; ItemIdex < allItems; ItemIdex++) {
			// ItemIdex is an Integer, so equals boxes groupPosition and compares values, not
			// references.
			if (!ItemIdex.equals(groupPosition)) {
				ep.collapseGroup(ItemIdex);
			} 
		}
		if(phraseCursor.moveToPosition(groupPosition)) {	
			int status = phraseCursor.getInt(phraseCursor.getColumnIndex("status"));
			Log.i(TAG, "This phrase is " + status);
			// Sound plays on expand only when the phrase is active and the "play on click"
			// preference, true by default, is set.
			if (isActive(status) && playSoundWhenClick)
				playSimpleSound(this,phraseCursor.getString(phraseCursor.getColumnIndex("voice")));
		}
		super.onGroupExpand(groupPosition);
	}

	private AlertDialog.Builder initUpgradeDialog() {
		AlertDialog.Builder builderUpgrade = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed by back; "Yes" logs a page view and opens the store URI,
		// while "No" cancels.
		builderUpgrade.setMessage(R.string.dialog_buy_proversion).setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					tracker.trackPageView("/click_category_and_shows_list_of_phrases");
					Intent intent = new Intent(Intent.ACTION_VIEW);					
				    intent.setData(Uri.parse(getString(R.string.uri_app_pro_on_market)));
				    startActivity(intent);
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		// The builder is returned, so each caller creates and shows a fresh dialog.
		return builderUpgrade;
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		if(phraseCursor.moveToPosition(groupPosition)) {	
			int status = phraseCursor.getInt(phraseCursor.getColumnIndex("status"));
			Log.i(TAG, "This phrase is " + status);
			// Tapping a child of an active phrase replays its clip; for an inactive phrase it
			// shows the upgrade dialog.
			if (isActive(status))
				playSimpleSound(this,phraseCursor.getString(phraseCursor.getColumnIndex("voice")));
			else
				initUpgradeDialog().create().show();
		}
		
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}
	
	public void playSimpleSound(Context c, String filename) {
		// The suffix is "f" only for a voice equal to "female" and "m" otherwise, e.g. voice
		// "female" and file "abc" give resource "abc_f".
		String Suffix = "m";
		if (typeOfVoice.equalsIgnoreCase("female"))
			Suffix = "f";
		String s =  filename + "_" + Suffix;
		// The previous player is released first, so starting a new clip never leaves the old one
		// holding resources.
		if (player != null) {
			player.release();
		}
		try {
			// If no raw resource has that name, getIdentifier returns 0 and MediaPlayer.create
			// returns null, so start throws and the catch only logs the name.
			int resID = c.getResources().getIdentifier(s, "raw", c.getPackageName());
			player = MediaPlayer.create(c, resID);
			player.start();
			if (DEBUG) {
				Log.i(TAG, "Playing '" + s + "'...");
			}
		} catch (Exception e) {
			if (DEBUG) {
				Log.i(TAG, "There is no have '" + s + "'!!!");
			}
		}
	}

	public void stopSimpleSound() {
		if (player != null) {
			player.release();
		}
	}
	
	/**
	 * Wires up the click listeners of the bottom menu bar.
	 */
	private void menuBarBottom() {

		// Getting ImageView Home from the Layout
		ImageView imageViewHome = (ImageView) findViewById(R.id.bHome);
		// Each bar button starts its target and then releases the player; Home passes the current
		// category id as "_id".
		imageViewHome.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), CategoryActivity.class);
				i.putExtra("_id", cateID);
				Log.i(TAG, "id:" + String.valueOf(cateID));
				startActivity(i);
				stopSimpleSound();
			}
		});
		// Getting ImageView Information from the Layout
		ImageView imageViewInfo = (ImageView) findViewById(R.id.bInformation);
		imageViewInfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), MoreActivity.class));
				stopSimpleSound();
			}
		});
		
		// Getting ImageView View from the Layout
		ImageView imageViewSetting = (ImageView) findViewById(R.id.bSetting);
		imageViewSetting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);					
			    // Opens the URI from R.string.uri_app_ourapps with an ACTION_VIEW intent.
			    intent.setData(Uri.parse(getString(R.string.uri_app_ourapps)));
			    startActivity(intent);
				stopSimpleSound();
			}
		});		
		// Getting ImageView View from the Layout
		ImageView imageViewFavorite = (ImageView) findViewById(R.id.bFavorite);
		imageViewFavorite.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), ItemsFavoriteActivity.class));
				stopSimpleSound();
			}
		});		
		
		// Getting ImageView Search from the Layout
		ImageView imageViewSearch = (ImageView) findViewById(R.id.bSearch);
		imageViewSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onSearchRequested();
				stopSimpleSound();
			}
		});
	}

	/**
	 * Binds the phrase columns to their respective views.
	 */
	class MyViewBinder implements ViewBinder {
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			final int viewId = view.getId();
			// Status is read at the cached status index and decides gray text for inactive phrases
			// and black for active ones.
			final int status = cursor.getInt(mStatusColumnIndex);
			Log.i(TAG,"status: "+ status);
			String html = "";

			switch (viewId) {
			case R.id.phraseKaraoke:
				TextView tvk = (TextView) view;
				tvk.setText(cursor.getString(columnIndex));
				if (!isActive(status))
					tvk.setTextColor(Color.GRAY);
				else
					tvk.setTextColor(Color.BLACK);
				break;

			case R.id.phraseDescription:
				TextView tvd = (TextView) view;
				tvd.setText(cursor.getString(columnIndex));
				if (!isActive(status))
					tvd.setTextColor(Color.GRAY);
				else
					tvd.setTextColor(Color.BLACK);				
				break;

			case R.id.phraseTitle:
				TextView tv = (TextView) view;
				tv.setText(cursor.getString(columnIndex));
				if (!isActive(status))
					tv.setTextColor(Color.GRAY);
				else
					tv.setTextColor(Color.BLACK);
				break;

			case R.id.bFavorites:
				// The phrase id comes from the "_id" column mapped to this view in groupFrom.
				final Long phraseId = cursor.getLong(columnIndex);
				final ImageView tvf = (ImageView) view;
				Cursor cFavStatus = dbHelper.getPhraseItemsDescFromID(phraseId);
				int FavoriteFlag = cFavStatus.getInt(cFavStatus.getColumnIndexOrThrow("favorite"));									
				cFavStatus.close();
				// A flag of 1 shows ic_fav; any other value shows ic_fav_press.
				if (FavoriteFlag != 1) {
					tvf.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav_press));	
				} else{
					tvf.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav));
				}		
				
				// The listener is set again on every bind, because list rows are recycled across
				// groups.
				tvf.setOnClickListener(new OnClickListener() {				
					public void onClick(View v) {	
						if (!isActive(status))
							initUpgradeDialog().create().show();
						else {
							// The flag is reread from the database instead of using the bound
							// value, so repeated taps see earlier toggles.
							Cursor cFavoriteFlag = dbHelper.getFavoriteFromPhraseID(phraseId);
							int FavoriteFlag = cFavoriteFlag.getInt(cFavoriteFlag.getColumnIndex("favorite"));
							cFavoriteFlag.close();
							int FavoriteNextFlag;
							// A flag of 1 becomes 0, and any other value becomes 1.
							if (FavoriteFlag == 1)
								FavoriteNextFlag = 0;
							else
								FavoriteNextFlag = 1;
							
							// The icon changes only if the database update reports success;
							// otherwise only a debug error is logged.
							if (dbHelper.updateFavorite(phraseId,FavoriteNextFlag)) {
								if (FavoriteNextFlag == 1) {
									tvf.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav));
								} else {
									tvf.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav_press));
								}							
								
							} else {			
								if (DEBUG) {
									Log.e(TAG, "Favorite function is not work!");
								}
							}	
						}
					}					
				});				
				break;
				
			case R.id.phraseTips:
				TextView tvt = (TextView) view;
				String tips = cursor.getString(columnIndex);
				// Non-empty tips are shown as a bold "Tips:" label followed by the tip in italics;
				// null or empty tips hide the view.
				if(tips!=null && !tips.equalsIgnoreCase("")){
					html = "<b>Tips:</b> " + "<i>" + tips + "</i>";
					tvt.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);
					tvt.setVisibility(View.VISIBLE);
				}				
				else			
					tvt.setVisibility(View.GONE);
				break;
			}
			
			return true;
		}
	}

	/**
	 * Tree adapter over the phrase cursor; each phrase group has its
	 * description rows as children.
	 */
	class PhraseCursorAdapter extends SimpleCursorTreeAdapter {

		public PhraseCursorAdapter(Context context, Cursor cursor,
				int collapsedGroupLayout, int expandedGroupLayout,
				String[] groupFrom, int[] groupTo, int childLayout,
				int lastChildLayout, String[] childFrom, int[] childTo) {
			super(context, cursor, collapsedGroupLayout, expandedGroupLayout,
					groupFrom, groupTo, childLayout, lastChildLayout, childFrom,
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
			// use this boolean to determine whether a group is expanded, and
			// set its background accordingly.
			if (isExpanded) {
				// the current group is expanded..
				view.setBackgroundResource(R.drawable.bg_item_active_m_bar);
				// Dithering is enabled on the newly set background in both branches; the
				// background is set before the superclass binds the text.
				view.getBackground().setDither(true);
				
			} else {
				// the current group is collapsed.
				view.setBackgroundResource(R.drawable.item_container);
				view.getBackground().setDither(true);
			}
			super.bindGroupView(view, context, cursor, isExpanded);
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			return super.getGroupView(groupPosition, isExpanded, convertView, parent);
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
			// Each children cursor is handed to the activity's cursor management so it follows the
			// activity lifecycle.
			ItemsExpandActivity.this.startManagingCursor(tmpC);
			return tmpC;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {	
			Log.i(TAG, "groupPosition:" + groupPosition);
			return super.isChildSelectable(groupPosition, childPosition);
		}	
		
	}
}
