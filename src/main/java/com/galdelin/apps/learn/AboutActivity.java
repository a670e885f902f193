/*
 * Shows a static about page from the app's bundled assets in a WebView and wires the bottom
 * navigation bar icons to other screens, the search UI or an external link.
 */
package com.galdelin.apps.learn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;

public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Set display
        setContentView(R.layout.about);
                
        WebView myWebView = (WebView) findViewById(R.id.webview);
        // The page ships inside the APK's assets folder, so it loads without network access.
        myWebView.loadUrl("file:///android_asset/about.html");
        // A transparent page lets the layout background show through.
        myWebView.setBackgroundColor(Color.TRANSPARENT);
                        
        // Runs after setContentView, because it looks up the bar's icons in the inflated layout.
        menuBarBottom();
	}	
		
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A 32-bit window format lets gradient backgrounds render with less banding than the older
		// 16-bit default.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	
	/**
	 * bottom menu navigation
	 */
	private void menuBarBottom() {
	    // Home
		ImageView imageViewHome = (ImageView)findViewById(R.id.bHome);
		// Home opens the category list and finishes this screen, so Back from there does not
		// return to About.
		imageViewHome.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
            	startActivity(new Intent(v.getContext(), CategoryActivity.class));
            	finish();
            }

        });
		
		// Information
		ImageView imageViewInfo = (ImageView)findViewById(R.id.bInformation);
		// Information opens MoreActivity without finishing, so Back returns here.
		imageViewInfo.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
            	startActivity(new Intent(v.getContext(), MoreActivity.class));
            }

        });
				
		// Setting
		ImageView imageViewSetting = (ImageView)findViewById(R.id.bSetting);
		// Opens whatever URI the string resource holds with ACTION_VIEW, letting the system pick
		// the handling app.
		imageViewSetting.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
            	Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.uri_app_ourapps)));
                startActivity(intent);
            }

        });

		// Favorite
		ImageView imageViewFavorite = (ImageView)findViewById(R.id.bFavorite);
		// Favorites also finishes this screen, like Home.
		imageViewFavorite.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
            	startActivity(new Intent(v.getContext(), ItemsFavoriteActivity.class));
            	finish();
            }

        });
		
		// Search
		ImageView imageViewSearch = (ImageView)findViewById(R.id.bSearch);
		// Opens the activity's standard search UI.
		imageViewSearch.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
            	onSearchRequested();
            }
        });
		
	}

}
