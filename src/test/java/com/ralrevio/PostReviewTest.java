/*
 * Drives the review flow end to end through the Robolectric screens. Signing in opens the main
 * list, and tapping an app starts AppDetailsActivity. That page's my-review control, or a
 * PostReview extra, starts PostReviewsActivity, and its result is fed back to the page so the page
 * reloads its reviews. Each screen is started from the intent the previous one asked Android to
 * start, so the steps only work in this order. waitFor pumps the main looper while screens load on
 * their own threads, and the StoreServer started for each test supplies the apps, prices and
 * reviews checked here.
 */
package com.ralrevio;

import static com.ralrevio.AppPageTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A review written from an app's page. */
public class PostReviewTest extends StoreTestBase {

	/**
	 * Reads the message of the newest dialog. It is used only right after a click that must raise
	 * one, because with no dialog shown the chained call has nothing to read.
	 */
	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void myReviewOnAnInstalledAppIsCheckedPostedAndShownOnThePage() {
		install("com.example.blockpuzzle", 7);
		MainPhoneActivity main = start(MainPhoneActivity.class, signIn("alice", "secret"));
		ListView apps = main.findViewById(R.id.id_lstv_appslist);
		// The list fills on its own thread, so the wait needs at least one row before the tap can
		// find a row to hit.
		waitFor(() -> apps.getAdapter() != null && apps.getAdapter().getCount() > 0);
		AppPageTest.tap(apps, 1);
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled, since a lambda can
		// capture only effectively final locals.
		waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
		AppDetailsActivity page = start(AppDetailsActivity.class, started[0]);
		ListView reviews = page.findViewById(R.id.id_lstv_reviewslist);
		waitFor(() -> reviews.getAdapter() != null);

		click(page, R.id.id_txtv_myreviews);
		Intent postIntent = shadowOf(page).getNextStartedActivity();
		PostReviewsActivity post = start(PostReviewsActivity.class, postIntent);
		assertEquals("Block Puzzle", text(post, R.id.id_txtv_appname));
		assertEquals("Brick Works", text(post, R.id.id_txtv_company));
		// OK starts disabled and is enabled by setting a rating, as the next two assertions show.
		assertFalse(post.findViewById(R.id.id_btn_ok).isEnabled());
		((RatingBar) post.findViewById(R.id.id_ratingBar_reviews2)).setRating(4);
		assertTrue(post.findViewById(R.id.id_btn_ok).isEnabled());
		click(post, R.id.id_btn_ok);
		// A rating with an empty message is refused with a dialog, and nothing is sent.
		assertEquals(post.getString(R.string.alert_str_comment_empty), alert());
		// 101 characters draws the over-length dialog. The accepted text below is 18 + 82 = 100
		// characters, so 100 is the longest message the screen takes.
		type(post, R.id.id_edit_message, "x".repeat(101));
		click(post, R.id.id_btn_ok);
		assertEquals(post.getString(R.string.alert_str_comment_over), alert());
		String review = "Fun on the train. " + "x".repeat(82);
		type(post, R.id.id_edit_message, review);
		click(post, R.id.id_btn_ok);
		// The upload runs off the main thread, and the screen finishes only after it, so the toast
		// is read after the wait.
		waitFor(post::isFinishing);
		assertEquals(post.getString(R.string.str_upload_success), ShadowToast.getTextOfLatestToast());

		// The current adapter is kept so the wait below can tell when the page has replaced it
		// with a reloaded one.
		Object before = reviews.getAdapter();
		// Robolectric does not hand the child's result back by itself, so the page's result
		// handling is driven here with the review screen's own result code.
		shadowOf(page).receiveResult(postIntent, shadowOf(post).getResultCode(), null);
		waitFor(() -> reviews.getAdapter() != before);
		assertEquals(review, rowText(reviews, 0, R.id.id_txtv_reviews_title));
		assertEquals("alice", rowText(reviews, 0, R.id.id_txtv_username));
		// Three screenshots still show after the reload, so reloading the reviews leaves the rest
		// of the page in place.
		assertEquals(3, ((AdapterView<?>) page.findViewById(R.id.id_gallery_screenshot)).getCount());
	}

	@Test
	public void pageOpenedWithPostReviewOpensTheReviewScreenAndAFailedPostSaysSo() {
		// The main screen turns ReviewAppID into an app page started with PostReview set, which
		// the assertion below checks.
		Intent mainIntent = signIn("alice", "secret").putExtra("ReviewAppID", "4").putExtra("BAppID", "");
		MainPhoneActivity main = start(MainPhoneActivity.class, mainIntent);
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertTrue(started[0].getBooleanExtra("PostReview", false));
		AppDetailsActivity page = start(AppDetailsActivity.class, started[0]);
		// The page starts the review screen by itself because of PostReview; no click is made.
		waitFor(() -> (started[0] = shadowOf(page).getNextStartedActivity()) != null);
		PostReviewsActivity post = start(PostReviewsActivity.class, started[0]);
		assertEquals("Sky Racer", text(post, R.id.id_txtv_appname));
		ListView related = page.findViewById(R.id.id_lstv_recomment);
		AppPageTest.tap(related, 0); // the page's next app opens without a review form of its own
		waitFor(() -> text(page, R.id.id_txtv_appname).equals("Ninja Run"));
		// Moving the page to another app starts no second review screen, so the PostReview request
		// applies only to the app the page opened with.
		assertNull(shadowOf(page).getNextStartedActivity());
		// The review screen started earlier keeps showing its own app's price after the page has
		// moved on.
		assertEquals("Price: USD 2.99", text(post, R.id.id_txtv_price));
		((RatingBar) post.findViewById(R.id.id_ratingBar_reviews2)).setRating(5);
		type(post, R.id.id_edit_message, "Worth it.");
		// With the server stopped the upload fails, yet the screen still finishes, only with the
		// failure toast.
		mServer.stop();
		click(post, R.id.id_btn_ok);
		waitFor(post::isFinishing);
		assertEquals(post.getString(R.string.str_upload_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reviewScreenShowsWhileTheAppIconIsStillLoading() throws Exception {
		// The socket from AppPageTest.slowIcons stays open for the whole check and is closed by
		// try-with-resources at the end.
		try (ServerSocket iconHost = AppPageTest.slowIcons(this)) {
			signIn("alice", "secret");
			// The review screen is opened directly from an AppID extra, with no page before it.
			PostReviewsActivity post = start(PostReviewsActivity.class, new Intent().putExtra("AppID", "3"));
			// While the icon host is still open the icon cannot have arrived, so the name below is
			// shown before the icon.
			assertFalse(iconHost.isClosed());
			assertEquals("Slow Alone", text(post, R.id.id_txtv_appname));
			ImageView icon = post.findViewById(R.id.id_imgv_appicon);
			// Until the icon arrives, the view shows the app_default drawable.
			assertEquals(R.drawable.app_default, shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}
}
