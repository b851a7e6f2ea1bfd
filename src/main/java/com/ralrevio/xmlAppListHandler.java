/*
 * SAX handler that builds a list of xmlAppList rows from a list response, plus the response's
 * status text. Each itemlist start tag creates a new row, and the field elements that follow write
 * their trimmed text into it. The itemlist end tag appends the row to the list. startDocument
 * replaces the list, so each parse starts empty; read getParsedData and getStatus after parsing
 * ends.
 */
package com.ralrevio;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class xmlAppListHandler  extends DefaultHandler
{
	private List<xmlAppList> list_xml_item;
	/**
	 * Field elements are expected inside an itemlist, since this row is null until the first
	 * itemlist start tag.
	 */
	private xmlAppList xml_item;
	
	private boolean bstart = false;
	
	private String str_status = "";
	
	public List<xmlAppList> getParsedData() {
		return list_xml_item;
	}
	
	public String getStatus() {
		return str_status;
	}
	
	private StringBuffer buf = new StringBuffer();

	@Override
	public void startDocument() throws SAXException {

		list_xml_item = new ArrayList<xmlAppList>();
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
		// Text is gathered only after the first start tag, so characters reported before the root
		// element are ignored.
		bstart = true;

		if(localName.equals("itemlist"))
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
		else if(localName.equals("remove_date"))
		{
			xml_item.set_xml_remove_date(buf.toString().trim());	
		}
		else if(localName.equals("install_date"))
		{
			xml_item.set_xml_install_date(buf.toString().trim());	
		}			
		else if(localName.equals("status"))
		{
			str_status = buf.toString().trim();	
		}		
		else if(localName.equals("itemlist"))
		{
    		// Rows are added in document order. For example, two itemlist blocks give a list of
    		// size 2, with the first block at index 0.
    		list_xml_item.add(xml_item);
		}	

		// Emptied after every end tag, including itemlist and unmatched names, so each field sees
		// only the text since the previous end tag.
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
