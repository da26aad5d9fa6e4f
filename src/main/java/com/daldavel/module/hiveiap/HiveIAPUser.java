package com.daldavel.module.hiveiap;

import android.text.TextUtils;

/**
 * The signed-in user a purchase is made for: the HIVE account (uid) and the game account (vid),
 * each with its session key. The gateway knows a user by the vid.
 */
public class HiveIAPUser {
	private final String uid;
	private final String uidSessionkey;
	private final String vid;
	private final String vidSessionkey;

	public HiveIAPUser(String uid, String uidSessionkey, String vid, String vidSessionkey) throws HiveIAPException {
		if (TextUtils.isEmpty(vid)) {
			throw new HiveIAPException("[HiveIAP] user without vid");
		}
		this.uid = uid;
		this.uidSessionkey = uidSessionkey;
		this.vid = vid;
		this.vidSessionkey = vidSessionkey;
	}

	public String getUid() {
		return uid;
	}

	public String getUidSessionkey() {
		return uidSessionkey;
	}

	public String getVid() {
		return vid;
	}

	public String getVidSessionkey() {
		return vidSessionkey;
	}

	/**
	 * A user can buy once the vid has a session.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(vid) && !TextUtils.isEmpty(vidSessionkey);
	}

	@Override
	public String toString() {
		return "HiveIAPUser(uid: " + uid + ", vid: " + vid + ")";
	}
}
