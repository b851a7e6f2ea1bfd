/*
 * Base class for every Robolectric test here. Before each test it starts a StoreServer on the
 * default port with the default data and resets Engine's static fields, and after each test it
 * stops the server, so no test inherits another's state. The helpers drive screens as a user
 * would: type, click, signIn and start. waitFor polls a condition while running the main looper,
 * because the screens fetch data on background threads and post their results back to it. serve
 * swaps the data, and detail and reported query the server directly over HTTP.
 */
package com.ralrevio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StoreServer;

/**
 * Runs each test against a fresh store stand-in on the port that str_server_url names, with the
 * process-wide Engine state as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestBase {
	protected StoreServer mServer;

	@Before
	public void startStore() throws Exception {
		mServer = StoreServer.start(StoreServer.DEFAULT_PORT, StoreServer.DEFAULT_DATA);
		// Engine's fields are static and would survive from one test to the next in the same JVM,
		// so each is put back to how a fresh process has it.
		Engine.g_xmlUserdata = null;
		Engine.g_lt_xmlAllCategory = null;
		Engine.g_lt_xmlCategory = new ArrayList<xmlCategory>();
		Engine.g_lt_AppId_PackageName = new ArrayList<AppId_PackageName>();
		Engine.g_ltstr_installingID = new ArrayList<String>();
		Engine.g_strMarquee = "";
		Engine.g_str_AppID = "";
		Engine.g_str_PackageName = "";
		Engine.g_bgpschange = false;
		Engine.bservicerun = false;
	}

	@After
	public void stopStore() {
		// Stopping here frees the port for the next test's start.
		mServer.stop();
	}

	/** Restarts the stand-in on the same port with this data instead of stubs/store-data.txt. */
	protected void serve(String data) throws Exception {
		Path file = Files.createTempFile("store-data", ".txt");
		// The temporary file is removed when the JVM exits, not when the server stops.
		file.toFile().deleteOnExit();
		Files.writeString(file, data);
		// The old server is stopped first because the new one binds the same port.
		mServer.stop();
		mServer = StoreServer.start(StoreServer.DEFAULT_PORT, file.toString());
	}

	/** Runs the main looper until the condition holds; the screens load on their own threads. */
	protected static void waitFor(BooleanSupplier condition) {
		// Allows 20 seconds. Each pass runs the main looper before checking, so results posted by
		// background threads count, then sleeps 20 ms so those threads can progress.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Fails with "timed out" on the first pass that finds the condition false after the
			// deadline.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		// Searches from the decor view, so any view in the activity's window is found.
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Puts a package on the device at that version, as the system installer leaves it. */
	protected static void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		// After this, the package manager reports the package at this versionCode, which is what
		// the app's installed-version checks read.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// performClick returns false when no listener handled the click, so a dead control fails
		// here. idle then runs the work the click posted.
		assertTrue(view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in on the launcher screen as a user does and gives the intent it starts. */
	protected static Intent signIn(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.id_edit_username, user);
		type(login, R.id.id_edit_password, password);
		click(login, R.id.id_btn_login);
		Intent[] started = new Intent[1];
		// Every intent polled is consumed, and any start other than MainPhoneActivity is skipped
		// until the main screen is asked for.
		waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null
				&& started[0].getComponent() != null
				&& started[0].getComponent().getClassName().equals(MainPhoneActivity.class.getName()));
		return started[0];
	}

	/** Starts a screen with the intent the app made for it. */
	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		// setup takes the activity through create, start and resume, so its views are laid out and
		// usable.
		return controller.setup().get();
	}

	/** Waits until the stand-in's detail.php tells the user the app's date of that kind (install_date, remove_date). */
	protected static void reported(String user, String password, int item, String date) {
		waitFor(() -> {
			try {
				// Until the app reports the date, the element comes back empty, for example
				// "<install_date></install_date>"; the wait ends once it holds a value.
				return !detail(user, password, item).contains("<" + date + "></" + date + ">");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** What the stand-in's detail.php now tells the user about the app. */
	protected static String detail(String user, String password, int item) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.str_server_url) + "detail.php").openConnection();
		c.setDoOutput(true);
		// The form body is sent without URL-encoding, so the user, password and item must not
		// contain characters such as & or =.
		c.getOutputStream().write(("cust_id=" + user + "&passwd=" + password + "&item_no=" + item).getBytes(StandardCharsets.UTF_8));
		// Reads the whole reply and decodes it as UTF-8.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
