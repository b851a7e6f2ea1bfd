/*
 * Tests installing, updating and removing apps from the app page and from the one-app update
 * screen, with host playing the system installer and uninstaller. A flow runs in order: openPage
 * reaches the page via the main list, and a tap makes the service download with a progress
 * notification. downloaded waits for that notification to go and starts the install screen. asked
 * then captures the request sent to the system, and host changes the package manager, broadcasts
 * the change and returns the result. Assertions read the install button text, the local
 * install.xml and uninstall.xml files, and what the store recorded through reported and detail.
 */
package com.ralrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Install, update and remove an app from its page, and the one-app update screen. */
public class InstallTest extends StoreTestBase {
	/**
	 * Package of store item 2, installed by these tests at various versions to compare with the
	 * store's version 7.
	 */
	private static final String PUZZLE = "com.example.blockpuzzle";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Download notifications are looked up by the id R.string.app_name plus the item number.
	 */
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void downloadOnTheAppPageInstallsTheAppAndReportsIt() throws Exception {
		AppDetailsActivity page = openPage("alice", "secret", 5); // Gem Match, item 3
		TextView install = page.findViewById(R.id.id_ibtn_install);
		// The page's receiver must filter the app's install.done action and require the app's
		// broadcast permission, so only senders holding that permission reach it.
		assertTrue(shadowOf(app).getRegisteredReceivers().stream() // only the app's own install.done reaches the page
				.anyMatch(w -> w.intentFilter.hasAction("com.ralrevio.install.done") && "com.ralrevio.permission.BROADCAST".equals(w.broadcastPermission)));
		assertEquals("Download", install.getText().toString());
		// Holding the server's monitor stalls the download, so the notification and the Installing
		// label can be checked before it completes.
		synchronized (mServer) { // the stand-in holds its replies until the notification is seen
			install.performClick();
			waitFor(() -> shadowOf(nm).getNotification(R.string.app_name + 3) != null);
			// Inflates the notification's RemoteViews to read its message and the progress bar's
			// maximum.
			View bar = shadowOf(nm).getNotification(R.string.app_name + 3).contentView.apply(app, null);
			assertEquals("Downloading Gem Match ... ", text(bar, R.id.id_txtv_bar_msg));
			assertEquals(100, ((ProgressBar) bar.findViewById(R.id.id_pb_download)).getMax());
			assertEquals("Installing…", install.getText().toString());
		}
		SetInstallActivity setup = downloaded(3);
		// The archive is saved in downloadDir and named after the item number.
		File apk = new File(Engine.downloadDir + "3.apk");
		try (ZipFile zip = new ZipFile(apk)) {
			// The downloaded archive carries an entry naming the package it installs.
			assertTrue(new String(zip.getInputStream(zip.getEntry("stand-in.txt")).readAllBytes()).contains("package=com.example.gemmatch"));
		}
		IntentForResult toInstaller = asked(setup, Intent.ACTION_VIEW);
		assertEquals(Uri.fromFile(apk), toInstaller.intent.getData());
		assertEquals("application/vnd.android.package-archive", toInstaller.intent.getType());
		host(setup, toInstaller.intent, "com.example.gemmatch", 3);
		assertTrue(setup.isFinishing());
		assertEquals("Remove", install.getText().toString());
		assertTrue(localFile("install.xml").contains("<item_no>3</item_no>"));
		reported("alice", "secret", 3, "install_date");
		// The map from pending item to package is emptied once the install is handled.
		assertTrue(Engine.g_lt_AppId_PackageName.isEmpty());
	}

	@Test
	public void anInstallThatCannotReachTheStoreAfterwardsStillEndsOnThePage() throws Exception {
		AppDetailsActivity page = openPage("alice", "secret", 5); // Gem Match, item 3
		click(page, R.id.id_ibtn_install);
		SetInstallActivity setup = downloaded(3);
		IntentForResult toInstaller = asked(setup, Intent.ACTION_VIEW);
		// The server stops only after the download, so just the report made after the install
		// fails.
		mServer.stop(); // the store is out of reach when the installer answers
		host(setup, toInstaller.intent, "com.example.gemmatch", 3);
		assertTrue(setup.isFinishing());
		assertEquals("Remove", text(page, R.id.id_ibtn_install));
		// The page still switches to Remove even though nothing could be reported or recorded.
		assertFalse(new File(app.getFilesDir(), "install.xml").exists()); // the next install fetches the store's list
	}

