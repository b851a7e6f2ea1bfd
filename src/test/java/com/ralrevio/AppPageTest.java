/*
 * Drives the app details page end to end under Robolectric. Each test signs in and reaches the
 * page, either by tapping a row of the main screen's list or by starting it with an AppID extra.
 * It then waits for content loaded from the test store server and checks views, started intents
 * and what the server recorded. The fields mMain and mPageIntent let repeated openFromMainList
 * calls in one test reuse a single main screen and answer it later. slowIcons and holdReplies
 * shape the server's timing, so tests can show that icon loading and reporting do not block the UI
 * thread.
 */
package com.ralrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import stubs.StoreServer;

/** The app page, opened as a user opens it, from a row of the main list. */
public class AppPageTest extends StoreTestBase {
	/**
	 * Created lazily by the first openFromMainList call and kept for the rest of the test. Later
	 * rows are therefore tapped on the same main screen, and the Home check can feed a result back
	 * to it.
	 */
	private MainPhoneActivity mMain;
	/**
	 * Intent of the last page opened from the main list; the Home check passes it to receiveResult
	 * as the request being answered.
	 */
	private Intent mPageIntent;

	/** Taps a row of the main screen's start list (recommended apps first: 1, 2, 4, 6, 9, 3...). */
	private AppDetailsActivity openFromMainList(int row) {
		// Only the first call signs in and starts the main screen; later calls reuse it.
		if (mMain == null)
			mMain = start(MainPhoneActivity.class, signIn("alice", "secret"));
		ListView apps = mMain.findViewById(R.id.id_lstv_appslist);
		// The list fills asynchronously from the server, so tapping before any rows exist would
		// index an empty adapter.
		waitFor(() -> apps.getAdapter() != null && apps.getAdapter().getCount() > 0);
		tap(apps, row);
		// The assignment inside the condition captures the started intent, and waitFor retries
		// until the main screen has actually started the page.
		waitFor(() -> (mPageIntent = shadowOf(mMain).getNextStartedActivity()) != null);
		AppDetailsActivity page = start(AppDetailsActivity.class, mPageIntent);
		// The app name is set once the details reply arrives, so an empty name means the page is
		// still loading.
		waitFor(() -> text(page, R.id.id_txtv_appname).length() > 0);
		return page;
	}

