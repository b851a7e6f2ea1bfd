/*
 * Holds one item row of a list response as plain strings plus an update flag. xmlAppListHandler
 * and xmlAppListInstallHandler each create one instance per itemlist element, and the install
 * handler also creates one per ready_install element. They fill it through the setters as child
 * elements close and collect the instances in lists. Every string field starts as "", so an
 * element absent from the row reads as empty rather than null; nothing here parses or checks
 * values.
 */
package com.ralrevio;

public class xmlAppList 
{
	/**
	 * Neither list handler sets this field, because status is kept on the handler; it remains ""
	 * unless a caller sets it.
	 */
	private String xml_status = "";
	private String xml_item_no = "";
	private String xml_item_name = "";
	private String xml_item_ver = "";
	private String xml_img_s = "";
	private String xml_downloads = "";
	private String xml_score = "";
	private String xml_author = "";
	private String xml_author_name = "";
	private String xml_pay_soft = "";
	private String xml_price_cht = "";
	private String xml_price_chs = "";
	private String xml_price_eng = "";
	private String xml_package_name = "";
	/**
	 * xmlAppListHandler fills remove_date, but xmlAppListInstallHandler has no branch for it, so
	 * rows from the install handler keep "" here.
	 */
	private String xml_remove_date = "";
	private String xml_install_date = "";
	/**
	 * Only xmlAppListInstallHandler fills this field, from an element whose name is matched
	 * case-sensitively as Install_tm.
	 */
	private String xml_Install_tm = "";
	/**
	 * Starts true and changes only through set_bupdate. The handlers here never touch it, so every
	 * parsed row reports true until a caller changes it.
	 */
	private boolean bupdate = true;
   
	public String get_xml_status()
	{
		return xml_status;
	}
	
	public String get_xml_item_no()
	{
		return xml_item_no;
	}
	
	public String get_xml_item_name()
	{
		return xml_item_name;
	}

	public String get_xml_item_ver()
	{
		return xml_item_ver;
	}
	
	public String get_xml_img_s()
	{
		return xml_img_s;
	}
	
	public String get_xml_downloads()
	{
		return xml_downloads;
	}
	
	public String get_xml_score()
	{
		return xml_score;
	}
	
	public String get_xml_author()
	{
		return xml_author;
	}
	
	public String get_xml_author_name()
	{
		return xml_author_name;
	}
	
	public String get_xml_pay_soft()
	{
		return xml_pay_soft;
	}
	
	public String get_xml_price_cht()
	{
		return xml_price_cht;
	}
	
	public String get_xml_price_chs()
	{
		return xml_price_chs;
	}
	
	public String get_xml_price_eng()
	{
		return xml_price_eng;
	}		
	
	public String get_xml_package_name()
	{
		return xml_package_name;
	}

	public boolean get_bupdate()
	{
		return bupdate;
	}
	
	public String get_xml_remove_date()
	{
		return xml_remove_date;
	}
	
	public String get_xml_install_date()
	{
		return xml_install_date;
	}
	
	public String get_xml_Install_tm()
	{
		return xml_Install_tm;
	}	

	/**
	 * Setters assign directly with no trimming or checks; the handlers pass text that is already
	 * trimmed.
	 */
	public void set_xml_status(String str_status)
	{
		xml_status = str_status;
	}
	
	public void set_xml_item_no(String str_item_no)
	{
		xml_item_no = str_item_no;
	}
	
	public void set_xml_item_name(String str_item_name)
	{
		xml_item_name = str_item_name;
	}
	
	public void set_xml_item_ver(String str_item_ver)
	{
		xml_item_ver = str_item_ver;
	}
	
	public void set_xml_img_s(String str_img_s)
	{
		xml_img_s = str_img_s;
	}
	
	public void set_xml_downloads(String str_downloads)
	{
		xml_downloads = str_downloads;
	}
	
	public void set_xml_score(String str_score)
	{
		xml_score = str_score;
	}
	
	public void set_xml_author(String str_author)
	{
		xml_author = str_author;
	}
	
	public void set_xml_author_name(String str_author_name)
	{
		xml_author_name = str_author_name;
	}
	
	public void set_xml_pay_soft(String str_pay_soft)
	{
		xml_pay_soft = str_pay_soft;
	}
	
	public void set_xml_price_cht(String str_price_cht)
	{
		xml_price_cht = str_price_cht;
	}
	
	public void set_xml_price_chs(String str_price_chs)
	{
		xml_price_chs = str_price_chs;
	}
	
	public void set_xml_price_eng(String str_price_eng)
	{
		xml_price_eng = str_price_eng;
	}
	
	public void set_xml_package_name(String str_package_name)
	{
		xml_package_name = str_package_name;
	}
	
	public void set_bupdate(boolean inbupdate)
	{
		bupdate = inbupdate;
	}
	
	public void set_xml_remove_date(String str_remove_date)
	{
		xml_remove_date = str_remove_date;
	}
	
	public void set_xml_install_date(String str_install_date)
	{
		xml_install_date = str_install_date;
	}
		
	public void set_xml_Install_tm(String str_Install_tm)
	{
		xml_Install_tm = str_Install_tm;
	}	
}