	@Test
	public void installKeepsTheRecordedAppsWhoseNamesHoldMarkup() throws Exception {
		// Seeds a recorded app whose name and author hold escaped markup.
		Files.writeString(new File(app.getFilesDir(), "install.xml").toPath(), "<removed><itemlist><item_no>8</item_no>"
				+ "<item_name>Tom &amp; Jerry</item_name><author_name>&lt;Toons&gt;</author_name></itemlist></removed>");
		AppDetailsActivity page = openPage("alice", "secret", 5); // Gem Match, item 3
		click(page, R.id.id_ibtn_install);
		SetInstallActivity setup = downloaded(3);
		host(setup, asked(setup, Intent.ACTION_VIEW).intent, "com.example.gemmatch", 3);
		String saved = localFile("install.xml");
		// The entities must still be escaped in the rewritten file; writing the decoded text back
		// would leave markup that breaks the next parse.
		assertTrue(saved.contains("<item_name>Tom &amp; Jerry</item_name>") && saved.contains("<author_name>&lt;Toons&gt;</author_name>"));
		assertTrue(saved.contains("<item_no>3</item_no>"));
	}

	@Test
	public void paidAppIsRefusedAndACancelledInstallShowsDownloadAgain() throws Exception {
		AppDetailsActivity page = openPage("alice", "secret", 2); // Sky Racer, item 4, paid and not bought
		// Holding the replies lets the Installing label be seen before the refusal arrives.
		synchronized (mServer) { // the stand-in holds its replies: the refusal does not come before the first check
			click(page, R.id.id_ibtn_install);
			assertEquals("Installing…", text(page, R.id.id_ibtn_install));
		}
		// After the refusal the button returns to Download and no notification remains for item 4.
		waitFor(() -> text(page, R.id.id_ibtn_install).equals("Download") && shadowOf(nm).getNotification(R.string.app_name + 4) == null);
		assertTrue(Engine.g_lt_AppId_PackageName.isEmpty()); // a later Download tries again
		assertFalse(new File(Engine.downloadDir + "4.apk").exists());
		assertNull(shadowOf(app).getNextStartedActivity());

		ListView related = page.findViewById(R.id.id_lstv_recomment); // Ninja Run, item 5, free
		// Tapping the related app reloads this same page in place.
		related.performItemClick(related.getAdapter().getView(0, null, related), 0, 0);
		// mProgsDlg back to null marks the end of the reload.
		waitFor(() -> text(page, R.id.id_txtv_appname).equals("Ninja Run") && page.mProgsDlg == null);
		click(page, R.id.id_ibtn_install);
		SetInstallActivity setup = downloaded(5);
		host(setup, asked(setup, Intent.ACTION_VIEW).intent, "com.example.ninjarun", 0); // the user cancels
		assertEquals("Download", text(page, R.id.id_ibtn_install));
		// A cancelled install is not reported, so the store's install_date for item 5 stays empty.
		assertTrue(detail("alice", "secret", 5).contains("<install_date></install_date>"));
	}

	@Test
	public void updateOnAnInstalledAppOfAnotherVersionInstallsTheStoreVersion() throws Exception {
		// With no activity, host only installs version 6 and broadcasts, before any page is open.
		host(null, null, PUZZLE, 6);
		AppDetailsActivity page = openPage("bob", "hunter2", 1); // Block Puzzle, item 2, version 7
		assertEquals("Remove", text(page, R.id.id_ibtn_install));
		assertEquals(View.VISIBLE, page.findViewById(R.id.id_ibtn_update).getVisibility());
		// Update downloads the store's version through the same service path as Download.
		click(page, R.id.id_ibtn_update);
		SetInstallActivity setup = downloaded(2);
		host(setup, asked(setup, Intent.ACTION_VIEW).intent, PUZZLE, 7);
		assertEquals("Remove", text(page, R.id.id_ibtn_install));
		assertTrue(localFile("install.xml").contains("<item_no>2</item_no>"));
		reported("bob", "hunter2", 2, "install_date");
	}