	/**
	 * performItemClick needs a row view, so getView(row, null, list) builds a fresh one, and the
	 * row index doubles as the item id. Idling the main looper afterward runs work the click
	 * posted before the caller asserts.
	 */
	static void tap(AdapterView<?> list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a fresh row view from the adapter instead of reading a visible child, so rows outside
	 * the screen can still be checked.
	 */
	static String rowText(ListView list, int row, int id) {
		return text(list.getAdapter().getView(row, null, list), id);
	}

	/**
	 * Restarts the stand-in with apps whose icons are on a host that takes connections and never
	 * answers, as a stalled image server does: 1 and 2 of one category, 3 alone in another. After ten seconds the host
	 * goes away, so a screen that waits for it on the UI thread fails its test instead of hanging.
	 */
	static ServerSocket slowIcons(StoreTestBase test) throws Exception {
		// Port 0 picks a free port. The backlog of 50 lets connections complete even though
		// nothing ever reads them, so an icon request connects and then waits with no reply.
		ServerSocket host = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Every app gets this same suffix, so all their icons point at the silent host.
		String app = "|score=4|img_s=http://127.0.0.1:" + host.getLocalPort() + "/icon.png\n";
		test.serve("user|id=alice|passwd=secret|name=Alice\n"
				+ "app|item_no=1|category=1|item_name=Slow One" + app + "app|item_no=2|category=1|item_name=Slow Two" + app
				+ "app|item_no=3|category=2|item_name=Slow Alone" + app);
		// Closing after 10000 ms ends any request still blocked on the host. Exceptions are
		// dropped because the caller's try-with-resources may already have closed the socket.
		new Thread(() -> {
			try {
				Thread.sleep(10000);
				host.close();
			} catch (Exception e) {
			}
		}).start();
		return host;
	}

	/**
	 * Holds the stand-in's replies for three seconds from another thread (it answers nothing while
	 * its monitor is held); the supplier tells whether they are still held.
	 */
	static BooleanSupplier holdReplies(Object server) throws InterruptedException {
		// The latch makes the caller wait until the thread really owns the monitor; without it the
		// caller could act before the hold begins, and the later check would race.
		CountDownLatch holding = new CountDownLatch(1);
		AtomicBoolean held = new AtomicBoolean(true);
		new Thread(() -> {
			synchronized (server) {
				holding.countDown();
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
				// Cleared while the monitor is still held, so reading true proves the replies are
				// still blocked.
				held.set(false);
			}
		}).start();
		holding.await();
		// Callers read this right after the action under test; true shows the action returned
		// before the server could answer.
		return held::get;
	}

	/**
	 * Fails unless the next activity started by a targets cls; if nothing was started,
	 * getComponent is called on null and throws.
	 */
	private static Intent next(Activity a, Class<?> cls) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void appTappedInTheMainListShowsItsPageReviewsScreenshotsAndRelatedApps() {
		// Row 1 of the start list is app 2, matching the recommended-first order given above.
		AppDetailsActivity page = openFromMainList(1);
		assertEquals("2", mPageIntent.getStringExtra("AppID"));
		assertEquals("Brick Works", text(page, R.id.id_txtv_company));
		assertEquals("Free", text(page, R.id.id_txtv_price));
		assertEquals(4f, ((RatingBar) page.findViewById(R.id.id_ratingBar_reviews)).getRating(), 0);
		assertEquals("Downloads: 12800", text(page, R.id.id_txtv_times));
		assertEquals("Drop the blocks & clear the lines.\nThree modes, 120 levels.", text(page, R.id.id_txtv_description));
		ImageView icon = page.findViewById(R.id.id_imgv_appicon);
		// Passes only once the icon is a bitmap not created from the app_default resource, that
		// is, once the downloaded image has replaced the placeholder.
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
				&& shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.app_default);
		assertEquals("Download", text(page, R.id.id_ibtn_install));
		// My reviews stays disabled while the app is not installed; the installed case below
		// expects it enabled.
		assertFalse(page.findViewById(R.id.id_txtv_myreviews).isEnabled());

		View desc = page.findViewById(R.id.id_layout_desc);
		// Each tap on the frame toggles the description between full height and a fixed height of
		// 100.
		click(page, R.id.id_layout_desc_frame);
		assertEquals(LayoutParams.WRAP_CONTENT, desc.getLayoutParams().height);
		click(page, R.id.id_layout_desc_frame);
		assertEquals(100, desc.getLayoutParams().height);

		AdapterView<?> shots = page.findViewById(R.id.id_gallery_screenshot);
		assertEquals(3, shots.getCount());
		// The selection starts at 0: the left arrow moves it to 1 and the right arrow brings it
		// back to 0.
		click(page, R.id.id_imgv_screenshotarrow_l);
		assertEquals(1, shots.getSelectedItemPosition());
		click(page, R.id.id_imgv_screenshotarrow_r);
		assertEquals(0, shots.getSelectedItemPosition());
		// Tapping the second screenshot opens it full screen, passing that image's path in
		// AppImage.
		tap(shots, 1);
		Intent shotIntent = next(page, ScreenShotFSActivity.class);
		assertEquals("img/app2_2.png", shotIntent.getStringExtra("AppImage"));
		ScreenShotFSActivity shot = start(ScreenShotFSActivity.class, shotIntent);
		ImageView image = shot.findViewById(R.id.id_imgv_appimage);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.app_default);
		click(shot, R.id.id_btn_back);
		assertTrue(shot.isFinishing());

		ListView reviews = page.findViewById(R.id.id_lstv_reviewslist);
		assertEquals(5, reviews.getAdapter().getCount());
		assertEquals("heidi", rowText(reviews, 0, R.id.id_txtv_username));
		assertEquals("Best puzzle game here & free.", rowText(reviews, 0, R.id.id_txtv_reviews_title));
		assertEquals("2024-06-04", rowText(reviews, 0, R.id.id_txtv_date));
		// The more-reviews button and a tap on any review row both open the full reviews screen
		// for the same AppID.
		click(page, R.id.id_btn_more_reviews);
		assertEquals("2", next(page, ReviewsFSActivity.class).getStringExtra("AppID"));
		tap(reviews, 2);
		ReviewsFSActivity all = start(ReviewsFSActivity.class, next(page, ReviewsFSActivity.class));
		ListView allReviews = all.findViewById(R.id.id_lstv_reviewslist);
		waitFor(() -> allReviews.getAdapter() != null);
		// The full screen lists all 7 reviews, while the page shows only 5.
		assertEquals(7, allReviews.getAdapter().getCount());
		assertEquals("Great time killer.", rowText(allReviews, 6, R.id.id_txtv_reviews_title));
		click(all, R.id.id_btn_back);
		assertTrue(all.isFinishing());

		// related apps: the other Puzzle app; its page has no support, contact, instructions or forum
		ListView related = page.findViewById(R.id.id_lstv_recomment);
		assertEquals(1, related.getAdapter().getCount());
		tap(related, 0);
		// A related app reloads this page in place rather than starting a new activity, so shots
		// and reviews are the same views, now holding the second app's data.
		waitFor(() -> text(page, R.id.id_txtv_appname).equals("Gem Match"));
		assertEquals(2, shots.getCount());
		assertEquals(0, reviews.getAdapter().getCount());
		for (int id : new int[] { R.id.id_txtv_support, R.id.id_txtv_contactus, R.id.id_txtv_instruction, R.id.id_txtv_forum })
			assertFalse(page.findViewById(id).isEnabled());

