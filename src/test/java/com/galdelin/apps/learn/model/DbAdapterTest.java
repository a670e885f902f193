/*
 * Checks DbAdapter against the bundled database. The lite edition keeps only status 1 phrases, and
 * queries filter by category and voice. A database whose first load failed is loaded again on the
 * next open, and updateFavorite reports whether any row changed.
 */
package com.galdelin.apps.learn.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {

	/**
	 * Each test gets its own adapter, which close shuts after the test.
	 */
	private final DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());

	@After
	public void close() {
		db.closeDB();
	}

	private int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void liteEditionKeepsOnlyStatusOnePhrases() {
		// A null title with the male voice returns every kept phrase, 20 of them.
		Cursor all = db.getPhraseItemsFromTitle(null, "male");
		assertEquals(20, all.getCount());
		// The loop reads before it moves, relying on the cursor being returned on its first row.
		do {
			assertEquals(1, all.getInt(all.getColumnIndexOrThrow("status")));
		} while (all.moveToNext());
		all.close();
	}

	@Test
	public void phraseItemsFilterByCategoryAndVoiceColumn() {
		Cursor greetings = db.getPhraseItems(1L, "male");
		assertEquals(4, greetings.getCount());
		do {
			assertTrue(greetings.getString(greetings.getColumnIndexOrThrow("voice")).startsWith("greeting_"));
		} while (greetings.moveToNext());
		greetings.close();
		// "Good evening" has no female pronunciation.
		assertEquals(3, count(db.getPhraseItems(1L, "female")));
		// A voice other than male or female still yields all 4 greetings.
		assertEquals(4, count(db.getPhraseItems(1L, "anything else")));
	}

	@Test
	public void aFailedFirstLoadIsLoadedAgainOnTheNextOpen() {
		Context app = RuntimeEnvironment.getApplication();
		db.closeDB();
		// Deleting the file makes the next DbAdapter load the database from the asset again.
		app.deleteDatabase("learnapp.sqlite");
		// This load fails after the asset's statements, where it reads the edition.
		Context failing = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				throw new Resources.NotFoundException("app_edition");
			}
		};
		// The failed load must not leave a database that passes as loaded: the next open, with a
		// working context, finds all 20 phrases.
		assertThrows(RuntimeException.class, () -> new DbAdapter(failing));
		DbAdapter reopened = new DbAdapter(app);
		assertEquals(20, count(reopened.getPhraseItemsFromTitle(null, "male")));
		reopened.closeDB();
	}

	@Test
	public void updateFavoriteAnswersWhetherAPhraseChanged() {
		// Phrase 9999 does not exist, so no row changes and the answer is false.
		assertFalse(db.updateFavorite(9999L, 1));
		assertTrue(db.updateFavorite(1L, 1));
		assertEquals(1, count(db.getPhraseItemFromFavorite("male")));
	}
}
