/*
 * Shows phrase search results in an expandable list. The query comes from a search intent or a
 * "query" extra, and DbAdapter loads the matching phrases with columns picked by the voice
 * preference. Each phrase is a group row, and its child rows come from a second per-phrase query.
 * Expanding a group collapses the others and may play the phrase's raw sound. A child click plays
 * it, or offers an upgrade dialog when the phrase's status is not active. A static MediaPlayer is
 * shared by the play and stop helpers, which collapse, navigation and onDestroy call to end
 * playback.
 */
package com.galdelin.apps.learn;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.SearchManager;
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelin.apps.learn.model.DbAdapter;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class ItemsSearchActivity extends ExpandableListActivity   {

	/**
	 * Log tag; most logging is gated by DEBUG, which is false, but onGroupExpand and onChildClick
	 * log the status without that check.
	 */
	private final String TAG = "ItemsExpand";
	private DbAdapter dbHelper;
	private Cursor phraseCursor;	
	private String query;
	private String typeOfVoice;
	/**
	 * Both column indexes are cached in fillData and read later by getChildrenCursor and
	 * MyViewBinder, so fillData must run before the adapter binds any row.
	 */
	private int mGroupIdColumnIndex;
	private int mStatusColumnIndex;
	/**
	 * Row count of the search result; onGroupExpand uses it as the upper bound when collapsing the
	 * other groups.
	 */
	private Integer allItems;
	private Boolean playSoundWhenClick;
	private Boolean DEBUG = false;
    /**
     * Static, so one player is shared by every instance of this activity; playSimpleSound releases
     * it before replacing it.
     */
    public static MediaPlayer player;
	GoogleAnalyticsTracker tracker; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		// The tracker started here is stopped in onDestroy; the upgrade dialog's Yes button
		// records a page view through it.
		tracker.start(getString(R.string.web_property_id), this);		
		setContentView(R.layout.item_search);
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Both calls look up views by id, so they must follow setContentView.
		fillData(); 
		this.menuBarBottom();		
	}	
	
	@Override
	protected void onResume() {
		if(DEBUG) Log.i(TAG,"Call onResume");
		super.onResume();
	}	
	
	@Override
	protected void onPause() { 
		if(DEBUG) Log.i(TAG,"Call onPause");
		super.onPause();
	}	

    @Override
    protected void onDestroy() {
    	if(DEBUG) Log.i(TAG,"Call onDestroy");
        super.onDestroy();
        // Closes the result cursor and the database, releases any playing sound and stops the
        // tracker.
        phraseCursor.close();
        dbHelper.closeDB();
        stopSimpleSound();
        tracker.stop();
    }	
	
    
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if(DEBUG) Log.i(TAG,"Call onKeyUp");
		// The search key opens the search UI and the event is consumed with onSearchRequested's
		// result; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return onSearchRequested();
		}
		return super.onKeyUp(keyCode, event);
	}
	

	@Override
	public void onAttachedToWindow() {
    	if(DEBUG) Log.i(TAG,"Call onAttachedToWindow");
		super.onAttachedToWindow();
		Window window = getWindow();
		// Eliminates color banding
		window.setFormat(PixelFormat.RGBA_8888);
	}

	private void setTitlePage(String sTitle){
    	if(DEBUG) Log.i(TAG,"Call setTitlePage:('"+sTitle+"')");
		TextView tvTitlePage = (TextView) findViewById(R.id.TxtQuery);			 
		tvTitlePage.setText(sTitle);		
	}    
	
	private void fillData() {
    	if(DEBUG) Log.i(TAG,"Call fillData");

		Intent intent = getIntent();		
		
		// An ACTION_SEARCH intent carries the text under SearchManager.QUERY; any other launch
		// must put a "query" string in the extras.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
		} else {			
			Bundle extras = getIntent().getExtras(); 
			query = extras.getString("query");
		}		
		// Trimming happens before the lookup and the title, so " hello " searches for and displays
		// "hello".
		query = query.trim();		
		Toast.makeText(getApplicationContext(),query,Toast.LENGTH_SHORT).show();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);			
		// The voice preference picks the database columns here and the sound suffix in
		// playSimpleSound.
		typeOfVoice = prefs.getString("typeOfVoicePref",this.getString(R.string.voice_default));
		playSoundWhenClick = prefs.getBoolean("playClickAtPhrasePref", true); 
		dbHelper = new DbAdapter(this);
		phraseCursor = dbHelper.getPhraseItemsFromTitle(query,typeOfVoice);
		// The activity now manages this cursor's lifecycle together with its own.
		this.startManagingCursor(phraseCursor);  
		allItems =  phraseCursor.getCount();
		// For example, query "hello" with 3 matches gives the title "Search: hello (3)".
		setTitlePage("Search: "+query+" ("+allItems+")");		
		// getColumnIndexOrThrow throws IllegalArgumentException if the result lacks the column.
		mGroupIdColumnIndex = phraseCursor.getColumnIndexOrThrow("_id");
		mStatusColumnIndex = phraseCursor.getColumnIndexOrThrow("status");		
		// Positional pairs: english fills phraseTitle, and _id goes to bFavorites, where
		// MyViewBinder uses it to look up the favorite flag.
		String[] groupFrom = new String[] {"english", "_id"}; 

		int[] groupTo = new int[] { R.id.phraseTitle, R.id.bFavorites };

		// Female columns are the default; only a voice equal to "male", ignoring case, switches
		// all three to the male columns.
		String TransPField = "trans_p_female";
		String TransNField = "trans_n_female";
		String Tips = "tips_female";
		if (typeOfVoice.equalsIgnoreCase("male")){
			TransPField = "trans_p_male";
			TransNField = "trans_n_male";
			Tips = "tips_male";
		}		
		
		// Paired by position with childTo: negative translation to phraseDescription, voice to
		// bVoice, positive translation to phraseKaraoke, tips to phraseTips.
		String[] childFrom = new String[] { TransNField, "voice", TransPField, Tips };

		int[] childTo = new int[] {R.id.phraseDescription,R.id.bVoice,R.id.phraseKaraoke,R.id.phraseTips};
		// One layout serves both collapsed and expanded groups, and another serves both ordinary
		// and last children.
		PhraseCursorAdapter PhrasecAdapter =  new PhraseCursorAdapter(this, phraseCursor,
				R.layout.item_expand_row, R.layout.item_expand_row, groupFrom,
				groupTo, R.layout.item_expand_row_c1, R.layout.item_expand_row_c1, childFrom,
				childTo);	
        PhrasecAdapter.setViewBinder(new MyViewBinder());
        setListAdapter(PhrasecAdapter);
		   
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		// Collapsing a group ends any phrase sound before the default handling.
		this.stopSimpleSound();
		super.onGroupCollapse(groupPosition);
	}	
	
	private boolean isActive(int status){			
		return EditionHelper.isActive(this, status);
	}
	
	@Override
	public void onGroupExpand(int groupPosition) {	
		ExpandableListView ep = getExpandableListView();
		// Collapses every group except groupPosition, so only one stays open; the Integer counter
		// is compared by equals against the autoboxed position.
		for(Integer ItemIdex = 0; ItemIdex<allItems; ItemIdex++){
			if(!ItemIdex.equals(groupPosition))
				ep.collapseGroup(ItemIdex);
		}
		// Moves the shared result cursor; an out-of-range position returns false and nothing
		// plays. Sound plays only for an active status with the click preference on, which
		// defaults to true.
		if (phraseCursor.moveToPosition(groupPosition)) {
			int status =  phraseCursor.getInt(phraseCursor.getColumnIndex("status"));
			Log.i(TAG,"This phrase is "+status);
			if(isActive(status) && playSoundWhenClick)
				this.playSimpleSound(this, phraseCursor.getString(phraseCursor.getColumnIndex("voice")));
			
		}
		super.onGroupExpand(groupPosition);
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {		
		// Unlike expansion, a child click plays the sound whatever the preference is; an inactive
		// phrase opens the upgrade dialog instead.
		if (phraseCursor.moveToPosition(groupPosition)) {
	        int status =  phraseCursor.getInt(phraseCursor.getColumnIndex("status"));
	        Log.i(TAG,"This phrase is "+status);
	        if(isActive(status))
	        	this.playSimpleSound(this, phraseCursor.getString(phraseCursor.getColumnIndex("voice")));
	        else{
	    		initUpgradeDialog().create().show();
	        }
		}
		
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}	
	
	//init dialog to inform user that phrase is close
	private AlertDialog.Builder initUpgradeDialog() {
		// Not cancelable by back; Yes records a page view and opens the store URI from resources,
		// and No only dismisses.
		AlertDialog.Builder builderUpgrade = new AlertDialog.Builder(this);
		builderUpgrade.setMessage(R.string.dialog_buy_proversion)
		       .setCancelable(false)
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
		return builderUpgrade;
	}		

    /**
     * Returns true for every view, so the adapter's default binding never runs; bVoice has no case
     * and so receives no value.
     */
    class MyViewBinder implements SimpleCursorTreeAdapter.ViewBinder {
    	
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            int viewId = view.getId();
            // Kept final so the favorite click listener below can test it later.
            final int status =  cursor.getInt(mStatusColumnIndex);
            
            switch (viewId) {
                case R.id.phraseTitle: {
                    TextView tv = (TextView) view;
                    tv.setText(cursor.getString(columnIndex));
                    break;
                }
                case R.id.bFavorites: {            	
                	// Each bind runs a fresh query for this phrase's favorite column and closes
                	// that cursor at once.
                	final Long phraseId = cursor.getLong(columnIndex);
                	final ImageView tvf = (ImageView) view;																//get image
                	Cursor cFavStatus = dbHelper.getPhraseItemsDescFromID(phraseId);
                	String FavoriteFlag = cFavStatus.getString(cFavStatus.getColumnIndexOrThrow("favorite"));
                	cFavStatus.close();
                	// A null flag, "no" or 0 shows ic_fav_press. Any other value shows ic_fav.
                	if(FavoriteFlag!= null && !FavoriteFlag.equalsIgnoreCase("no") && !FavoriteFlag.equals("0"))
                		tvf.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav));
                	else
                		tvf.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav_press));
	                // A new listener is attached on every bind, capturing this row's phraseId and
	                // status.
	                tvf.setOnClickListener( new View.OnClickListener() {

						public void onClick(View v) {
							if(!isActive(status)){																		//not active item
								initUpgradeDialog().create().show();
							}else{																						//active item
								// The flag is reread as an int at click time; 0 becomes 1 and any
								// other value becomes 0, so 2 toggles to 0.
								Cursor cFavoriteFlag = dbHelper.getFavoriteFromPhraseID(phraseId);								//get current flag favorite
								int FavoriteFlag = cFavoriteFlag.getInt(cFavoriteFlag.getColumnIndex("favorite"));
								cFavoriteFlag.close();
								int FavoriteNextFlag = (FavoriteFlag==0)?1:0;													//toggle favorite flag
								
						        // The icon changes only if the database update reports success, so
						        // a failed update leaves the old icon.
						        if(dbHelper.updateFavorite(phraseId,FavoriteNextFlag)){										//update favorite status
									if(FavoriteNextFlag==1)
										tvf.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav));
									else
										tvf.setImageDrawable(getResources().getDrawable(R.drawable.ic_fav_press));
						        }else{
						           	if(DEBUG) Log.e(TAG,"Favorite function is not work!");
						        }
							}
						}
	                	
	                });
                	break;
                }
                case R.id.phraseDescription: {
                    TextView tvd = (TextView) view;
                    tvd.setText(cursor.getString(columnIndex));
                    break;
                }
                case R.id.phraseKaraoke: {
                    TextView tv = (TextView) view;
                    tv.setText(cursor.getString(columnIndex));
                    break;
                }                           
                case R.id.phraseTips: {
                    TextView tvt = (TextView) view;
                    String tips = cursor.getString(columnIndex);
                    // Null or empty tips hide the view; otherwise tip "x" becomes "<b>Tips:</b>
                    // <i>x</i>", and any markup inside the tip is also interpreted.
                    if(tips!=null && !tips.equalsIgnoreCase("")){
                    	String htmlTips = "<b>Tips:</b> <i>"+tips+"</i>";                    	
                    	tvt.setText(Html.fromHtml(htmlTips),TextView.BufferType.SPANNABLE);  
                    	tvt.setVisibility(View.VISIBLE);                                                
	                }    else
	                	tvt.setVisibility(View.GONE);
                }                
                // Ends the tips case, whose block closes just above.
                break; 
            }
            
            return true;
        }
    }
    
    
	/**
	 * Only bindGroupView changes behaviour; the other overrides just delegate to the superclass.
	 */
	class PhraseCursorAdapter extends SimpleCursorTreeAdapter {

		public PhraseCursorAdapter(Context context, Cursor cursor, int collapsedGroupLayout,
                int expandedGroupLayout, String[] groupFrom, int[] groupTo,
                int childLayout, int lastChildLayout, String[] childFrom,
                int[] childTo) {
			super(context, cursor, collapsedGroupLayout, expandedGroupLayout, groupFrom,
                    groupTo, childLayout, lastChildLayout, childFrom, childTo);
		}
		
		@Override
		protected void bindChildView(View view, Context context, Cursor cursor,
				boolean isLastChild) {			
			super.bindChildView(view, context, cursor, isLastChild);
		}

		@Override 
		protected void bindGroupView(View view, Context context, Cursor cursor,
				boolean isExpanded) {
			  // The background is set before the superclass binds the text: the active bar when
			  // expanded, the plain container otherwise, both dithered.
			  if(isExpanded){
	                view.setBackgroundResource(R.drawable.bg_item_active_m_bar);
	                view.getBackground().setDither(true);
			  }else{
	                view.setBackgroundResource(R.drawable.item_container);
	                view.getBackground().setDither(true);
			  }
			super.bindGroupView(view, context, cursor, isExpanded);
		}
	    
	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded,
	    		View convertView, ViewGroup parent) {
	    	 return super.getGroupView(groupPosition,isExpanded,convertView,parent);
	     }

	    
	    @Override
	    public View getChildView(int groupPosition, int childPosition,
	    		boolean isLastChild, View convertView, ViewGroup parent) {
	     	return super.getChildView(groupPosition,childPosition, isLastChild,convertView,parent);
	     }

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {		
			// Runs once per group with the group cursor on that row; the child cursor is managed
			// by the activity, so it is released along with it.
			long phraseId = groupCursor.getLong(mGroupIdColumnIndex);
			Cursor tmpC = dbHelper.getPhraseItemsDescFromID(phraseId);
			startManagingCursor(tmpC);
			return tmpC;
		}
		
	    
	}    
    
	/* *********************************************************
	 * Play the raw sound resource of a phrase
	 * *********************************************************/	
	
	public void playSimpleSound(Context c, String filename){
		// "female", ignoring case, gives "f" and every other voice gives "m"; filename "hello"
		// with voice "male" names the raw resource "hello_m".
		final String Suffix = (typeOfVoice.equalsIgnoreCase("female")) ? "f" : "m";
		final String s = filename+"_"+Suffix;
		// Any previous sound is released first, so at most one player is active.
		if(player!=null)
			player.release();
		try{
			// If the resource is missing, getIdentifier returns 0 and creating or starting the
			// player fails; the catch turns that into silence.
			int resID = c.getResources().getIdentifier(s, "raw", c.getPackageName()); 
			player = MediaPlayer.create(c,resID);
			player.start();
			if(DEBUG) Log.i(TAG,"Playing '"+s+"'...");
		}catch (Exception e) {
			if(DEBUG) Log.i(TAG,"There is no have '"+s+"'!!!");
		}
	}
	
    /**
     * Releases the player but keeps the reference, which playSimpleSound releases again before
     * creating the next one.
     */
    public void stopSimpleSound(){
		if(player!=null)
			player.release();
	}    	
   

	/**
	 * Wires the bottom bar; every button except search also stops the current sound after starting
	 * its target.
	 */
	private void menuBarBottom(){
    	ImageView imageViewHome = (ImageView) findViewById(R.id.bHome);
        imageViewHome.setOnClickListener(new View.OnClickListener() {        	
            public void onClick(View v) {
            	startActivity(new Intent(v.getContext(), CategoryActivity.class));
        		stopSimpleSound();
            }
        });

    	ImageView imageViewInfo = (ImageView) findViewById(R.id.bInformation);
        imageViewInfo.setOnClickListener(new View.OnClickListener() {        	
            public void onClick(View v) {
            	startActivity(new Intent(v.getContext(), MoreActivity.class));
        		stopSimpleSound();
            }
        });
         
    	ImageView imageViewSetting = (ImageView) findViewById(R.id.bSetting);
        imageViewSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// The settings button opens an external URI from resources rather than a screen of
				// this app.
				Intent intent2 = new Intent(Intent.ACTION_VIEW);
				intent2.setData(Uri.parse(getString(R.string.uri_app_ourapps)));
				startActivity(intent2);	
				stopSimpleSound();	
            }
        });


    	ImageView imageViewFavorite = (ImageView) findViewById(R.id.bFavorite);
        imageViewFavorite.setOnClickListener(new View.OnClickListener() {        	
            public void onClick(View v) { 
            	startActivity(new Intent(v.getContext(), ItemsFavoriteActivity.class));
        		stopSimpleSound();
            }
        });

    	ImageView imageViewSearch = (ImageView) findViewById(R.id.bSearch);
        imageViewSearch.setOnClickListener(new View.OnClickListener() {        	
            public void onClick(View v) {
            	// Opens the same search UI as the hardware search key.
            	onSearchRequested(); 
            }
        });
 

	}    
    
}
