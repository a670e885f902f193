package com.galdelin.apps.learn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * Introduces the pro edition; its buy button opens the pro version on the market.
 */
public class PromoteActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promote);

		findViewById(R.id.btnBuy).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.uri_app_pro_on_market)));
				startActivity(intent);
			}
		});
	}
}
