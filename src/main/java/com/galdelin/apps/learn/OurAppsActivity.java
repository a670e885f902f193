/*
 * Shows a web page of other apps inside the layout and wires the bottom bar. Home and Favorite
 * replace this screen by finishing it, while Info opens the more screen on top, so Back returns
 * here.
 */
package com.galdelin.apps.learn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

public class OurAppsActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.our_apps);

		WebView myWebView = (WebView) findViewById(R.id.webview);
		// The page is fetched again each time onCreate runs; nothing is cached by this code.
		myWebView.loadUrl("http://ourapps.example/clients/apps/android/ourapps/");
		// A transparent page lets the layout background show behind it.
		myWebView.setBackgroundColor(Color.TRANSPARENT);

		menuBarBottom();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requests a 32-bit RGBA window surface, as the more screen does.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	private void menuBarBottom() {
		ImageView imageViewHome = (ImageView) findViewById(R.id.bHome);
		imageViewHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), CategoryActivity.class));
				finish();
			}
		});

		ImageView imageViewInfo = (ImageView) findViewById(R.id.bInformation);
		imageViewInfo.setOnClickListener(new View.OnClickListener() {
			// Unlike Home and Favorite, this does not call finish(), so this screen stays on the
			// back stack.
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), MoreActivity.class));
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
}