		// Home: the page returns to the main screen, which reloads its start list
		Object before = ((ListView) mMain.findViewById(R.id.id_lstv_appslist)).getAdapter();
		click(page, R.id.id_ibtn_home);
		assertTrue(page.isFinishing());
		// ReturnFunction 0 is Home; the Search check expects 1.
		assertEquals(0, shadowOf(page).getResultIntent().getIntExtra("ReturnFunction", -1));
		// Robolectric does not deliver activity results on its own, so the page's result is handed
		// to the main screen's onActivityResult here.
		shadowOf(mMain).receiveResult(mPageIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		ListView apps = mMain.findViewById(R.id.id_lstv_appslist);
		waitFor(() -> apps.getAdapter() != before);
		assertEquals(11, apps.getAdapter().getCount());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void linksShareAndContactGoToTheHostProgramsAndSearchReturnsToTheMainScreen() throws Exception {
		// Row 2 opens app 4; under the zh-rCN qualifier its price is shown in RMB.
		AppDetailsActivity page = openFromMainList(2);
		assertEquals("Price: RMB 20", text(page, R.id.id_txtv_price));
		int[] links = { R.id.id_txtv_support, R.id.id_txtv_instruction, R.id.id_txtv_forum };
		String[] urls = { "support", "manual", "forum" };
		// Each enabled link opens ACTION_VIEW on the browser package with the matching path under
		// the app's site.
		for (int i = 0; i < links.length; i++) {
			assertTrue(page.findViewById(links[i]).isEnabled());
			click(page, links[i]);
			Intent browser = shadowOf(page).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://jetgames.example/" + urls[i], browser.getDataString());
			assertEquals("com.android.browser", browser.getComponent().getPackageName());
		}

		// The monitor is taken before the tap, so the assertion after it proves the click returned
		// while the report was still waiting on the server.
		BooleanSupplier held = holdReplies(mServer);
		click(page, R.id.id_txtv_contactus);
		assertTrue(held.getAsBoolean()); // the report goes to the store off the UI thread
		Intent mail = shadowOf(page).getNextStartedActivity();
		assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
		assertEquals("help@jetgames.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Once released, the server records a report with the page's item_no and the signed-in
		// user's cust_id.
		waitFor(() -> !mServer.authorReports().isEmpty());
		assertEquals("4", mServer.authorReports().get(0).get("item_no"));
		assertEquals("alice", mServer.authorReports().get(0).get("cust_id"));

		// Share wraps an ACTION_SEND in a chooser; the text is the share string followed by the
		// item number.
		click(page, R.id.id_txtv_share);
		Intent chooser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(page.getString(R.string.str_share_item) + "&item_no=4", share.getStringExtra(Intent.EXTRA_TEXT));

		click(page, R.id.id_ibtn_search);
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertEquals(1, shadowOf(page).getResultIntent().getIntExtra("ReturnFunction", -1));
	}

	@Test
	public void installedAppShowsRemoveAndUpdateOnlyWhenItsVersionDiffers() {
		// Item 2's package is installed at version 7, which matches the store and hides Update.
		// Item 3's package is installed at version 20, which differs and shows Update.
		install("com.example.blockpuzzle", 7);
		install("com.example.homelauncher", 20);
		AppDetailsActivity same = openFromMainList(1);
		assertEquals("Remove", text(same, R.id.id_ibtn_install));
		assertTrue(same.findViewById(R.id.id_txtv_myreviews).isEnabled());
		assertEquals(View.GONE, same.findViewById(R.id.id_ibtn_update).getVisibility());
		// Each call reuses mMain and taps another row of the same list.
		AppDetailsActivity older = openFromMainList(3);
		assertEquals("Home Launcher", text(older, R.id.id_txtv_appname));
		assertEquals("Remove", text(older, R.id.id_ibtn_install));
		assertEquals(View.VISIBLE, older.findViewById(R.id.id_ibtn_update).getVisibility());
		AppDetailsActivity paid = openFromMainList(2);
		assertEquals("Price: USD 2.99", text(paid, R.id.id_txtv_price));
		assertEquals("Download", text(paid, R.id.id_ibtn_install));
		// A page for an app that is not installed keeps Update INVISIBLE, whereas a same-version
		// install makes it GONE.
		assertEquals(View.INVISIBLE, paid.findViewById(R.id.id_ibtn_update).getVisibility());
	}

	@Test
	public void pageAndItsRelatedAppsShowWhileTheirIconsAreStillLoading() throws Exception {
		// Try-with-resources closes the host at the end even if an assertion fails.
		try (ServerSocket iconHost = slowIcons(this)) {
			signIn("alice", "secret");
			// Started directly with an AppID extra, so the only requests left hanging are icon
			// requests.
			AppDetailsActivity page = start(AppDetailsActivity.class, new Intent().putExtra("AppID", "3"));
			waitFor(() -> text(page, R.id.id_txtv_appname).equals("Slow Alone"));
			// The host is still open, so the name appeared before the ten-second close; the page
			// did not wait for its icon.
			assertFalse(iconHost.isClosed());
			ImageView icon = page.findViewById(R.id.id_imgv_appicon);
			// The placeholder stays while the icon request hangs.
			assertEquals(R.drawable.app_default, shadowOf(icon.getDrawable()).getCreatedFromResId());

			AppDetailsActivity withRelated = start(AppDetailsActivity.class, new Intent().putExtra("AppID", "1"));
			waitFor(() -> text(withRelated, R.id.id_txtv_appname).equals("Slow One"));
			// App 1 shares category 1 with app 2, so its related list holds app 2 even though that
			// app's icon never loads.
			assertEquals("Slow Two", rowText(withRelated.findViewById(R.id.id_lstv_recomment), 0, R.id.id_txtv_appname));
			assertFalse(iconHost.isClosed());
		}
	}

	@Test
	public void pageWhoseReviewsAndRelatedAppsFailToLoadOffersReconnect() throws Exception {
		signIn("alice", "secret");
		// Frees the port so the replacement HttpServer can bind DEFAULT_PORT.
		mServer.stop();
		// a store that answers detail.php and breaks off every other reply
		HttpServer store = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StoreServer.DEFAULT_PORT), 0);
		// detail.php gets a complete details document, while every other path gets an unclosed
		// comments element that cannot be parsed.
		store.createContext("/", ex -> {
			byte[] reply = (ex.getRequestURI().getPath().equals("/detail.php")
					? "<detail><status>1</status><item_name>Block Puzzle</item_name><score>4</score></detail>"
					: "<comments><comment>").getBytes();
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		store.start();
		try {
			AppDetailsActivity page = start(AppDetailsActivity.class, new Intent().putExtra("AppID", "2"));
			AlertDialog[] dialog = new AlertDialog[1];
			// ProgressDialog is a subclass of AlertDialog, so the wait skips loading dialogs and
			// stops at the error dialog.
			waitFor(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && !(dialog[0] instanceof ProgressDialog));
			assertEquals(page.getString(R.string.alert_str_connecterror2_msg), shadowOf(dialog[0]).getMessage().toString());
		} finally {
			// Stopped in finally so the port is released even when the assertion fails.
			store.stop(0);
		}
	}

	@Test
	public void removeReportsTheRemovalWithoutHoldingUpThePageAndKeepsTheEarlierRemovals() throws Exception {
		install("com.example.blockpuzzle", 7);
		AppDetailsActivity page = openFromMainList(1);
		// Seeds an earlier removal whose name and author hold escaped markup, to check that both
		// survive when the page rewrites the file.
		File removed = new File(page.getFilesDir(), "uninstall.xml");
		Files.writeString(removed.toPath(), "<removed><itemlist><item_no>12</item_no><item_name>Tom &amp; Jerry</item_name>"
				+ "<author_name>Cat &lt;&amp;&gt; Mouse</author_name></itemlist></removed>");
		click(page, R.id.id_ibtn_install);
		// Remove asks the system uninstaller through startActivityForResult.
		Intent ask = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_DELETE, ask.getAction());
		// The package is deleted before the result arrives, as the system uninstaller would do.
		shadowOf(page.getPackageManager()).deletePackage("com.example.blockpuzzle");
		BooleanSupplier held = holdReplies(mServer);
		// Android answers an uninstall request with RESULT_CANCELED and no data, so the page must
		// check the package itself rather than the result code.
		shadowOf(page).receiveResult(ask, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Download", text(page, R.id.id_ibtn_install));
		// Still held, so the button changed before the server could take the removal report.
		assertTrue(held.getAsBoolean());
		reported("alice", "secret", 2, "remove_date");
		xmlAppListHandler handler = new xmlAppListHandler();
		// Parsing with the app's own handler proves the file is well-formed and that entities
		// decode back. The seeded entry stays first, and the new removal follows with its package
		// name.
		SAXParserFactory.newInstance().newSAXParser().parse(removed, handler);
		List<xmlAppList> list = handler.getParsedData();
		assertEquals("Tom & Jerry", list.get(0).get_xml_item_name());
		assertEquals("Cat <&> Mouse", list.get(0).get_xml_author_name());
		assertEquals("Block Puzzle", list.get(1).get_xml_item_name());
		assertEquals("com.example.blockpuzzle", list.get(1).get_xml_package_name());
	}
}
