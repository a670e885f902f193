/*
 * Checks the category list screen under Robolectric. All six categories are listed, with the last
 * two locked: grey title and a Buy badge. Opening an unlocked category starts its phrase screen. A
 * locked one shows a dialog whose positive button views the pro edition's market address.
 */
package com.galdelin.apps.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets a freshly created activity and
	 * list.
	 */
	private CategoryActivity activity = Robolectric.setupActivity(CategoryActivity.class);
	private ListView list = (ListView) activity.findViewById(R.id.listview_category);

	private View row(int position) {
		// Asks the adapter for a new row with no recycled view, so rows can be checked without
		// relying on layout.
		return list.getAdapter().getView(position, null, list);
	}

	private void click(int position) {
		list.performItemClick(row(position), position, list.getAdapter().getItemId(position));
	}

	@Test
	public void showsEveryCategoryWithLockedOnesGreyedAndBadged() {
		String[] titles = { "Greetings", "General conversation", "Numbers", "Transportation", "Eating out", "Directions" };
		assertEquals(titles.length, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			TextView title = (TextView) row(i).findViewById(R.id.CategoryTitle);
			// Positions 4 and 5, Eating out and Directions, are the locked ones.
			boolean locked = i >= 4;
			assertEquals(titles[i], title.getText().toString());
			assertEquals(locked ? Color.GRAY : Color.BLACK, title.getCurrentTextColor());
			assertEquals(locked ? View.VISIBLE : View.GONE, row(i).findViewById(R.id.Buy).getVisibility());
		}
	}

	@Test
	public void openCategoryStartsItsPhrases() {
		click(3);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ItemsExpandActivity.class.getName(), started.getComponent().getClassName());
		// Row 3, Transportation, carries database id 6 in the _id extra, so the list position and
		// the category id differ.
		assertEquals(6L, started.getLongExtra("_id", 0));
	}

	@Test
	public void lockedCategoryOffersTheProEdition() {
		click(4);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the pending main-looper tasks so the dialog's click has started its activity before
		// the intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(activity.getString(R.string.uri_app_pro_on_market), started.getDataString());
		// The market intent carries no category id, so the locked row did not open its phrases.
		assertFalse(started.hasExtra("_id"));
	}
}
