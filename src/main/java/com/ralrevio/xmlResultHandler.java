/*
 * Collects text into buf between element boundaries and keeps the trimmed text at each closing
 * status element. When a reply has several status elements, the last one wins.
 */
package com.ralrevio;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads only the "status" of a reply. strStatus stays "0" if no "status" element arrives, so the
 * callers' Integer.valueOf gives a failure code instead of throwing.
 */
public class xmlResultHandler extends DefaultHandler {

	private boolean bstart = false;
	private String strStatus = "0";

	private StringBuffer buf = new StringBuffer();
	public String getStatus() {
		return strStatus;
	}
	@Override
	public void startDocument() throws SAXException {
		bstart = true;
	}
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Clearing at every start and end keeps text from other elements out of the status value.
		// For example, "<status> 1 </status>" gives "1".
		buf.setLength(0);
	}
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Matches on localName, so it depends on a parser that fills in local names.
		if (localName.equals("status")) {
			strStatus = buf.toString().trim();
		}
		buf.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (bstart) {
			buf.append(ch, start, length);
		}
	}
}