	@Test
	public void removeAsksTheUninstallerAndReportsTheRemovalOnlyWhenTheAppIsGone() throws Exception {
		host(null, null, PUZZLE, 7);
		AppDetailsActivity page = openPage("alice", "secret", 5); // Gem Match, then its related Block Puzzle
		ListView related = page.findViewById(R.id.id_lstv_recomment);
		related.performItemClick(related.getAdapter().getView(0, null, related), 0, 0);
		waitFor(() -> text(page, R.id.id_txtv_appname).equals("Block Puzzle") && page.mProgsDlg == null);
		// The installed version equals the store's, so Update is not shown.
		assertNotEquals(View.VISIBLE, page.findViewById(R.id.id_ibtn_update).getVisibility()); // same version
		click(page, R.id.id_ibtn_install);
		IntentForResult ask = asked(page, Intent.ACTION_DELETE);
		assertEquals("package:" + PUZZLE, ask.intent.getDataString());
		// Version 0 leaves the package in place, so Remove stays and no uninstall.xml is written.
		host(page, ask.intent, PUZZLE, 0); // the user keeps it
		assertEquals("Remove", text(page, R.id.id_ibtn_install));
		assertFalse(new File(app.getFilesDir(), "uninstall.xml").exists());
		click(page, R.id.id_ibtn_install);
		host(page, asked(page, Intent.ACTION_DELETE).intent, PUZZLE, -1);
		assertEquals("Download", text(page, R.id.id_ibtn_install));
		assertTrue(localFile("uninstall.xml").contains("<item_no>2</item_no>"));
		reported("alice", "secret", 2, "remove_date");
	}

	@Test
	public void updateScreenShowsTheAppUpdatesItRemovesItAndOpensTheReviewForm() throws Exception {
		signIn("bob", "hunter2");
		host(null, null, PUZZLE, 6);
		// Started directly for item 2 while version 6 is installed.
		AppUpdateActivity screen = start(AppUpdateActivity.class, new Intent(app, AppUpdateActivity.class).putExtra("AppID", "2"));
		assertEquals("Block Puzzle", text(screen, R.id.id_txtv_appname));
		assertEquals(7, ((ListView) screen.findViewById(R.id.id_lstv_reviewslist)).getAdapter().getCount());
		click(screen, R.id.id_btn_comment);
		Intent review = shadowOf(screen).getNextStartedActivity();
		assertEquals(PostReviewsActivity.class.getName(), review.getComponent().getClassName());
		assertEquals("2", review.getStringExtra("AppID"));

		click(screen, R.id.id_btn_update);
		IntentForResult toInstaller = asked(screen, Intent.ACTION_VIEW);
		File apk = new File(toInstaller.intent.getData().getPath());
		// downloadDir ends with a separator, so the parent path plus "/" must equal it.
		assertEquals(Engine.downloadDir, apk.getParent() + "/");
		assertTrue(apk.length() > 0);
		host(screen, toInstaller.intent, PUZZLE, 7);
		reported("bob", "hunter2", 2, "install_date");

		click(screen, R.id.id_ibtn_remove);
		IntentForResult ask = asked(screen, Intent.ACTION_DELETE);
		assertEquals("package:" + PUZZLE, ask.intent.getDataString());
		host(screen, ask.intent, PUZZLE, -1);
		assertTrue(localFile("uninstall.xml").contains("<item_no>2</item_no>"));
		reported("bob", "hunter2", 2, "remove_date");
	}

	@Test
	public void updateScreenSaysWhenTheInstallFailsAndReportsAnAppAlreadyGone() throws Exception {
		// Seeds an earlier removal that must be kept when the screen records the next one.
		Files.writeString(new File(app.getFilesDir(), "uninstall.xml").toPath(),
				"<removed><itemlist><item_no>8</item_no><item_name>Tom &amp; Jerry</item_name></itemlist></removed>");
		signIn("bob", "hunter2");
		AppUpdateActivity screen = start(AppUpdateActivity.class, new Intent(app, AppUpdateActivity.class).putExtra("AppID", "2"));
		click(screen, R.id.id_btn_update);
		// Version 0 installs nothing: the screen shows a toast, and the store's install_date stays
		// empty.
		host(screen, asked(screen, Intent.ACTION_VIEW).intent, PUZZLE, 0);
		assertEquals("install app fail", ShadowToast.getTextOfLatestToast());
		assertTrue(detail("bob", "hunter2", 2).contains("<install_date></install_date>"));
		// The package was never installed here, so Remove starts no uninstaller and shows a toast,
		// yet still records the removal locally and at the store.
		click(screen, R.id.id_ibtn_remove);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		assertEquals("can't find " + PUZZLE, ShadowToast.getTextOfLatestToast());
		assertTrue(localFile("uninstall.xml").contains("<item_no>2</item_no>"));
		assertTrue(localFile("uninstall.xml").contains("<item_name>Tom &amp; Jerry</item_name>"));
		reported("bob", "hunter2", 2, "remove_date");
	}

