/*
 * Parses a user reply with SAX into one xmlUser, taking only the name, lang and status elements
 * and ignoring all others. startDocument creates the item and turns on text collection, and each
 * end tag stores the trimmed text gathered since the previous end tag. Read getParsedData and
 * getStatus after the parse; before startDocument the item is null.
 */
package com.ralrevio;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class xmlUserHandler extends DefaultHandler {
	
	private xmlUser xml_item;
    private boolean bstart = false;
    /**
     * Stays "0" when the reply has no status element; otherwise it holds the same text that is
     * stored in the item's status.
     */
    private String strStatus = "0";
    
	private StringBuffer buf = new StringBuffer();
    public xmlUser getParsedData() {
        return xml_item;
    }
    public String getStatus() {
        return strStatus;
    }
    @Override
    public void startDocument() throws SAXException {
    	// Collection starts with the document here, not at the first start tag as in the list
    	// handlers, because startElement does nothing in this handler.
    	bstart=true;
    	xml_item = new xmlUser();
    }
    @Override
    public void endDocument() throws SAXException {
    }
    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
    }
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName.equals("name")) {
        	xml_item.set_xml_name(buf.toString().trim());
        } else if (localName.equals("lang")) {
        	xml_item.set_xml_lang(buf.toString().trim());
        } else if (localName.equals("status")) {
        	xml_item.set_xml_status(buf.toString().trim());
        	strStatus=buf.toString().trim();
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
