/*
 * Builds a list of xmlCategory items from a SAX parse: startDocument makes a fresh list, each
 * catelist start tag creates an item, and each closing field tag copies the trimmed text gathered
 * since the last closing tag into that item. The closing catelist tag adds the item to the list,
 * while a status element sets the document-wide status instead of an item field. Read
 * getParsedData and getStatus after the parser finishes; before startDocument runs the list is
 * null.
 */
package com.ralrevio;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class xmlCategoryHandler extends DefaultHandler{

	private List<xmlCategory> list_xml_item;
    private xmlCategory xml_item;
    /**
     * Turns on text collection at the first start tag and never turns off, so characters reported
     * before any element opens are dropped.
     */
    private boolean bstart = false;
    private String str_status = "";
	/**
	 * Holds the text since the last end tag, so for <catelist> <category> 5 </category> it holds
	 * the whitespace plus " 5 ", and trim leaves "5".
	 */
	private StringBuffer buf = new StringBuffer();
    public List<xmlCategory> getParsedData() {
        return list_xml_item;
    }
    public String getStatus() {
        return str_status;
    }
    @Override
    public void startDocument() throws SAXException {
    	list_xml_item=new ArrayList<xmlCategory>();
    }
    @Override
    public void endDocument() throws SAXException {
    }
    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
    	bstart=true;
        if (localName.equals("catelist")) {
        	xml_item=new xmlCategory();
        }
    }
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName.equals("category")) {
        	// Field tags are expected inside a catelist, because xml_item is only created when one
        	// opens.
        	xml_item.set_xml_categoryid(buf.toString().trim());
        } else if (localName.equals("cate_name_cht")) {
        	xml_item.set_xml_cate_name_cht(buf.toString().trim());
        } else if (localName.equals("cate_name_chs")) {
        	xml_item.set_xml_cate_name_chs(buf.toString().trim());
        } else if (localName.equals("cate_name_eng")) {
        	xml_item.set_xml_cate_name_eng(buf.toString().trim());
        } else if (localName.equals("cate_name")) {
        	xml_item.set_xml_cate_name(buf.toString().trim());
        } else if (localName.equals("parent_no")) {
        	xml_item.set_xml_parent_no(buf.toString().trim());
        } else if (localName.equals("ser_no")) {
        	xml_item.set_xml_ser_no(buf.toString().trim());
        } else if (localName.equals("status")) {
        	str_status=buf.toString().trim();
        } else if (localName.equals("catelist")) {
        	list_xml_item.add(xml_item);
        }
        // Clearing after every end tag, matched or not, keeps one field's text from leaking into
        // the next field.
        buf.setLength(0);
    }
	 
    @Override
    public void characters(char[] ch, int start, int length) {
            if (bstart) {
                buf.append(ch, start, length);
            }
    }
}
