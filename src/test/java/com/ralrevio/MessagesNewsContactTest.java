/*
 * Exercises the screens the main screen's function menu opens: the message box as item 2, latest
 * news as item 3 and contact us as item 6. fromMenu signs in, builds MainPhoneActivity into mMain,
 * waits for its app list and taps a menu item, returning the intent that tap started. Tests build
 * the target screen from that intent and read rows by building them from the adapter. Results from
 * these screens go back into mMain through receiveResult to check what the main screen does with
 * them. Some tests restart the StoreServer with one extra record, or stop it, to cover odd content
 * and failed connections.
 */
package com.ralrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StoreServer;

/** The message box, latest news and contact us, each opened from the main screen's function menu. */
public class MessagesNewsContactTest extends StoreTestBase {
	/**
	 * Set by fromMenu and used by menu and replay, so fromMenu must run first in each test.
	 */
	private MainPhoneActivity mMain;

	/** Signs in, opens the main screen, taps the function menu item and gives the intent it starts. */
	private Intent fromMenu(int item) {
		mMain = start(MainPhoneActivity.class, signIn("alice", "secret"));
		ListView apps = mMain.findViewById(R.id.id_lstv_appslist);
		waitFor(() -> apps.getAdapter() != null && apps.getAdapter().getCount() > 0);
		return menu(item);
	}

	private Intent menu(int item) {
		AdapterView<?> menu = mMain.findViewById(R.id.id_galy_menu);
		menu.performItemClick(null, item, item);
		// Null if the tap started nothing; callers check the component themselves.
		return shadowOf(mMain).getNextStartedActivity();
	}

	private static ListView loaded(Activity screen, int count) {
		ListView list = screen.findViewById(R.id.id_lstv_msglist);
		// Waits for an exact count, so a list that loads more or fewer rows than expected times
		// out rather than passing early.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	private static View row(ListView list, int pos) {
		return list.getAdapter().getView(pos, null, list);
	}

	private static String title(ListView list, int pos) {
		return text(row(list, pos), R.id.id_txtv_msgtitle);
	}

	private static int background(ListView list, int pos) {
		// Compares the row background's resource id; per the checks below, bar_yellow2_v marks an
		// unread message and bar_gray2_v a read one.
		return shadowOf(row(list, pos).getBackground()).getCreatedFromResId();
	}

	@Test
	public void messageBoxReadsMarksAndDeletesMessages() throws Exception {
		Intent intent = fromMenu(2);
		assertEquals(UserMessageActivity.class.getName(), intent.getComponent().getClassName());
		UserMessageActivity box = start(UserMessageActivity.class, intent);
		ListView list = loaded(box, 3);
		assertEquals("Welcome to Ralrevio", title(list, 0));
		assertEquals("2024/06/10", text(row(list, 1), R.id.id_txtv_time));
		// Three messages load, and the message line includes the subject of the unread welcome
		// message.
		assertEquals(R.drawable.bar_yellow2_v, background(list, 0));
		assertTrue(text(box, R.id.id_txtv_message).contains("Welcome to Ralrevio"));

		// Opening message 0 shows its content panel, records it as read in flow_subtit.xml under
		// the files dir and drops its subject from the message line, which falls back to
		// Engine.g_strMarquee.
		list.performItemClick(null, 0, 0);
		View panel = box.findViewById(R.id.id_layout_msg_content);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertTrue(text(box, R.id.id_txtv_msg_content).startsWith("Thanks for joining the store."));
		assertFalse(text(box, R.id.id_txtv_message).contains("Welcome"));
		assertEquals(Engine.g_strMarquee, text(box, R.id.id_txtv_message));
		File file = new File(box.getFilesDir(), "flow_subtit.xml");
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("<read>1</read>"));
		// Back first closes the content panel and shows the list again; a second Back with no
		// panel open finishes the screen.
		click(box, R.id.id_btn_back);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(R.drawable.bar_gray2_v, background(list, 0));

		((CheckBox) row(list, 1).findViewById(R.id.id_cbx_msg)).setChecked(true);
		// Delete acts on checked rows: checking row 1 leaves two messages, and the former row 2
		// moves up.
		click(box, R.id.id_btn_delete);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("New games this week", title(list, 1));
		click(box, R.id.id_btn_back);
		assertTrue(box.isFinishing());
		// Even a cancelled result refreshes the main screen's message line, which now shows only
		// the remaining unread subject.
		shadowOf(mMain).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertEquals("New games this week", text(mMain, R.id.id_txtv_message).trim());

