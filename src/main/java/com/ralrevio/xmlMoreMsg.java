/*
 * Holds one related_info entry as strings for status, image, link and title, each defaulting to ""
 * so getters never return null unless a setter was given null. xmlMoreMsgHandler fills the image,
 * link and title from element text.
 */
package com.ralrevio;

public class xmlMoreMsg {

	private String xml_status = "";
	private String xml_img = "";
	private String xml_lnk = "";
	private String xml_title = "";
	
	public String get_xml_status() {
		return xml_status;
	}
	public String get_xml_img() {
		return xml_img;
	}
	public String get_xml_lnk() {
		return xml_lnk;
	}
	public String get_xml_title() {
		return xml_title;
	}
	
	public void set_xml_status(String str_status) {
		xml_status=str_status;
	}
	public void set_xml_img(String str_img) {
		xml_img=str_img;
	}
	public void set_xml_lnk(String str_lnk) {
		xml_lnk=str_lnk;
	}
	public void set_xml_title(String str_title) {
		xml_title=str_title;
	}
}
