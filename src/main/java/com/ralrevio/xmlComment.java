/*
 * Holds one parsed comment entry as strings: status, date, name, comment text and score. Each
 * starts as "", so getters return an empty string until a setter runs, and the score stays text
 * rather than a number.
 */
package com.ralrevio;

public class xmlComment {

	private String xml_status = "";
	private String xml_date = "";
	private String xml_name = "";
	private String xml_comment = "";
	private String xml_score = "";
	
	public String get_xml_status() {
		return xml_status;
	}
	public String get_xml_date() {
		return xml_date;
	}
	public String get_xml_name() {
		return xml_name;
	}
	public String get_xml_comment() {
		return xml_comment;
	}
	public String get_xml_score() {
		return xml_score;
	}
	public void set_xml_status(String str_status) {
		xml_status=str_status;
	}
	public void set_xml_date(String str_date) {
		xml_date=str_date;
	}
	public void set_xml_name(String str_name) {
		xml_name=str_name;
	}
	public void set_xml_comment(String str_comment) {
		xml_comment=str_comment;
	}
	public void set_xml_score(String str_score) {
		xml_score=str_score;
	}

}
