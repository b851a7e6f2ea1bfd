/*
 * Tests two helpers on their own. xmlResultHandler is fed a small result document through a SAX
 * reader. ImageLoader fills an ImageView asynchronously and keeps a loaded image only while the
 * view's tag still names its URL. The second test depends on tagging both views before
 * DisplayImage and on retagging one of them while the download is still in flight.
 */
package com.ralrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ResultHandlerAndImageLoaderTest extends StoreTestBase {

	@Test
	public void resultHandlerReadsTheStatusAndDefaultsToZero() throws Exception {
		// Whitespace around the status is trimmed, and a document with no status element yields
		// "0" rather than null.
		assertEquals("1", parseStatus("<result><name>x</name><status> 1 </status></result>"));
		assertEquals("0", parseStatus("<result><name>x</name></result>"));
	}

	/**
	 * Parses the string with a new SAX reader and returns whatever status the handler collected
	 * while parsing.
	 */
	private static String parseStatus(String xml) throws Exception {
		XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		xmlResultHandler handler = new xmlResultHandler();
		xr.setContentHandler(handler);
		xr.parse(new InputSource(new StringReader(xml)));
		return handler.getStatus();
	}

	@Test
	public void imageLoaderSetsTheImageOnlyWhileTheTagStillMatches() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String url = "http://localhost:18765/img/app3_1.png"; // a screenshot: no list loads it, so no test has it cached
		ImageView kept = new ImageView(activity);
		ImageView reused = new ImageView(activity);
		kept.setTag(url);
		reused.setTag(url);
		ImageLoader loader = new ImageLoader(activity);
		// Both views ask for the same URL, and each shows app_default until the download finishes.
		loader.DisplayImage(url, activity, kept);
		loader.DisplayImage(url, activity, reused);
		assertEquals(R.drawable.app_default, Shadows.shadowOf(reused.getDrawable()).getCreatedFromResId());
		// Retagging before the download lands mimics a recycled row, so the loader must leave this
		// view on its placeholder.
		reused.setTag("http://localhost:18765/img/app4.png");
		waitFor(() -> kept.getDrawable() instanceof BitmapDrawable
				&& Shadows.shadowOf(kept.getDrawable()).getCreatedFromResId() != R.drawable.app_default);
		assertEquals(R.drawable.app_default, Shadows.shadowOf(reused.getDrawable()).getCreatedFromResId());
		// A width above zero shows that a real bitmap was decoded and set.
		assertTrue(((BitmapDrawable) kept.getDrawable()).getBitmap().getWidth() > 0);
	}
}
