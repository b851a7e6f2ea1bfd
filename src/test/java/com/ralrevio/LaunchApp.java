/*
 * Starts the StoreServer on its default port and data unless the port is already taken, then
 * resolves the app's launcher activity through the package manager the way a home screen would,
 * builds it and prints its visible texts, latest toast and dialog. When the user property is set,
 * it fills the login fields, taps Login and polls the main looper for the next started activity.
 * It then builds MainPhoneActivity from that intent and waits on the same deadline for its app
 * list before printing it. The print overloads and texts walk the view tree depth-first. The
 * finally block stops the server only if this run started it.
 */
package com.ralrevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StoreServer;

/**
 * The start command (README): starts the store stand-in unless it already runs, launches the app's
 * launcher screen as Android's launcher does and prints what it shows. With -Duser= and -Dpassword=
 * it types them, taps Login and prints the screen that follows. Not run by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		// Stays null when the port is taken, which tells the finally block not to stop a server
		// this run didn't start.
		StoreServer server = null;
		try {
			server = StoreServer.start(StoreServer.DEFAULT_PORT, StoreServer.DEFAULT_DATA);
		} catch (java.io.IOException alreadyRunning) {
			System.out.println("(using the store stand-in that already runs on port " + StoreServer.DEFAULT_PORT + ")");
		}
		try {
			// The launcher entry is resolved by action, category and package rather than assumed;
			// an empty result makes found.get(0) throw.
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
			launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
			launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The activity built is always LoginActivity, but it gets the resolved launcher
			// intent, so it sees the same action, category and flags a launch from the home screen
			// carries.
			Activity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
			print(login);
			String user = System.getProperty("user");
			if (user == null || user.isEmpty())
				return;
			((EditText) login.findViewById(R.id.id_edit_username)).setText(user);
			((EditText) login.findViewById(R.id.id_edit_password)).setText(System.getProperty("password", ""));
			login.findViewById(R.id.id_btn_login).performClick();
			Intent next = null;
			// One 20-second deadline covers both waits below, so time spent reaching the main
			// screen shortens the wait for its list.
			long deadline = System.currentTimeMillis() + 20000;
			while (next == null && System.currentTimeMillis() < deadline) {
				// Idling runs work posted to the main thread, such as results handed back from
				// background loads, and the 20 ms sleep gives those threads time before the next
				// poll.
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(login).getNextStartedActivity();
				Thread.sleep(20);
			}
			// With no started activity by the deadline, login didn't move on, and printing the
			// login screen again shows any toast or dialog that says why.
			if (next == null) {
				print(login);
				return;
			}
			// The intent LoginActivity started is reused so its extras reach MainPhoneActivity;
			// the component it names isn't checked.
			Activity main = Robolectric.buildActivity(MainPhoneActivity.class, next).setup().get();
			AdapterView<?> apps = main.findViewById(R.id.id_lstv_appslist);
			while (apps.getAdapter() == null && System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			print(main);
		} finally {
			if (server != null) {
				Thread.sleep(1000); // lets the icons that the screen still loads arrive before the stand-in stops
				server.stop();
			}
		}
	}

	private static void print(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("==== " + activity.getClass().getSimpleName());
		// The latest toast and dialog may come from an earlier step, so a toast printed for the
		// login screen can be printed again for the main screen; the dialog is printed only while
		// it still shows.
		CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
		if (toast != null)
			System.out.println("[toast] " + toast);
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (dialog instanceof android.app.AlertDialog && dialog.isShowing())
			System.out.println("[dialog] " + shadowOf((android.app.AlertDialog) dialog).getMessage());
		print(activity.getWindow().getDecorView(), "");
	}

	/**
	 * Skips any view that is not VISIBLE together with all its children; indent is passed down
	 * unchanged, so the output is flat except for list rows.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		// AdapterView is tested before ViewGroup because it is one; its rows are built from the
		// adapter, so every row is printed, not just the children laid out on screen.
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			int count = adapter == null ? 0 : adapter.getCount();
			System.out.println(indent + "[list, " + count + " rows]");
			for (int i = 0; i < count; i++)
				System.out.println(indent + "  " + texts(adapter.getView(i, null, (ViewGroup) view)));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			// EditText contents are bracketed, and an empty EditText with a hint shows the hint in
			// brackets instead; a plain TextView with no text prints nothing.
			String shown = text instanceof EditText ? "[" + text.getText() + "]" : text.getText().toString();
			if (text instanceof EditText && text.getText().length() == 0 && text.getHint() != null)
				shown = "[" + text.getHint() + "]";
			if (shown.length() > 0)
				System.out.println(indent + shown);
		}
	}

	/**
	 * Flattens one row into a line of leaf texts joined by " | ", with a RatingBar as "rating"
	 * plus its float value, e.g. a name, a category and three stars give "name | category | rating
	 * 3.0"; empty parts add no separator.
	 */
	private static String texts(View row) {
		StringBuilder line = new StringBuilder();
		if (row instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
				String part = texts(((ViewGroup) row).getChildAt(i));
				if (part.length() > 0)
					line.append(line.length() > 0 ? " | " : "").append(part);
			}
		} else if (row instanceof android.widget.RatingBar) {
			line.append("rating ").append(((android.widget.RatingBar) row).getRating());
		} else if (row instanceof TextView) {
			line.append(((TextView) row).getText());
		}
		return line.toString();
	}
}
