/*
 * Covers RalrevioService from outside: how it starts after sign-in or ACTION_BOOT_COMPLETED, the
 * timed checks it runs on the main looper, the notifications it posts and the broadcasts it
 * receives. Robolectric records service starts without running them, so each test creates the
 * service itself from the recorded intent. idleMinutes first waits for the service's sign-in
 * thread to set its static blogin, then advances the looper so due timers fire. tap sends a
 * notification's PendingIntent, and started collects the activity that was asked for as a result,
 * so the flows are followed screen by screen.
 */
package com.ralrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The background service, its notifications and its starts (sign-in and boot). */
public class ServiceTest extends StoreTestBase {
	/**
	 * Shared by every helper; notifications and started intents are all read from this
	 * application's shadow.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final NotificationManager mNm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Set by signInAndStartService and used to open the main screen with the intent sign-in
	 * produced.
	 */
	private Intent mMain;

	/** Signs alice in; the service LoginActivity asks for is created as Android would. */
	private ServiceController<RalrevioService> signInAndStartService() {
		mMain = signIn("alice", "secret");
		// The intent read is the one LoginActivity asked for. create() runs only onCreate, and the
		// controller is returned so a test can destroy the service later.
		return Robolectric.buildService(RalrevioService.class, shadowOf(mApp).getNextStartedService()).create();
	}

	/**
	 * Returns the first posted notification whose content text contains the text, or null when
	 * none does.
	 */
	private Notification notification(String text) {
		for (Notification n : shadowOf(mNm).getAllNotifications())
			if (shadowOf(n).getContentText().toString().contains(text))
				return n;
		return null;
	}

