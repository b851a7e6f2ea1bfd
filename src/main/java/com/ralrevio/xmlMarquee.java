/*
 * Holds one parsed flow_subtitles entry, with the text fields defaulting to "" and the delete and
 * read flags defaulting to false. xmlMarqueeHandler sets the strings from trimmed element text and
 * turns the flags on only when the element text is "1".
 */
package com.ralrevio;

public class xmlMarquee {

	private String xml_status = "";
	private String xml_date = "";
	private String xml_content = "";
	private String xml_id = "";
	private String xml_subject = "";
	private String xml_report = "";
	/**
	 * These are boxed Boolean values, so a setter call with null stores null, and unboxing the
	 * getter's result would then throw.
	 */
	private Boolean xml_delete=false;
	private Boolean xml_isread=false;
	
	public String get_xml_status() {
		return xml_status;
	}
	public String get_xml_date() {
		return xml_date;
	}
	public String get_xml_content() {
		return xml_content;
	}
	public String get_xml_id() {
		return xml_id;
	}
	public String get_xml_subject() {
		return xml_subject;
	}
	public String get_xml_report() {
		return xml_report;
	}
	public Boolean get_xml_delete() {
		return xml_delete;
	}
	public Boolean get_xml_isread() {
		return xml_isread;
	}
	public void set_xml_status(String str_status) {
		xml_status=str_status;
	}
	public void set_xml_date(String str_date) {
		xml_date=str_date;
	}
	public void set_xml_content(String str_content) {
		xml_content=str_content;
	}
	public void set_xml_id(String str_id) {
		xml_id=str_id;
	}
	public void set_xml_subject(String str_subject) {
		xml_subject=str_subject;
	}
	public void set_xml_report(String str_report) {
		xml_report=str_report;
	}
	public void set_xml_delete(Boolean bdeltet) {
		xml_delete=bdeltet;
	}
	public void set_xml_isread(Boolean bread) {
		xml_isread=bread;
	}
}
