/*
 * Parses a comment feed with SAX into xmlComment items, using the btag flag to tell the outer
 * comment element that wraps an item from the inner comment element that holds its text. The outer
 * start tag creates the item, the date, name, score and inner comment end tags fill it, and the
 * outer end tag appends it to the list made in startDocument. A status element sets the value
 * returned by getStatus.
 */
package com.ralrevio;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class xmlCommentHandler extends DefaultHandler{

	private List<xmlComment> list_xml_item;
    private xmlComment xml_item;
    private boolean bstart = false;
    private String str_status = "";
    // "comment" is both the item element and its nested text element;
    // true while waiting for the outer one
    private boolean btag=true;
    
	private StringBuffer buf = new StringBuffer();
    public List<xmlComment> getParsedData() {
        return list_xml_item;
    }
    public String getStatus() {
        return str_status;
    }
    @Override
    public void startDocument() throws SAXException {
    	list_xml_item=new ArrayList<xmlComment>();
    }
    @Override
    public void endDocument() throws SAXException {
    }
    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
    	bstart=true;
        if (localName.equals("comment") && btag) {
        	xml_item=new xmlComment();
        	btag=false;
        }
    }
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName.equals("date")) {
        	xml_item.set_xml_date(buf.toString().trim());
        } else if (localName.equals("name")) {
        	xml_item.set_xml_name(buf.toString().trim());
        } else if (localName.equals("comment")) {
        	// Trace: the outer <comment> opens (btag true to false, new item); the inner <comment>
        	// opens (btag false, no new item); the inner one closes, storing its text and setting
        	// btag true; the outer one closes with btag true and the item is added.
        	if (!btag){
        		xml_item.set_xml_comment(buf.toString().trim());
            	btag=true;
        	}else{
        		list_xml_item.add(xml_item);
        	}
        } else if (localName.equals("score")) {
        	 xml_item.set_xml_score(buf.toString().trim());
        } else if (localName.equals("status")) {
        	str_status=buf.toString().trim();
        }
        // Because the buffer is cleared on every end tag, the outer comment's closing sees only
        // the text after the inner one closed, not the comment text again.
        buf.setLength(0);
    }
	 
    @Override
    public void characters(char[] ch, int start, int length) {
            if (bstart) {
                buf.append(ch, start, length);
            }
    }
}
