/*
 * Wraps the platform's default factory with namespace awareness switched on. Parser creation and
 * the feature calls are passed through to the wrapped factory, so the feature settings the request
 * code makes apply to the parsers it gets back.
 */
package com.ralrevio;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Android's SAXParserFactory.newInstance() gives a parser that reports local names, the
 * JDK's that Robolectric hands out does not. Surefire names this class as the factory, so the app's
 * xml*Handler classes see the element names as they would on a device.
 */
public class AndroidSAXParserFactory extends SAXParserFactory {
	private final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

	public AndroidSAXParserFactory() {
		// With namespace awareness on, the parser fills in localName, which the handlers match
		// element names against.
		mFactory.setNamespaceAware(true);
	}

	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return mFactory.newSAXParser();
	}

	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		mFactory.setFeature(name, value);
	}

	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return mFactory.getFeature(name);
	}
}