	/** Lets minutes pass; the service signs in on a thread of its own, done well within them on a device. */
	private static void idleMinutes(long minutes) {
		waitFor(() -> {
			try {
				// getBoolean(null) reads a static field, so blogin must be declared static; a
				// missing field fails the test through AssertionError.
				Field signedIn = RalrevioService.class.getDeclaredField("blogin");
				signedIn.setAccessible(true);
				return signedIn.getBoolean(null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		// Advancing the looper's clock runs, in order, every posted task and timer that falls due
		// within the span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
	}

	/** Taps the notification that shows text once it is there; gives the activity it starts. */
	private Intent tap(String text) throws Exception {
		waitFor(() -> notification(text) != null);
		// Sending the contentIntent delivers it as the system would when the user taps the
		// notification.
		notification(text).contentIntent.send();
		return started();
	}

	/** The next activity the app asked Android to start, from any of its screens or the service. */
	private Intent started() {
		Intent[] next = new Intent[1];
		// Polls application-wide, so it catches starts from the activities and the service alike.
		waitFor(() -> (next[0] = shadowOf(mApp).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Opens a screen with the intent the app made for it; gives the next screen it opens. */
	private Intent startedBy(Class<? extends Activity> cls, Intent intent) {
		start(cls, intent);
		return started();
	}

	private static void assertStarts(Class<?> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void bootStartsTheServiceWhichSignsInWithTheSavedLogin() throws Exception {
		signIn("alice", "secret");
		// Drops the start recorded by sign-in, so the next service intent read can only come from
		// the boot broadcast.
		shadowOf(mApp).clearStartedServices();
		// With g_xmlUserdata cleared, the cust_id checked below can only come from the saved
		// login.
		Engine.g_xmlUserdata = null; // a new process after the reboot: only the saved login is left
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(mApp).getNextStartedService();
		assertStarts(RalrevioService.class, service);
		long start = System.currentTimeMillis();
		// The 10-second bound shows that create() returns while no reply can arrive.
		synchronized (mServer) { // the stand-in holds its replies: the service's start does not wait for its sign-in
			Robolectric.buildService(RalrevioService.class, service).create();
			assertTrue(System.currentTimeMillis() - start < 10000);
		}
		// Once the lock is released the sign-in completes, and the user data is rebuilt from the
		// saved login.
		assertEquals("alice", Engine.g_xmlUserdata.get_xml_cust_id());
		// The allupdate receiver must be registered with the app's broadcast permission, so only
		// senders holding it can start a check.
		assertTrue(shadowOf(mApp).getRegisteredReceivers().stream()
				.anyMatch(w -> w.intentFilter.hasAction("com.ralrevio.service.allupdate")
						&& "com.ralrevio.permission.BROADCAST".equals(w.broadcastPermission)));
		// signed in at its start, its first web-install check already lists the queued app
		idleMinutes(3);
		waitFor(() -> notification("Web Browser Lite") != null);
	}

	@Test
	public void mainScreenStartRaisesANotificationPerQueuedAppThatOffersItsInstall() throws Exception {
		ServiceController<RalrevioService> service = signInAndStartService();
		start(MainPhoneActivity.class, mMain);
		Intent view = tap("Web Browser Lite");
		assertStarts(NotificationViewActivity.class, view);
		// The message is built from two string resources placed around the app name.
		NotificationViewActivity cancel = start(NotificationViewActivity.class, view);
		assertEquals(mApp.getString(R.string.notifyview_webmsg1) + "Web Browser Lite" + mApp.getString(R.string.notifyview_webmsg2),
				text(cancel, R.id.id_txtv_msg));
		// Cancel sends nothing and only finishes the screen.
		click(cancel, R.id.id_btn_cancel);
		assertTrue(cancel.isFinishing());

		service.destroy(); // the install itself is tested in InstallTest
		NotificationViewActivity ok = start(NotificationViewActivity.class, view);
		click(ok, R.id.id_btn_ok);
		assertTrue(ok.isFinishing());
		List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
		// The last recorded broadcast is the one the OK click just sent.
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.ralrevio.service.install", install.getAction());
		assertEquals("9", install.getStringExtra("AppID"));
		assertEquals("Web Browser Lite", install.getStringExtra("AppName"));
		assertEquals("com.example.browserlite", install.getStringExtra("PackageName"));
		// A default of -1 distinguishes a missing extra from the expected 0.
		assertEquals(0, install.getIntExtra("InstallType", -1));
	}

	@Test
	public void newStoreMessagesAreSavedNotifiedOnceAndScrollInTheMarquee() throws Exception {
		signInAndStartService();
		ActivityController<MainPhoneActivity> main = Robolectric.buildActivity(MainPhoneActivity.class, mMain).setup();
		TextView marquee = main.get().findViewById(R.id.id_txtv_message);
		waitFor(() -> marquee.getText().toString().contains("Maintenance on Sunday"));
		String saved = Files.readString(new File(mApp.getFilesDir(), "flow_subtit.xml").toPath());
		// Splitting on the tag gives one more piece than there are tags, so length - 1 counts the
		// three saved messages.
		assertEquals(3, saved.split("<flow_subtitles>").length - 1);

		Intent notified = tap("3 new store messages");
		// NotifyType 3 marks the messages notification, where the update notification below
		// carries 1.
		assertEquals(3, notified.getIntExtra("NotifyType", 0));
		// Handing the tap to the existing activity as a new intent reproduces what happens when
		// the screen is already showing.
		main.newIntent(notified); // the main screen is still on top: it gets the tap as a new intent
		assertStarts(UserMessageActivity.class, started());

		// the next check finds no new message: the queued app is notified again, the messages not
		mNm.cancelAll();
		// The broadcast triggers a check at once, with no time advanced.
		mApp.sendBroadcast(new Intent("com.ralrevio.service.allupdate"));
		waitFor(() -> notification("Web Browser Lite") != null);
		assertNull(notification("new store messages"));
	}

	@Test
	public void savedStoreMessagesKeepTheirMarkup() throws Exception {
		File saved = new File(mApp.getFilesDir(), "flow_subtit.xml");
		// The file is written before the service starts, so the service reads it on its first
		// check and must write the escaped subject back unchanged.
		Files.writeString(saved.toPath(), "<removed><flow_subtitles><id>9</id><subject>Q&amp;A &lt;live&gt;</subject>"
				+ "<read>1</read></flow_subtitles></removed>");
		signInAndStartService();
		start(MainPhoneActivity.class, mMain);
		waitFor(() -> notification("3 new store messages") != null);
		// The entities must survive the service's rewrite still escaped, not turned into raw
		// markup.
		assertTrue(Files.readString(saved.toPath()).contains("<subject>Q&amp;A &lt;live&gt;</subject>"));
	}

	@Test
	public void updateTimerCountsInstalledAppsWhoseVersionDiffersAndFollowsTheInterval() throws Exception {
		// recorded installs: 2 (store version 7, device 5), 6 (21 on both), 5 (gone from the device)
		Files.writeString(new File(mApp.getFilesDir(), "install.xml").toPath(), "<removed>"
				+ "<itemlist><item_no>2</item_no><item_ver>7</item_ver><package_name>com.example.blockpuzzle</package_name></itemlist>"
				+ "<itemlist><item_no>6</item_no><item_ver>21</item_ver><package_name>com.example.homelauncher</package_name></itemlist>"
				+ "<itemlist><item_no>5</item_no><item_ver>4</item_ver><package_name>com.example.ninjarun</package_name></itemlist>"
				+ "</removed>");
		// Only 2 and 6 are on the device. Item 2 differs (5 against 7), 6 matches, and the missing
		// item 5 must not count, which gives the 1 in the notification below.
		install("com.example.blockpuzzle", 5);
		install("com.example.homelauncher", 21);
		signInAndStartService();
		start(MainPhoneActivity.class, mMain); // its check reads interval 3600
		waitFor(() -> notification("Web Browser Lite") != null);
		idleMinutes(3);
		waitFor(() -> notification("Web Browser Lite") != null);
		// The update-count notification is expected within these five idled minutes.
		idleMinutes(2);
		// The text is matched exactly as the service builds it, plural included.
		Intent notified = tap("There are 1 apps to update.");
		assertEquals(1, notified.getIntExtra("NotifyType", 0));
		assertStarts(AppUpdateListActivity.class, startedBy(MainPhoneActivity.class, notified));

		// the web-install check comes back an hour after its first run, not twelve
		mNm.cancelAll();
		// 3 + 2 + 58 = 63 idled minutes pass the 60 minutes that interval 3600 gives, but fall far
		// short of twelve hours.
		idleMinutes(58);
		waitFor(() -> notification("Web Browser Lite") != null);
	}

	@Test
	public void storeUpdateTimerDownloadsTheStoreAppWhenItsVersionDiffers() throws Exception {
		// Lowering the installed store app's own versionCode to 1 makes it differ from the version
		// the server reports.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionCode = 1;
		signInAndStartService();
		// Eight idled minutes are enough for the store-update timer to fire and finish its
		// download.
		idleMinutes(8);
		Intent install = started();
		assertStarts(SetInstallActivity.class, install);
		assertEquals("1", install.getStringExtra("AppID"));
		// A non-empty file at the given folder and name shows that the APK was downloaded before
		// the installer screen was started.
		assertTrue(new File(install.getStringExtra("APKFileFolder"), install.getStringExtra("APKFileName")).length() > 0);
	}

	@Test
	public void postReviewOpensTheMainScreenThenTheAppsReviewScreen() throws Exception {
		signInAndStartService();
		// The broadcast is followed through three starts: the main screen, the app page and the
		// review screen, each started from the previous intent.
		mApp.sendBroadcast(new Intent("com.ralrevio.service.postreview").putExtra("AppID", "2"));
		Intent main = started();
		assertStarts(MainPhoneActivity.class, main);
		Intent details = startedBy(MainPhoneActivity.class, main);
		assertStarts(AppDetailsActivity.class, details);
		Intent review = startedBy(AppDetailsActivity.class, details);
		assertStarts(PostReviewsActivity.class, review);
		assertEquals("2", review.getStringExtra("AppID"));
	}
}
