/*
 * Holds the full detail record of one item as plain strings, with one field per element name that
 * xmlAppDetailHandler recognises in a detail response. The handler creates a single instance at
 * the start of each parse. It fills the instance through the setters as each element closes,
 * passing the element's trimmed text, and callers then read it back through the getters. Every
 * field starts as an empty string, so an element absent from the response reads as "" rather than
 * null. No getter or setter converts, checks or trims anything; that work is left to the handler
 * and to callers.
 */
package com.ralrevio;

public class xmlAppDetail 
{
	/**
	 * xmlAppDetailHandler does not fill this field, because it stores the status element in its
	 * own field; it stays "" unless a caller sets it.
	 */
	private String xml_status = "";
	private String xml_item_no = "";
	private String xml_item_name = "";
	private String xml_item_ver = "";
	private String xml_img_s = "";
	/**
	 * Counts such as downloads, score and comment_num are kept as raw text, so a caller that needs
	 * a number must parse it and cope with "" when the element was absent.
	 */
	private String xml_downloads = "";
	private String xml_score = "";
	private String xml_note = "";
	private String xml_author = "";
	private String xml_author_name = "";
	private String xml_mail = "";
	private String xml_app_support = "";
	private String xml_comment_num = "";
	private String xml_pay_soft = "";
	/**
	 * There are three price variants, each filled from the element with the same suffix
	 * (price_cht, price_chs, price_eng); which one is shown is up to the caller.
	 */
	private String xml_price_cht = "";
	private String xml_price_chs = "";
	private String xml_price_eng = "";
	private String xml_compatible = "";
	private String xml_instructions = "";
	private String xml_forum = "";
	private String xml_package_name = "";
	/**
	 * There are ten fixed image slots, matched to elements img1 to img10. There is no list, so an
	 * eleventh image needs a new field, getter, setter and handler branch.
	 */
	private String xml_img1 = "";
	private String xml_img2 = "";
	private String xml_img3 = "";
	private String xml_img4 = "";
	private String xml_img5 = "";
	private String xml_img6 = "";
	private String xml_img7 = "";
	private String xml_img8 = "";
	private String xml_img9 = "";
	private String xml_img10 = "";
	/**
	 * Dates are stored exactly as the response text, with no parsing or format check.
	 */
	private String xml_remove_date = "";
	private String xml_install_date = "";
   
	/**
	 * Getters return the stored reference as is; before any setter runs they return the initial
	 * "".
	 */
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
	
	public String get_xml_note()
	{
		return xml_note;
	}
	
	public String get_xml_author()
	{
		return xml_author;
	}
	
	public String get_xml_author_name()
	{
		return xml_author_name;
	}
	
	public String get_xml_mail()
	{
		return xml_mail;
	}
	
	public String get_xml_app_support()
	{
		return xml_app_support;
	}
	
	public String get_xml_comment_num()
	{
		return xml_comment_num;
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
	
	public String get_xml_compatible()
	{
		return xml_compatible;
	}
	
	public String get_xml_instructions()
	{
		return xml_instructions;
	}
	
	public String get_xml_forum()
	{
		return xml_forum;
	}
	
	public String get_xml_package_name()
	{
		return xml_package_name;
	}
	
	public String get_xml_img1()
	{
		return xml_img1;
	}
	
	public String get_xml_img2()
	{
		return xml_img2;
	}
	
	public String get_xml_img3()
	{
		return xml_img3;
	}
	
	public String get_xml_img4()
	{
		return xml_img4;
	}
	
	public String get_xml_img5()
	{
		return xml_img5;
	}
	
	public String get_xml_img6()
	{
		return xml_img6;
	}
	
	public String get_xml_img7()
	{
		return xml_img7;
	}
	
	public String get_xml_img8()
	{
		return xml_img8;
	}
	
	public String get_xml_img9()
	{
		return xml_img9;
	}
	
	public String get_xml_img10()
	{
		return xml_img10;
	}
	
	public String get_xml_remove_date()
	{
		return xml_remove_date;
	}
	
	public String get_xml_install_date()
	{
		return xml_install_date;
	}

	/**
	 * Setters assign the argument directly, so a null passed in replaces the "" default and later
	 * getters return null.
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
	
	public void set_xml_note(String str_note)
	{
		xml_note = str_note;
	}
	
	public void set_xml_author(String str_author)
	{
		xml_author = str_author;
	}
	
	public void set_xml_author_name(String str_author_name)
	{
		xml_author_name = str_author_name;
	}
	
	public void set_xml_mail(String str_mail)
	{
		xml_mail = str_mail;
	}
	
	public void set_xml_app_support(String str_app_support)
	{
		xml_app_support = str_app_support;
	}
	
	public void set_xml_comment_num(String str_comment_num)
	{
		xml_comment_num = str_comment_num;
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
	
	public void set_xml_compatible(String str_compatible)
	{
		xml_compatible = str_compatible;
	}
	
	public void set_xml_instructions(String str_instructions)
	{
		xml_instructions = str_instructions;
	}
	
	public void set_xml_forum(String str_forum)
	{
		xml_forum = str_forum;
	}
	
	public void set_xml_package_name(String str_package_name)
	{
		xml_package_name = str_package_name;
	}
	
	/**
	 * Each image setter is called only for its own numbered element, so the handler ignores any
	 * other image element name.
	 */
	public void set_xml_img1(String str_img1)
	{
		xml_img1 = str_img1;
	}
	
	public void set_xml_img2(String str_img2)
	{
		xml_img2 = str_img2;
	}
	
	public void set_xml_img3(String str_img3)
	{
		xml_img3 = str_img3;
	}
	
	public void set_xml_img4(String str_img4)
	{
		xml_img4 = str_img4;
	}
	
	public void set_xml_img5(String str_img5)
	{
		xml_img5 = str_img5;
	}
	
	public void set_xml_img6(String str_img6)
	{
		xml_img6 = str_img6;
	}
	
	public void set_xml_img7(String str_img7)
	{
		xml_img7 = str_img7;
	}
	
	public void set_xml_img8(String str_img8)
	{
		xml_img8 = str_img8;
	}
	
	public void set_xml_img9(String str_img9)
	{
		xml_img9 = str_img9;
	}
	
	public void set_xml_img10(String str_img10)
	{
		xml_img10 = str_img10;
	}
	
	public void set_xml_remove_date(String str_remove_date)
	{
		xml_remove_date = str_remove_date;
	}
	
	public void set_xml_install_date(String str_install_date)
	{
		xml_install_date = str_install_date;
	}
}
