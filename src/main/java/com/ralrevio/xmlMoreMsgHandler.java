/*
 * Parses a related_info feed with SAX into xmlMoreMsg items. A related_info start tag creates an
 * item, the img, lnk and subject end tags fill it with trimmed text, and the related_info end tag
 * appends it to the list made in startDocument. A status element anywhere sets the value returned
 * by getStatus.
 */
package com.ralrevio;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class xmlMoreMsgHandler extends DefaultHandler{

	private List<xmlMoreMsg> list_xml_item;
    private xmlMoreMsg xml_item;
    private boolean bstart = false;
    private String str_status = "";
    
	private StringBuffer buf = new StringBuffer();
    public List<xmlMoreMsg> getParsedData() {
        return list_xml_item;
    }
    public String getStatus() {
        return str_status;
    }
    @Override
    public void startDocument() throws SAXException {
    	list_xml_item=new ArrayList<xmlMoreMsg>();
    }
    @Override
    public void endDocument() throws SAXException {
    }
    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
    	bstart=true;
        if (localName.equals("related_info")) {
        	xml_item=new xmlMoreMsg();
        }
    }
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName.equals("img")) {
        	xml_item.set_xml_img(buf.toString().trim());
        } else if (localName.equals("lnk")) {
        	xml_item.set_xml_lnk(buf.toString().trim());
        } else if (localName.equals("status")) {
        	str_status=buf.toString().trim();
        } else if (localName.equals("subject")) {
        	xml_item.set_xml_title(buf.toString().trim());
        } else if (localName.equals("related_info")) {
        	list_xml_item.add(xml_item);
        }
        // Cleared after every end tag so each field gets only the text since the previous closing
        // tag.
        buf.setLength(0);
    }
	 
    @Override
    public void characters(char[] ch, int start, int length) {
            if (bstart) {
                buf.append(ch, start, length);
            }
    }
}
