/*
 * Lists the categories stored in the database, dims categories that are locked in the lite
 * edition, and sends a tap either to the category's items or to an offer for the pro version.
 * onCreate sets preference defaults, starts the analytics tracker, then calls fillData, which
 * builds the cursor, adapter, view binder and click listener. The cursor and DbAdapter sit in
 * fields that the binder, the adapter and the listener all read. onDestroy closes both and stops
 * the tracker. isActive is the single lock rule used for both row styling and tap routing.
 */
package com.galdelin.apps.learn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.galdelin.apps.learn.model.DbAdapter;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Random;

public class CategoryActivity extends Activity {

	private final String TAG = "Category";
	/**
	 * Shared by the click listener, which moves it to the tapped row, and by the adapter, which
	 * uses its row count to find the last row.
	 */
	private Cursor categoryCursor = null;	
	/**
	 * Looked up once in fillData so the binder can read each row's status without a name lookup
	 * per view.
	 */
	private int mStatusColumnIndex;
	private DbAdapter dbHelper = null;
	
	// Debug
	private Boolean DEBUG = false;
	
	// Google Analytics Tracker
	GoogleAnalyticsTracker tracker;
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	if (DEBUG) Log.i(TAG, "Call onCreate");
    	
        super.onCreate(savedInstanceState);
        // With readAgain false, defaults are written only the first time, so values the user has
        // already changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.hidden, false);
        
        // Set default values Category => Application settings
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        
        //Get an Analytics tracker.
        tracker = GoogleAnalyticsTracker.getInstance();
       
        //Start the tracker in manual dispatch mode...
        tracker.start(getString(R.string.web_property_id), this);
                   
        // fillData calls setContentView, so menuBarBottom must run after it or its findViewById
        // calls would find no views.
        fillData();
        
