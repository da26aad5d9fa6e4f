package com.daldavel.module;

/**
 * The signed-in user's ids and session keys, written by the login and read by the purchases.
 */
public class C2SModuleLoginUserInfo {
	private static final C2SModuleLoginUserInfo instance = new C2SModuleLoginUserInfo();

	private String uid;
	private String uidSessionKey;
	private String vid;
	private String vidSessionKey;

	public static C2SModuleLoginUserInfo getInstance() {
		return instance;
	}

	public void setUser(String uid, String uidSessionKey, String vid, String vidSessionKey) {
		this.uid = uid;
		this.uidSessionKey = uidSessionKey;
		this.vid = vid;
		this.vidSessionKey = vidSessionKey;
	}

	public String getUid() {
		return uid;
	}

	public String getUidSessionKey() {
		return uidSessionKey;
	}

	public String getVid() {
		return vid;
	}

	public String getVidSessionKey() {
		return vidSessionKey;
	}
}
