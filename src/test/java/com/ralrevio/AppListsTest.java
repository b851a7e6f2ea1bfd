/*
 * Checks the installed, updates and removed list screens against a local store server. Each test
 * installs packages on the shadow package manager, signs in and taps function-menu items on the
 * main screen. It records the intents in mStarted, and later starts the list screens from those
 * intents with open. It then checks the rows, the install.xml and uninstall.xml files, and how the
 * screens behave when mServer is stopped and started again. mMain and mStarted are shared by the
 * helpers within one test.
 */
package com.ralrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StoreServer;

/** The installed, updates and removed lists, opened from the main screen's function menu. */
public class AppListsTest extends StoreTestBase {
	private MainPhoneActivity mMain;
	/**
	 * Room for five taps; fromMenu stores one intent per position given, in the order given.
	 */
	private final Intent[] mStarted = new Intent[5];

	/** Signs alice in and taps the given function-menu items; mStarted[i] is the intent of the i-th tap. */
	private void fromMenu(int... positions) {
		mMain = start(MainPhoneActivity.class, signIn("alice", "secret"));
		ListView apps = mMain.findViewById(R.id.id_lstv_appslist);
		// Waits until the app list has rows, which shows the main screen has loaded before the
		// menu is tapped.
		waitFor(() -> apps.getAdapter() != null && apps.getAdapter().getCount() > 0);
		for (int i = 0; i < positions.length; i++) {
			((AdapterView<?>) mMain.findViewById(R.id.id_galy_menu)).performItemClick(null, positions[i], positions[i]);
			// Each call takes the next started intent, so mStarted lines up with the taps. The
			// screens are not run here; open starts them later.
			mStarted[i] = shadowOf(mMain).getNextStartedActivity();
		}
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// Checks which class the intent targets before starting it, so a wrong menu position fails
		// here rather than later as a cast error.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	private static <T extends Activity> ListView loaded(T screen, int listId) {
		ListView list = screen.findViewById(listId);
		// Waits only for an adapter, not for rows, so a screen that loads nothing still passes
		// with a count of 0.
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	private static String day(String pattern, long ms) {
		// Formats with the default time zone, so the expected texts follow the machine the tests
		// run on.
		return new SimpleDateFormat(pattern).format(new Date(ms));
	}

	private static String file(Activity a, String name) throws Exception {
		return new String(Files.readAllBytes(new File(a.getFilesDir(), name).toPath()), "UTF-8");
	}

	/** Picks a list row and gives the intent the screen starts for it. */
	private static Intent tap(Activity screen, ListView list, int position) {
		list.performItemClick(null, position, position);
		Intent[] next = new Intent[1];
		// Polls until the screen has started the page. The assignment inside the condition keeps
		// the intent that was found.
		waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
		assertEquals(AppDetailsActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	@Test
	public void installedListShowsRecordedAppsDropsTheRemovedOneAndReloadsAfterTheAppPage() throws Exception {
		// Installed at version 7. The update test installs version 6 instead, to put the app on
		// the update list.
		install("com.example.blockpuzzle", 7);
		fromMenu(1);
		AppInstalledActivity screen = open(AppInstalledActivity.class, mStarted[0]);
		ListView list = loaded(screen, R.id.id_listv_update);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("1", text(screen, R.id.id_txtv_updatecount));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Block Puzzle", text(row, R.id.id_txtv_appname));
		assertEquals("Brick Works", text(row, R.id.id_txtv_company));
		assertEquals(screen.getString(R.string.str_free), text(row, R.id.id_txtv_price));
		assertEquals(4f, ((RatingBar) row.findViewById(R.id.id_ratingBar_apprating)).getRating(), 0);
		assertEquals(screen.getString(R.string.str_install_date) + " " + day("yyyy-MM-dd", 1715299200000L),
				text(row, R.id.id_txtv_install_date));
		// Home Launcher is no longer on the device: kept in uninstall.xml with the date the store recorded
		String removed = file(screen, "uninstall.xml");
		assertTrue(removed.contains("<item_no>6</item_no>"));
		assertTrue(removed.contains("<remove_date>" + day("yyyy-MM-dd", System.currentTimeMillis())));
		assertTrue(file(screen, "install.xml").contains("<install_date>" + day("yyyy-MM-dd", 1715299200000L)));

		// Coming back from the app page with any result makes the installed list reload. Deleting
		// the package first shows that the reload checks the device again.
		Intent page = tap(screen, list, 0);
		assertEquals("2", page.getStringExtra("AppID"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.blockpuzzle");
		shadowOf(screen).receiveResult(page, Activity.RESULT_CANCELED, null);
		waitFor(() -> text(screen, R.id.id_txtv_updatecount).equals("0"));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void updateListShowsAppsWhoseVersionDiffersAndKeepsTheInstallDate() {
		install("com.example.blockpuzzle", 6);
		install("com.example.homelauncher", 21);
		fromMenu(0);
		// Opens the same intent twice, and both runs must show the same single row.
		for (int run = 0; run < 2; run++) {
			AppUpdateListActivity screen = open(AppUpdateListActivity.class, mStarted[0]);
			ListView list = loaded(screen, R.id.id_listv_unupdate);
			assertEquals(1, list.getAdapter().getCount());
			assertEquals("1", text(screen, R.id.id_txtv_unupdatecount));
			View row = list.getAdapter().getView(0, null, list);
			assertEquals("Block Puzzle", text(row, R.id.id_txtv_appname));
			// the second run reads install.xml that the first one wrote
			assertEquals(screen.getString(R.string.str_install_date) + " " + day("yyyy-MM-dd", 1715299200000L),
					text(row, R.id.id_txtv_install_date));
			assertEquals("2", tap(screen, list, 0).getStringExtra("AppID"));
		}
	}

	@Test
	public void removedListShowsAppsGoneFromTheDeviceUntilTheyAreInstalledAgain() throws Exception {
		install("com.example.blockpuzzle", 7);
		fromMenu(4);
		AppRmovedActivity screen = open(AppRmovedActivity.class, mStarted[0]);
		ListView list = loaded(screen, R.id.id_listv_removedapp);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Home Launcher", text(row, R.id.id_txtv_appname));
		assertEquals(screen.getString(R.string.str_remove_date) + " " + day("yyyy/MM/dd", System.currentTimeMillis()),
				text(row, R.id.id_txtv_remove_date));
		assertEquals("6", tap(screen, list, 0).getStringExtra("AppID"));

		// Reinstalling the removed package must take it off the removed list and out of
		// uninstall.xml.
		install("com.example.homelauncher", 21);
		AppRmovedActivity again = open(AppRmovedActivity.class, mStarted[0]);
		assertEquals(0, loaded(again, R.id.id_listv_removedapp).getAdapter().getCount());
		assertFalse(file(again, "uninstall.xml").contains("<item_no>6</item_no>"));
	}

	@Test
	public void withoutTheStoreTheInstalledAndRemovedListsShowTheConnectError() {
		fromMenu(1, 4);
		// The intents were taken while the store was up; it stops before either screen opens.
		mServer.stop();
		String fail = mMain.getString(R.string.str_error_msg_connect_fail);
		AppInstalledActivity installed = open(AppInstalledActivity.class, mStarted[0]);
		assertEquals(0, loaded(installed, R.id.id_listv_update).getAdapter().getCount());
		assertEquals(fail, ShadowToast.getTextOfLatestToast());
		// Reset so that the wait below can only pass on the removed screen's own toast.
		ShadowToast.reset();
		open(AppRmovedActivity.class, mStarted[1]);
		waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void withoutTheStoreTheListsStillShowWhatTheyStored() throws Exception {
		install("com.example.blockpuzzle", 7);
		install("com.example.homelauncher", 21);
		fromMenu(1, 4);
		assertEquals(2, loaded(open(AppInstalledActivity.class, mStarted[0]), R.id.id_listv_update).getAdapter().getCount());
		mServer.stop();
		// Home Launcher leaves the device while the store can't be reached: the stored list still shows, without it
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.homelauncher");
		AppInstalledActivity installed = open(AppInstalledActivity.class, mStarted[0]);
		assertEquals(1, loaded(installed, R.id.id_listv_update).getAdapter().getCount());
		assertEquals("1", text(installed, R.id.id_txtv_updatecount));
		// nothing is stored as removed yet
		assertEquals(0, loaded(open(AppRmovedActivity.class, mStarted[1]), R.id.id_listv_removedapp).getAdapter().getCount());
		// with the store back, Home Launcher is stored as removed; it stays listed once the store is gone again
		mServer = StoreServer.start(StoreServer.DEFAULT_PORT, StoreServer.DEFAULT_DATA);
		assertEquals(1, loaded(open(AppRmovedActivity.class, mStarted[1]), R.id.id_listv_removedapp).getAdapter().getCount());
		mServer.stop();
		ListView removed = loaded(open(AppRmovedActivity.class, mStarted[1]), R.id.id_listv_removedapp);
		assertEquals(1, removed.getAdapter().getCount());
		assertEquals("Home Launcher", name(removed, 0));
	}

	@Test
	public void listsOpenedWithoutTheStoreShowItsAppsOnceItIsBack() throws Exception {
		install("com.example.blockpuzzle", 6);
		fromMenu(0, 1);
		mServer.stop();
		// Neither screen has run yet, so there is no stored list to fall back on, and both come up
		// empty.
		assertEquals(0, loaded(open(AppUpdateListActivity.class, mStarted[0]), R.id.id_listv_unupdate).getAdapter().getCount());
		assertEquals(0, loaded(open(AppInstalledActivity.class, mStarted[1]), R.id.id_listv_update).getAdapter().getCount());
		// Opening the same intents again after the restart loads from the store.
		mServer = StoreServer.start(StoreServer.DEFAULT_PORT, StoreServer.DEFAULT_DATA);
		assertEquals(1, loaded(open(AppInstalledActivity.class, mStarted[1]), R.id.id_listv_update).getAdapter().getCount());
		assertEquals(1, loaded(open(AppUpdateListActivity.class, mStarted[0]), R.id.id_listv_unupdate).getAdapter().getCount());
	}

	@Test
	public void anInstallFileCutShortIsFetchedAgainFromTheStore() throws Exception {
		install("com.example.blockpuzzle", 7);
		fromMenu(1);
		// install.xml as a write cut short leaves it
		Files.write(new File(mMain.getFilesDir(), "install.xml").toPath(),
				"<?xml version=\"1.0\" encoding=\"utf-8\" ?> \n<removed> \n<itemlist> \n<item_no>2".getBytes("UTF-8"));
		// The first open over the broken file shows no rows. The second shows the app again, so
		// the file was replaced from the store in between.
		assertEquals(0, loaded(open(AppInstalledActivity.class, mStarted[0]), R.id.id_listv_update).getAdapter().getCount());
		assertEquals(1, loaded(open(AppInstalledActivity.class, mStarted[0]), R.id.id_listv_update).getAdapter().getCount());
	}

	/** Serves the stand-in's data with apps renamed: from, to, from, to... */
	private void renameApps(String... names) throws Exception {
		// Replaces "item_name=" plus each from-name and "|" with the matching to-name in the data
		// file, then serves the result. Names must come in pairs, or names[i + 1] goes out of
		// range.
		String data = new String(Files.readAllBytes(new File(StoreServer.DEFAULT_DATA).toPath()), "UTF-8");
		for (int i = 0; i < names.length; i += 2)
			data = data.replace("item_name=" + names[i] + "|", "item_name=" + names[i + 1] + "|");
		serve(data);
	}

	private static String name(ListView list, int position) {
		// Builds a fresh row view for the position and reads its app name.
		return text(list.getAdapter().getView(position, null, list), R.id.id_txtv_appname);
	}

	/** Each screen writes its list file and a later one reads it back. */
	@Test
	public void appNamesWithXmlCharactersSurviveTheListFiles() throws Exception {
		renameApps("Block Puzzle", "Blocks & <Lines>", "Home Launcher", "Home & Garden");
		install("com.example.blockpuzzle", 6);
		// Taps in the order removed, installed, updates, so mStarted[0] is the removed list,
		// mStarted[1] the installed list and mStarted[2] the update list.
		fromMenu(4, 1, 0);
		for (int run = 0; run < 2; run++) {
			ListView updates = loaded(open(AppUpdateListActivity.class, mStarted[2]), R.id.id_listv_unupdate);
			assertEquals(1, updates.getAdapter().getCount());
			assertEquals("Blocks & <Lines>", name(updates, 0));
		}
		ListView removed = loaded(open(AppRmovedActivity.class, mStarted[0]), R.id.id_listv_removedapp);
		assertEquals(1, removed.getAdapter().getCount());
		assertEquals("Home & Garden", name(removed, 0));
		for (int run = 0; run < 2; run++) {
			ListView installed = loaded(open(AppInstalledActivity.class, mStarted[1]), R.id.id_listv_update);
			assertEquals(1, installed.getAdapter().getCount());
			assertEquals("Blocks & <Lines>", name(installed, 0));
		}
		// the installed list adds Blocks & <Lines> to uninstall.xml once it has left the device
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.blockpuzzle");
		assertEquals(0, loaded(open(AppInstalledActivity.class, mStarted[1]), R.id.id_listv_update).getAdapter().getCount());
		removed = loaded(open(AppRmovedActivity.class, mStarted[0]), R.id.id_listv_removedapp);
		assertEquals(2, removed.getAdapter().getCount());
		assertEquals("Home & Garden", name(removed, 0));
		assertEquals("Blocks & <Lines>", name(removed, 1));
	}

	/** Category from the installed list, Home from the removed list, a menu item from the update list. */
	@Test
	public void listScreensHandTheirChoiceBackToTheMainScreen() {
		// Taps in the order updates, installed, removed, so mStarted[0], mStarted[1] and
		// mStarted[2] hold those screens' intents.
		fromMenu(0, 1, 4);
		TextView title = mMain.findViewById(R.id.id_txtv_title_category);
		ListView apps = mMain.findViewById(R.id.id_lstv_appslist);

		// Clicking position 1 of this screen's category strip must finish it and have the main
		// screen show the Games category with its two apps.
		AppInstalledActivity installed = open(AppInstalledActivity.class, mStarted[1]);
		loaded(installed, R.id.id_listv_update);
		((AdapterView<?>) installed.findViewById(R.id.id_galy_category2)).performItemClick(null, 1, 1);
		back(installed, mStarted[1]);
		assertEquals("Games", title.getText().toString());
		assertEquals(2, apps.getAdapter().getCount());

		AppRmovedActivity removed = open(AppRmovedActivity.class, mStarted[2]);
		loaded(removed, R.id.id_listv_removedapp);
		click(removed, R.id.id_ibtn_home);
		back(removed, mStarted[2]);
		// After Home the main screen reloads the full list, 11 rows, and resets the category
		// title.
		waitFor(() -> apps.getAdapter().getCount() == 11);
		assertEquals(mMain.getString(R.string.str_main_phone_txtv_title_category), title.getText().toString());

		AppUpdateListActivity updates = open(AppUpdateListActivity.class, mStarted[0]);
		loaded(updates, R.id.id_listv_unupdate);
		((AdapterView<?>) updates.findViewById(R.id.id_galy_menu)).performItemClick(null, 3, 3);
		// The update screen only hands the menu choice back; the main screen then starts the
		// message screen itself.
		back(updates, mStarted[0]);
		assertEquals(LatestMessageActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Passes the finished screen's result to the main screen as the system would. It then runs the
	 * main looper, so the main screen's handling finishes before the asserts.
	 */
	private void back(Activity screen, Intent started) {
		assertTrue(screen.isFinishing());
		shadowOf(mMain).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
