/*
 * SAX handler that splits an install response into two lists of xmlAppList rows, plus status and
 * interval strings. Rows from itemlist elements are returned by getImstalldData, and rows from
 * ready_install elements by getReadyData. Both kinds of block share one current-row field: the
 * start tag creates a new row, field elements fill it, and the end tag appends it to the matching
 * list. startDocument replaces both lists, so each parse starts empty.
 */
package com.ralrevio;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class xmlAppListInstallHandler extends DefaultHandler
{
	private List<xmlAppList> list_xml_item;
	private List<xmlAppList> list_xml_item_ready;
	/**
	 * itemlist and ready_install blocks share this field. Because each of their start tags
	 * replaces it, the two block kinds must not be nested inside one another.
	 */
	private xmlAppList xml_item;
	
	private boolean bstart = false;
	
	private String str_status = "";
	/**
	 * Holds the interval element's trimmed text. It stays "" if the response has none, and any
	 * numeric use is left to the caller.
	 */
	private String str_interval = "";
	
	public List<xmlAppList> getImstalldData() {
		return list_xml_item;
	}
	
	public List<xmlAppList> getReadyData() {
		return list_xml_item_ready;
	}
	
	public String getStatus() {
		return str_status;
	}
	
	public String getIntervals() {
		return str_interval;
	}
	
	private StringBuffer buf = new StringBuffer();

	@Override
	public void startDocument() throws SAXException {

		list_xml_item = new ArrayList<xmlAppList>();
		list_xml_item_ready = new ArrayList<xmlAppList>();
		return;
	}

	@Override
	public void endDocument() throws SAXException 
	{

	}

	@Override
	public void startElement(String namespaceURI, 
            				 String localName,
            				 String qName, 
           					 Attributes atts)
					   throws SAXException 
	{
		bstart = true;

		if(localName.equals("itemlist"))
		{
			xml_item = new xmlAppList(); 
		}

		if(localName.equals("ready_install"))
		{
			xml_item = new xmlAppList(); 
		}		
	}

	@Override
	public void endElement(String namespaceURI, 
						   String localName,
						   String qName) throws SAXException 
	{

		if(localName.equals("item_no"))
		{		    
			xml_item.set_xml_item_no(buf.toString().trim());
		}
		else if(localName.equals("item_name"))
		{
			xml_item.set_xml_item_name(buf.toString().trim());
		}
		else if(localName.equals("item_ver"))
		{
			xml_item.set_xml_item_ver(buf.toString().trim());
		}		
		else if(localName.equals("img_s"))
		{
			xml_item.set_xml_img_s(buf.toString().trim());	
		}		
		else if(localName.equals("downloads"))
		{
			xml_item.set_xml_downloads(buf.toString().trim());	
		}		
		else if(localName.equals("score"))
		{
			xml_item.set_xml_score(buf.toString().trim());	
		}	
		else if(localName.equals("author"))
		{
			xml_item.set_xml_author(buf.toString().trim());	
		}	
		else if(localName.equals("author_name"))
		{
			xml_item.set_xml_author_name(buf.toString().trim());	
		}	
		else if(localName.equals("pay_soft"))
		{
			xml_item.set_xml_pay_soft(buf.toString().trim());	
		}			
		else if(localName.equals("price_cht"))
		{
			xml_item.set_xml_price_cht(buf.toString().trim());	
		}		
		else if(localName.equals("price_chs"))
		{
			xml_item.set_xml_price_chs(buf.toString().trim());	
		}		
		else if(localName.equals("price_eng"))
		{
			xml_item.set_xml_price_eng(buf.toString().trim());	
		}
		else if(localName.equals("package_name"))
		{
			xml_item.set_xml_package_name(buf.toString().trim());	
		}																		
		else if(localName.equals("install_date"))
		{
			xml_item.set_xml_install_date(buf.toString().trim());	
		}	
		else if(localName.equals("Install_tm"))
		{
			// Install_tm is matched case-sensitively, so an element spelled install_tm would not
			// reach this branch.
			xml_item.set_xml_Install_tm(buf.toString().trim());	
		}			
		else if(localName.equals("status"))
		{
			str_status = buf.toString().trim();	
		}	
		else if(localName.equals("interval"))
		{
			str_interval = buf.toString().trim();	
		}										
		else if(localName.equals("itemlist"))
		{
    		list_xml_item.add(xml_item);
		}	
		else if(localName.equals("ready_install"))
		{
			// For example, a response with three itemlist blocks and one ready_install block
			// yields lists of size 3 and 1.
			list_xml_item_ready.add(xml_item);
		}
		// Clearing after every end tag keeps each field's text separate from the previous element.
		buf.setLength(0);								
	}

	@Override
	public void characters(char[] ch, int start, int length) 
	{
		if(bstart) 
		{
			buf.append(ch, start, length);
		}
	}	
}
