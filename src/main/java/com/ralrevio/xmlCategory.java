/*
 * Holds one category record as eight strings, each starting as "" so an unset field reads as empty
 * rather than null; getters and setters pass values through without parsing or checks.
 */
package com.ralrevio;

public class xmlCategory 
{
	private String xml_status = "";
	private String xml_categoryid = "";
	/**
	 * There are three localized name variants plus a plain name, and choosing between them is left
	 * to the caller.
	 */
	private String xml_cate_name_cht = "";
	private String xml_cate_name_chs = "";
	private String xml_cate_name_eng = "";
	private String xml_cate_name = "";
	/**
	 * parent_no and ser_no are kept as text, so any numeric ordering or tree building must parse
	 * them first.
	 */
	private String xml_parent_no = "";
	private String xml_ser_no = "";
	
	public String get_xml_status()
	{
		return xml_status;
	}
	
	public String get_xml_categoryid()
	{
		return xml_categoryid;
	}
	
	public String get_xml_cate_name_cht()
	{
		return xml_cate_name_cht;
	}
	
	public String get_xml_cate_name_chs()
	{
		return xml_cate_name_chs;
	}
	
	public String get_xml_cate_name_eng()
	{
		return xml_cate_name_eng;
	}
	
	public String get_xml_cate_name()
	{
		return xml_cate_name;
	}
	
	public String get_xml_parent_no()
	{
		return xml_parent_no;
	}
	
	public String get_xml_ser_no()
	{
		return xml_ser_no;
	}
	
	public void set_xml_status(String str_status)
	{
		xml_status = str_status;
	}
	
	public void set_xml_categoryid(String str_categoryid)
	{
		xml_categoryid = str_categoryid;
	}	
	
	public void set_xml_cate_name_cht(String str_cate_name_cht)
	{
		xml_cate_name_cht = str_cate_name_cht;
	}
	
	public void set_xml_cate_name_chs(String str_cate_name_chs)
	{
		xml_cate_name_chs = str_cate_name_chs;
	}
	
	public void set_xml_cate_name_eng(String str_cate_name_eng)
	{
		xml_cate_name_eng = str_cate_name_eng;
	}
	
	public void set_xml_cate_name(String str_cate_name)
	{
		xml_cate_name = str_cate_name;
	}
	
	public void set_xml_parent_no(String str_parent_no)
	{
		xml_parent_no = str_parent_no;
	}
	
	public void set_xml_ser_no(String str_ser_no)
	{
		xml_ser_no = str_ser_no;
	}
}
