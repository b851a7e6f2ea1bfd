/*
 * Drives MainPhoneActivity and AppDetailsActivity against the StoreServer held in StoreTestBase,
 * signing in before each screen is built. Lists are read through their adapters, so rows and shows
 * see every row, not only those laid out. Most steps wait through waitFor until the progress
 * dialog field is null and the rows match. The SearchDialogHost shadow replaces
 * SearchManager.startSearch and only records the requesting component in a static field, which
 * tests reset before each check. Results from function-menu screens are fed back with
 * receiveResult using intents built by returning.
 */
package com.ralrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSearchManager;

import stubs.StoreServer;

/** Shared links, browsing the main screen, search and the function menu. */
@Config(shadows = MainScreenTest.SearchDialogHost.class)
public class MainScreenTest extends StoreTestBase {
	/**
	 * A fresh folder per test, used to hold the custom data file for the paging test.
	 */
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/** Plays the host's search dialog: records which screen asked for it. */
	@Implements(SearchManager.class)
	public static class SearchDialogHost extends ShadowSearchManager {
		/**
		 * Static, so tests can read it without reaching the shadow instance; it outlives a test,
		 * hence the resets to null before each check.
		 */
		static ComponentName sAskedBy;

		@Implementation
		protected void startSearch(String query, boolean select, ComponentName by, Bundle data, boolean global) {
			sAskedBy = by;
		}
	}

