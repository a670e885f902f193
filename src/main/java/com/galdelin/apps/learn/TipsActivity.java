/*
 * Shows a bundled HTML tips page in a WebView and wires a bottom bar of image buttons to
 * navigation. onCreate sets the layout, loads the page and then attaches the listeners, which need
 * the views that setContentView creates. Home and Favorite finish this screen after starting the
 * next one, while Information, Setting and Search leave it on the back stack.
 */
package com.galdelin.apps.learn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

public class TipsActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById call, since the views only exist once this layout is
        // set.
        setContentView(R.layout.tips);
        
        WebView myWebView = (WebView) findViewById(R.id.webview);
        // The android_asset path points into the app's assets folder, so the page loads without
        // network access.
        myWebView.loadUrl("file:///android_asset/tips.html");
        // A transparent page lets the layout background show behind it.
        myWebView.setBackgroundColor(Color.TRANSPARENT);
        
        menuBarBottom();
    }
    
    @Override
    public void onAttachedToWindow() {
       super.onAttachedToWindow();
       Window window = getWindow();
       // Asks for 8 bits per colour channel on the window surface once it is attached.
       window.setFormat(PixelFormat.RGBA_8888);
    }
    
    
    private void menuBarBottom()
    {
        ImageView imageViewHome = (ImageView) findViewById(R.id.bHome);
        imageViewHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), CategoryActivity.class));  
                // Finishing here means Back from the category screen does not return to these
                // tips.
                TipsActivity.this.finish();          
                }
            });
        
        ImageView imageViewInfo = (ImageView) findViewById(R.id.bInformation);
        imageViewInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No finish, so Back comes back to this screen.
                startActivity(new Intent(v.getContext(), MoreActivity.class));
            }
          });

        ImageView imageViewSetting = (ImageView) findViewById(R.id.bSetting);
        imageViewSetting.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The system picks which app opens the URI from the string resource; if no app
                // can, startActivity throws ActivityNotFoundException.
                intent.setData(Uri.parse(getString(R.string.uri_app_ourapps)));
                startActivity(intent); 
            }
          });
   
        ImageView imageViewFavorite = (ImageView) findViewById(R.id.bFavorite);
        imageViewFavorite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), ItemsFavoriteActivity.class));
                TipsActivity.this.finish();
            }
          });
                    
        ImageView imageViewSearch = (ImageView) findViewById(R.id.bSearch);
        imageViewSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The boolean that onSearchRequested returns is ignored.
                onSearchRequested(); 
            }
          });
        
    }  
    
}
