/*
 * Checks the phrase screens under Robolectric. It covers a category's expandable list with its
 * voice columns and tips dialog, and a list that keeps one phrase open and plays its clip. It also
 * covers the favourite toggle as stored through DbAdapter, the favourites and search lists, and
 * the bottom bar the three screens share. Media gets empty info, and the static player is cleared
 * before each test, so each test sees only the clip it caused.
 */
package com.galdelin.apps.learn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdelin.apps.learn.model.DbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PhraseScreensTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Robolectric's MediaPlayer needs media info for a data source before it will use it; this
		// gives every source a default one, so clips can be played without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		// player is static on the activity, so a clip from an earlier test would otherwise still
		// be visible here.
		ItemsExpandActivity.player = null;
	}

	private ItemsExpandActivity category(long id) {
		return Robolectric.buildActivity(ItemsExpandActivity.class,
				new Intent(context, ItemsExpandActivity.class).putExtra("_id", id)).setup().get();
	}

	private <T extends ExpandableListActivity> T search(Class<T> type, String query) {
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		// setClass keeps the ACTION_SEARCH action and its query while targeting the given activity
		// directly.
		return Robolectric.buildActivity(type, intent.setClass(context, type)).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static View group(ExpandableListActivity activity, int position) {
		// Builds a fresh, collapsed group row from the adapter, with no recycled view.
		return activity.getExpandableListAdapter().getGroupView(position, false, null, activity.getExpandableListView());
	}

	private static int drawableOf(View image) {
		// Reads the drawable resource the image was created from, so the two favourite icons can
		// be told apart.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private int raw(String name) {
		// Looks up a raw resource id by name, so clip names can be compared with the player's
		// source id.
		return context.getResources().getIdentifier(name, "raw", context.getPackageName());
	}

	@Test
	public void categoryShowsItsPhrasesInTheVoiceColumnsWithTips() {
		ItemsExpandActivity activity = category(1);
		// Greetings holds 4 phrases with the default voice.
		assertEquals("Greetings (4)", text(activity.getWindow().getDecorView(), R.id.TitlePage));
		ExpandableListAdapter adapter = activity.getExpandableListAdapter();
		assertEquals("Hello", text(group(activity, 0), R.id.phraseTitle));
		View child = adapter.getChildView(0, 0, true, null, activity.getExpandableListView());
		assertEquals("Hallo", text(child, R.id.phraseDescription));
		// The child row shows the German text and the pronunciation guide for the English phrase
		// of its group.
		assertEquals("HAH-loh", text(child, R.id.phraseKaraoke));

		activity.findViewById(R.id.Tips).performClick();
		Dialog tips = ShadowDialog.getLatestDialog();
		assertTrue(tips.isShowing());
		assertEquals("Use Sie with strangers and du with friends and children.", text(tips.getWindow().getDecorView(), R.id.text));

		// Category 2 has no tips, so its Tips button is hidden.
		assertEquals(View.GONE, category(2).findViewById(R.id.Tips).getVisibility());
	}

	@Test
	public void expandingAPhraseCollapsesTheOthersAndPlaysItsClip() {
		ItemsExpandActivity activity = category(1);
		ExpandableListView list = activity.getExpandableListView();
		list.expandGroup(0);
		list.expandGroup(1);
		// Expanding group 1 collapses group 0, so only one phrase is open at a time.
		assertFalse(list.isGroupExpanded(0));
		assertTrue(list.isGroupExpanded(1));
		// Expanding plays the clip of the newly opened phrase.
		assertEquals(raw("greeting_2_m"), shadowOf(ItemsExpandActivity.player).getSourceResId());

		// Cleared so the next assertion proves that clicking the child starts playback by itself.
		ItemsExpandActivity.player = null;
		View child = activity.getExpandableListAdapter().getChildView(1, 0, true, null, list);
		// performItemClick takes a position in the flattened list of groups and children, so the
		// position of child 0 of group 1 is computed from its packed position.
		list.performItemClick(child, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		assertEquals(raw("greeting_2_m"), shadowOf(ItemsExpandActivity.player).getSourceResId());
	}

	@Test
	public void expandingPlaysNothingWhenThePreferenceIsOff() {
		// With the click-sound preference off, expanding must leave player null.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("playClickAtPhrasePref", false).commit();
		category(1).getExpandableListView().expandGroup(0);
		assertNull(ItemsExpandActivity.player);
	}

	@Test
	public void favouriteButtonTogglesTheStoredFlagAndItsIcon() {
		ItemsExpandActivity activity = category(1);
		View favourite = group(activity, 0).findViewById(R.id.bFavorites);
		// Phrase 1 starts out not being a favourite, which shows as ic_fav_press; ic_fav marks a
		// favourite.
		assertEquals(R.drawable.ic_fav_press, drawableOf(favourite));
		DbAdapter db = new DbAdapter(context);
		favourite.performClick();
		assertEquals(R.drawable.ic_fav, drawableOf(favourite));
		// Each click flips the stored flag between 1 and 0 and swaps the icon with it, checked
		// through a separate DbAdapter.
		assertEquals(1, db.getFavoriteFromPhraseID(1L).getInt(0));
		favourite.performClick();
		assertEquals(R.drawable.ic_fav_press, drawableOf(favourite));
		assertEquals(0, db.getFavoriteFromPhraseID(1L).getInt(0));
		db.closeDB();
	}

	@Test
	public void favouritesListsOnlyFavouritePhrases() {
		DbAdapter db = new DbAdapter(context);
		// Phrases 2 and 6 become favourites, and the list shows them as Good morning and Yes.
		db.updateFavorite(2L, 1);
		db.updateFavorite(6L, 1);
		db.closeDB();
		ItemsFavoriteActivity activity = Robolectric.setupActivity(ItemsFavoriteActivity.class);
		assertEquals("Favourites (2)", text(activity.getWindow().getDecorView(), R.id.TitlePage));
		assertEquals("Good morning", text(group(activity, 0), R.id.phraseTitle));
		assertEquals("Yes", text(group(activity, 1), R.id.phraseTitle));
		assertEquals(R.drawable.ic_fav, drawableOf(group(activity, 0).findViewById(R.id.bFavorites)));
		// Toggled off, the row binds again from the stored flag 0.
		group(activity, 0).findViewById(R.id.bFavorites).performClick();
		assertEquals(R.drawable.ic_fav_press, drawableOf(group(activity, 0).findViewById(R.id.bFavorites)));
	}

	@Test
	public void searchListsPhrasesWhoseEnglishHoldsTheQuery() {
		DbAdapter db = new DbAdapter(context);
		db.updateFavorite(15L, 1);
		db.closeDB();
		// The query has spaces around it, and the title shows it trimmed. Five phrases match
		// regardless of case, listed alphabetically.
		ItemsSearchActivity activity = search(ItemsSearchActivity.class, " please ");
		assertEquals("Search: please (5)", text(activity.getWindow().getDecorView(), R.id.TxtQuery));
		String[] expected = { "A table for two, please", "One ticket, please", "Please", "The bill, please", "The menu, please" };
		for (int i = 0; i < expected.length; i++) {
			View row = group(activity, i);
			assertEquals(expected[i], text(row, R.id.phraseTitle));
			// Phrase 15, made a favourite above, is expected as the fifth result, the only one
			// with the favourite icon.
			assertEquals(i == 4 ? R.drawable.ic_fav : R.drawable.ic_fav_press, drawableOf(row.findViewById(R.id.bFavorites)));
		}
		// A query with no match still opens the screen, with a count of 0.
		assertEquals("Search: zebra (0)", text(search(ItemsSearchActivity.class, "zebra").getWindow().getDecorView(), R.id.TxtQuery));
	}

	@Test
	public void bottomBarOfEachPhraseScreenStartsItsTargets() {
		// All three phrase screens share one bottom bar, so each is checked with the same buttons.
		Activity[] screens = { category(1), Robolectric.setupActivity(ItemsFavoriteActivity.class),
				search(ItemsSearchActivity.class, "please") };
		for (Activity screen : screens) {
			assertStarts(screen, R.id.bHome, CategoryActivity.class);
			assertStarts(screen, R.id.bInformation, MoreActivity.class);
			assertStarts(screen, R.id.bFavorite, ItemsFavoriteActivity.class);
			// bSetting starts no activity class; it views the our-apps address instead.
			screen.findViewById(R.id.bSetting).performClick();
			Intent view = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(context.getString(R.string.uri_app_ourapps), view.getDataString());
		}
	}

	private static void assertStarts(Activity screen, int button, Class<?> target) {
		// getNextStartedActivity consumes the intent, so each click is checked against its own
		// start.
		screen.findViewById(button).performClick();
		assertEquals(target.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
