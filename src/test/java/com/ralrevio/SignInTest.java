/*
 * Exercises LoginActivity against the StoreServer. A right password saves uid and pw in the
 * "magnatemarket" preferences, fills Engine.g_xmlUserdata, opens MainPhoneActivity and starts
 * RalrevioService. Refusals show a toast or a dialog, open no screen and save nothing. A saved
 * login signs in by itself unless the screen is opened with the SingOut extra. The first test also
 * checks the apps and root categories the main screen loads after sign-in.
 */
package com.ralrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.Gallery;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in, and the main screen's categories and apps that follow it. */
public class SignInTest extends StoreTestBase {

	/**
	 * Opens the same preferences file the app writes its login to, so tests can read it or seed
	 * it.
	 */
	private static SharedPreferences savedLogin() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("magnatemarket", Context.MODE_PRIVATE);
	}

	@Test
	public void rightPasswordSavesTheLoginOpensTheMainScreenAndStartsTheService() {
		Intent main = signIn("Alice", "secret");
		// "Alice" was typed, yet the saved uid is "alice", so the name is lower-cased somewhere
		// between the click and the save.
		assertEquals("alice", savedLogin().getString("uid", ""));
		assertEquals("secret", savedLogin().getString("pw", ""));
		assertEquals("Alice Chen", Engine.g_xmlUserdata.get_xml_name());
		Intent[] service = new Intent[1]; // the sign-in thread starts the service just after the main screen
		waitFor(() -> (service[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
		assertEquals(RalrevioService.class.getName(), service[0].getComponent().getClassName());

		MainPhoneActivity screen = start(MainPhoneActivity.class, main);
		ListView apps = screen.findViewById(R.id.id_lstv_appslist);
		waitFor(() -> apps.getAdapter() != null && apps.getAdapter().getCount() > 0);
		// Eleven apps arrive, and the first row is App Store.
		assertEquals(11, apps.getAdapter().getCount());
		assertEquals("App Store", text(apps.getAdapter().getView(0, null, apps), R.id.id_txtv_appname));
		Gallery roots = screen.findViewById(R.id.id_galy_category2);
		// Three root categories are shown, with Games at position 1.
		assertEquals(3, roots.getAdapter().getCount());
		assertEquals("Games", text(roots.getAdapter().getView(1, null, roots), R.id.id_txtv_category));
	}

	@Test
	public void wrongPasswordUnknownUserAndLimitAreRefused() {
		// No login is saved here, so the screen waits for the click instead of signing in by
		// itself.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.id_edit_username, "alice");
		type(login, R.id.id_edit_password, "wrong");
		click(login, R.id.id_btn_login);
		assertEquals(login.getString(R.string.str_error_msg_pw), ShadowToast.getTextOfLatestToast());
		// The password field still holds "wrong", and an unknown user draws the user-name error
		// rather than the password error.
		type(login, R.id.id_edit_username, "nobody");
		click(login, R.id.id_btn_login);
		assertEquals(login.getString(R.string.str_error_msg_username), ShadowToast.getTextOfLatestToast());
		type(login, R.id.id_edit_username, "carol");
		type(login, R.id.id_edit_password, "limit");
		// carol with "limit" is refused with a dialog, not a toast.
		click(login, R.id.id_btn_login);
		AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.str_error_msg_limit), shadowOf(limit).getMessage().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
		// The empty saved uid shows that a refused sign-in stores nothing.
		assertEquals("", savedLogin().getString("uid", ""));
	}

	@Test
	public void noAnswerOffersRetryAndExit() {
		// With the server stopped before any request, the sign-in gets no answer at all.
		mServer.stop();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.id_edit_username, "alice");
		type(login, R.id.id_edit_password, "secret");
		click(login, R.id.id_btn_login);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.alert_str_loginerror_msg), shadowOf(dialog).getMessage().toString());
		// The negative button exits the app. idle then runs the work the click posted, which is
		// what finishes the activity.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
	}

	@Test
	public void savedLoginSignsInByItselfButNotAfterLogOut() {
		// commit writes synchronously, so the activities built below read the saved login as they
		// are created.
		savedLogin().edit().putString("uid", "bob").putString("pw", "hunter2").commit();
		Intent signOut = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("SingOut", 1);
		// Opened with SingOut set to 1, the screen starts nothing even though a login is saved.
		LoginActivity afterLogOut = Robolectric.buildActivity(LoginActivity.class, signOut).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(afterLogOut).getNextStartedActivity());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(MainPhoneActivity.class.getName(), started[0].getComponent().getClassName());
		assertNotNull(Engine.g_xmlUserdata);
		assertEquals("bob", Engine.g_xmlUserdata.get_xml_cust_id());
	}

	/** A device without the stock browser: register and forgot-password open the browser it has. */
	@Test
	public void registerAndForgotPasswordOpenTheBrowser() {
		Application app = RuntimeEnvironment.getApplication();
		// With checkActivities on, a start that no activity resolves fails, so the browser must be
		// registered for http VIEW before the clicks.
		shadowOf(app).checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		install("org.example.browser", 1);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.id_btn_register);
		// The register and forgot-password addresses come from string resources, and each click
		// opens one in the browser.
		assertEquals(login.getString(R.string.str_register_url), shadowOf(login).getNextStartedActivity().getDataString());
		click(login, R.id.id_txtv_forgetpassword);
		assertEquals(login.getString(R.string.str_forgotpw_url), shadowOf(login).getNextStartedActivity().getDataString());
	}
}
