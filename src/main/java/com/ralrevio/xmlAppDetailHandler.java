/*
 * SAX callback handler that turns one detail response into a single xmlAppDetail plus a separate
 * status string. startDocument creates a fresh xmlAppDetail and characters collects text into a
 * shared buffer. endElement copies the trimmed buffer into the field whose name matches the
 * closing element, then empties the buffer. Results are read through getParsedData and getStatus
 * after the parser has finished; before any parse, getParsedData returns null. Because the buffer
 * and item are instance fields, one handler serves one parse at a time.
 */
package com.ralrevio;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class xmlAppDetailHandler  extends DefaultHandler
{
	private xmlAppDetail xml_item;
	
	/**
	 * Set true in startDocument and never reset, so characters collects text for the whole
	 * document once parsing begins.
	 */
	private boolean bstart = false;
	
	private String str_status = "";
	
	public xmlAppDetail getParsedData() {
		return xml_item;
	}
	
	public String getStatus() {
		return str_status;
	}
	
	/**
	 * Accumulates element text between end tags. SAX may deliver one element's text in several
	 * characters calls, so the pieces are appended rather than assigned.
	 */
	private StringBuffer buf = new StringBuffer();

	@Override
	public void startDocument() throws SAXException {

		bstart = true;
		
		xml_item = new xmlAppDetail();
		return;
	}

	@Override
	public void endDocument() throws SAXException {
		
	}

	@Override
	public void startElement(String namespaceURI, 
            				 String localName,
            				 String qName, 
           					 Attributes atts)
					   throws SAXException 
	{

	}

	@Override
	public void endElement(String namespaceURI, 
						   String localName,
						   String qName) throws SAXException 
	{

		// Matches on localName, which SAX fills in only when the parser is namespace-aware. An
		// element with no matching branch, including the root, still reaches the buffer reset
		// below.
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
		else if(localName.equals("note"))
		{
			xml_item.set_xml_note(buf.toString().trim());	
		}		
		else if(localName.equals("author"))
		{
			xml_item.set_xml_author(buf.toString().trim());	
		}	
		else if(localName.equals("author_name"))
		{
			xml_item.set_xml_author_name(buf.toString().trim());	
		}		
		else if(localName.equals("mail"))
		{
			xml_item.set_xml_mail(buf.toString().trim());	
		}			
		else if(localName.equals("app_support"))
		{
			xml_item.set_xml_app_support(buf.toString().trim());	
		}				
		else if(localName.equals("comment_num"))
		{
			xml_item.set_xml_comment_num(buf.toString().trim());	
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
		else if(localName.equals("compatible"))
		{
			xml_item.set_xml_compatible(buf.toString().trim());	
		}
		else if(localName.equals("instructions"))
		{
			xml_item.set_xml_instructions(buf.toString().trim());	
		}
		else if(localName.equals("forum"))
		{
			xml_item.set_xml_forum(buf.toString().trim());	
		}
		else if(localName.equals("package_name"))
		{
			xml_item.set_xml_package_name(buf.toString().trim());	
		}																	
		else if(localName.equals("img1"))
		{
			xml_item.set_xml_img1(buf.toString().trim());	
		}
		else if(localName.equals("img2"))
		{
			xml_item.set_xml_img2(buf.toString().trim());	
		}	
		else if(localName.equals("img3"))
		{
			xml_item.set_xml_img3(buf.toString().trim());	
		}	
		else if(localName.equals("img4"))
		{
			xml_item.set_xml_img4(buf.toString().trim());	
		}	
		else if(localName.equals("img5"))
		{
			xml_item.set_xml_img5(buf.toString().trim());	
		}	
		else if(localName.equals("img6"))
		{
			xml_item.set_xml_img6(buf.toString().trim());	
		}	
		else if(localName.equals("img7"))
		{
			xml_item.set_xml_img7(buf.toString().trim());	
		}	
		else if(localName.equals("img8"))
		{
			xml_item.set_xml_img8(buf.toString().trim());	
		}	
		else if(localName.equals("img9"))
		{
			xml_item.set_xml_img9(buf.toString().trim());	
		}	
		else if(localName.equals("img10"))
		{
			xml_item.set_xml_img10(buf.toString().trim());	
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
			// Status goes to the handler's own field, not to xml_item, so get_xml_status on the
			// parsed item stays "".
			str_status = buf.toString().trim();	
		}
		// Clearing after every end tag keeps one element's text from leaking into the next. For
		// example, "<score> 4.5 </score>" leaves " 4.5 " in the buffer, "4.5" is stored, and the
		// buffer is emptied. Whitespace between an end tag and the next start tag is also
		// gathered, but trimming removes it from the next element's value.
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
