/*
 * Carries one user's profile and device details as strings and lets Android pass them between
 * components as a Parcelable. writeToParcel writes the fifteen strings and then mData in a fixed
 * order, and the Parcel constructor reads them back through readFromParcel in the same order.
 * CREATOR is the hook the platform calls to rebuild an instance. Each string starts as "" until a
 * setter or a parcel sets it.
 */
package com.ralrevio;

import android.os.Parcel;
import android.os.Parcelable;

public class xmlUser implements Parcelable {
	private String xml_status = "";
	private String xml_name = "";
	private String xml_lang = "";
	
	private String xml_brand = "";
	private String xml_model = "";
	private String xml_os_ver = "";
	private String xml_resolution_w = "";
	private String xml_resolution_h = "";
	private String xml_carriers = "";
	
	private String xml_sno = "";
	private String xml_pnum = "";
	private String xml_gps = "";
	private String xml_virtual_site = "";
	private String xml_cust_id = "";
	private String xml_passwd = "";
	
	/**
	 * Has no getter or setter; it only goes into and comes back out of the parcel, and it stays 0
	 * unless read from one.
	 */
	private int mData;
	
	public xmlUser() {
    }
    
    /**
     * Used by CREATOR; fields take the values read from the parcel, replacing the "" defaults, and
     * a string written as null comes back as null.
     */
    public xmlUser(Parcel in) {
        readFromParcel(in);
    }
    
	public String get_xml_status() {
		return xml_status;
	}
	public String get_xml_name() {
		return xml_name;
	}
	public String get_xml_lang() {
		return xml_lang;
	}
	public String get_xml_brand() {
		return xml_brand;
	}
	public String get_xml_model() {
		return xml_model;
	}
	public String get_xml_os_ver() {
		return xml_os_ver;
	}
	public String get_xml_resolution_w() {
		return xml_resolution_w;
	}
	public String get_xml_resolution_h() {
		return xml_resolution_h;
	}
	public String get_xml_carriers() {
		return xml_carriers;
	}
	public String get_xml_sno() {
		return xml_sno;
	}
	public String get_xml_pnum() {
		return xml_pnum;
	}
	public String get_xml_gps() {
		return xml_gps;
	}
	public String get_xml_virtual_site() {
		return xml_virtual_site;
	}
	public String get_xml_cust_id() {
		return xml_cust_id;
	}
	public String get_xml_passwd() {
		return xml_passwd;
	}
	public void set_xml_status(String str_status) {
		xml_status=str_status;
	}
	public void set_xml_name(String str_name) {
		xml_name=str_name;
	}
	public void set_xml_lang(String str_lang) {
		xml_lang=str_lang;
	}
	public void set_xml_brand(String str_brand) {
		xml_brand=str_brand;
	}
	public void set_xml_model(String str_model) {
		xml_model=str_model;
	}
	public void set_xml_os_ver(String str_os_ver) {
		xml_os_ver=str_os_ver;
	}
	public void set_xml_resolution_w(String str_resolution_w) {
		xml_resolution_w=str_resolution_w;
	}
	public void set_xml_resolution_h(String str_resolution_h) {
		xml_resolution_h=str_resolution_h;
	}
	public void set_xml_carriers(String str_carriers) {
		xml_carriers=str_carriers;
	}
	public void set_xml_sno(String str_sno) {
		xml_sno=str_sno;
	}
	public void set_xml_pnum(String str_pnum) {
		xml_pnum=str_pnum;
	}
	public void set_xml_gps(String str_gps) {
		xml_gps=str_gps;
	}public void set_xml_virtual_site(String str_virtual_site) {
		xml_virtual_site=str_virtual_site;
	}public void set_xml_cust_id(String str_cust_id) {
		xml_cust_id=str_cust_id;
	}public void set_xml_passwd(String str_passwd) {
		xml_passwd=str_passwd;
	}
	
	@Override
    public int describeContents() {
        return 0;
    }
	
	@Override
    public void writeToParcel(Parcel out, int flags) {
		out.writeString(xml_status);
		out.writeString(xml_name);
		out.writeString(xml_lang);
		out.writeString(xml_brand);
		out.writeString(xml_model);
		out.writeString(xml_os_ver);
		out.writeString(xml_resolution_w);
		out.writeString(xml_resolution_h);
		out.writeString(xml_carriers);
		out.writeString(xml_sno);
		out.writeString(xml_pnum);
		out.writeString(xml_gps);
		out.writeString(xml_virtual_site);
		out.writeString(xml_cust_id);
		out.writeString(xml_passwd);
		out.writeInt(mData);
    }
	
	/**
	 * Android needs a public static field named exactly CREATOR to unparcel this class; newArray
	 * only allocates the array, leaving its entries null.
	 */
	public static final Parcelable.Creator<xmlUser> CREATOR = new Parcelable.Creator<xmlUser>() {
		@Override
		public xmlUser createFromParcel(Parcel in) {
    		return new xmlUser(in);		
                }
    
		@Override
		public xmlUser[] newArray(int size) {
			return new xmlUser[size];
		}
    };
    
    private void readFromParcel(Parcel in) {
    	xml_status = in.readString();
		xml_name = in.readString();
		xml_lang = in.readString();
		xml_brand = in.readString();
		xml_model = in.readString();
		xml_os_ver = in.readString();
		xml_resolution_w = in.readString();
		xml_resolution_h = in.readString();
		xml_carriers = in.readString();
		xml_sno = in.readString();
		xml_pnum = in.readString();
		xml_gps = in.readString();
		xml_virtual_site = in.readString();
		xml_cust_id = in.readString();
		xml_passwd = in.readString();
		// The int is read last, matching its position in writeToParcel.
		mData = in.readInt();
    }
}