	/**
	 * Joins one label per adapter row with commas, taking the app name when the row has one and
	 * the category label otherwise, e.g. the Games level gives "Puzzle,Action". A null adapter
	 * gives an empty string.
	 */
	private static String rows(AdapterView<?> list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = row.findViewById(R.id.id_txtv_appname);
			s.append(i > 0 ? "," : "").append((name != null ? name : (TextView) row.findViewById(R.id.id_txtv_category)).getText());
		}
		return s.toString();
	}

	/** Waits until the screen's loads are over and its list shows these rows. */
	private static void shows(MainPhoneActivity screen, String expected) {
		AdapterView<?> list = screen.findViewById(R.id.id_lstv_appslist);
		try {
			// Requiring the progress dialog to be gone keeps a list that still matches but is
			// about to be reloaded from passing; if waitFor gives up with an AssertionError,
			// assertEquals repeats the check so the failure shows the expected and actual rows.
			waitFor(() -> screen.mProgsDlg == null && expected.equals(rows(list)));
		} catch (AssertionError e) {
				assertEquals(expected, rows(list));
		}
	}

	private static void tap(Activity screen, int id, int position) {
		AdapterView<?> view = screen.findViewById(id);
		// No view is passed; the click listener gets only the position, and the id is set to the
		// same value.
		view.performItemClick(null, position, position);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs whatever the click posted to the main looper before the caller asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static String title(Activity screen) {
		return text(screen, R.id.id_txtv_title_category);
	}

	private static int selected(Activity screen, int id) {
		return ((AdapterView<?>) screen.findViewById(id)).getSelectedItemPosition();
	}

	private static Intent started(Activity screen, Class<?> cls) {
		// A one-slot array lets the lambda keep the intent it polls, since a lambda can only
		// capture effectively final locals; each getNextStartedActivity call takes that intent off
		// the queue.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/**
	 * The 11 app names the main screen lists right after sign-in, in the order the list shows
	 * them.
	 */
	private static final String START = "App Store,Block Puzzle,Sky Racer,Home Launcher,Web Browser Lite,Gem Match,"
			+ "Ninja Run,Simple Launcher,Memory Cleaner,Daily News,Trip Planner";

	@Test
	public void browseDrillsDownListsCategoryMenusClimbsBackAndExits() {
		// Set before the screen is built, so the message line check shows the marquee is read when
		// the screen starts.
		Engine.g_strMarquee = "Maintenance on Sunday";
		MainPhoneActivity screen = start(MainPhoneActivity.class, signIn("alice", "secret"));
		shows(screen, START);
		assertEquals("Maintenance on Sunday", text(screen, R.id.id_txtv_message));
		AdapterView<?> roots = screen.findViewById(R.id.id_galy_category2);
		assertEquals("Lifestyle,Games,Tools", rows(roots));
		// The category strip starts on position 1, Games; arrow_l steps it to 2 and arrow_r back
		// to 1, while the menu arrows move only the menu strip.
		assertEquals(1, selected(screen, R.id.id_galy_category2));
		click(screen, R.id.id_ibtn_arrow_l);
		click(screen, R.id.id_ibtn_menuarrow_r);
		assertEquals(2, selected(screen, R.id.id_galy_category2));
		assertEquals(1, selected(screen, R.id.id_galy_menu));
		click(screen, R.id.id_ibtn_arrow_r);
		click(screen, R.id.id_ibtn_menuarrow_l);
		assertEquals(1, selected(screen, R.id.id_galy_category2));
		assertEquals(2, selected(screen, R.id.id_galy_menu));

		// Tapping Games lists its subcategories and turns the menu strip into four list orders,
		// each of which re-sorts the same apps; the last, New top, gives only two.
		tap(screen, R.id.id_galy_category2, 1);
		shows(screen, "Puzzle,Action");
		assertEquals("Games", title(screen));
		assertEquals("Top,Recommended,Latest,New top", rows(screen.findViewById(R.id.id_galy_menu)));
		String[] lists = { "Ninja Run,Block Puzzle,Gem Match,Sky Racer", "Block Puzzle,Sky Racer,Gem Match,Ninja Run",
				"Sky Racer,Block Puzzle,Gem Match,Ninja Run", "Block Puzzle,Sky Racer" };
		for (int item = 0; item < 4; item++) {
			tap(screen, R.id.id_galy_menu, item);
			shows(screen, lists[item]);
		}
		assertEquals("Games > New top", title(screen));
		// Row 1 of the New top list opens the details page for AppID 4, and Back returns to the
		// subcategory level rather than the sorted list.
		tap(screen, R.id.id_lstv_appslist, 1);
		assertEquals("4", started(screen, AppDetailsActivity.class).getStringExtra("AppID"));
		screen.onBackPressed();
		shows(screen, "Puzzle,Action");
		tap(screen, R.id.id_lstv_appslist, 0);
		shows(screen, "Block Puzzle,Gem Match");

		click(screen, R.id.id_ibtn_home);
		shows(screen, START);
		// Back at the top the menu strip holds the seven function items again instead of the four
		// list orders.
		assertEquals(7, screen.<AdapterView<?>>findViewById(R.id.id_galy_menu).getCount());
		tap(screen, R.id.id_galy_category2, 2);
		tap(screen, R.id.id_lstv_appslist, 0);
		shows(screen, "Launchers,Cleaners");
		tap(screen, R.id.id_lstv_appslist, 0);
		shows(screen, "Home Launcher,Simple Launcher");
		// The title joins the category path with the current list order; menu item 3 then narrows
		// the launchers to one app.
		assertEquals("Tools > System > Launchers > Recommended", title(screen));
		tap(screen, R.id.id_galy_menu, 3);
		shows(screen, "Home Launcher");
		// Each Back climbs one category level, e.g. from the sorted Launchers list to the System
		// level, then to Tools, then to the start list; the list order is not a level.
		String[] climb = { "Launchers,Cleaners", "System,Internet", START };
		for (String rows : climb) {
			screen.onBackPressed();
			shows(screen, rows);
		}
		// The latest alert is still the loading ProgressDialog, so no exit prompt came up while
		// climbing; only the Back at the top asks to exit.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		screen.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.alert_str_exitmsg), shadowOf(exit).getMessage().toString());
		click(exit, AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void optionsMenuLogsOutOrExits() {
		Intent main = signIn("alice", "secret");
		MainPhoneActivity screen = start(MainPhoneActivity.class, main);
		shows(screen, START);
		// Item 0 logs out by starting LoginActivity with SingOut 1 and finishing; item 1 exits by
		// finishing without starting anything.
		screen.openOptionsMenu();
		Menu menu = shadowOf(screen).getOptionsMenu();
		assertEquals(screen.getString(R.string.str_menu_logout), menu.getItem(0).getTitle().toString());
		shadowOf(screen).clickMenuItem(menu.getItem(0).getItemId());
		assertEquals(1, started(screen, LoginActivity.class).getIntExtra("SingOut", 0));
		assertTrue(screen.isFinishing());

		// The same sign-in intent builds a second screen, since the first is already finishing.
		MainPhoneActivity other = start(MainPhoneActivity.class, main);
		shows(other, START);
		other.openOptionsMenu();
		menu = shadowOf(other).getOptionsMenu();
		assertEquals(other.getString(R.string.str_menu_exit), menu.getItem(1).getTitle().toString());
		shadowOf(other).clickMenuItem(menu.getItem(1).getItemId());
		assertTrue(other.isFinishing());
		assertEquals(null, shadowOf(other).getNextStartedActivity());
	}

	@Test
	public void fullPagesAskForTheNextThreeHundred() throws Exception {
		// 601 apps in one category is one more than two full pages of 300, so the list only
		// reaches 601 rows if each full page makes the screen ask for the next one, twice.
		StringBuilder data = new StringBuilder("user|id=alice|passwd=secret|name=A\ncat|id=1|parent=|name=Games\n");
		for (int i = 1; i <= 601; i++)
			data.append("app|item_no=").append(i).append("|category=1|item_name=App ").append(i).append("|score=3\n");
		File file = mTemp.newFile("store.txt");
		Files.writeString(file.toPath(), data);
		// The new server takes the same port so the app still reaches it, and mServer is
		// reassigned so later uses refer to the running one.
		mServer.stop();
		mServer = StoreServer.start(StoreServer.DEFAULT_PORT, file.getPath());
		MainPhoneActivity screen = start(MainPhoneActivity.class, signIn("alice", "secret"));
		AdapterView<?> list = screen.findViewById(R.id.id_lstv_appslist);
		waitFor(() -> screen.mProgsDlg == null && list.getAdapter() != null);
		assertEquals(601, list.getCount());
		// Index 600 is the last row, which only the third request could have supplied.
		assertEquals("App 601", text(list.getAdapter().getView(600, null, list), R.id.id_txtv_appname));
	}

	@Test
	public void searchAsksForTheDialogListsResultsAndSavesTheQuery() throws Exception {
		Intent main = signIn("alice", "secret");
		ActivityController<MainPhoneActivity> controller = Robolectric.buildActivity(MainPhoneActivity.class, main).setup();
		MainPhoneActivity screen = controller.get();
		shows(screen, START);
		// Reset so a value left by an earlier test can't satisfy the check.
		SearchDialogHost.sAskedBy = null;
		click(screen, R.id.id_ibtn_search);
		assertEquals(screen.getComponentName(), SearchDialogHost.sAskedBy);
		// The asking activity's manifest metadata must name R.xml.searchable under
		// android.app.searchable, which the platform reads to configure that activity's search
		// dialog.
		assertEquals(R.xml.searchable, screen.getPackageManager()
				.getActivityInfo(SearchDialogHost.sAskedBy, PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable"));

		// newIntent hands the search to the running screen; the query matches two apps and the
		// title switches to the search title.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "launcher"));
		shows(screen, "Home Launcher,Simple Launcher");
		assertEquals(screen.getString(R.string.str_main_phone_txtv_title_search), title(screen));
		Uri saved = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/suggestions");
		// The query is stored through SuggestionProvider, so the test polls the provider until its
		// first row holds it.
		waitFor(() -> {
			try (Cursor c = screen.getContentResolver().query(saved, null, null, null, null)) {
				return c.moveToFirst() && "launcher".equals(c.getString(c.getColumnIndex(SearchManager.QUERY)));
			}
		});
		click(screen, R.id.id_ibtn_home);
		shows(screen, START);
		assertEquals(screen.getString(R.string.str_main_phone_txtv_title_category), title(screen));

		// A search intent used as the starting intent is handled at creation too, without going
		// through newIntent.
		Intent atStart = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "puzzle");
		MainPhoneActivity searched = start(MainPhoneActivity.class, atStart);
		shows(searched, "Block Puzzle");
		assertEquals(screen.getString(R.string.str_main_phone_txtv_title_search), title(searched));
	}

	@Test
	public void functionMenuOpensItsScreensAndReplaysWhatTheyReturn() {
		MainPhoneActivity screen = start(MainPhoneActivity.class, signIn("alice", "secret"));
		shows(screen, START);
		// Items 0 to 4 each start their screen with MenuPos set to the item and CatePos 1, the
		// category selected at start.
		Class<?>[] screens = { AppUpdateListActivity.class, AppInstalledActivity.class, UserMessageActivity.class,
				LatestMessageActivity.class, AppRmovedActivity.class };
		for (int item = 0; item < screens.length; item++) {
			tap(screen, R.id.id_galy_menu, item);
			Intent opened = started(screen, screens[item]);
			assertEquals(item, opened.getIntExtra("MenuPos", -1));
			assertEquals(1, opened.getIntExtra("CatePos", -1));
		}
		// Item 5 shares the store link through a chooser wrapping an ACTION_SEND with the share
		// text, and item 6 opens contact us.
		tap(screen, R.id.id_galy_menu, 5);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.str_share_mainurl), share.getStringExtra(Intent.EXTRA_TEXT));
		tap(screen, R.id.id_galy_menu, 6);
		Intent contact = started(screen, ContactUsActivity.class);

		// Per the checks, ReturnFunction 3 opens the menu item at Position, here item 4; function
		// 2 selects category Position, where 0 is Lifestyle; function 0 goes home; function 1
		// opens the search dialog.
		shadowOf(screen).receiveResult(contact, Activity.RESULT_OK, returning(3, 4));
		Intent removed = started(screen, AppRmovedActivity.class);
		shadowOf(screen).receiveResult(removed, Activity.RESULT_OK, returning(2, 0));
		shows(screen, "News,Travel");
		assertEquals("Lifestyle", title(screen));
		shadowOf(screen).receiveResult(removed, Activity.RESULT_OK, returning(0, 0));
		shows(screen, START);
		SearchDialogHost.sAskedBy = null;
		shadowOf(screen).receiveResult(removed, Activity.RESULT_OK, returning(1, 0));
		assertEquals(screen.getComponentName(), SearchDialogHost.sAskedBy);
	}

	/**
	 * Builds a result as a function-menu screen returns it: ReturnFunction picks what the main
	 * screen does and Position is its argument.
	 */
	private static Intent returning(int function, int position) {
		return new Intent().putExtra("ReturnFunction", function).putExtra("Position", position);
	}

	@Test
	public void sharedLinkSignsInAndOpensTheAppOtherLinksGoToTheBrowser() throws Exception {
		// Signs in only so the details page can load; the returned intent isn't used.
		signIn("alice", "secret");
		AppDetailsActivity page = start(AppDetailsActivity.class, new Intent().putExtra("AppID", "4"));
		waitFor(() -> page.mProgsDlg == null);
		click(page, R.id.id_txtv_share);
		Intent sent = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is parsed as a link, which the manifest must route to LoginActivity.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(sent.getStringExtra(Intent.EXTRA_TEXT)));
		assertEquals(LoginActivity.class.getName(),
				page.getPackageManager().resolveActivity(link, 0).activityInfo.name);

		// Clearing the preferences file drops any saved sign-in, so the link opens the login form
		// and the typed credentials are used.
		page.getSharedPreferences("magnatemarket", 0).edit().clear().commit();
		LoginActivity typed = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
		type(typed, R.id.id_edit_username, "bob");
		type(typed, R.id.id_edit_password, "hunter2");
		click(typed, R.id.id_btn_login);
		// After login the link's app id passes through MainPhoneActivity, which opens details for
		// app 4; a later launch from the same link, with the sign-in now saved, skips the form and
		// passes the id as BAppID.
		MainPhoneActivity main = start(MainPhoneActivity.class, started(typed, MainPhoneActivity.class));
		assertEquals("4", started(main, AppDetailsActivity.class).getStringExtra("AppID"));
		LoginActivity saved = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
		assertEquals("4", started(saved, MainPhoneActivity.class).getStringExtra("BAppID"));

		// A link the app doesn't treat as a shared store item is passed on as ACTION_VIEW with the
		// same data, and LoginActivity finishes.
		Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:18765/item.php?item_no=4"));
		LoginActivity elsewhere = Robolectric.buildActivity(LoginActivity.class, other).setup().get();
		Intent browser = shadowOf(elsewhere).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(other.getData(), browser.getData());
		assertTrue(elsewhere.isFinishing());
	}

	@Test
	public void noConnectionOffersReconnectAndExit() {
		Intent main = signIn("alice", "secret");
		// With the server stopped the screen's first request fails; the positive button of the
		// connection error goes back to LoginActivity and finishes.
		mServer.stop();
		MainPhoneActivity screen = start(MainPhoneActivity.class, main);
		waitFor(() -> screen.mProgsDlg == null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.alert_str_connecterror2_msg), shadowOf(dialog).getMessage().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		started(screen, LoginActivity.class);
		assertTrue(screen.isFinishing());
	}
}