        //Set bottom menu
        menuBarBottom();
    }

    //Create Adapter and fill data category
    private void fillData() {
    	if (DEBUG) Log.i(TAG, "Call fillData");
    	
    	dbHelper = new DbAdapter(this);
    	categoryCursor = dbHelper.getCategories();
        startManagingCursor(categoryCursor);        
        // Throws if the query result has no status column, so a schema mismatch fails here instead
        // of during binding.
        mStatusColumnIndex = categoryCursor.getColumnIndexOrThrow(dbHelper.CATE_STATUS);
        
        // Goto category passed from intent if any.
        Bundle extras = getIntent().getExtras();

        //Set Content Screen
        setContentView(R.layout.category_list);
        
        //Create Adapter
        SimpleCursorAdapter categorys = new CategoryCursorAdapter(
        			this, 
				    R.layout.category_list_row, 
				    categoryCursor,
				    new String[] {dbHelper.CATE_THUMB, dbHelper.CATE_ENG, dbHelper.CATE_STATUS},
				    new int[] {R.id.CatogoryThumbnail, R.id.CategoryTitle, R.id.Buy}				    
        		);
        // The binder takes over all three mapped views so that each one can be styled from the
        // row's status.
        categorys.setViewBinder(new MyViewBinder());
        
        //Set association with Item List <-> SimpleCursorAdapter
        ListView listCategory = (ListView)findViewById(R.id.listview_category);
        // Without a transparent hint, the list would paint a solid colour behind rows while
        // scrolling, over the custom row backgrounds.
        listCategory.setCacheColorHint(Color.TRANSPARENT);
        listCategory.setOnItemClickListener(new OnItemClickListener() {
        	public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
        		
        		if (DEBUG) Log.i(TAG, "position:" + pos);
  
        		// Check status category of the clicked row
        		boolean moved = categoryCursor.moveToPosition(pos);
            	// If the cursor cannot reach the tapped row, status falls back to 0 and moved is
            	// false, so the tap takes the plain ItemsExpand path below.
            	int status = moved ? categoryCursor.getInt(categoryCursor.getColumnIndex(dbHelper.CATE_STATUS)) : 0;
            	// The offer path runs only when the string resource enables it and the row is
            	// locked. For example, in the lite edition a row with status 0 leads to the offer.
            	if (moved && 
            		getString(R.string.use_random_method_for_sale).equalsIgnoreCase("yes") && !isActive(status)) {
	            	
            		// Use three methods to sale another version when item locked
            		// Method_0 = Show PromoteActivity to introduce App Pro
            		// Method_1 = Show AlertDialog (Popup) to introduce App Pro
	            	// Method_2 = Info (direct into ItemsExpand function)
	            	SharedPreferences settings = getSharedPreferences("mySetting", Context.MODE_PRIVATE);
	                // The stored value defaults to 1 when no method has been saved yet.
	                int method = settings.getInt("methodForSale", 1);
	            	Random myRandom = new Random();
	            	method = 1;
					
					//Update last method
					SharedPreferences.Editor editor = settings.edit();
					// The chosen method is saved under the same key it is read from, so the next
					// tap reads it back.
					editor.putInt("methodForSale", method);
					editor.commit();
					Log.i(TAG, "method: " + method);
					
					// Using the method for sales
	            	if (method == 0) {
	            		startActivity(new Intent(v.getContext(), PromoteActivity.class));
	            	} else if (method == 1) {
	            		// Method 1 shows the upgrade dialog.
	            		initUpgradeDialog().create().show();
	            	} else {
	            		Intent intent = new Intent(v.getContext(), ItemsExpandActivity.class);
				        // id is the adapter's row id, taken from the cursor's _id column, which
				        // ItemsExpandActivity receives as the category to open.
				        intent.putExtra("_id", id);
				        startActivity(intent);
	            	}
            		
            	} else {
            		//Go to Activity ItemsExpand
	            	Intent intent = new Intent(v.getContext(), ItemsExpandActivity.class);
			        intent.putExtra("_id", id);
			        startActivity(intent);
            	}
            	
            }
        });
        listCategory.setAdapter(categorys);
        
        try {
        	// When the intent has no extras, extras is null and this call throws, which the empty
        	// catch absorbs, so no row is preselected.
        	Long categoryId = extras.getLong("_id");        
        	if (categoryId != null && categoryId != 0) {
        		listCategory.setFocusable(true);
        		// Assumes ids start at 1 and match list order. For example, _id 3 selects list
        		// position 2.
        		listCategory.setSelection(categoryId.intValue() - 1);
        	}
        } catch (Exception ex) {
        	
        }        
  
    }
    
    /**
     * Create dialog offering the pro version
     * @return dialog builder
     */
    private AlertDialog.Builder initUpgradeDialog() {
    	// Not cancelable, so Back cannot dismiss it and the user must answer. Yes records a page
    	// view, then opens the pro listing URI from resources. No only closes the dialog.
    	AlertDialog.Builder builderUpgrade = new AlertDialog.Builder(this);
    	builderUpgrade.setMessage(R.string.dialog_buy_proversion)
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
           			public void onClick(DialogInterface dialog, int id) {
           				
           		   		//Tracker
           		   		tracker.trackPageView("/click_category_opens_popup");
           				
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
    
    private class MyViewBinder implements SimpleCursorAdapter.ViewBinder {

        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            int viewId = view.getId();
            // Status is read from the cached column for every view of the row, whichever column is
            // being bound.
            int status = cursor.getInt(mStatusColumnIndex);
            
            switch (viewId) {        
            	case R.id.CatogoryThumbnail:
                 	ImageView imgThumbnail = (ImageView) view;
                 	String thumbnail = cursor.getString(columnIndex);
                 	Resources res = null;
                 	int thumbnailId = 0;
                 	
                 	if (thumbnail != null) {
                 		try {
                 			res = getResources();
                 			// The thumbnail column holds a drawable resource name, which is
                 			// resolved to a resource id in this package at bind time.
                 			thumbnailId = res.getIdentifier(thumbnail, "drawable", getPackageName());
                 			imgThumbnail.setImageResource(thumbnailId);
                 			
                 			if (isActive(status)) {
                     			imgThumbnail.setAlpha(255); // [0:255]
                     		} else {
                     			// Locked categories get alpha 120 of 255, about half opacity.
                     			imgThumbnail.setAlpha(120); // [0:255]
                     		}
                 			
                 		} catch (Exception e) {
                 			if (DEBUG) Log.e(TAG, "Failure to get drawable id.", e);
                 		}
                 	}                   
                 	
                 	break;
                     
                case R.id.CategoryTitle:
					TextView tv = (TextView) view;
					tv.setText(cursor.getString(columnIndex));
					
					if (isActive(status)) {
						tv.setTextColor(Color.BLACK);
					} else {
						tv.setTextColor(Color.GRAY);
					}
					
					break;
				
                case R.id.Buy:
                	ImageView imgBuy = (ImageView) view;
                	
                	if (isActive(status)) {
						imgBuy.setVisibility(View.GONE);
                	} else {
                		imgBuy.setVisibility(View.VISIBLE);
                	}
                	
                	break;
          
                default:
                    break;
            }          
            // Returning true for every view, including the default case, stops SimpleCursorAdapter
            // from binding any of them itself.
            return true;
        }
    }  
    
    /**
     * Set list first row - last row
     */
    private class CategoryCursorAdapter extends SimpleCursorAdapter {
       
    	//Constructor
    	public CategoryCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
    		super(context, layout, c, from, to);
		}
   
    	@Override
        public void bindView(View view, Context context, Cursor cursor) {              
    		  // The first row gets the top-rounded background, the last row the bottom one and the
    		  // rest the middle one. A one-row list matches position 0 first, so it gets the top
    		  // background.
    		  if (cursor.getPosition() == 0) {
    			  view.setBackgroundResource(R.drawable.item_top_container_selector);
    			  view.getBackground().setDither(true);
    		  } else if (cursor.getPosition() == categoryCursor.getCount() - 1) {
    			  view.setBackgroundResource(R.drawable.item_bottom_container_selector);
    			  view.getBackground().setDither(true);
    		  } else {
    			  view.setBackgroundResource(R.drawable.item_container_selector);
    			  view.getBackground().setDither(true);
    		  }
    		  // The background is set before the default binding, and the binder then styles the
    		  // children.
    		  super.bindView(view, context, cursor);
    	}
    	
    }    
    
   	private boolean isActive(int status) {
   		// Only the lite edition with status 0 counts as locked. Status 0 in another edition, or
   		// status 2 in lite, returns true.
   		if (getString(R.string.app_edition).equalsIgnoreCase("lite") && 
   			status == 0) {
   				return false;
   		} else {
   			return true;
   		}
   	}
    
    /**
     * onResume()
     */
    @Override
    protected void onResume() {
    	if (DEBUG) Log.i(TAG, "Call onResume");
    	
    	super.onResume();
    }
    
    /**
     * onPause()
     */
    @Override
    protected void onPause() {
    	if (DEBUG) Log.i(TAG, "Call onPause");
    	
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	if (DEBUG) Log.i(TAG, "Call onDestroy");
    	
    	super.onDestroy();
    
    	// Both objects are created in fillData during onCreate, so they are non-null by the time
    	// they are closed here.
    	categoryCursor.close();
    	dbHelper.closeDB();
    	// Stops the tracker started in onCreate.
    	tracker.stop();
    }
    
    @Override
    public void onAttachedToWindow() {
    	if (DEBUG) Log.i(TAG, "Call onAttachedToWindow");
    	
    	super.onAttachedToWindow();
    	// A 32-bit window format lets the gradient row backgrounds render with less banding.
    	getWindow().setFormat(PixelFormat.RGBA_8888);   	
    }
  
	/**
	 * bottom menu navigation
	 */
	private void menuBarBottom() {
		// Information
		ImageView imageViewInfo = (ImageView)findViewById(R.id.bInformation);
		imageViewInfo.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
            	startActivity(new Intent(v.getContext(), MoreActivity.class));
            }

        });
				
		// More apps
		ImageView imageViewMoreApps = (ImageView)findViewById(R.id.bMoreApps);
		// Opens the URI held in the string resource with ACTION_VIEW, letting the system choose
		// the app.
		imageViewMoreApps.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
            	Intent intent = new Intent(Intent.ACTION_VIEW);
            	intent.setData(Uri.parse(getString(R.string.uri_app_ourapps)));
                startActivity(intent);
            }

        });

		// Favorite
		ImageView imageViewFavorite = (ImageView)findViewById(R.id.bFavorite);
		// Unlike the about screen's bar, this keeps the category list on the back stack.
		imageViewFavorite.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
            	startActivity(new Intent(v.getContext(), ItemsFavoriteActivity.class));
            }

        });
		
		// Search
		ImageView imageViewSearch = (ImageView)findViewById(R.id.bSearch);
		imageViewSearch.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
            	onSearchRequested();
            }
        });
		
	}
    
}
