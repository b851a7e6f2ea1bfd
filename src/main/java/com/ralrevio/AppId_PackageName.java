/*
 * Holds one queued app's store id, package name and downloaded flag behind get_ and set_
 * accessors. The fields start as empty strings and false, so a fresh object never returns null.
 */
package com.ralrevio;

/**
 * One app handed to the service for install: its store id, its package name and whether its APK
 * has been downloaded yet.
 */
public class AppId_PackageName {

	private String AppID = "";
	private String AppPackageName = "";
	private boolean Downloaded = false;

	public String get_AppID() {
		return AppID;
	}
	public String get_AppPackageName() {
		return AppPackageName;
	}
	public boolean get_Downloaded() {
		return Downloaded;
	}
	public void set_AppID(String str_AppID) {
		AppID = str_AppID;
	}
	public void set_AppPackageName(String str_AppPackageName) {
		AppPackageName = str_AppPackageName;
	}
	public void set_Downloaded(boolean bDownloaded) {
		Downloaded = bDownloaded;
	}
}