	@Test
	public void updateScreenClosesWhenTheStoreCannotBeReached() throws Exception {
		signIn("bob", "hunter2");
		// Stopped before the screen starts, so its first load fails and it finishes itself.
		mServer.stop();
		AppUpdateActivity screen = start(AppUpdateActivity.class, new Intent(app, AppUpdateActivity.class).putExtra("AppID", "2"));
		assertTrue(screen.isFinishing());
	}

	/** Signs in, has the service running as sign-in starts it, and taps the main list's app at position. */
	private AppDetailsActivity openPage(String user, String password, int position) {
		// signIn returns the intent that opens the main screen.
		Intent main = signIn(user, password);
		// Creates the service that performs downloads, since the main screen is started directly
		// rather than through sign-in.
		Robolectric.buildService(RalrevioService.class).create();
		MainPhoneActivity screen = start(MainPhoneActivity.class, main);
		ListView apps = screen.findViewById(R.id.id_lstv_appslist);
		// The count must exceed position so that the tapped row exists.
		waitFor(() -> apps.getAdapter() != null && apps.getAdapter().getCount() > position);
		apps.performItemClick(apps.getAdapter().getView(position, null, apps), position, position);
		AppDetailsActivity page = start(AppDetailsActivity.class, next(AppDetailsActivity.class));
		waitFor(() -> !text(page, R.id.id_txtv_appname).isEmpty() && page.mProgsDlg == null);
		return page;
	}

	/** The service's download is done: it started the install screen and dropped its notification. */
	private SetInstallActivity downloaded(int item) {
		Intent started = next(SetInstallActivity.class);
		// The notification disappearing marks the end of the download.
		waitFor(() -> shadowOf(nm).getNotification(R.string.app_name + item) == null);
		return start(SetInstallActivity.class, started);
	}

	/**
	 * Scans the application-wide queue of started activities, dropping intents for other
	 * components, such as the browser, until one targets cls.
	 */
	private Intent next(Class<?> cls) {
		Intent[] i = new Intent[1];
		// The one-element array lets the lambda hand the matching intent back out.
		waitFor(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null && i[0].getComponent() != null
				&& i[0].getComponent().getClassName().equals(cls.getName()));
		return i[0];
	}

	private static IntentForResult asked(Activity from, String action) {
		IntentForResult[] r = new IntentForResult[1];
		// Drops for-result requests of from with other actions until one has the expected action.
		waitFor(() -> (r[0] = shadowOf(from).getNextStartedActivityForResult()) != null && action.equals(r[0].intent.getAction()));
		return r[0];
	}

	/**
	 * Plays the system installer (version > 0: the package is now on the device at that version) or
	 * uninstaller (version < 0: it is gone); version 0: the user cancelled. Then answers the request
	 * as Android does, with RESULT_CANCELED and no data.
	 */
	private void host(Activity from, Intent request, String pkg, int version) {
		// A positive version adds or replaces the package in the shadow package manager with that
		// versionCode.
		if (version > 0) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			info.versionCode = version;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = pkg;
			shadowOf(app.getPackageManager()).installPackage(info);
		} else if (version < 0)
			shadowOf(app.getPackageManager()).deletePackage(pkg);
		// The package broadcast lets pages and screens see the change as they would from the
		// system; a cancel sends none.
		if (version != 0)
			app.sendBroadcast(new Intent(version > 0 ? Intent.ACTION_PACKAGE_ADDED : Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
		// from is null when the package is only being prepared before any screen exists.
		if (from != null)
			shadowOf(from).receiveResult(request, Activity.RESULT_CANCELED, null);
		// Idling runs the receivers and result handlers before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String localFile(String name) throws Exception {
		// Reads the app's private file as UTF-8 text; it throws if the file was never written.
		return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
	}
}
