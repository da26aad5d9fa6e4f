/*
 * Adapts the Kakao SDK to the DefaultMedia interface: each public operation posts a Kakao request
 * onto the UI thread with a KakaoResponseHandler whose onError and onComplete both funnel into
 * sendCallback, which normalises the status and message and hands the outcome to
 * resultPostSocialMedia. One static Kakao instance is shared by all instances and built once by
 * createKakao, after which setToken restores stored tokens, so initialize or login must run before
 * the other requests do anything. Access and refresh tokens are kept in PropertyUtil hex-encoded
 * and encrypted with the device's ANDROID_ID bytes as key, and every read decrypts them the same
 * way. Profile images are cached in imgMap keyed by URL and serialized to a private file. Flags
 * coordinate the asynchronous work: isRequestLoging gates onActivityResult, friendsThreadLOCK
 * blocks repeated friend requests, and isPosting with the static postCallback carries a story
 * post's outcome back in onActivityResumed.
 */
package com.daldavel.module.socialmedia.kakao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.daldavel.module.crypt.Crypt;
import com.daldavel.module.socialmedia.DefaultMedia;
import com.daldavel.module.socialmedia.ImageFromUrlListner;
import com.daldavel.module.socialmedia.SocialMediaCallback;
import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KakaoManager extends DefaultMedia {

	/**
	 * Outcome of a story post, set from outside through setPostCallback; onActivityResumed reads
	 * it once isPosting is true and then resets it to null, so a null here on resume is reported
	 * as a user cancel.
	 */
	private static SocialMediaCallback.PostCallback postCallback = null;

	/**
	 * Shared by every KakaoManager; createKakao builds it only while it is null, so later calls
	 * keep the first client id, secret and redirect URL.
	 */
	private static Kakao kakao = null;

	/**
	 * initialize stores these three so login can rebuild the Kakao instance if it is still null.
	 */
	private String clientId = null;

	private String clientSecret = null;

	private String redirectUrl = null;

	/**
	 * Handler for login and for confirming stored tokens; it reports both outcomes as LOGIN. It is
	 * assigned inside runOnUiThread in the constructor, so it is set at once when the object is
	 * built on the UI thread and only later otherwise.
	 */
	private KakaoResponseHandler mRegisterListener;

	/**
	 * Profile image bytes keyed by image URL; filled by downloads, written to fileName by
	 * savingFriendsData and replaced wholesale by loadingFriendsData.
	 */
	private Map<String, byte[]> imgMap = new Hashtable<String, byte[]>();

	private final String fileName = "imgMap.dat";

	/**
	 * Last reported login state; ONRESUME and ONACTIVITYRESULT post a LOGIN result only when the
	 * new outcome differs from it.
	 */
	private volatile boolean isLogin = false;

	/**
	 * True from login until a LOGIN outcome arrives in sendCallback; onActivityResult forwards to
	 * the SDK only while it is set.
	 */
	private boolean isRequestLoging = false;

	/**
	 * Set when setFriendsMapFromJson starts downloading images and cleared on a failed response or
	 * an exception; fastLoadingFriends does nothing while it is set.
	 */
	private volatile boolean isFastLoadingLOCK = false;

	/**
	 * Set by friends before the request and cleared in every FRIENDS branch of sendCallback, so a
	 * second friends call made before the result arrives is dropped.
	 */
	private volatile boolean friendsThreadLOCK = false;

	/**
	 * True while a story post is outstanding; onActivityResumed reports POSTSTORY and clears it.
	 */
	private boolean isPosting = false;

	public KakaoManager(Activity activity, String appKey) {
		super(activity, appKey);
		
		SDKVersion = "1.2.5c";
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Both outcomes go through sendCallback as LOGIN, which updates isLogin and clears
				// isRequestLoging.
				mRegisterListener = new KakaoResponseHandler(activity) {
					@Override
					protected void onError(int httpStatus, int kakaoStatus,
							JSONObject result) {
						sendCallback(SocialMediaListnerType.LOGIN, false, httpStatus, kakaoStatus, result);
					}
					
					@Override
					protected void onComplete(int httpStatus, int kakaoStatus,
							JSONObject result) {
						sendCallback(SocialMediaListnerType.LOGIN, true, httpStatus, kakaoStatus, result);
					}
				};
			}
		});
	}

	private enum SendMessageType {
		SENDMESSAGE, SENDLINKMESSAGE
	}

	/**
	 * Builds an ARGB_8888 bitmap from width*height packed 4-byte pixels and returns null when data
	 * is empty or either dimension is not positive. data must hold at least width*height*4 bytes,
	 * since getInt reads at absolute offsets.
	 */
	private Bitmap byteArrayToBitmap(byte[] data, int width, int height) {
		LogI("byteArrayToBitmap");
		if (data != null && data.length > 0 && width > 0 && height > 0) {
			Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			ByteBuffer buf = ByteBuffer.wrap(data);
			buf.order(ByteOrder.BIG_ENDIAN);
			int[] pixel = new int[width * height];
			// Example: bytes 11 22 33 44 read big-endian give 0x11223344; shifting left 24 leaves
			// 0x44000000, the unsigned shift right 8 gives 0x00112233, and the OR yields
			// 0x44112233 with the last byte as alpha.
			for (int pixelIndex = 0; pixelIndex < pixel.length; pixelIndex++) {
				// RGBA bytes rotated into an ARGB pixel
				pixel[pixelIndex] = (buf.getInt(pixelIndex * 4) << 24 | buf.getInt(pixelIndex * 4) >>> 8);
			}
			targetBitmap.setPixels(pixel, 0, width, 0, 0, width, height);
			return targetBitmap;
		} else {
			return null;
		}
	}

	/**
	 * Blanks the stored client id and both tokens, then drops the in-memory image cache and its
	 * file; the SDK's own tokens are untouched, so callers reset those separately.
	 */
	private void clearRegistration() {
		LogI("clearRegistration");

		propertyUtil = PropertyUtil.getInstance(activity);
		propertyUtil.loadProperty();
		propertyUtil.setProperty("clientId", "");
		propertyUtil.setProperty("accessToken", "");
		propertyUtil.setProperty("refreshToken", "");
		propertyUtil.storeProperty(null);

		LogI("deleteFriendsData : " + deleteFriendsData());
	}

	private String convertUTF8(String str) {
		try {
			// Encodes to UTF-8 and decodes again; on an encoding error the input comes back
			// unchanged, and a null input also lands in the catch and returns null.
			return new String(str.getBytes("UTF-8"), "UTF-8");
		} catch (Exception e) {
			LogI("convertUTF8 : " + e.toString());

		}
		return str;
	}

	/**
	 * Builds the shared Kakao instance once and installs a token listener that persists each token
	 * pair the SDK hands over before passing the pair back with setTokens.
	 */
	private static void createKakao(Activity activity, final String clientId, String clientSecret, String Url) {
		LogI("createKakao");
		if (kakao == null) {
			try {
				kakao = new Kakao(activity, clientId, clientSecret, Url);
			} catch (Exception e) {
				e.printStackTrace();
				LogI("createKakao : " + e.toString());
			}
			kakao.setLogLevel(Kakao.LogLevel.Release);

			Kakao.KakaoTokenListener tokenListener = new Kakao.KakaoTokenListener() {
				@Override
				public void onSetTokens(String accessToken, String refreshToken) {
					// Tokens are masked in the log; only whether each is empty shows.
					LogI("accessToken : " + (TextUtils.isEmpty(accessToken) ? null : "****") + ", refreshToken : "
							+ (TextUtils.isEmpty(refreshToken) ? null : "****"));
					PropertyUtil pUtil = PropertyUtil.getInstance(activity);
					pUtil.loadProperty();
					pUtil.setProperty("clientId", clientId);
					// Both tokens must be present to be stored; if either is empty both stored
					// values are blanked, though the SDK still receives the pair as given.
					if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken)) {
						// Each token is encrypted with the ANDROID_ID bytes as key and
						// hex-encoded; setToken and getAccessToken reverse this with the same key.
						pUtil.setProperty(
								"accessToken",
								Crypt.byteArrayToHex(Crypt.Encrypt(Crypt.str2byt(accessToken), android.provider.Settings.Secure
										.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID).getBytes())));
						pUtil.setProperty(
								"refreshToken",
								Crypt.byteArrayToHex(Crypt.Encrypt(Crypt.str2byt(refreshToken), android.provider.Settings.Secure
										.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID).getBytes())));
					} else {
						pUtil.setProperty("accessToken", "");
						pUtil.setProperty("refreshToken", "");
					}
					pUtil.storeProperty(null);
					kakao.setTokens(accessToken, refreshToken);
				}
			};
			kakao.setTokenListener(tokenListener);
		}
	}

	/**
	 * Empties the cache and deletes its file; the result is that of the deletion, so it is false
	 * when the file was missing or deletion threw.
	 */
	private synchronized boolean deleteFriendsData() {
		LogI("deleteFriendsData");
		boolean isSuccess = false;
		try {
			imgMap.clear();
			isSuccess = activity.deleteFile(fileName);
		} catch (Exception e) {
		}
		return isSuccess;
	}

	/**
	 * Requests the friend list and hands the JSON to setFriendsMapFromJson, which prefetches
	 * profile images into the cache; skipped while an earlier prefetch holds isFastLoadingLOCK.
	 */
	private void fastLoadingFriends() {
		LogI("fastLoadingFriends");

		if (isFastLoadingLOCK) {
			LogI("fastLoading is running");
		} else {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					kakao.friends(new KakaoResponseHandler(activity) {
						@Override
						protected void onError(int httpStatus, int kakaoStatus,
								JSONObject result) {
							setFriendsMapFromJson(false, result);
						}

						@Override
						protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
							setFriendsMapFromJson(true, result);
						}
					});
				}
			});
		}
	}

	public static Kakao getKakao() {
		return kakao;
	}

	/**
	 * Replaces imgMap with the table serialized in fileName; on any failure, such as no file or
	 * unreadable content, imgMap keeps its contents and false is returned. synchronized with the
	 * save and delete methods so their file access does not interleave.
	 */
	private synchronized boolean loadingFriendsData() {
		LogI("loadingFriendsData");
		ObjectInputStream ois = null;
		boolean isSuccess = false;
		try {
			ois = new ObjectInputStream(activity.openFileInput(fileName));
			if (null == imgMap) {
				imgMap = new Hashtable<String, byte[]>();
			}
			imgMap = (Hashtable<String, byte[]>) ois.readObject();
			ois.close();
			isSuccess = true;
			LogI("loadingFriendsData is true");
		} catch (Exception e) {
			e.printStackTrace();
			LogI("loadingFriendsData is false");
		} finally {
			if (null != ois) {
				try {
					ois.close();
					ois = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return isSuccess;
	}

	/**
	 * Serializes the whole imgMap to fileName in private mode, overwriting the previous file.
	 */
	private synchronized boolean savingFriendsData() {
		boolean isSuccess = false;
		LogI("savingFriendsData");
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(activity.openFileOutput(fileName, Context.MODE_PRIVATE));
			oos.writeObject(imgMap);
			isSuccess = true;
			LogI("savingFriendsData is true");
		} catch (Exception e) {
			e.printStackTrace();
			LogI("savingFriendsData is false");
		} finally {
			if (null != oos) {
				try {
					oos.close();
					oos = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return isSuccess;
	}

	/**
	 * Single sink for every SDK response: it normalises status and message, updates login and lock
	 * flags per type, and posts the outcome with resultPostSocialMedia.
	 */
	private void sendCallback(SocialMediaListnerType type, boolean isSuccess, int httpStatus, int kakaoStatus, JSONObject json) {
		LogI("sendCallback : " + type + ", isSuccess : " + isSuccess + ", json : " + ((json == null) ? null : json.toString()));
		LogI("sendCallback httpStatus : " + httpStatus + ", kakaoStatus : " + kakaoStatus);
		// A kakaoStatus of -400 wipes the stored registration and the SDK tokens, whatever the
		// success flag says.
		if (kakaoStatus == -400) {
			clearRegistration();
			if (kakao != null) {
				kakao.setTokens(null, null);
			}

		}

		String message;
		// On success the message is empty and kakaoStatus passes through unchanged.
		if (isSuccess) {
			message = "";
		} else {
			// On failure the status comes from the JSON status field, or -500 if that is empty or
			// not an integer; without JSON a negative kakaoStatus is kept and any other becomes
			// -500. Example: {"status":"-401"} gives -401, and a null JSON with kakaoStatus 200
			// gives -500.
			int status;
			if (null != json) {
				if (json.optString("message") != null) {
					message = json.optString("message");
				} else {
					message = "";
				}
				try {
					if (TextUtils.isEmpty(json.optString("status"))) {
						status = -500;
					} else {
						status = Integer.valueOf(json.optString("status"));
					}
				} catch (Exception e) {
					LogI(e.toString());
					status = -500;
				}
				LogI("Error Message : " + message);
			} else {
				message = "";
				if (kakaoStatus >= 0) {
					status = -500;
				} else {
					status = kakaoStatus;
				}
			}
			kakaoStatus = status;
		}
		// Final copy so the background threads below can read the normalised status.
		final int resultKakaoStatus = kakaoStatus;
		switch (type) {
		case LOGIN:
			isLogin = isSuccess;
			isRequestLoging = false;
			// getAccessToken decrypts whatever token is stored at this moment, null if none.
			resultPostSocialMedia(SocialMediaListnerType.LOGIN, kakaoStatus, message, json, null, getAccessToken());
			break;
		case LOGOUT:
			isLogin = false;
			resultPostSocialMedia(SocialMediaListnerType.LOGOUT, kakaoStatus, message, json, null, null);
			break;
		case UNREGISTER:
			isLogin = false;
			resultPostSocialMedia(SocialMediaListnerType.UNREGISTER, kakaoStatus, message, json, null, null);
			break;
		case LOCALUSER:
			if (isSuccess) {
				// Parsing runs on a new thread; a missing field becomes an empty string or false,
				// and any exception is reported as -500 with a fixed message.
				new Thread() {
					public void run() {
						try {
							SocialMediaCallback.User localUser = new SocialMediaCallback.User();
							localUser.user_id = json.optString("user_id");
							localUser.hashed_talk_user_id = json.optString("hashed_talk_user_id");
							localUser.nickname = convertUTF8(json.optString("nickname"));
							localUser.profile_image_url = json.optString("profile_image_url");
							localUser.message_blocked = json.optBoolean("message_blocked");
							resultPostSocialMedia(SocialMediaListnerType.LOCALUSER, resultKakaoStatus, json != null ? json.optString("message") : "", json, localUser, null);
						} catch (Exception e) {
							e.printStackTrace();
							resultPostSocialMedia(SocialMediaListnerType.LOCALUSER, -500, "Receive Data Error", json, null, null);
						}
					};
				}.start();
			} else {
				resultPostSocialMedia(SocialMediaListnerType.LOCALUSER, kakaoStatus, message, json, null, null);
			}
			break;
		case FRIENDS:
			if (isSuccess) {
				new Thread() {
					public void run() {
						try {
							// userList is sized from friends_count and filled with app friends
							// first, then the rest; if the two arrays together exceed
							// friends_count the index runs past the end and the catch reports
							// -500, and if they fall short the tail stays null. A missing array
							// also lands in the catch.
							JSONArray appFriendsJson = json.optJSONArray("app_friends_info");
							JSONArray friendsJson = json.optJSONArray("friends_info");
							final int allFriendsCount = json.getInt("friends_count");
							int appFriendsCount = appFriendsJson.length();
							int friendsCount = friendsJson.length();
							LogI("allFiendsCount : " + allFriendsCount + ", appFriendsCount : " + appFriendsCount + ", friendsCount : " + friendsCount);
							
							SocialMediaCallback.User [] userList = new SocialMediaCallback.User[allFriendsCount];
							int allFriendsCountIndex = 0;
							for (int i=0;i<appFriendsCount;++i){
								userList[allFriendsCountIndex] = new SocialMediaCallback.User();
								userList[allFriendsCountIndex].appFriend = true;
								userList[allFriendsCountIndex].user_id = appFriendsJson.optJSONObject(i).optString("user_id");
								userList[allFriendsCountIndex].hashed_talk_user_id = appFriendsJson.optJSONObject(i).optString("hashed_talk_user_id");
								userList[allFriendsCountIndex].nickname = convertUTF8(appFriendsJson.optJSONObject(i).optString("nickname"));
								userList[allFriendsCountIndex].friend_nickname = convertUTF8(appFriendsJson.optJSONObject(i).optString("friend_nickname"));
								userList[allFriendsCountIndex].profile_image_url = appFriendsJson.optJSONObject(i).optString("profile_image_url");
								userList[allFriendsCountIndex].message_blocked = appFriendsJson.optJSONObject(i).optBoolean("message_blocked");
								++allFriendsCountIndex;
							}
							for (int i=0;i<friendsCount;++i){
								userList[allFriendsCountIndex] = new SocialMediaCallback.User();
								userList[allFriendsCountIndex].appFriend = false;
								userList[allFriendsCountIndex].user_id = friendsJson.optJSONObject(i).optString("user_id");
								userList[allFriendsCountIndex].hashed_talk_user_id = friendsJson.optJSONObject(i).optString("hashed_talk_user_id");
								userList[allFriendsCountIndex].nickname = convertUTF8(friendsJson.optJSONObject(i).optString("nickname"));
								userList[allFriendsCountIndex].friend_nickname = convertUTF8(friendsJson.optJSONObject(i).optString("friend_nickname"));
								userList[allFriendsCountIndex].profile_image_url = friendsJson.optJSONObject(i).optString("profile_image_url");
								userList[allFriendsCountIndex].message_blocked = friendsJson.optJSONObject(i).optBoolean("message_blocked");
								++allFriendsCountIndex;
							}
							resultPostSocialMedia(SocialMediaListnerType.FRIENDS, resultKakaoStatus, json != null ? json.optString("message") : "", json, userList, null);
							// Every path through this case clears friendsThreadLOCK so friends can
							// be requested again.
							friendsThreadLOCK = false;
						} catch (Exception e) {
							e.printStackTrace();
							resultPostSocialMedia(SocialMediaListnerType.FRIENDS, -500, "Receive Data Error", json, null, null);
							friendsThreadLOCK = false;
						}
					};
				}.start();
			} else {
				resultPostSocialMedia(SocialMediaListnerType.FRIENDS, kakaoStatus, message, json, null, null);
				friendsThreadLOCK = false;
			}
			break;
		case SENDMESSAGE:
			resultPostSocialMedia(SocialMediaListnerType.SENDMESSAGE, kakaoStatus, message, json, null, null);
			break;
		case POSTSTORY:
			resultPostSocialMedia(SocialMediaListnerType.POSTSTORY, kakaoStatus, message, json, null, null);
			break;
		case SENDPAYMENTINFO:
			resultPostSocialMedia(SocialMediaListnerType.SENDPAYMENTINFO, kakaoStatus, message, json, null, null);
			break;
		case CHECKBANNER:
			resultPostSocialMedia(SocialMediaListnerType.CHECKBANNER, kakaoStatus, message, json, null, null);
			break;
		case SENDLINKMESSAGE:
			resultPostSocialMedia(SocialMediaListnerType.SENDLINKMESSAGE, kakaoStatus, message, json, null, null);
			break;
		// For ONRESUME and ONACTIVITYRESULT a LOGIN result is posted only when the outcome changes
		// isLogin, so a repeat of the current state stays silent.
		case ONRESUME:
			if (isLogin != isSuccess) {
				isLogin = isSuccess;
				isRequestLoging = false;
				resultPostSocialMedia(SocialMediaListnerType.LOGIN, kakaoStatus, message, json, null, getAccessToken());
			} else {
				LogI("ONRESUME isLogin == isSuccess");
			}
			break;
		case ONACTIVITYRESULT:
			if (isLogin != isSuccess) {
				isLogin = isSuccess;
				isRequestLoging = false;
				resultPostSocialMedia(SocialMediaListnerType.LOGIN, kakaoStatus, message, json, null, getAccessToken());
			} else {
				LogI("ONACTIVITYRESULT isLogin == isSuccess");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shared path for plain and link messages: it picks the image source, builds the type-specific
	 * parameters and posts the SDK call on the UI thread, routing the reply through sendCallback.
	 * Nothing is sent while the Kakao instance is null.
	 */
	private void sendMessages(final SendMessageType type, final String user_id, final String msg, Bitmap postBitmap, byte[] postByteImg, final int bitmapBytesLength,
			final int width, final int height, final String content_id, final String execUrl) {
		LogI("sendMessages : " + type.name());
		
		if (kakao == null) {
			LogI("kakao is null");
			return;
		}

		final String strExecUrl;
		// A null execute URL becomes an empty string so the parameters always hold a value.
		if (execUrl == null) {
			strExecUrl = "";
		} else
			strExecUrl = execUrl;
		LogI("user_id : " + user_id + ", msg : " + msg + ", url : " + strExecUrl + ", templateId : " + content_id);

		final Bitmap bitmap;
		// Raw pixel bytes take priority over postBitmap; when they are given but width or height
		// is not positive, the bitmap is null.
		if (postByteImg != null) {
			bitmap = byteArrayToBitmap(postByteImg, width, height);
		} else {
			bitmap = postBitmap;
		}

		switch (type) {
		case SENDMESSAGE:

			// Plain messages carry one metadata entry per target platform, both with the same
			// execute URL.
			ArrayList<Map<String, String>> mMetaInfo = new ArrayList<Map<String, String>>();
			Map<String, String> mObj1 = new HashMap<String, String>();
			mObj1.put("os", "android");
			mObj1.put("devicetype", "phone");
			mObj1.put("executeurl", strExecUrl);
			mMetaInfo.add(mObj1);

			Map<String, String> mObj2 = new HashMap<String, String>();
			mObj2.put("os", "ios");
			mObj2.put("devicetype", "phone");
			mObj2.put("executeurl", strExecUrl);
			mMetaInfo.add(mObj2);

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					kakao.sendMessage(activity, new KakaoResponseHandler(activity) {
						@Override
						protected void onError(int httpStatus, int kakaoStatus,
								JSONObject result) {
							sendCallback(SocialMediaListnerType.SENDMESSAGE, false, httpStatus, kakaoStatus, result);
						}

						@Override
						protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
							sendCallback(SocialMediaListnerType.SENDMESSAGE, true, httpStatus, kakaoStatus, result);
						}

					}, user_id, false, msg, mMetaInfo);
				}

			});

			break;
		case SENDLINKMESSAGE:
			final HashMap<String, Object> mParams = new HashMap<String, Object>();
			// A non-empty msg must be a JSON object whose keys become parameters with string
			// values; a parse failure is reported as SENDLINKMESSAGE with status -99997 and
			// nothing is sent. Example: {"title":"Hi"} adds title=Hi.
			if (!TextUtils.isEmpty(msg)) {
				JSONObject msgJson = null;
				Iterator<String> iterator = null;
				try {
					msgJson = new JSONObject(msg);
					iterator = msgJson.keys();
				} catch (Exception e) {
					LogI("convert json exception : " + e.toString());
					JSONObject json = new JSONObject();
					try {
						json.put("status", -99997);
						json.put("message", "Json Message Error.");
					} catch (JSONException e1) {
						e.printStackTrace();
					}
					sendCallback(SocialMediaListnerType.SENDLINKMESSAGE, false, -99997, -99997, json);
					return;
				}
				while (iterator.hasNext()) {
					String key = iterator.next().toString();
					String value = msgJson.optString(key);
					LogI("key : " + key + ", value : " + value);
					mParams.put(key, value);
				}
			} else {
				// Only an empty or null msg reaches this branch, so the message parameter is empty
				// or null.
				mParams.put("message", msg);
			}

			// Put after the JSON keys, so this replaces any executeurl key from msg, as image
			// does.
			mParams.put("executeurl", strExecUrl);
			if (bitmap != null) {
				mParams.put("image", bitmap);
			}

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					KakaoResponseHandler response = new KakaoResponseHandler(activity) {
						@Override
						protected void onError(int httpStatus, int kakaoStatus,
								JSONObject result) {
							sendCallback(SocialMediaListnerType.SENDLINKMESSAGE, false, httpStatus, kakaoStatus, result);
						}

						@Override
						protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
							sendCallback(SocialMediaListnerType.SENDLINKMESSAGE, true, httpStatus, kakaoStatus, result);
						}

					};

					// With an image the link message call is used; without one the invite link
					// call is used, both with the same parameters.
					if (bitmap != null) {
						LogI("request sendLinkMessage");
						kakao.sendLinkMessage(activity, response, user_id, content_id, mParams);
					} else {
						LogI("request sendInviteLinkMessage");
						kakao.sendInviteLinkMessage(activity, response, user_id, content_id, mParams);
					}
				}

			});
			break;
		default:
			break;
		}
	}

	/**
	 * On a successful friends response a background thread downloads every non-empty profile image
	 * URL from both friend arrays into imgMap and then saves the map; a failed response only
	 * releases isFastLoadingLOCK.
	 */
	private void setFriendsMapFromJson(boolean isSuccess, final JSONObject friendsJson) {
		LogI("setFriendsMapFromJson");
		if (isSuccess) {
			isFastLoadingLOCK = true;
			new Thread() {
				public void run() {
					try {
						JSONArray appFriendsJson = friendsJson.optJSONArray("app_friends_info");
						JSONArray friendsJson_ = friendsJson.optJSONArray("friends_info");
						final int allFriendsCount = friendsJson.getInt("friends_count");
						int appFriendsCount = appFriendsJson.length();
						int friendsCount = friendsJson_.length();
						LogI("allFiendsCount : " + allFriendsCount + ", appFriendsCount : " + appFriendsCount + ", friendsCount : " + friendsCount);

						String profile_image_url;
						for (int i=0;i<appFriendsCount;++i){
							profile_image_url = appFriendsJson.optJSONObject(i).optString("profile_image_url");
							if (!TextUtils.isEmpty(profile_image_url)){
								byte[] imgData = getByteFromUrl(profile_image_url);
								if (imgData != null) imgMap.put(profile_image_url, imgData);
							}
						}
						for (int i=0;i<friendsCount;++i){
							profile_image_url = friendsJson_.optJSONObject(i).optString("profile_image_url");
							if (!TextUtils.isEmpty(profile_image_url)){
								byte[] imgData = getByteFromUrl(profile_image_url);
								if (imgData != null) imgMap.put(profile_image_url, imgData);
							}
						}
						// Saved once after all downloads rather than once per image.
						savingFriendsData();
					} catch (Exception e) {
						e.printStackTrace();
						isFastLoadingLOCK = false;
					}
				};
			}.start();

		} else {
			isFastLoadingLOCK = false;
		}
	}

	public static void setPostCallback(SocialMediaCallback.PostCallback postCallback) {
		KakaoManager.postCallback = postCallback;
	}

	/**
	 * Loads the encrypted tokens from PropertyUtil, decrypts each with the ANDROID_ID key and
	 * hands them to the SDK; an empty stored value is passed as null. The Kakao instance must
	 * already exist.
	 */
	private void setToken() {
		propertyUtil = PropertyUtil.getInstance(activity);
		propertyUtil.loadProperty();
		final String accessToken_encrypt = propertyUtil.getProperty("accessToken");
		final String refreshToken_encrypt = propertyUtil.getProperty("refreshToken");
		LogI("Encrypt accessToken : " + (TextUtils.isEmpty(accessToken_encrypt) ? null : accessToken_encrypt));
		LogI("Encrypt refreshToken : " + (TextUtils.isEmpty(accessToken_encrypt) ? null : refreshToken_encrypt));
		kakao.setTokens(TextUtils.isEmpty(accessToken_encrypt) ? null : Crypt.byt2str(Crypt.Decrypt(Crypt.hexToByteArray(accessToken_encrypt), android.provider.Settings.Secure
				.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID).getBytes())),
				TextUtils.isEmpty(refreshToken_encrypt) ? null : Crypt.byt2str(Crypt.Decrypt(Crypt.hexToByteArray(refreshToken_encrypt), android.provider.Settings.Secure
						.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID).getBytes())));
	}

	/**
	 * Kept for the interface; returns false.
	 */
	@Deprecated
	@Override
	protected boolean canGiveItem() {
		LogI("canGiveItem");
		return false;
	}

	@Deprecated
	@Override
	protected void checkBanner() {
		LogI("checkBanner");
	}

	@Deprecated
	@Override
	protected boolean clickBanner(String adPostId) {
		LogI("clickBanner");
		return false;
	}

	@Override
	protected void destroy() {
		LogI("destroy");
	}

	/**
	 * Requests the full friend list; the reply goes through sendCallback as FRIENDS, which builds
	 * the user array and clears friendsThreadLOCK.
	 */
	@Override
	protected void friends() {
		LogI("kakaoFriends");

		if (true == friendsThreadLOCK) {
			LogI("kakaoFriends is running");
			return;
		} else if (kakao == null) {
			LogI("kakao is null");
			return;
		}
		// Set before posting so a repeated call is dropped until sendCallback clears it.
		friendsThreadLOCK = true;

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				kakao.friends(new KakaoResponseHandler(activity) {
					@Override
					protected void onError(int httpStatus, int kakaoStatus,
							JSONObject kakaoMessage) {
						sendCallback(SocialMediaListnerType.FRIENDS, false, httpStatus, kakaoStatus, kakaoMessage);
					}

					@Override
					protected void onComplete(int httpStatus, int kakaoStatus,
							JSONObject kakaoMessage) {
						sendCallback(SocialMediaListnerType.FRIENDS, true, httpStatus, kakaoStatus, kakaoMessage);
					}
				});
			}
		});
	}

	/**
	 * Decrypts the stored access token on each call rather than caching it, and returns null when
	 * none is stored. The encrypted hex form is logged, the plain token is masked.
	 */
	@Override
	protected String getAccessToken() {
		LogI("getAccessToken");
		propertyUtil = PropertyUtil.getInstance(activity);
		propertyUtil.loadProperty();
		final String accessToken_encrypt = propertyUtil.getProperty("accessToken");
		LogI("Encrypt_accessToken : " + accessToken_encrypt);
		LogI("Decrypt_accessToken : " + (TextUtils.isEmpty(accessToken_encrypt) ? null : "****"));
		final String accessToken = TextUtils.isEmpty(accessToken_encrypt) ? null : Crypt.byt2str(Crypt.Decrypt(Crypt.hexToByteArray(accessToken_encrypt), android.provider.Settings.Secure
				.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID).getBytes()));
		return accessToken;
	}

	@Override
	protected void getUserImgFromUrl(final int imgType, final String user_id, final String url, final int scalingType, final ImageFromUrlListner dp, final int width,
			final int height) {
		LogI("getUserImgFromUrl");
		LogI("imgType : " + imgType);
		LogI("url : " + url);
		LogI("width : " + width);
		LogI("height : " + height);

		// The cache lookup happens on the caller's thread; on a miss the download runs on a new
		// thread.
		final byte[] imgData = imgMap.get(url);

		new Thread() {
			public void run() {
				if (imgData != null) {
					resultPostImageFromUrl(imgType, user_id, imgData, scalingType, dp, width, height);
				} else {
					LogI("imgData is null");
					try {
						byte[] getImgData = getByteFromUrl(url);
						// The listener gets the result even when the download returns null; only a
						// non-null image is cached and the whole map re-saved.
						resultPostImageFromUrl(imgType, user_id, getImgData, scalingType, dp, width, height);
						if (getImgData != null) {
							imgMap.put(url, getImgData);
							savingFriendsData();
						}
					} catch (Exception e) {
						e.printStackTrace();
						resultPostImageFromUrl(imgType, user_id, null, scalingType, dp, width, height);
					}
				}
			};
		}.start();
	}

	@Override
	protected void guestLogin() {
	}

	/**
	 * Stores the credentials, builds the shared Kakao instance and restores saved tokens; returns
	 * true and loads the image cache only when the SDK then reports tokens.
	 */
	@Override
	protected boolean initialize(String clientID, String secretKey, String Url) {
		LogI("kakaoInitialize");
		clientId = clientID;
		clientSecret = secretKey;
		redirectUrl = Url;

		if (TextUtils.isEmpty(Url)) {
			Url = "kakao" + clientID + "://exec";
		}

		LogI("ClientID : " + clientID + ", SecretKey : " + (TextUtils.isEmpty(secretKey) ? secretKey : "****") + ", Url : " + Url);
		createKakao(activity, clientID, secretKey, Url);
		setToken();
		if (kakao.hasTokens()) {
			loadingFriendsData();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fetches the signed-in user's profile; the reply is parsed into a User in sendCallback.
	 */
	@Override
	protected void localUser() {
		LogI("kakaoLocalUser");
		if (kakao == null) {
			LogI("kakao is null");
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				kakao.localUser(new KakaoResponseHandler(activity) {
					@Override
					protected void onError(int httpStatus, int kakaoStatus,
							JSONObject result) {
						sendCallback(SocialMediaListnerType.LOCALUSER, false, httpStatus, kakaoStatus, result);
					}

					@Override
					protected void onComplete(int httpStatus, int kakaoStatus,
							JSONObject result) {
						sendCallback(SocialMediaListnerType.LOCALUSER, true, httpStatus, kakaoStatus, result);
					}
				});
			}
		});
	}

	/**
	 * With stored tokens the login is confirmed through a localUser request; otherwise the SDK
	 * login flow starts. Both report through mRegisterListener as LOGIN.
	 */
	@Override
	protected void login() {
		LogI("kakaoLogin");
		// Set first so onActivityResult forwards the login activity's result to the SDK.
		isRequestLoging = true;

		// Rebuilds the instance from the values initialize saved, if it is still missing.
		if (kakao == null) {
			LogI("kakao is null");
			createKakao(activity, clientId, clientSecret, redirectUrl);
			setToken();
		}

		if (kakao.hasTokens()) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					kakao.localUser(mRegisterListener);
				}
			});
		} else {
			LogI("call Login");
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					kakao.login(activity, mRegisterListener);
				}
			});
		}
	}

	/**
	 * Local credentials are cleared before the request, so the user is signed out locally even
	 * when the SDK call fails; on failure the SDK tokens are reset as well.
	 */
	@Override
	protected void logout() {
		LogI("kakaoLogout");
		clearRegistration();
		if (kakao == null) {
			LogI("kakao is null");
			return;
		}

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				kakao.logout(new KakaoResponseHandler(activity) {
					@Override
					protected void onError(int httpStatus, int kakaoStatus,
							JSONObject result) {
						kakao.setTokens(null, null);
						sendCallback(SocialMediaListnerType.LOGOUT, false, httpStatus, kakaoStatus, result);
					}

					@Override
					protected void onComplete(int httpStatus, int kakaoStatus,
							JSONObject result) {
						sendCallback(SocialMediaListnerType.LOGOUT, true, httpStatus, kakaoStatus, result);
					}
				});
			}
		});
	}

	@Override
	protected void oldUser() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogI("onActivityResult");
		// Forwarded only while a login is pending, so results for other requests are ignored here.
		if (kakao != null && isRequestLoging) {
			kakao.onActivityResult(requestCode, resultCode, data, activity, mRegisterListener);
		}
	}

	@Override
	protected void onActivityResumed() {
		LogI("onActivityResumed");
		if (kakao != null) {
			kakao.hasTokens();
		}
		// The post outcome is picked up when the activity resumes: a postCallback set meanwhile
		// supplies the result, otherwise the post is reported as canceled with -99999.
		if (isPosting) {
			if (postCallback != null) {
				sendCallback(SocialMediaListnerType.POSTSTORY, postCallback.getIsSuccess(), postCallback.getHttpStatus(), postCallback.getKakaoStatus(),
						postCallback.getResult());
			} else {
				JSONObject json = new JSONObject();
				try {
					json.put("status", -99999);
					json.put("message", "User Canceled.");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendCallback(SocialMediaListnerType.POSTSTORY, false, -99999, -99999, json);
			}
			// Both are reset so the next resume does not report the same post again.
			isPosting = false;
			postCallback = null;
		}
	}

	/**
	 * Posting needs an image: raw bytes are converted first and postBitmap is the fallback; with
	 * neither, POSTSTORY fails with -99998 and no activity starts.
	 */
	@Override
	protected void postStory(final Bitmap postBitmap, byte[] BytesPostImg, final int width, final int height, String message) {
		LogI("kakaoPostStory");
		// Stored on the inherited postMsg field before the image check.
		postMsg = convertUTF8(message);
		LogI("postMsg : " + postMsg);
		final Bitmap bitmapPostImg;

		if (BytesPostImg != null) {
			bitmapPostImg = byteArrayToBitmap(BytesPostImg, width, height);
		} else {
			bitmapPostImg = postBitmap;
		}

		if (postBitmap == null) {
			LogI("bitmapPostImg is null. now, bytePostImg process");
		}

		if (bitmapPostImg == null) {
			LogI("postBitmap is null");
			JSONObject json = new JSONObject();
			try {
				json.put("status", -99998);
				json.put("message", "Image is nothing.");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sendCallback(SocialMediaListnerType.POSTSTORY, false, -99998, -99998, json);
			return;
		}
		isPosting = true;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				kakao.startPostStoryActivity(new KakaoResponseHandler(activity) {
					@Override
					protected void onError(int httpStatus, int kakaoStatus,
							JSONObject result) {
						// An SDK error is reported at once and clears isPosting so the next resume
						// stays silent.
						isPosting = false;
						postCallback = null;
						sendCallback(SocialMediaListnerType.POSTSTORY, false, httpStatus, kakaoStatus, result);
					}

					@Override
					protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
						// Completion reports nothing yet; the result is delivered by
						// onActivityResumed once isPosting is seen.
						isPosting = true;
					}
				}, activity, ThirdPartyPostStoryActivity.class, bitmapPostImg);
			}
		});
	}

	@Override
	protected void sendLinkMessage(String user_id, String msg, Bitmap postBitmap, byte[] postByteImg, int imageSourceByteLength, int width, int height, String content_id,
			String execUrl) {
		LogI("kakaoSendLinkMessage");
		sendMessages(SendMessageType.SENDLINKMESSAGE, user_id, msg, postBitmap, postByteImg, imageSourceByteLength, width, height, content_id, execUrl);
	}

	@Override
	protected void sendMessage(String user_id, String msg, String url) {
		LogI("kakaoSendMessage");
		// Plain messages carry no image, so the image arguments are null or zero.
		sendMessages(SendMessageType.SENDMESSAGE, user_id, msg, null, null, 0, 0, 0, null, url);
	}

	@Deprecated
	@Override
	protected void sendPaymentInfo(String productId, float price, String currency) {
		LogI("sendPaymentInfo");
	}

	@Override
	protected void uninitialize() {
		LogI("uninitialize");
	}

	/**
	 * Like logout, local credentials are cleared first; the SDK tokens are also reset if the
	 * unregister request fails.
	 */
	@Override
	protected void unregister() {
		LogI("kakaoUnregister");
		clearRegistration();
		if (kakao == null) {
			LogI("kakao is null");
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				kakao.unregister(new KakaoResponseHandler(activity) {
					@Override
					protected void onError(int httpStatus, int kakaoStatus,
							JSONObject result) {
						kakao.setTokens(null, null);
						sendCallback(SocialMediaListnerType.UNREGISTER, false, httpStatus, kakaoStatus, result);

					}

					@Override
					protected void onComplete(int httpStatus, int kakaoStatus,
							JSONObject result) {
						sendCallback(SocialMediaListnerType.UNREGISTER, true, httpStatus, kakaoStatus, result);
					}
				});
			}
		});
	}
}