		// A new screen shows that the deletion and the read state persist: two rows come back,
		// with row 0 still gray.
		UserMessageActivity again = start(UserMessageActivity.class, intent);
		ListView kept = loaded(again, 2);
		assertEquals(R.drawable.bar_gray2_v, background(kept, 0));
		assertEquals(R.drawable.bar_yellow2_v, background(kept, 1));
		// With message 1 open and nothing checked, Delete removes the open message and closes the
		// panel, and Engine.g_strMarquee ends up empty.
		kept.performItemClick(null, 1, 1);
		click(again, R.id.id_btn_delete);
		assertEquals(View.INVISIBLE, again.findViewById(R.id.id_layout_msg_content).getVisibility());
		assertEquals(1, kept.getAdapter().getCount());
		assertEquals("Welcome to Ralrevio", title(kept, 0));
		assertEquals("", Engine.g_strMarquee);

		// UserMessageContentActivity shows the UserMessage extra as given.
		Intent content = new Intent(box, UserMessageContentActivity.class).putExtra("UserMessage", "Hello");
		assertEquals("Hello", text(start(UserMessageContentActivity.class, content), R.id.id_txtv_msg_content));
	}

	/** Restarts the stand-in with its data and one more record. */
	private void serveWith(String record) throws Exception {
		// Appends one record line to the default data and restarts through serve; records use the
		// pipe-separated type|key=value form.
		serve(Files.readString(Paths.get(StoreServer.DEFAULT_DATA)) + "\n" + record + "\n");
	}

	@Test
	public void aMessageWithAnAmpersandKeepsItsReadState() throws Exception {
		// The & in the subject and the angle brackets in the content go through the read-state
		// file, which is XML; reopening must still show row 3 gray and its content unchanged.
		serveWith("msg|id=4|subject=Tips & tricks|content=Press <Back> to return.|date=2024-06-20");
		Intent intent = fromMenu(2);
		loaded(start(UserMessageActivity.class, intent), 4).performItemClick(null, 3, 3);
		UserMessageActivity again = start(UserMessageActivity.class, intent);
		ListView kept = loaded(again, 4);
		assertEquals("Tips & tricks", title(kept, 3));
		assertEquals(R.drawable.bar_gray2_v, background(kept, 3));
		kept.performItemClick(null, 3, 3);
		assertEquals("Press <Back> to return.", text(again, R.id.id_txtv_msg_content));
	}

	@Test
	public void latestNewsShowsItemsAndOpensTheirLinks() {
		Intent intent = fromMenu(3);
		assertEquals(LatestMessageActivity.class.getName(), intent.getComponent().getClassName());
		LatestMessageActivity news = start(LatestMessageActivity.class, intent);
		ListView list = loaded(news, 3);
		View first = row(list, 0);
		assertEquals("Summer sale: racing games", title(list, 0));
		ImageView image = first.findViewById(R.id.id_imgv_msg);
		// The image loads after the row is built: the view starts with app_default, and the wait
		// ends when a downloaded bitmap replaces it.
		waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.app_default);
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		// Tapping a news row opens its link in a browser as ACTION_VIEW.
		list.performItemClick(null, 1, 1);
		Intent browser = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.ralrevio.example/news/2", browser.getDataString());
	}

	/** A news image that a script serves slowly: the row is built at once and its image follows. */
	@Test
	public void aSlowNewsImageDoesNotHoldTheScreen() throws Exception {
		serveWith("news|subject=Script image|img=thumb.php|lnk=http://www.ralrevio.example/news/4");
		ListView list = loaded(start(LatestMessageActivity.class, fromMenu(3)), 4);
		// held makes sure the helper thread owns the server's monitor before the row is built;
		// built lets it go once title() returns, or after 5 s.
		CountDownLatch held = new CountDownLatch(1), built = new CountDownLatch(1);
		new Thread(() -> {
			synchronized (mServer) { // the stand-in holds its .php replies until the row is built, 5 s at most
				held.countDown();
				try {
					built.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		}).start();
		held.await();
		long start = System.currentTimeMillis();
		String title = title(list, 3);
		built.countDown();
		assertEquals("Script image", title);
		// Building row 3 must take under 2 s while the image reply is held, so fetching the image
		// can't be done by the thread that builds the row.
		assertTrue(System.currentTimeMillis() - start < 2000);
	}

	/** Opens the screen again, lets the user act on it and feeds its answer back to the main screen. */
	private Activity replay(Intent intent, Consumer<LatestMessageActivity> action) {
		LatestMessageActivity screen = start(LatestMessageActivity.class, intent);
		loaded(screen, 3);
		action.accept(screen);
		// Every action passed here must finish the screen, whose result code and intent then reach
		// mMain as if it had returned.
		assertTrue(screen.isFinishing());
		shadowOf(mMain).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return screen;
	}

	/** Home, Search, a category and a menu item on another screen return to the main screen, which does them. */
	@Test
	public void otherScreensReturnToTheMainScreen() {
		Intent intent = fromMenu(3);
		ListView apps = mMain.findViewById(R.id.id_lstv_appslist);
		// Category 1 chosen on the news screen makes the main screen show Games with its two
		// subcategories.
		replay(intent, s -> ((AdapterView<?>) s.findViewById(R.id.id_galy_category2)).performItemClick(null, 1, 1));
		assertEquals("Games", text(mMain, R.id.id_txtv_title_category));
		assertEquals(2, apps.getAdapter().getCount());
		replay(intent, s -> click(s, R.id.id_ibtn_home));
		// Home reloads the 11-app start list, which arrives later, hence the wait.
		waitFor(() -> apps.getAdapter().getCount() == 11);
		assertEquals(mMain.getString(R.string.str_main_phone_txtv_title_category), text(mMain, R.id.id_txtv_title_category));
		// Menu item 6 relayed through the result makes the main screen start ContactUsActivity
		// itself.
		replay(intent, s -> ((AdapterView<?>) s.findViewById(R.id.id_galy_menu)).performItemClick(null, 6, 6));
		assertEquals(ContactUsActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
		Activity search = replay(intent, s -> click(s, R.id.id_ibtn_search));
		// Search comes back as ReturnFunction 1, the value that opens the search dialog on the
		// main screen.
		assertEquals(1, shadowOf(search).getResultIntent().getIntExtra("ReturnFunction", -1));
	}

	@Test
	public void contactUsPostsTheMessageRefusesAnEmptyOneAndCancels() {
		Intent intent = fromMenu(6);
		assertEquals(ContactUsActivity.class.getName(), intent.getComponent().getClassName());
		ContactUsActivity contact = start(ContactUsActivity.class, intent);
		// The screen shows the signed-in user's display name and the current time formatted as
		// yyyy/MM/dd HH:mm.
		assertEquals("Alice Chen", text(contact, R.id.id_txtv_username));
		assertTrue(text(contact, R.id.id_txtv_time).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		type(contact, R.id.id_edit_title, "Hello");
		// A message of only spaces counts as empty: an alert appears and nothing reaches the
		// server.
		type(contact, R.id.id_edit_message, "  ");
		click(contact, R.id.id_btn_post);
		assertEquals(contact.getString(R.string.alert_str_content_empty),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(mServer.contactMessages().isEmpty());
		type(contact, R.id.id_edit_message, "Please add more puzzles.");
		click(contact, R.id.id_btn_post);
		// The screen finishes once the post succeeds, shows the success toast, and the server
		// records user id, subject and message under cust_id, subject and content.
		waitFor(contact::isFinishing);
		assertEquals(contact.getString(R.string.str_upload_success), ShadowToast.getTextOfLatestToast());
		Map<String, String> sent = mServer.contactMessages().get(0);
		assertEquals("alice", sent.get("cust_id"));
		assertEquals("Hello", sent.get("subject"));
		assertEquals("Please add more puzzles.", sent.get("content"));

		// Cancel finishes without posting, so the server still holds only the one message.
		ContactUsActivity cancelled = start(ContactUsActivity.class, intent);
		click(cancelled, R.id.id_btn_cancel);
		assertTrue(cancelled.isFinishing());
		assertEquals(1, mServer.contactMessages().size());
	}

	@Test
	public void withoutTheStoreEachScreenSaysSo() {
		// All three intents are taken while the server runs, since fromMenu waits for the app
		// list; only then is it stopped, so each screen's own request fails.
		Intent box = fromMenu(2);
		Intent news = menu(3);
		Intent contact = menu(6);
		mServer.stop();
		UserMessageActivity boxScreen = start(UserMessageActivity.class, box);
		String error = boxScreen.getString(R.string.alert_str_connecterror2_msg);
		waitFor(() -> error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The negative button of the message box's connection error finishes that screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(boxScreen.isFinishing());

		LatestMessageActivity newsScreen = start(LatestMessageActivity.class, news);
		String fail = newsScreen.getString(R.string.str_error_msg_connect_fail);
		// Latest news reports the failure with a toast and stays open with an empty list.
		waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) newsScreen.findViewById(R.id.id_lstv_msglist)).getAdapter().getCount());

		ContactUsActivity contactScreen = start(ContactUsActivity.class, contact);
		type(contactScreen, R.id.id_edit_message, "Hello?");
		click(contactScreen, R.id.id_btn_post);
		String uploadFail = contactScreen.getString(R.string.str_upload_fail);
		// A failed post shows the upload-failed toast and leaves the screen open.
		waitFor(() -> uploadFail.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(contactScreen.isFinishing());
	}
}
