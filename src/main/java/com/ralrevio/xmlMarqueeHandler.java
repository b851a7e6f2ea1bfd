/*
 * Parses a flow_subtitles feed with SAX into xmlMarquee items. Each flow_subtitles start tag
 * creates an item, field end tags fill it from the trimmed text gathered since the previous end
 * tag, and the flow_subtitles end tag appends it to the list created in startDocument. The status
 * element is kept apart for getStatus. The delete and read elements become booleans rather than
 * strings.
 */
package com.ralrevio;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class xmlMarqueeHandler extends DefaultHandler{

	private List<xmlMarquee> list_xml_item;
    private xmlMarquee xml_item;
    private boolean bstart = false;
    private String str_status = "";
    
	private StringBuffer buf = new StringBuffer();
    public List<xmlMarquee> getParsedData() {
        return list_xml_item;
    }
    public String getStatus() {
        return str_status;
    }
    @Override
    public void startDocument() throws SAXException {
    	list_xml_item=new ArrayList<xmlMarquee>();
    }
    @Override
    public void endDocument() throws SAXException {
    }
    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
    	bstart=true;
        if (localName.equals("flow_subtitles")) {
        	xml_item=new xmlMarquee();
        }
    }
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName.equals("date")) {
        	xml_item.set_xml_date(buf.toString().trim());
        } else if (localName.equals("content")) {
        	xml_item.set_xml_content(buf.toString().trim());
        } else if (localName.equals("id")) {
        	xml_item.set_xml_id(buf.toString().trim());
        } else if (localName.equals("subject")) {
        	xml_item.set_xml_subject(buf.toString().trim());
        } else if (localName.equals("report")) {
        	xml_item.set_xml_report(buf.toString().trim());
        } else if (localName.equals("status")) {
        	str_status=buf.toString().trim();
        } else if (localName.equals("delete")) {
        	// Only the exact trimmed text "1" gives true; "0", "", "true" or any other text gives
        	// false, so an empty <delete/> clears the flag.
        	if (buf.toString().trim().equals("1")){
        		xml_item.set_xml_delete(true);	
        	}else{
        		xml_item.set_xml_delete(false);
        	}
        } else if (localName.equals("read")) {
        	if (buf.toString().trim().equals("1")){
        		xml_item.set_xml_isread(true);	
        	}else{
        		xml_item.set_xml_isread(false);
        	}
        } else if (localName.equals("flow_subtitles")) {
        	// The item is only added here, so an entry whose closing tag never arrives does not
        	// appear in getParsedData.
        	list_xml_item.add(xml_item);
        }
        // Clearing on every end tag means the text for a field is only what followed the previous
        // closing tag, with whitespace between tags removed by trim.
        buf.setLength(0);
    }
	 
    @Override
    public void characters(char[] ch, int start, int length) {
            if (bstart) {
                buf.append(ch, start, length);
            }
    }
}
