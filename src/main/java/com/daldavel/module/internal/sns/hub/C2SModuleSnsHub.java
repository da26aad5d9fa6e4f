/*
 * Implements the hub variant of the social module. Each entry point (login, logout, friends,
 * users, messages, posts, save data, dialogs, init) does one of two things: it starts a Peppermint
 * request whose JSON reply is routed by its type field through FnHubCallbackWithJSON,
 * FnHubSocialCallback or FnHubDialogCallback, or it sends a login-center request through
 * C2SModuleNetwork on a new thread. Login state lives in three pairs of private activity
 * preferences: the hub uid and token, the authorized vid and session key, and the guest vid and
 * session key. The inherited uid2vid and vid2uid maps translate hub uids to login-center vids, and
 * every write to them holds the lock on vid2uid. Results reach callers through
 * C2SModuleCompletionHandlerList.Run, often from a worker thread, and new session tokens also go
 * to the delegate on the UI thread.
 */
package com.daldavel.module.internal.sns.hub;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.daldavel.appinfo.AppInfo;
import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleEngagement;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleLoginUserInfo;
import com.daldavel.module.C2SModuleNetwork;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.activeuser.ActiveUserData;
import com.daldavel.module.manager.ModuleEngagement;
import com.daldavel.peppermint.Peppermint;
import com.daldavel.peppermint.PeppermintCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C2SModuleSnsHub extends C2SModuleSns {

	/**
	 * Peppermint client created once in the constructor. Every hub request, auth, guest bind,
	 * logout, social request and dialog in this class goes through this one instance.
	 */
	private Peppermint libPeppermint = null ;

	/**
	 * Set by LoginInternal when a login starts. While it is true, another LoginInternal call
	 * returns OperationPending. The guest, hub and select login flows set it back to false on
	 * their success and error paths, before calling the handler, so the handler may start a new
	 * login at once.
	 */
	private boolean progressLogin = false;
	/**
	 * Set by ShowInternal while a Peppermint dialog is open. It is cleared by FnHubDialogCallback
	 * when the dialog closes, or right away if showDialog fails, so only one dialog is shown at a
	 * time.
	 */
	private boolean progressShow = false;

	// sp key
	private static final String LAST_AUTH_SESSION_TOKEN = "awdaskjfllasjfafs";
	/**
	 * Key for the login-center vid of an authorized account. It is written together with the auth
	 * session key above only when a TryAuthLogin or UpdateUser request succeeds, and it is removed
	 * by guest login, logout and some login errors.
	 */
	private static final String LAST_AUTH_VID = "awdaskfjdsalkkl";
	/**
	 * Key for the hub uid. It is written by the guest/create, auth and guest/bind replies, and
	 * TryAuthLogin and the select login read it as the hub side of the account.
	 */
	private static final String LAST_HUB_UID = "awdaskjjksasfsiojlf";
	/**
	 * Key for the hub session token. Only the auth reply writes it, and TryAuthLogin cannot
	 * proceed without it.
	 */
	private static final String LAST_HUB_SESSION_TOKEN = "awdaskjflsdfjkjvcc";
	/**
	 * Key for the guest session key. It is written by a successful guest login and removed once an
	 * authorized pair replaces it, or on guest errno 10.
	 */
	private static final String LAST_GUEST_SESSION_TOKEN = "adjsdaflkefjlsdf";
	/**
	 * Key for the guest vid. When no authorized pair is saved, this vid and the guest session key
	 * are the fallback sent to login-center requests.
	 */
	private static final String LAST_GUEST_VID = "adjlkefjlsdf";
	
	/**
	 * Reads the activity from the inherited weak reference, so the module's activity must already
	 * be set when this object is built. The Peppermint client is created from it here and reused
	 * for the module's lifetime.
	 */
	public C2SModuleSnsHub() {
		super();
		
		this.libPeppermint = new Peppermint(weakActivity.get());
	}

	/**
	 * Carries the original post argument and its completion handler through the image upload
	 * request. The upload/image_with_json reply uses them to continue the same post with the
	 * uploaded image URL.
	 */
	private class C2SModuleSnsImageUploadParameter {
		public Object				arg;
		public Object				completionHandler;
	}
	
	/**
	 * Renames hub user fields to the module's keys: uid stays uid, id becomes nickName, name
	 * becomes alias and picture becomes profileImageURL. Country and comment are always put, even
	 * when absent. Birthday, fbid, email and gender are put only when present, as birthDay,
	 * facebookId, e-mail and gender. The result is assigned to a HashMap variable elsewhere, so
	 * C2SModuleArgument is a HashMap subtype.
	 */
	private C2SModuleArgument ConvertUserInfoToDictionary(C2SModuleArgument user) {
		C2SModuleArgument arg = new C2SModuleArgument();
		arg.put("uid", user.getObject("uid"));
		arg.put("nickName", user.getObject("id"));
		arg.put("alias", user.getObject("name"));
		arg.put("profileImageURL", user.getObject("picture"));
		arg.put("country", user.getObject("country"));
		arg.put("comment", user.getObject("comment"));

		String birthday = user.getString("birthday");
		if (birthday != null) {
			arg.put("birthDay", birthday);
		}

		String facebookId = user.getString("fbid");
		if (facebookId != null) {
			arg.put("facebookId", facebookId);
		}

		String email = user.getString("email");
		if (email != null) {
			arg.put("e-mail", email);
		}

		String gender = user.getString("gender");
		if (gender != null) {
			arg.put("gender", gender);
		}

		return arg;
	}

	/**
	 * Routes every Peppermint reply by its type string. The object argument is whatever the
	 * request passed along: usually the completion handler, but an image-upload parameter for
	 * upload/image_with_json and an init handler for device/registered. A nonzero error_code
	 * becomes a FailOperation error, which each branch forwards instead of reading the payload.
	 * Several branches start the next request with this method as its callback, so one login can
	 * pass through here several times, for example guest/acquire_uid, then guest/bind, then auth.
	 */
	private void FnHubCallbackWithJSON(JSONObject jsonObject, Object object) {
		C2SModuleArgument response = null;
		C2SModuleError error = null;

		Log.e("hub log", jsonObject.optString("type"));
		
		try {
			response = new C2SModuleArgument(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
			error = new C2SModuleError("JSONException", C2SModuleError.Code.InvalidJsonFormat);
		}

		String type = response.getString("type");

		// Example: error_code 401 produces the message hub error(401). Some branches still return
		// empty result lists together with this error.
		int error_code = response.getInteger("error_code");
		if (error_code != 0) {
			error = new C2SModuleError("hub error("+ error_code + ")", C2SModuleError.Code.FailOperation);

		}

		// Guest creation reply. It saves the new guest uid under the hub uid key and at once
		// requests guest/auth with the same handler, whose reply comes back here under the
		// guest/auth type.
		if ("guest/create".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) object;

			if (error != null)
			{
	    		// The login flag is cleared before the handler runs, so the handler is free to
	    		// start another login.
	    		progressLogin = false;
				C2SModuleArgument arg = new C2SModuleArgument();
				arg.put("type", "guest");
				C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
			} else {
				String guestUid = response.getString("guest_uid");

				// commit writes synchronously, so the guest uid is already saved when the
				// guest/auth branch reads it back as the vid it reports.
				final SharedPreferences.Editor prefEditor = weakActivity.get().getPreferences(Context.MODE_PRIVATE).edit();
				prefEditor.putString(LAST_HUB_UID, guestUid);
				prefEditor.commit();

				// guest/auth request
				JSONObject data = new JSONObject();
				try {
					data.put("guest_uid", guestUid);
				} catch (JSONException e) {
					e.printStackTrace();
					
		    		progressLogin = false;
					C2SModuleArgument arg = new C2SModuleArgument();
					arg.put("type", "guest");
					error = new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
					C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
					return;
				}

				// The same handler object is passed into the next request, so the guest/auth
				// branch can cast it back.
				final Object callbackParam = object;

				int result = this.libPeppermint.asyncRequest("guest/auth", data, new PeppermintCallback() {
					@Override
					public void run(JSONObject jsonObject) {
						FnHubCallbackWithJSON(jsonObject, callbackParam);
					}
				});

				// A negative return is treated as a request that did not start: the login flag is
				// cleared and the handler gets the error now.
				if (result < 0)
				{
		    		progressLogin = false;
    					
					C2SModuleArgument arg = new C2SModuleArgument();
					arg.put("type", "guest");
					error = new C2SModuleError("fail guest auth", C2SModuleError.Code.FailOperation);
					C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
				}
			}
		} else if ("guest/auth".equals(type)) {
			// Ends the guest flow. The result has type guest and, as vid, the uid saved under the
			// hub uid key by guest/create or guest/bind. If is_auth is false, the same vid is
			// still returned, but with an Unknown error.
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) object;

    		progressLogin = false;

			if (error != null)
			{
				C2SModuleArgument arg = new C2SModuleArgument();
				arg.put("type", "guest");
				C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
			}
			else
			{
				boolean isAuth = response.getBoolean("is_auth");
				if(isAuth == false)
				{
					error = new C2SModuleError("is auth:false", C2SModuleError.Code.Unknown);
				}
				final SharedPreferences prefs = weakActivity.get().getPreferences(Context.MODE_PRIVATE);
				String vid = prefs.getString(LAST_HUB_UID, null);
				C2SModuleArgument arg = new C2SModuleArgument();
				arg.put("type", "guest");
				arg.put("vid", vid);
				C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
			}
		} else if ("auth".equals(type)) {
			// Reply to Peppermint auth, started by TryHubLogin or after guest/bind. On error, the
			// hub and auth keys are all removed so nothing stale is sent later. On success, the
			// hub session key and uid are saved and TryAuthLogin continues with the login-center
			// login. retryHub is false there, so errno 103 fails instead of starting auth again.
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) object;

    		progressLogin = false;

			if (error != null) {
				final SharedPreferences.Editor prefEditor = weakActivity.get().getPreferences(Context.MODE_PRIVATE).edit();

				prefEditor.remove(LAST_HUB_SESSION_TOKEN);
				prefEditor.remove(LAST_HUB_UID);					

				prefEditor.remove(LAST_AUTH_SESSION_TOKEN);
				prefEditor.remove(LAST_AUTH_VID);
				
				prefEditor.commit();
				
				C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
			} else {
				String session_key = response.getString("sessionkey");
				String uid = response.getString("uid");
				
				final SharedPreferences.Editor prefEditor = weakActivity.get().getPreferences(Context.MODE_PRIVATE).edit();

				prefEditor.putString(LAST_HUB_SESSION_TOKEN, session_key);
				prefEditor.putString(LAST_HUB_UID, uid);

				prefEditor.commit();

				TryAuthLogin(completionHandler, false);
			}
		} else if ("user/me/notifications".equals(type)) {
			// First half of UserInternal when no vid is given. It stores the three unread counts
			// in inherited fields, then requests user/me with the same handler so the user/me
			// branch can attach them. This branch must stay before the startsWith("user/") test
			// below, which would otherwise take this type too.
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) object;

			if (error != null) {
				C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
			} else {
				newMessageCount = response.getInteger("new_messages");
				newFriendCount = response.getInteger("new_friend_count");
				newRequestCount = response.getInteger("new_friend_request");
			
				final Object callbackParam = object;

				int result = this.libPeppermint.asyncRequest("user/me", null, new PeppermintCallback() {
						@Override
						public void run(JSONObject jsonObject) {
							FnHubCallbackWithJSON(jsonObject, callbackParam);
						}
					});

				if (result < 0) {
				
					error = new C2SModuleError("user error(" + result + ")", C2SModuleError.Code.FailOperation);
					C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
				}				
			}
		} else if ("user/me".equals(type) || "users".equals(type) || "user".equals(type) || type.startsWith("user/")) {
			// Handles user/me, users, user and any other user/<uid> reply. A users reply carries
			// user_list, and each entry gets the vid mapped from its uid. A single-user reply is
			// itself the user object.
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) object;

			if (error != null) {
				C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
			} else {
				C2SModuleArgument arg = null;
				C2SModuleArgument tempArg = null;

				Object[] user_list = (Object[]) response.getObject("user_list");

				arg = new C2SModuleArgument();
				C2SModuleArgument newArg;
				HashMap userArg;

				// Both maps are read under the vid2uid lock that every writer holds, so a friends
				// or user lookup running on a worker thread cannot change them mid-read.
				synchronized (this.vid2uid)
				{
					if (user_list != null) {
	
						int newArgIndex = 0;
	
						Object[] argList = new Object[user_list.length];
						for (Object tempObject : user_list) {
							tempArg = (C2SModuleArgument) tempObject;
						
							newArg = this.ConvertUserInfoToDictionary(tempArg);
	
							String mappedVid = this.uid2vid.get(newArg.get("uid"));
							// An entry whose uid has no known vid is skipped, but the index still
							// advances. The array keeps the reply's length and order, with null in
							// the skipped slots. Example: three users where only the second is
							// mapped gives [null, user2, null].
							if (TextUtils.isEmpty(mappedVid)) {
								newArgIndex++;
								continue;
							}
		
							newArg.put("vid", mappedVid);
							argList[newArgIndex++] = newArg;
						}

						arg.put("list", argList);
					} else {
						// A single user is wrapped in a one-element list, so callers always read
						// list. For user/me, the counts saved by the notifications branch are
						// added. The vid may be null if the uid was never mapped.
						Object[] argList = new Object[1];
	
						userArg = this.ConvertUserInfoToDictionary(response);
						if ("user/me".equals(type)) {
							userArg.put("newMessageCount", newMessageCount);
							userArg.put("newFriendCount", newFriendCount);
							userArg.put("newRequestCount", newRequestCount);
						}
	
						String mappedVid = this.uid2vid.get(userArg.get("uid"));
						userArg.put("vid", mappedVid);
						
						argList[0] = userArg;
	
						arg.put("list", argList);
					}
				}

				C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
			}
		} else if ("friends".equals(type) || "friends/other".equals(type) || "friends/game".equals(type)) {
			// Friend list reply. The friends' hub uids are sent to the login center's GetVid
			// request on a new thread. The returned vids are paired with the uids by position,
			// stored in both maps, and the friends are split into game and other lists.
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) object;

			if (error == null)
			{
				JSONArray uid_list = new JSONArray();
				
				Object[] friend_list = (Object []) response.getObject("friend_list");
				for (Object friend_object : friend_list) {
					C2SModuleArgument friend = (C2SModuleArgument) friend_object;
					String uid = friend.getString("uid");
					uid_list.put(uid);
				}

				final JSONArray finalUidList = uid_list;
				final Object[] finalFriendList = friend_list;
				final String finalType = type;
				final C2SModuleArgument finalResponse = response;

				JSONObject sendData = new JSONObject();

				// Sends the authorized vid and session key when both are saved, otherwise the
				// guest pair. TryAuthLogout, UserInternal and MessageInternal use the same
				// fallback.
				final SharedPreferences prefs = C2SModule.weakActivity.get().getPreferences(Context.MODE_PRIVATE);
				String savedVid = prefs.getString(LAST_AUTH_VID, null);
				String savedSessionToken = prefs.getString(LAST_AUTH_SESSION_TOKEN, null);
				if (TextUtils.isEmpty(savedVid) || TextUtils.isEmpty(savedSessionToken))
				{
					savedVid = prefs.getString(LAST_GUEST_VID, null);
					savedSessionToken = prefs.getString(LAST_GUEST_SESSION_TOKEN, null);
				}

				try {
					// set profile information   	
					sendData.put("appid", AppInfo.getInstance().getSocialAppId("DaldaVelHub"));
					sendData.put("gameid", AppInfo.getInstance().getGameId());
					sendData.put("did",	ActiveUser.getDID());
					sendData.put("vid", savedVid);
					sendData.put("sessionkey", savedSessionToken);
					sendData.put("platform", "hub");
					sendData.put("uid_list", finalUidList);
				} catch (JSONException e) {
					e.printStackTrace();
					
					error = new C2SModuleError("logincenter friends error(friends sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
					C2SModuleCompletionHandlerList.Run(completionHandler, finalResponse, error);
					return;
				}

				// The login-center request runs on a new thread, so the handler is called from
				// that thread, not the UI thread.
				new Thread(new Runnable() {
					public void run() {
						C2SModuleNetwork.ResponseGetvidData responseGetvidData = (C2SModuleNetwork.ResponseGetvidData)C2SModuleNetwork.processNetworkTask(C2SModule.weakActivity.get(), C2SModuleNetwork.RequestNetworkCmd.LoginCenter_GetVid, sendData);

						if (responseGetvidData == null) {
							C2SModuleError error = new C2SModuleError("logincenter UpdateUser error(response nothing)", C2SModuleError.Code.FailOperation);
							C2SModuleCompletionHandlerList.Run(completionHandler, null, error);

						} else {
							switch (responseGetvidData.errno) {
							case 0:
								{
									// all is true only for plain friends, and it turns on both
									// lists. Example: friends/other gives other=true and
									// game=false, so only the other key is returned.
									boolean all = "friends".equals(finalType);
									boolean other = all ? true : "friends/other".equals(finalType);
									boolean game = all ? true : "friends/game".equals(finalType);

									LinkedList<Object> gameFriends = new LinkedList<Object>();
									LinkedList<Object> otherFriends = new LinkedList<Object>();

									JSONArray vid_list = responseGetvidData.vid_list;

									// vids are matched to uids by index, so a reply of any other
									// length cannot be paired. The call then fails with Unknown
									// and passes the original friend reply as its argument.
									if (finalUidList.length() != vid_list.length()){
										C2SModuleError error = new C2SModuleError("logincenter friends error(unknown error)", C2SModuleError.Code.Unknown);
										C2SModuleCompletionHandlerList.Run(completionHandler, finalResponse, error);
										return;
									}

									synchronized (vid2uid)
									{
										for (int i=0;i< finalUidList.length();i++){
											// optString falls back to "0" for a missing entry, so
											// a short or sparse array still produces a map entry.
											final String uid = finalUidList.optString(i, "0");
											final String vid = vid_list.optString(i, "0");

											uid2vid.put(uid, vid);
											vid2uid.put(vid, uid);
										}
	
										for (int i=0;i< finalFriendList.length;i++){
											C2SModuleArgument tempArg = (C2SModuleArgument)finalFriendList[i];

											String uid = tempArg.getString("uid");
											String vid = uid2vid.get(uid);
											// A friend whose uid has no vid is kept with vid "0"
											// rather than dropped.
											if(TextUtils.isEmpty(vid))
												vid = "0";

											String nickName = tempArg.getString("id");
											String alias = tempArg.getString("name");
											String facebookId = tempArg.getString("fbid");
											String profileImageUrl = tempArg.getString("picture");
											String country = tempArg.getString("country");

											// An explicit game_friend flag decides the list.
											// Without the flag, a friend goes to other whenever
											// other was requested, otherwise to game. Example: for
											// friends, an unflagged entry lands in other; for
											// friends/game, it lands in game. With friends/game,
											// an entry flagged false goes to otherFriends, which
											// is then not returned.
											Object game_friend = tempArg.getObject("game_friend");
											LinkedList<Object> targetList = null;
											if (game_friend != null) {
												targetList = ((Boolean) game_friend) ? gameFriends : otherFriends;
											} else if (other) {
												targetList = otherFriends;
											} else if (game) {
												targetList = gameFriends;
											}
											
											C2SModuleArgument arg = new C2SModuleArgument();
											arg.put("vid", vid);
											arg.put("uid", uid);
											arg.put("nickName", nickName);
											arg.put("alias", alias);
											arg.put("facebookId", facebookId);
											arg.put("profileImageURL", profileImageUrl);
											arg.put("country", country);
											arg.put("messageBlocked", false);

											targetList.add(arg);
										}
									}

									// Only the requested lists are put, each as an Object[] built
									// from its linked list.
									C2SModuleArgument arg = new C2SModuleArgument();
									if (game) {
										arg.put("game", gameFriends.toArray(new Object[gameFriends.size()]));
									}

									if (other) {
										arg.put("other", otherFriends.toArray(new Object[otherFriends.size()]));
									}

									C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
								}
								break;
							default:
								{
									C2SModuleError error = new C2SModuleError("logincenter friends getvid error("+ responseGetvidData.errno+")", C2SModuleError.Code.FailOperation);
									C2SModuleCompletionHandlerList.Run(completionHandler,null, error);
								}
								break;
							}
						}
					}
				}).start();
			}
			else
			{
				// On a hub error the caller still gets empty arrays under the keys its type would
				// fill, together with the error.
				C2SModuleArgument arg = new C2SModuleArgument();
				if ("friends".equals(type)) {
					arg.put("game", new Object[0]);
					arg.put("other", new Object[0]);
				} else if ("friends/other".equals(type)) {
					arg.put("other", new Object[0]);
				} else {
					arg.put("game", new Object[0]);
				}
				C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
			}
		} else if ("logout".equals(type)) {
			// Peppermint logout reply. The login-center logout and local cleanup follow in
			// TryAuthLogout, and this reply is the argument handed back to the handler.
			TryAuthLogout(response,(C2SModuleCompletionHandler) object);
		} else if ("guest/acquire_uid".equals(type)) {

			// Reply with a formal uid for the guest. The uid is kept in the inherited formalVid
			// field. After a one-second pause on a worker thread, the saved hub uid (the guest
			// uid) is bound to it with guestBind on the UI thread, and the bind reply returns here
			// as guest/bind. This branch tests error_code directly, so a conversion error alone
			// does not stop it.
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) object;
			final Object callbackParam = object;	
			if(error_code != 0)
			{
				this.progressLogin = false;
				C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
				return;
			}

			final String uid = response.getString("uid");
			this.formalVid = uid;

			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Library calls in this chain are made on the UI thread through runOnUiThread,
					// not on the sleeping worker thread.
					weakActivity.get().runOnUiThread(new Runnable() {
						public void run() {
							
        					final SharedPreferences prefs = C2SModule.weakActivity.get().getPreferences(Context.MODE_PRIVATE);
        					String guest_uid = prefs.getString(LAST_HUB_UID, null);
        					
				    		int result = libPeppermint.guestBind(guest_uid, uid, new PeppermintCallback() {
				    			@Override
				    			public void run(JSONObject jsonObject) {		
				    				FnHubCallbackWithJSON(jsonObject, callbackParam);
				    			}
				    		});
        					
				    		if (result < 0)
				    		{
				    			progressLogin = false;
				    			C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("guest bind error("+ result+")", C2SModuleError.Code.FailOperation));
				    		}

						}
					});
				}
			});
			thread.start();
		} else if ("guest/bind".equals(type)) {

			// Guest bind reply. It saves the uid from the reply under the hub uid key. After
			// another one-second pause, it calls Peppermint auth on the UI thread; that reply
			// continues in the auth branch and from there in TryAuthLogin. A reply without uid
			// ends the login with a vid is missing error.
			final C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) object;

			if(error != null)
			{
				progressLogin = false;
				C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
				return;
			}

			String vid = response.getString("uid");
			if(vid == null)
			{
				progressLogin = false;
				C2SModuleCompletionHandlerList.Run(completionHandler,null, new C2SModuleError("vid is missing", C2SModuleError.Code.FailOperation));
				return;
			}

			final SharedPreferences.Editor pe = weakActivity.get().getPreferences(Context.MODE_PRIVATE).edit();
			pe.putString(LAST_HUB_UID,vid);
			pe.commit();

			final Object callbackParam = object;
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					weakActivity.get().runOnUiThread(new Runnable() {
						public void run() {

				    		int result = libPeppermint.auth(new PeppermintCallback() {
				    			@Override
				    			public void run(JSONObject jsonObject) {		
				    				FnHubCallbackWithJSON(jsonObject, callbackParam);
				    			}
				    		});
				    		
				    		if (result < 0)
				    		{
				    			progressLogin = false;
				    			C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("auth error("+result+")", C2SModuleError.Code.FailOperation));
				    		}				

						}
					});
				}
			});
			thread.start();
		} else if ("message/write".equals(type)) {
			// Turns the comma-separated uid string of the reply into arrays. Every uid is kept,
			// but only uids with a known vid add a vid. Example: uid "11,12", where only 11 maps
			// to v1, gives uid [11, 12] and vid [v1].
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) object;

			if(error != null)
			{
				C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
				return;
			}

			Object vids = null;
			Object uids = response.getObject("uid");

			if (uids != null) {
				// StringTokenizer drops empty tokens, so "11,,12" yields two uids, and countTokens
				// sizes the array before any token is read.
				StringTokenizer tokens = new StringTokenizer((String)uids, ",");
				String[] realUids = new String[tokens.countTokens()];
	
				{
					int index = 0;
					
					ArrayList<String> vidList = new ArrayList<String>();
					
					while (tokens.hasMoreElements()) {
						String uid = tokens.nextToken();
						
						realUids[index++] = uid;
						
						String vid = uid2vid.get(uid);
						if (!TextUtils.isEmpty(vid)) {
							vidList.add(vid);
						}
					}

					// The vid array holds only the mapped vids, so it can be shorter than the uid
					// array and its positions need not match.
					String[] realVids = new String[vidList.size()];
					for (int i = 0; i < realVids.length; ++i) {
						realVids[i] = vidList.get(i);
					}
					vids = realVids;
				}

				C2SModuleArgument arg = new C2SModuleArgument();
				if (!(uids instanceof Object[])) {
					uids = new Object[] {uids};
				}

				arg.put("uid", realUids);
				arg.put("vid", vids);
	
				C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
			} else {
				C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("vid or uid is missing", C2SModuleError.Code.FailOperation));
			}
		} else if ("wall/write".equals(type) || "wall/write_by_user".equals(type)) {
			// Wall posts return no data; the handler gets only the error, or null on success.
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) object;

			C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
		} else if ("upload/image_with_json".equals(type)) {
			// The image is now hosted by the hub. The post argument is copied, its raw image entry
			// is replaced by the returned img_url under imageURL, and PostInternalNext sends the
			// actual post with the same handler.
			C2SModuleSnsImageUploadParameter param = (C2SModuleSnsImageUploadParameter) object;
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) param.completionHandler;

			if (error != null) {
				C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
			} else {
				String imageUrl = response.getString("img_url");

				C2SModuleArgument arg = new C2SModuleArgument((C2SModuleArgument) param.arg);
				arg.remove("image");
				arg.put("imageURL", imageUrl);

				this.PostInternalNext(arg, completionHandler);
			}
		} else if ("device/registered".equals(type)) {
			// Sets the shared social.isAuthorized from is_registered, or false on any error, then
			// passes only the error to the init handler.
			if (error != null) {
				
		        C2SModuleSns.social.isAuthorized = false;
			} else {
		        C2SModuleSns.social.isAuthorized  = response.getBoolean("is_registered");				
			}

			((C2SModuleSns.C2SModuleSnsInitCompletionHandler)object).onComplete(error);
		}else if ("savedata/upload".equals(type)) {
			C2SModuleCompletionHandlerList.Run((C2SModuleCompletionHandler)object, null, error);
		}else if ("savedata/download".equals(type)) {
			// If retry_required is true, the result is an OperationPending error named retry and
			// no data. Otherwise data and hash are returned, with missing values as empty strings.
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) object;
			if (error == null) {
				boolean retry_required = response.getBoolean("retry_required");
				if (retry_required == false) {
					String data = response.getString("data");
					String hash = response.getString("hash");
					if(data==null)data="";
					if(hash==null)hash="";

					C2SModuleArgument arg = new C2SModuleArgument();
					arg.putData("data", data);
					arg.putData("hash", hash);
					C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
					return;
				}
				error = new C2SModuleError("retry",C2SModuleError.Code.OperationPending);
			}

			C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
		}
	}

	/**
	 * Called when a Peppermint dialog closes. It clears progressShow so ShowInternal accepts the
	 * next dialog, and completes with neither data nor error, whatever the reply holds.
	 */
	private void FnHubDialogCallback(JSONObject jsonObject, Object object) {
		progressShow = false;
		
		C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) object;
		C2SModuleCompletionHandlerList.Run(completionHandler, null, null);
	}

	/**
	 * Routes replies of socialRequest calls by type and tags each result with the service it came
	 * from. error_code 3000 maps to CancelOperation; any other nonzero code maps to FailOperation.
	 * Both errors have the server's error_msg appended, e.g. hub error(3000), followed by that
	 * message.
	 */
	private void FnHubSocialCallback(JSONObject jsonObject, Object object) {
		C2SModuleArgument response = null;
		C2SModuleError error = null;

		Log.e("hub log", jsonObject.toString());
		
		try {
			response = new C2SModuleArgument(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
			error = new C2SModuleError("JSONException", C2SModuleError.Code.InvalidJsonFormat);
		}

		String service_type = response.getString("service");
		String type = response.getString("type");

		int error_code = response.getInteger("error_code");
		String error_msg = response.getString("error_msg");
		if (error_code != 0) {
			if(3000 == error_code){
				error = new C2SModuleError("hub error("+ error_code + "), " + error_msg, C2SModuleError.Code.CancelOperation);
			}else{
				error = new C2SModuleError("hub error("+ error_code + "), " + error_msg, C2SModuleError.Code.FailOperation);
			}
		}

		if ("social/request_invitation_list".equals(type)) {
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) object;

			if (error == null)
			{
				// Each service user becomes a friend entry: its uid is put under facebookId for
				// every service, its name as nickName, and country only when present. All entries
				// go under other, while game is an empty argument object rather than an array.
				Object[] users = (Object[]) response.getObject("users");

				LinkedList<Object> friends = new LinkedList<Object>();

				for (int i=0;i<users.length;i++){
					C2SModuleArgument user = (C2SModuleArgument)users[i];	

					C2SModuleArgument arg = new C2SModuleArgument();
					arg.put("facebookId", user.getString("uid"));
					arg.put("nickName", user.getString("name"));
					if (user.getString("country") != null)
					{
						arg.put("country", user.getString("country"));
					}
					arg.put("profileImageURL", user.getString("picture"));

					friends.add(arg);
				}

				C2SModuleArgument arg = new C2SModuleArgument();
				arg.put("game", new C2SModuleArgument());
				arg.put("other", friends.toArray(new Object[friends.size()]));
				arg.put("service", service_type);

				C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);

			}
			else
			{
				// fail to get facebook friend list.
				C2SModuleArgument arg = new C2SModuleArgument();
				// Even on failure, the caller receives service, other and game keys, the last two
				// as empty argument objects.
				arg.put("service", service_type);
				arg.put("other", new C2SModuleArgument());
				arg.put("game", new C2SModuleArgument());
				C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
			}
		} else if ("social/send_app_invitation".equals(type)) {
			
			C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler) object;

			if(error != null)
			{
				C2SModuleArgument arg = new C2SModuleArgument();
				arg.put("service", service_type);
				C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
				return;
			}

			
			// receivers starts as an empty array, and a failing cast is caught and printed, so the
			// result still carries service plus the receiver list or that empty array.
			Object[] receivers = new Object[0];
			try
			{
				receivers = (Object[]) response.getObject("receivers");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			// return
			C2SModuleArgument arg = new C2SModuleArgument();
			arg.put("service", service_type);
			arg.put("facebookId", receivers);
			C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
		}	
	}
	/**
	 * Sends a post whose image is already a URL. facebook and sinaweibo send name, description,
	 * picture and link; googleplus sends only text. All three go through socialRequest
	 * share_app_activity. Any other service, or none, writes to the hub wall through wall/write
	 * with text and an optional video_link and picture. A no-argument C2SModuleError is returned
	 * once the request has started; every entry point here uses that value for success.
	 */
	private C2SModuleError PostInternalNext(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		String message = arg.getString("message");
		
		String serviceType = arg.getString("service");
		if ("facebook".equals(serviceType) || "sinaweibo".equals(serviceType) || "googleplus".equals(serviceType)) {

			JSONObject param = new JSONObject();				

			try {
				if ("googleplus".equals(serviceType)) {
					// for Google Plus.
					param.put("text", message);
				} else {
					// for Facebook, SinaWeibo
					param.put("name", arg.getString("title"));
					param.put("description", message);
					param.put("picture", arg.getString("imageURL"));
					param.put("link", arg.getString("appLinkURL"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
			}

			final C2SModuleCompletionHandler finalCompletionHandler = completionHandler;
			int pepperResult = this.libPeppermint.socialRequest(serviceType, "social/share_app_activity", param, new PeppermintCallback() {
					@Override
					public void run(JSONObject jsonObject) {
						FnHubSocialCallback(jsonObject, finalCompletionHandler);
					}
				});

			if (pepperResult < 0)
			{
				return new C2SModuleError("post error(" + pepperResult + ")", C2SModuleError.Code.FailOperation);
			}
		} else {
			String videoLink = arg.getString("videoURL");
			String imageUrl = arg.getString("imageURL");

			JSONObject param = new JSONObject();
			try {
				param.put("text", message);
				// Keys whose values are missing are left out of the wall request instead of being
				// sent as null.
				if (videoLink != null) {
					param.put("video_link", videoLink);
				}
				if (imageUrl != null) {
					param.put("picture", imageUrl);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
			}
			
			final C2SModuleCompletionHandler finalCompletionHandler = completionHandler;
			int pepperResult = this.libPeppermint.asyncRequest("wall/write", param, new PeppermintCallback() {
					@Override
					public void run(JSONObject jsonObject) {
						FnHubCallbackWithJSON(jsonObject, finalCompletionHandler);
					}
				});

			if (pepperResult < 0) {
				return new C2SModuleError("post error(" + pepperResult + ")", C2SModuleError.Code.FailOperation);
			}
		}
		return new C2SModuleError();
	}

	/**
	 * Second login step: it exchanges the saved hub uid and token for a login-center vid and
	 * session key. Both hub values are required. It sends the authorized vid and key when a vid is
	 * saved, the guest pair otherwise, plus country and language, and runs LoginCenter_Login on a
	 * new thread. retryHub decides whether errno 103 restarts Peppermint auth through TryHubLogin.
	 * The return value only tells whether the request started; the outcome goes to the handler.
	 */
	private C2SModuleError TryAuthLogin(C2SModuleCompletionHandler completionHandler, boolean retryHub) {
		
		
		JSONObject sendData = new JSONObject();

		final SharedPreferences prefs = C2SModule.weakActivity.get().getPreferences(Context.MODE_PRIVATE);

		String lastHubSessionToken = prefs.getString(LAST_HUB_SESSION_TOKEN, null);
		String lastHubUID = prefs.getString(LAST_HUB_UID, null);
		// The hub values come from the auth branch, so this fails when Peppermint auth never
		// succeeded or its keys were removed.
		if (TextUtils.isEmpty(lastHubSessionToken) || TextUtils.isEmpty(lastHubUID))
		{
    		this.progressLogin = false;
			
			C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(hubSessionToken or hubUID is Empty)", C2SModuleError.Code.FailOperation);
			C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
			return error;
		}

		String appID = AppInfo.getInstance().getSocialAppId("DaldaVelHub");
		String gameID = AppInfo.getInstance().getGameId();				
		String deviceID = ActiveUser.getDID();

		String lastAuthVid = prefs.getString(LAST_AUTH_VID, null);
		String lastAuthSessionToken = prefs.getString(LAST_AUTH_SESSION_TOKEN, null);

		String lastGuestVid = prefs.getString(LAST_GUEST_VID, null);
		String lastGuestSessionToken = prefs.getString(LAST_GUEST_SESSION_TOKEN, null);

		try {
			// set profile information
			sendData.put("appid", appID);
			sendData.put("gameid", gameID);
			sendData.put("did",	deviceID);

			sendData.put("platform", "hub");
			sendData.put("uid", lastHubUID);
			sendData.put("token", lastHubSessionToken);
			
			// The choice depends on the vid alone: a saved authorized vid is sent even if its
			// session key was removed by an earlier errno 10.
			if(!TextUtils.isEmpty(lastAuthVid))
			{
				sendData.put("vid", lastAuthVid);
				sendData.put("sessionkey",lastAuthSessionToken);
			}
			else			
			{
				sendData.put("vid", lastGuestVid);
				sendData.put("sessionkey", lastGuestSessionToken);
			}
			
			// Settings profile
			sendData.put("country", ActiveUserData.get(ActiveUserData.DATA_INDEX.COUNTRY));
			sendData.put("language", ActiveUserData.get(ActiveUserData.DATA_INDEX.LANGUAGE));

		} catch (JSONException e) {
			e.printStackTrace();
    		this.progressLogin = false;
			
			C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(auth sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
			C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
			return error;
		}
		
		new Thread(new Runnable() {
			public void run() {

				C2SModuleNetwork.ResponseLoginData responseLoginData = (C2SModuleNetwork.ResponseLoginData)C2SModuleNetwork.processNetworkTask(C2SModule.weakActivity.get(), C2SModuleNetwork.RequestNetworkCmd.LoginCenter_Login, sendData);
				
				if (responseLoginData == null){
					progressLogin = false;

					C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(response nothing)", C2SModuleError.Code.FailOperation);
					C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
				}else{
					final SharedPreferences prefs = C2SModule.weakActivity.get().getPreferences(
							Context.MODE_PRIVATE);

					switch(responseLoginData.errno)
					{
					case 0:
						final String vid = responseLoginData.vid;
						// The session token field is set even when the key is empty, so
						// SessionInternal then returns that empty value instead of NeedLogin.
						sessionToken = responseLoginData.sessionkey;
	
						// An empty session key ends this call with a type select result instead of
						// a login. The server's url is kept in selectUrl for LoginInternal type
						// select. currentVid is the guest vid and usedVid is the vid the server
						// returned.
						if(TextUtils.isEmpty(responseLoginData.sessionkey)){
							selectUrl = responseLoginData.url;
							//select user
							progressLogin = false;
							
							C2SModuleArgument arg = new C2SModuleArgument();
							arg.put("type", "select");
							arg.put("currentVid", lastGuestVid);
							arg.put("usedVid", vid);
							C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);

						}else{
	
							// The guest vid is dropped from vid2uid and the new vid is mapped both
							// ways to the hub uid. Then the guest keys are replaced by the
							// authorized pair, which later requests send instead.
							synchronized (vid2uid)
							{
								vid2uid.remove(lastGuestVid);
								vid2uid.put(vid, lastHubUID);		
								uid2vid.put(lastHubUID, vid);
							}
	
							final SharedPreferences.Editor pe = prefs.edit();
							pe.remove(LAST_GUEST_VID);						
							pe.remove(LAST_GUEST_SESSION_TOKEN);						
	
							pe.putString(LAST_AUTH_VID, vid);
							pe.putString(LAST_AUTH_SESSION_TOKEN, sessionToken);
	
							pe.commit();
							
							progressLogin = false;
							
							
							// The delegate learns the new token on the UI thread, while the
							// handler below is called from this worker thread.
							weakActivity.get().runOnUiThread( new Runnable() {
		                    	  public void run() {
		  							C2SModuleArgument sessionArg = new C2SModuleArgument();
		  							sessionArg.put("sessionToken", sessionToken);
		  							delegate.C2SModuleResult(C2SModuleApi.SnsSession, sessionArg, null);
		                    	  }
		              		});
							
							C2SModuleArgument arg = new C2SModuleArgument();
							arg.put("vid", vid);
							arg.put("uid", lastHubUID);
							arg.put("sessionToken", sessionToken);
							// SetLoginUser receives the login-center key as the vid session key
							// and the hub token as the uid session key.
							SetLoginUser(vid, lastHubUID, sessionToken, lastHubSessionToken);
							C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
							
						}
						break;
					case 103: // clear the saved auth data, then retry the hub login if requested
						final SharedPreferences.Editor pe2 = prefs.edit();
						pe2.remove(LAST_HUB_SESSION_TOKEN);
						pe2.remove(LAST_HUB_UID);					
						pe2.remove(LAST_AUTH_SESSION_TOKEN);						
						pe2.remove(LAST_AUTH_VID);						
						pe2.commit();
						
						// The library session is also logged out, and that logout's reply is
						// ignored.
						libPeppermint.logout(new PeppermintCallback() {
							@Override
							public void run(JSONObject jsonObject) {		
							}
						});

						if(retryHub)
						{
							TryHubLogin(null, completionHandler);
						}
						else
						{
    		            	progressLogin = false;
		
							C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error("+responseLoginData .errno+")", C2SModuleError.Code.FailOperation);
							C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
						}
						break;
					// Only the auth session token is removed; the auth vid stays, so the next
					// attempt still sends it, but with no session key.
					case 10:
						final SharedPreferences.Editor pe3 = prefs.edit();				
						pe3.remove(LAST_AUTH_SESSION_TOKEN);						
						pe3.commit();
						
    		            progressLogin = false;

						C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error("+responseLoginData .errno+")", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
						break;
					case 2000:
						// Blocked account: a dialog built from the login response is shown on the
						// UI thread, and the login ends with an error when the dialog is closed.
						// block_action 2 first removes the hub and auth keys and logs the library
						// out, so the next login has to start again from hub auth.
						if(responseLoginData.block_action == 1){
				        	weakActivity.get().runOnUiThread(new Runnable() {
				        		public void run() {
				        			C2SModuleSnsHubDialog dialog = new C2SModuleSnsHubDialog(weakActivity.get(), responseLoginData);
				        			dialog.setOnFinishListener(new C2SModuleSnsHubDialog.OnFinishListener() {
										public void onFinish() {
											progressLogin = false;

											C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(auth "+responseLoginData .errno+")", C2SModuleError.Code.FailOperation);
											C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
										}
									});
				        			dialog.show();
				        		}
				        	});						
						}else if(responseLoginData.block_action == 2){
							final SharedPreferences.Editor pe4 = prefs.edit();
							pe4.remove(LAST_HUB_SESSION_TOKEN);
							pe4.remove(LAST_HUB_UID);					
							pe4.remove(LAST_AUTH_SESSION_TOKEN);						
							pe4.remove(LAST_AUTH_VID);
							pe4.commit();
							
							libPeppermint.logout(new PeppermintCallback() {
								@Override
								public void run(JSONObject jsonObject) {		
								}
							});

							 weakActivity.get().runOnUiThread(new Runnable() {
					        		public void run() {
					        			C2SModuleSnsHubDialog dialog = new C2SModuleSnsHubDialog(weakActivity.get(),responseLoginData);
					        			dialog.setOnFinishListener(new C2SModuleSnsHubDialog.OnFinishListener() {
											public void onFinish() {
												progressLogin = false;

												C2SModuleError error = new C2SModuleError("logincenter TryAuthLogin error(auth "+responseLoginData .errno+")", C2SModuleError.Code.FailOperation);
												C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
											}
										});
					        			dialog.show();
					        		}
					        	});
						}
						break;
					default:
						{
    		            progressLogin = false;
		
                        C2SModuleError defaultError = new C2SModuleError("logincenter TryAuthLogin error(auth "+responseLoginData .errno+")", C2SModuleError.Code.FailOperation);
                        C2SModuleCompletionHandlerList.Run(completionHandler, null, defaultError);
						}
                        break;
					}
				}
			}
		}).start();
		
		return new C2SModuleError();
	}

	/**
	 * Logs out from the login center. The vid and session key to send are read first (the
	 * authorized pair, else the guest pair). Then all six keys are removed and the login user is
	 * reset, so local state is cleared before the network result is known. The request runs on a
	 * new thread, and the handler always receives arg, with an error unless errno is 0.
	 */
	private void TryAuthLogout(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {

		final SharedPreferences prefs = C2SModule.weakActivity.get().getPreferences(
				Context.MODE_PRIVATE);
		String sessionKey = null;
		String vid =prefs.getString(LAST_AUTH_VID, null);
		sessionKey = prefs.getString(LAST_AUTH_SESSION_TOKEN, null);

		if (TextUtils.isEmpty(vid) || TextUtils.isEmpty(sessionKey))
		{
			vid = prefs.getString(LAST_GUEST_VID, null);
			sessionKey = prefs.getString(LAST_GUEST_SESSION_TOKEN, null);				 
		}

		// Delete All AuthInfo
		final SharedPreferences.Editor pe = prefs.edit();
		pe.remove(LAST_HUB_UID);					
		pe.remove(LAST_HUB_SESSION_TOKEN);
		
		pe.remove(LAST_AUTH_VID);
		pe.remove(LAST_AUTH_SESSION_TOKEN);

		pe.remove(LAST_GUEST_VID);						
		pe.remove(LAST_GUEST_SESSION_TOKEN);						
		pe.commit();
		SetLoginUser(null, null, null, null);

		// Set LogoutInfo
		JSONObject sendData = new JSONObject();

		try {
			String appID = AppInfo.getInstance().getSocialAppId("DaldaVelHub");
			String gameID = AppInfo.getInstance().getGameId();				
			String deviceID = ActiveUser.getDID();
			sendData.put("appid", appID);
			sendData.put("gameid", gameID);
			sendData.put("did", deviceID);
			sendData.put("vid", vid);						
			sendData.put("sessionkey", sessionKey);
		} catch (JSONException e) {
			e.printStackTrace();
			C2SModuleError error = new C2SModuleError("logincenter logout error(logout sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
			C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
			return;
		}
		
		new Thread(new Runnable() {
			public void run() {
				C2SModuleNetwork.ResponseLogoutData responseLogoutData = (C2SModuleNetwork.ResponseLogoutData)C2SModuleNetwork.processNetworkTask(C2SModule.weakActivity.get(), C2SModuleNetwork.RequestNetworkCmd.LoginCenter_Logout, sendData);

				if (responseLogoutData == null) {
					C2SModuleError error = new C2SModuleError("logincenter logout error(response nothing)", C2SModuleError.Code.FailOperation);
					C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
				} else {
					switch (responseLogoutData.errno) {
					case 0:
					    C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
						break;
					default:
						C2SModuleError error = new C2SModuleError("logincenter logout error(response "+responseLogoutData .error +")", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
						break;
					}
				}						
			}
		}).start();

	}

	/**
	 * Hands the logged-in user (all null after a logout) to what reads it: the purchases, through
	 * social.vid/uid and C2SModuleLoginUserInfo, and the engagement events that wait for a login.
	 */
	private void SetLoginUser(String vid, String uid, String vidSessionKey, String uidSessionKey) {
		social.vid = vid;
		social.uid = uid;
		C2SModuleLoginUserInfo.getInstance().setUser(uid, uidSessionKey, vid, vidSessionKey);
		ModuleEngagement.setIsLoggedIn(vid != null);
		if (vid != null) {
			weakActivity.get().runOnUiThread(new Runnable() {
				public void run() {
					C2SModuleEngagement.tryToProcessHiveEngagement();
				}
			});
		}
	}

	/**
	 * Starts Peppermint auth; its reply continues in the auth branch of FnHubCallbackWithJSON. If
	 * the start fails, the login flag is cleared and the given error is kept, or an auth(<code>)
	 * error is made when none was passed. That failure is only returned, not sent to the handler.
	 * When auth starts, an empty error is returned.
	 */
	private C2SModuleError TryHubLogin(C2SModuleError error, C2SModuleCompletionHandler completionHandler) {
		
		final Object callbackParam = completionHandler;
		int result = this.libPeppermint.auth(new PeppermintCallback() {
				@Override
				public void run(JSONObject jsonObject) {
					FnHubCallbackWithJSON(jsonObject, callbackParam);
				}
			});

		if (result < 0)
		{
    		this.progressLogin = false;

			if (error == null) {
				error = new C2SModuleError("auth(" + result + ")", C2SModuleError.Code.FailOperation);
			}
		} else {
			error = new C2SModuleError();
		}
		return error;
	}
	
	/**
	 * Finishes the select login. With an error, it only clears the login flag and forwards arg and
	 * error. Otherwise it sends the guest vid and key, the hub uid and token, and the chosen vid
	 * from arg's select entry as update_vid to LoginCenter_Update on a new thread. On errno 0 it
	 * switches to the authorized pair just as a TryAuthLogin success does.
	 */
	private void UpdateUser(C2SModuleArgument arg, C2SModuleError error, C2SModuleCompletionHandler completionHandler)
	{
		
		if (error != null)
		{
    		this.progressLogin = false;

			C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
		}
		else
		{
			final SharedPreferences prefs = C2SModule.weakActivity.get().getPreferences(Context.MODE_PRIVATE);
			String lastHubUID = prefs.getString(LAST_HUB_UID, null);
			String lastHubSessionToken= prefs.getString(LAST_HUB_SESSION_TOKEN, null);
	
			String lastGuestVid = prefs.getString(LAST_GUEST_VID, null);
			String lastGuestSessionToken = prefs.getString(LAST_GUEST_SESSION_TOKEN, null);
	
			JSONObject sendData = new JSONObject();
	
			String appID = AppInfo.getInstance().getSocialAppId("DaldaVelHub");
			String gameID = AppInfo.getInstance().getGameId();				
			String deviceID = ActiveUser.getDID();

			// The guest pair is used here, which LoginInternal's select branch checked was saved.
			String vid = lastGuestVid;
			String uid = lastHubUID;
			String selectVid = arg.getString("select");					
	
			try {
				// set profile information   	
				sendData.put("appid", appID);
				sendData.put("gameid", gameID);
				sendData.put("did",	deviceID);
				sendData.put("vid", vid);
				sendData.put("sessionkey", lastGuestSessionToken);
				sendData.put("platform", "hub");
				sendData.put("uid", uid);
				sendData.put("token", lastHubSessionToken);
	
				sendData.put("update_vid", selectVid); 
					
			} catch (JSONException e) {
				e.printStackTrace();
				
	    		this.progressLogin = false;
	
				C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("logincenter UpdateUser error(UpdateUser sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat));
				return;
			}
	
	
			new Thread(new Runnable() {
				public void run() {
	
					C2SModuleNetwork.ResponseUpdateData responseUpdateData = (C2SModuleNetwork.ResponseUpdateData)C2SModuleNetwork.processNetworkTask(C2SModule.weakActivity.get(), C2SModuleNetwork.RequestNetworkCmd.LoginCenter_Update, sendData);
					
					if (responseUpdateData == null){
						progressLogin = false;

						C2SModuleError error = new C2SModuleError("logincenter UpdateUser error(response nothing)", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(completionHandler, null, error);
					}else{
						final SharedPreferences prefs = C2SModule.weakActivity.get().getPreferences(
								Context.MODE_PRIVATE);
	
						switch(responseUpdateData.errno)
						{
						case 0:
							final String vid = responseUpdateData.vid;								
							sessionToken = responseUpdateData.sessionkey;								
	
							synchronized (vid2uid)
							{
								vid2uid.remove(lastGuestVid);
								vid2uid.put(vid, lastHubUID);		
								uid2vid.put(lastHubUID, vid);
							}
	
							final SharedPreferences.Editor pe = prefs.edit();
							pe.remove(LAST_GUEST_VID);						
							pe.remove(LAST_GUEST_SESSION_TOKEN);						
	
							pe.putString(LAST_AUTH_VID, vid);
							pe.putString(LAST_AUTH_SESSION_TOKEN, sessionToken);
	
							pe.commit();

							progressLogin = false;
							
							
							weakActivity.get().runOnUiThread( new Runnable() {
		                    	  public void run() {
		  							C2SModuleArgument sessionArg = new C2SModuleArgument();
		  							sessionArg.put("sessionToken", sessionToken);
		  							delegate.C2SModuleResult(C2SModuleApi.SnsSession, sessionArg, null);
		                    	  }
		              		});

							C2SModuleArgument arg = new C2SModuleArgument();
							arg.put("vid", vid);
							arg.put("uid", lastHubUID);
							arg.put("sessionToken", sessionToken);
							SetLoginUser(vid, lastHubUID, sessionToken, lastHubSessionToken);
							C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
	
							break;
						default:
                            progressLogin = false;

                            C2SModuleError error = new C2SModuleError("logincenter UpdateUser error(auth "+responseUpdateData .errno+")", C2SModuleError.Code.FailOperation);
                            C2SModuleCompletionHandlerList.Run(completionHandler, null, error);							
							break;
						}
					}
				}
			}).start();
			

		}
	}

	@Override
	protected C2SModuleError FriendsInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		String type = arg.getString("service");
		if (type == null) {
			String param = arg.getString("type");
			if (param == null || "all".equals(param)) {
				type = "friends";
			} else if ("other".equals(param)) {
				type = "friends/other";
			} else if ("game".equals(param)) {
				type = "friends/game";
			} else {
				return new C2SModuleError("invalid type", C2SModuleError.Code.InvalidArg);
			}

			final C2SModuleCompletionHandler finalCompletionHandler = completionHandler;
			int pepperResult = this.libPeppermint.asyncRequest(type, null, new PeppermintCallback() {
					@Override
					public void run(JSONObject jsonObject) {
						FnHubCallbackWithJSON(jsonObject, finalCompletionHandler);
					}
				});
			if (pepperResult < 0){
				return new C2SModuleError("friends error(" + pepperResult + ")", C2SModuleError.Code.FailOperation);
			}
		} else if ("facebook".equals(type) || "googleplus".equals(type) || "sinaweibo".equals(type)) {
					
			final C2SModuleCompletionHandler finalCompletionHandler = completionHandler;
			int pepperResult = this.libPeppermint.socialRequest(type, "social/request_invitation_list", null, new PeppermintCallback() {
					@Override
					public void run(JSONObject jsonObject) {
						FnHubSocialCallback(jsonObject, finalCompletionHandler);
					}
				});

			if (pepperResult < 0) {
				return new C2SModuleError("friends error(" + pepperResult + ")", C2SModuleError.Code.FailOperation);
			}
		}

		return new C2SModuleError();
	}

	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
		this.libPeppermint.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void Initialize(final C2SModuleArgument arg, final C2SModuleSnsInitCompletionHandler completionHandler) {

		String appId = AppInfo.getInstance().getSocialAppId("DaldaVelHub");
		String gameIndex = AppInfo.getInstance().getGameIndex();

		final int ret = this.libPeppermint.initialize(appId, gameIndex, arg.getBoolean("useStaging"));
		if (ret != 0) {
			weakActivity.get().runOnUiThread( new Runnable() {
          	  public void run() {
						completionHandler.onComplete(
							new C2SModuleError("initialize error(" + ret + ")", C2SModuleError.Code.FailInitialization));
          	  		}
           	 });
			
		} 
		else
		{
			
			
			JSONObject sendData = new JSONObject();
			String appID = AppInfo.getInstance().getSocialAppId("DaldaVelHub");
			String gameID = AppInfo.getInstance().getGameId();				
			String deviceID = ActiveUser.getDID();
			try {
				sendData.put("appid", appID);
				sendData.put("gameid", gameID);
				sendData.put("did",	deviceID);
			} catch (JSONException e) {
				e.printStackTrace();
				
				weakActivity.get().runOnUiThread( new Runnable() {
                  	  public void run() {
              			C2SModuleError sendDataError = new C2SModuleError("logincenter prelogin error(prelogin sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
						completionHandler.onComplete(sendDataError);
           	  		}
            	 });	
				
				return;
			}
			
			final SharedPreferences prefs = C2SModule.weakActivity.get().getPreferences(
					Context.MODE_PRIVATE);
			
			// Same preference key that the prelogin branch below writes the authorized flag to.
			final boolean savedIsAuthorized = prefs.getBoolean("akfiekslfkeifjalgr", false);
			final String savedGuestSessionToken = prefs.getString(LAST_GUEST_SESSION_TOKEN, null);
			final String savedPlatformSessionToken = prefs.getString(LAST_AUTH_SESSION_TOKEN, null);
			
			// already authorized: skip the prelogin request
			if(savedIsAuthorized == true) {
				
				 social.isAuthorized = true;
				
				// autoLoginType prefers guest when a guest session key is saved, then platform
				// when an authorized key is saved. Otherwise it is authorized or empty, depending
				// on isAuthorized.
				if (!TextUtils.isEmpty(savedGuestSessionToken)) {
					social.autoLoginType = "guest";
				} else if (!TextUtils.isEmpty(savedPlatformSessionToken)) {
					social.autoLoginType = "platform";
				} else {
					// isAuthorized was just set to true, so this fallback yields authorized here.
					social.autoLoginType = social.isAuthorized ? "authorized" : "";
				}
				
				weakActivity.get().runOnUiThread( new Runnable() {
                  	  public void run() {
						completionHandler.onComplete(new C2SModuleError());
           	  		}
            	 });	
				
			} else {
				
				new Thread(new Runnable() {

					@Override
					public void run() {
						C2SModuleNetwork.ResponsePreloginData responsePreloginData = (C2SModuleNetwork.ResponsePreloginData)C2SModuleNetwork.processNetworkTask(C2SModule.weakActivity.get(), C2SModuleNetwork.RequestNetworkCmd.LoginCenter_preLogin, sendData);
						if (responsePreloginData == null) {
							weakActivity.get().runOnUiThread(new Runnable() {
								@Override
								public void run() {
				                	C2SModuleError error = new C2SModuleError("logincenter prelogin error(response nothing)", C2SModuleError.Code.FailOperation);
									completionHandler.onComplete(error);
								}
							});
							
						} else {
							switch (responsePreloginData.errno) {
							case 0:
								final String vid = responsePreloginData.vid;
								final String platform = responsePreloginData.platform;
								final String uid = responsePreloginData.uid;
								
								// Authorized only when the server returned a vid, a platform and a
								// uid, all non-empty. Example: an empty platform gives false, and
								// false is stored as the flag.
								social.isAuthorized = !TextUtils.isEmpty(vid) && !TextUtils.isEmpty(platform) && !TextUtils.isEmpty(uid);
								

								// Write preferences (authorized)
								final SharedPreferences prefs = C2SModule.weakActivity.get().getPreferences(
										Context.MODE_PRIVATE);
								
						    	final SharedPreferences.Editor prefEditor = prefs.edit();
						    	
						    	final String AUTHORIZED = "akfiekslfkeifjalgr";
						    	final String savedGuestSessionToken = prefs.getString(LAST_GUEST_SESSION_TOKEN, null);
						    	final String savedPlatformSessionToken = prefs.getString(LAST_AUTH_SESSION_TOKEN, null);
								
								prefEditor.putBoolean(AUTHORIZED, social.isAuthorized);
								prefEditor.commit();
								
								if (!TextUtils.isEmpty(savedGuestSessionToken)) {
									social.autoLoginType = "guest";
								} else if (!TextUtils.isEmpty(savedPlatformSessionToken)) {
									social.autoLoginType = "platform";
								} else {
									social.autoLoginType = social.isAuthorized ? "authorized" : "";
								}

								weakActivity.get().runOnUiThread( new Runnable() {
                                  	  public void run() {
											completionHandler.onComplete(new C2SModuleError());
                           	  		}
                            	 });								
								
								
				            	
				            	break;
							default:
								final C2SModuleError error = new C2SModuleError("logincenter prelogin error("+ responsePreloginData.errno+")", C2SModuleError.Code.FailOperation);
								weakActivity.get().runOnUiThread( new Runnable() {
                                  	  public void run() {
											completionHandler.onComplete(error);
                           	  		}
                            	 });
								
								break;
							}
						}
					}
				}).start();
			}	
		}
	}
	@Override
	public void onRestartInternal() {
		
	}

	@Override
	public void onStartInternal() {
		
	}

	@Override
	public void onResumeInternal() {
		
	}

	@Override
	public void onPauseInternal() {
		
	}

	@Override
	public void onStopInternal() {
		
	}

	@Override
	public void onDestroyInternal() {
		
	}

	@Override
	protected C2SModuleError LoadDataInternal(C2SModuleArgument arg,
			C2SModuleCompletionHandler completionHandler) {
		int result = this.libPeppermint.asyncRequest("savedata/download", null, new PeppermintCallback() {
				@Override
				public void run(JSONObject jsonObject) {
					FnHubCallbackWithJSON(jsonObject, completionHandler);
				}
			});

		if (result < 0) {
			return new C2SModuleError("load data error(" + result + ")", C2SModuleError.Code.FailOperation);
		}
		
		return new C2SModuleError();
	}

	@Override
	protected C2SModuleError LoginInternal(C2SModuleArgument arg,
			C2SModuleCompletionHandler completionHandler) {
		if (this.progressLogin) {
			return new C2SModuleError("login proceed", C2SModuleError.Code.OperationPending);
		}

		this.progressLogin = true;

		String type = arg.getString("type");
		if ("guest".equals(type)) {
			JSONObject sendData = new JSONObject();

			SharedPreferences prefs = C2SModule.weakActivity.get().getPreferences(
					Context.MODE_PRIVATE);
						
			// A saved authorized vid refuses guest login with NeedLogin, reported both to the
			// handler and as the return value.
			String lastVid = prefs.getString(LAST_AUTH_VID, null);
			if (!TextUtils.isEmpty(lastVid))
			{
	    		this.progressLogin = false;

				C2SModuleArgument argument = new C2SModuleArgument();
				argument.put("type", "guest");
				C2SModuleError error = new C2SModuleError("logincenter error(need auth login)", C2SModuleError.Code.NeedLogin);
				C2SModuleCompletionHandlerList.Run(completionHandler, argument, error);
				return error;
			}

			try {

				String lastSessionKey = prefs.getString(LAST_GUEST_SESSION_TOKEN, null);
				lastVid = prefs.getString(LAST_GUEST_VID, null);

				sendData.put("appid", AppInfo.getInstance().getSocialAppId("DaldaVelHub"));
				sendData.put("gameid", AppInfo.getInstance().getGameId());
				sendData.put("did",	ActiveUser.getDID());
				sendData.put("country", ActiveUserData.get(ActiveUserData.DATA_INDEX.COUNTRY));
				sendData.put("language", ActiveUserData.get(ActiveUserData.DATA_INDEX.LANGUAGE));

				// The previous guest vid and session key are sent only when non-empty; otherwise
				// those keys are left out of the request.
				if (!TextUtils.isEmpty(lastVid)) {
					sendData.put("vid", lastVid);
				}
				if (!TextUtils.isEmpty(lastSessionKey)) {
					sendData.put("sessionkey", lastSessionKey);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				
	    		this.progressLogin = false;

				C2SModuleArgument argument = new C2SModuleArgument();
				argument.put("type", "guest");
				C2SModuleError error = new C2SModuleError("logincenter error(guestlogin sendData JSONException)", C2SModuleError.Code.FailOperation);
				C2SModuleCompletionHandlerList.Run(completionHandler, argument, error);
				return error;
			}
			
			new Thread(new Runnable() {
				public void run() {

					
			    	// Preferences are fetched again inside the thread for the writes made after
			    	// the response.
			    	final SharedPreferences prefs = C2SModule.weakActivity.get().getPreferences(
			    			Context.MODE_PRIVATE);
		            
					C2SModuleNetwork.ResponseGuestloginData responseGuestloginData = (C2SModuleNetwork.ResponseGuestloginData)C2SModuleNetwork.processNetworkTask(C2SModule.weakActivity.get(), C2SModuleNetwork.RequestNetworkCmd.LoginCenter_GuestLogin, sendData);

					if (responseGuestloginData == null)
					{
	    		        progressLogin = false;

	                    C2SModuleArgument argument = new C2SModuleArgument();
	    				argument.put("type", "guest");
	    				C2SModuleError error = new C2SModuleError("logincenter error(guestlogin response nothing)", C2SModuleError.Code.FailOperation);
	    				C2SModuleCompletionHandlerList.Run(completionHandler, argument, error);	    				
					}
	    			else
	    			{	    				
		    			switch(responseGuestloginData.errno)	
		    			{
		    			case 0:
		    				{
		    				// Success replaces any authorized pair with the guest pair, tells the
		    				// delegate the token, and sets the login user with a null uid and hub
		    				// key.
		    				sessionToken = responseGuestloginData.sessionkey;	

		    				// guest login
					 	    final SharedPreferences.Editor pe = prefs.edit();
					 	    pe.remove(LAST_AUTH_VID);
					 	    pe.remove(LAST_AUTH_SESSION_TOKEN);
					 	    pe.putString(LAST_GUEST_VID, responseGuestloginData.vid);
					 	    pe.putString(LAST_GUEST_SESSION_TOKEN, sessionToken);
					 	    pe.commit();
		    				
			    			weakActivity.get().runOnUiThread( new Runnable() {
	                      	  public void run() {
	    							C2SModuleArgument sessionArg = new C2SModuleArgument();
	    							sessionArg.put("sessionToken", sessionToken);
	    							delegate.C2SModuleResult(C2SModuleApi.SnsSession, sessionArg, null);
	                      	  }
	                		});		                    

	                	  	progressLogin = false;

	                	  	C2SModuleArgument argument = new C2SModuleArgument();
	                		argument.put("type", "guest");
		                	argument.put("vid", responseGuestloginData.vid);
							argument.put("sessionToken", sessionToken);
	                		SetLoginUser(responseGuestloginData.vid, null, sessionToken, null);
	                		C2SModuleCompletionHandlerList.Run(completionHandler, argument, null);	                		
		    				}
		    				break;
		    			case 10:
		    				{
			    			// Only the guest session key is removed; the guest vid stays and is
			    			// sent again on the next guest login.
			    			final SharedPreferences.Editor pe2 = prefs.edit();					 
			    			pe2.remove(LAST_GUEST_SESSION_TOKEN);			
			    			pe2.commit();
			    			
	    		            progressLogin = false;

	                	  	C2SModuleArgument argument = new C2SModuleArgument();
	                		argument.put("type", "guest");
	                		C2SModuleError error = new C2SModuleError("logincenter error(guestlogin "+responseGuestloginData.error+")", C2SModuleError.Code.FailOperation);
	                		C2SModuleCompletionHandlerList.Run(completionHandler, argument, error); 
		    				}
		    				break;
		    			case 2000:
		    				// Blocked guest: both block_action values show the same dialog here,
		    				// and the login ends with an error when it closes. Other values call
		    				// neither the dialog nor the handler.
		    				if(responseGuestloginData.block_action == 1 )
		    				{

					        	weakActivity.get().runOnUiThread(new Runnable() {
					        		public void run() {
					        			C2SModuleSnsHubDialog dialog = new C2SModuleSnsHubDialog(weakActivity.get(), responseGuestloginData);
					        			dialog.setOnFinishListener(new C2SModuleSnsHubDialog.OnFinishListener() {
					        				public void onFinish() {
					        					progressLogin = false;

					        					C2SModuleArgument argument = new C2SModuleArgument();
					        					argument.put("type", "guest");
					        					C2SModuleError error = new C2SModuleError("logincenter error(guestlogin "+responseGuestloginData.error+")", C2SModuleError.Code.FailOperation);
					        					C2SModuleCompletionHandlerList.Run(completionHandler, argument, error);
					        				}
					        			});
					        			dialog.show();
					        		}
					        	});
		    				}
		    				else if(responseGuestloginData.block_action == 2 )
		    				{

                                weakActivity.get().runOnUiThread(new Runnable() {
                                    public void run() {
                                        C2SModuleSnsHubDialog dialog = new C2SModuleSnsHubDialog(weakActivity.get(), responseGuestloginData);
                                        dialog.setOnFinishListener(new C2SModuleSnsHubDialog.OnFinishListener() {
                                            public void onFinish() {
                                                progressLogin = false;

                                                C2SModuleArgument argument = new C2SModuleArgument();
                                                argument.put("type", "guest");
                                                C2SModuleError error = new C2SModuleError("logincenter error(guestlogin "+responseGuestloginData.error+")", C2SModuleError.Code.FailOperation);
                                                C2SModuleCompletionHandlerList.Run(completionHandler, argument, error);
                                            }
                                        });
                                        dialog.show();
                                    }
                                });
							}
		    				break;
		    			default:
		    				{
		    				progressLogin = false;

                            C2SModuleArgument argument = new C2SModuleArgument();
                            argument.put("type", "guest");
                            C2SModuleError error = new C2SModuleError("logincenter error(guestlogin "+responseGuestloginData.error+")", C2SModuleError.Code.FailOperation);
                            C2SModuleCompletionHandlerList.Run(completionHandler, argument, error);
		    				}
		    				break;
		    			}
	    			}
				}
			}).start();

			return new C2SModuleError();
		}

		if ("select".equals(type)) {
			// Requires the hub pair and the guest pair saved by earlier logins. It fetches the hub
			// user to learn its id, then opens selectUrl in a PostWebView. The JSON body holds the
			// app and game ids, arg's currentVidData as guest_account, and usedVidData plus that
			// id as official_account.
			final SharedPreferences prefs = C2SModule.weakActivity.get().getPreferences(
					Context.MODE_PRIVATE);
			String lastHubUID = prefs.getString(LAST_HUB_UID, null);
			String lastHubSessionToken= prefs.getString(LAST_HUB_SESSION_TOKEN, null);
			String lastGuestVid = prefs.getString(LAST_GUEST_VID, null);
			String lastGuestSessionToken = prefs.getString(LAST_GUEST_SESSION_TOKEN, null);

			if (TextUtils.isEmpty(lastHubUID) || TextUtils.isEmpty(lastHubSessionToken)
					|| TextUtils.isEmpty(lastGuestVid) || TextUtils.isEmpty(lastGuestSessionToken))
			{
				progressLogin = false;
				return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
			}

			final C2SModuleCompletionHandler finalCompletionHandler = completionHandler;					 
			// This user/<hubUid> reply is read here directly, not by FnHubCallbackWithJSON. Any
			// error_code other than 0, or a missing one (read as -1), ends the login.
			int result = this.libPeppermint.asyncRequest("user/" + lastHubUID, null, new PeppermintCallback() {
					@Override
					public void run(JSONObject userData) {
						if(userData.optInt("error_code", -1) == 0)
						{
							// usedVid_userid is an inherited field, filled here and added to the
							// official_account data below.
							usedVid_userid = userData.optString("id");
							
							PostWebView postWebView = new PostWebView(weakActivity.get(),new IPostWebView()
							{
                                public void onWebViewFinish(String selectResult) 
                                {
                                    // An empty result, from a cancel or an error, removes the hub
                                    // uid and token and logs the library out; UpdateUser then ends
                                    // the login with InvalidArg.
                                    if(TextUtils.isEmpty(selectResult))
                                    {
                                    	// User cancel / Error
    									SharedPreferences.Editor prefEditor = C2SModule.weakActivity.get().getPreferences(
    											Context.MODE_PRIVATE).edit();
    							 		prefEditor.remove(LAST_HUB_UID);
    							 		prefEditor.remove(LAST_HUB_SESSION_TOKEN);
    							 		
    							 		prefEditor.commit();
    							 		
    									libPeppermint.logout(new PeppermintCallback() {
    										@Override
    										public void run(JSONObject jsonObject) {		
    										}
    									});	
                                                									
                                        C2SModuleError error = new C2SModuleError("webView select error(select : " + selectResult +")", C2SModuleError.Code.InvalidArg);
    									UpdateUser(arg, error, completionHandler);
                                    }
                                    else
                                    {
							    		// The chosen vid is stored in arg under select, where
							    		// UpdateUser reads it as update_vid.
							    		arg.put("select",selectResult);
                                    	
                                    	UpdateUser(arg, null, completionHandler);
                                    }
                                }
							});
							
							JSONObject pData = new JSONObject();
							try {

								JSONObject originalPData = ((C2SModuleArgument)arg.getObject("currentVidData")).toJSONObject();
								JSONObject selectPData = ((C2SModuleArgument)arg.getObject("usedVidData")).toJSONObject();
								
								// Missing vid data, including a cast or conversion failure on a
								// null entry, lands in the catch below, which catches any
								// Exception and ends the login.
								if(originalPData == null || selectPData == null)
								{
									throw new JSONException("Vid data is null");
								}
								
								pData.put("appid", AppInfo.getInstance().getSocialAppId("DaldaVelHub"));
								pData.put("gameid", AppInfo.getInstance().getGameId());
								pData.put("guest_account",originalPData);
								
								selectPData.put("userid", usedVid_userid);
								
								pData.put("official_account",selectPData);
							} catch (Exception e) {
								progressLogin = false;
								C2SModuleError error = new C2SModuleError("invalid post data", C2SModuleError.Code.FailConvertToJsonFormat);
								C2SModuleCompletionHandlerList.Run(finalCompletionHandler, null, error);
								return;
							}
							
							String postStr = pData.toString();
							
							// selectUrl was set by the errno 0 branch of TryAuthLogin that ended
							// with type select.
							postWebView.launchView(selectUrl,postStr);
							
						}
						else
						{
							progressLogin = false;
							C2SModuleError error = new C2SModuleError("select user/me error(" + userData.optInt("error_code", -1) + ")", C2SModuleError.Code.FailOperation);
							C2SModuleCompletionHandlerList.Run(finalCompletionHandler, null, error);
						}
					}
				});
			// If the user request does not start, the login flag is cleared and the error goes
			// both to the handler and to the caller.
			if (result < 0) {
				this.progressLogin = false;
				C2SModuleError error = new C2SModuleError("select user/me error(" + result + ")", C2SModuleError.Code.FailOperation);
				C2SModuleCompletionHandlerList.Run(finalCompletionHandler, null, error);
				return error;
			}
			return new C2SModuleError();
		}

		// Hub Login
		return this.TryHubLogin(null, completionHandler);
	}

	@Override
	protected C2SModuleError LogoutInternal(C2SModuleArgument arg,
			C2SModuleCompletionHandler completionHandler) {
		
		
		final C2SModuleCompletionHandler finalCompletionHandler = completionHandler;
		
		int result = this.libPeppermint.logout(new PeppermintCallback() {
				@Override
				public void run(JSONObject jsonObject) {		
					FnHubCallbackWithJSON(jsonObject, finalCompletionHandler);
				}
			});
		if ( result < 0)
		{
			// peppermint logout failed: log out from the login center directly
	    	TryAuthLogout(arg,completionHandler);
			return new C2SModuleError();
		}
		else
		{
			return new C2SModuleError();
		}
	}
	/**
	 * Sends a message. Without vid or uid it is an app invitation sent through exactly one of
	 * facebookId, googleplusId or sinaweiboId. With vid or uid it runs on a new thread: vids are
	 * first resolved to uids by the login center's GetUid and cached in both maps. Then all uids
	 * are joined and sent with message/write, together with an optional picture and thumbnail and
	 * the usePush and invite flags.
	 */
	@Override protected C2SModuleError MessageInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		Object vidObject = arg.getObject("vid");
		Object uidObject = arg.getObject("uid");
		String facebookId = arg.getString("facebookId");
		String googlePlusId = arg.getString("googleplusId");
		String sinaWeiboId = arg.getString("sinaweiboId");
		
		if (vidObject == null && uidObject == null) {
			if (facebookId == null && googlePlusId == null && sinaWeiboId == null) {
				return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
			}

			int detectId = 0;
			if (facebookId != null) ++detectId;
			if (googlePlusId != null) ++detectId;
			if (sinaWeiboId != null) ++detectId;
			// Example: facebookId and sinaweiboId both set give detectId 2 and the service
			// detection error.
			if (1 < detectId) {
				return new C2SModuleError("service detection", C2SModuleError.Code.InvalidArg);
			}
			
			String message = arg.getString("message");
			if (message == null) {
				return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
			}

			JSONObject param = new JSONObject();
			
			String type = null;
			Object ids = null;
			// The service is chosen in the order facebook, googleplus, sinaweibo; the check above
			// ensures only one id is set.
			if (facebookId != null) {
				type = "facebook";
				ids = facebookId;
			} else if (googlePlusId != null) {
				type = "googleplus";
				ids = googlePlusId;
			} else {
				type = "sinaweibo";
				ids = sinaWeiboId;
			}

			if (ids instanceof Object[]) {
				String uids = "";
				
				int index = 0;
				Object[] objectList = (Object[]) ids;
				for (Object object : objectList) {
					if (index != 0) {
						uids += ",";
					}
					++index;
					
					uids += object;
				}
				
				ids = uids;
			}

			try {
				param.put("message", message);
				param.put("to", ids);
			} catch (JSONException e) {
				e.printStackTrace();
				return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
			}
			
			final C2SModuleCompletionHandler finalCompletionHandler = completionHandler;
			int result = this.libPeppermint.socialRequest(type, "social/send_app_invitation", param, new PeppermintCallback() {
				@Override
				public void run(JSONObject jsonObject) {
					FnHubSocialCallback(jsonObject, finalCompletionHandler);
				}
			});
			if (result < 0) {
				return new C2SModuleError("message write error(" + result + ")", C2SModuleError.Code.FailOperation);
			}
		} else {
			String message = arg.getString("message");
			if (message == null) {
				return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
			}

			final Object vid = vidObject;
			final Object uid = uidObject;
			final String msg = message;
			final C2SModuleCompletionHandler finalCompletionHandler = completionHandler;
			new Thread(new Runnable() {
		        public void run() {
					JSONObject sendData = new JSONObject();

					try {
						// input common
						sendData.put("text", msg);

						String realUid = null;
						ArrayList<String> uidList = new ArrayList<String>();

						JSONArray sendVidList=new JSONArray();

						//get uid with vid, vidList from vid.
						if (vid != null) {
							// Each vid in an array must be a String; anything else makes the cast
							// throw and ends the call with InvalidArg.
							if (vid instanceof Object[]) {
								try {
									Object[] vidList=(Object[])vid;
									for(Object v:vidList){
										sendVidList.put((String)v);	
									}
								} catch (Exception e) {
									e.printStackTrace();
									C2SModuleError error = new C2SModuleError("logincenter message error(InvalidArg Exception 1)", C2SModuleError.Code.InvalidArg);
									C2SModuleCompletionHandlerList.Run(finalCompletionHandler, null, error);
									return;
								}
								
							
							} else {
								try {
									sendVidList.put(vid);
								} catch (Exception e) {
									e.printStackTrace();
									C2SModuleError error = new C2SModuleError("logincenter message error(InvalidArg Exception 2)", C2SModuleError.Code.InvalidArg);
									C2SModuleCompletionHandlerList.Run(finalCompletionHandler, null, error);
									return;
								}
							}
							
							JSONObject sendData2 = new JSONObject();
							
							final SharedPreferences prefs = C2SModule.weakActivity.get().getPreferences(Context.MODE_PRIVATE);
							String savedVid = prefs.getString(LAST_AUTH_VID, null);
							String savedSessionToken = prefs.getString(LAST_AUTH_SESSION_TOKEN, null);
							// Falls back to the guest vid and key when no complete authorized pair
							// is saved.
							if (TextUtils.isEmpty(savedVid) || TextUtils.isEmpty(savedSessionToken))
							{
								savedVid = prefs.getString(LAST_GUEST_VID, null);
								savedSessionToken = prefs.getString(LAST_GUEST_SESSION_TOKEN, null);
							}
							
							try {
								// set profile information   	
								sendData2.put("appid", AppInfo.getInstance().getSocialAppId("DaldaVelHub"));
								sendData2.put("gameid", AppInfo.getInstance().getGameId());
								sendData2.put("did", ActiveUser.getDID());
								sendData2.put("vid", savedVid);
								sendData2.put("sessionkey", savedSessionToken);
								sendData2.put("platform", "hub");
								sendData2.put("vid_list", sendVidList);
							} catch (JSONException e) {
								e.printStackTrace();								
								C2SModuleError error = new C2SModuleError("logincenter message error(sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
								C2SModuleCompletionHandlerList.Run(finalCompletionHandler, null, error);
								return;
							}
							
							C2SModuleNetwork.ResponseGetuidData responseGetuidData = (C2SModuleNetwork.ResponseGetuidData)C2SModuleNetwork.processNetworkTask(C2SModule.weakActivity.get(), C2SModuleNetwork.RequestNetworkCmd.LoginCenter_GetUid, sendData2);
							
							if (responseGetuidData == null) {
								C2SModuleError error = new C2SModuleError("logincenter message error(response nothing)", C2SModuleError.Code.FailOperation);
								C2SModuleCompletionHandlerList.Run(finalCompletionHandler, null, error);
								return;
							} else {
								switch(responseGetuidData .errno){
								case 0:
									JSONArray realUidList = responseGetuidData.uid_list;

			         				// uids are matched to vids by position, so a reply of another
			         				// length cannot be paired and the message fails with Unknown.
			         				if (sendVidList.length() != realUidList.length()){
			         					C2SModuleError error = new C2SModuleError("logincenter message error(unknown error)", C2SModuleError.Code.Unknown);
										C2SModuleCompletionHandlerList.Run(finalCompletionHandler, null, error);
										return;
									}
											
									synchronized (vid2uid)
									{
	     							 	for (int i=0;i<realUidList.length();i++){
	     							 		// The uids are read as integers and turned back into
	     							 		// strings, so a non-numeric entry is cached as "0".
	     							 		String tempUid = String.valueOf(realUidList.optInt(i, 0));
	     							 		String tempVid = sendVidList.optString(i, "0");
	     							 		uid2vid.put(tempUid, tempVid);
	     							 		vid2uid.put(tempVid, tempUid);
	     							 	}
									}
									break;
								default:
									C2SModuleError error = new C2SModuleError("logincenter message error("+responseGetuidData .errno+")", C2SModuleError.Code.Unknown);
									C2SModuleCompletionHandlerList.Run(finalCompletionHandler, null, error);
									return;
								}								
							}
						}									

						// The uid list is filled with uids from the vid2uid cache just updated,
						// followed by any uids passed directly, in that order. A vid with no entry
						// adds null.
						if (vid instanceof Object[]) { // vid
							synchronized (vid2uid)
							{
								Object[] tempVids = (Object[])vid;
								for (Object o : tempVids) {
									String vid = (String)o;
									uidList.add(vid2uid.get(vid));
								}
							}
						} else if (!TextUtils.isEmpty((String)vid)) {
							uidList.add(vid2uid.get((String)vid));
						}

						if (uid instanceof Object[]) { // uid
							Object[] tempUids = (Object[]) uid;
							for (Object o : tempUids) {
								String uid = (String) o;
								uidList.add(uid);
							}
						} else if (!TextUtils.isEmpty((String)uid)) {
							uidList.add((String)uid);
						}

						if(uidList!=null && uidList.size() > 0)
						{
							// A single uid is sent as is. Several are joined with commas, skipping
							// empty or null ones. Example: [11, null, 12] becomes "11,12".
							if (uidList.size() == 1) {
								realUid = uidList.get(0);
							} else {
								String uidString = "";
								
								int index = 0;
								for (String u : uidList) {
									if (TextUtils.isEmpty(u)) {
										continue;
									}
									
									if (index != 0) {
										uidString += ",";
									}
									++index;
									
									uidString += u;
								}
	
								realUid = uidString;
							}
	
							sendData.put("uid", realUid);
						}
						else
						{																									
							C2SModuleError error = new C2SModuleError("logincenter message error(InvalidArg Exception 3)", C2SModuleError.Code.InvalidArg);
							C2SModuleCompletionHandlerList.Run(finalCompletionHandler, null, error);
		  					return;
						}


						String imageURL = arg.getString("imageURL");
						if (!TextUtils.isEmpty(imageURL)) {
							sendData.put("picture", imageURL);
						}

						String thumbnailURL = arg.getString("thumbnailURL");
						if (!TextUtils.isEmpty(thumbnailURL)) {
							sendData.put("thumbnail", thumbnailURL);
						}

						sendData.put("push", arg.getBoolean("usePush"));
						sendData.put("invite", arg.getBoolean("invite"));

						final Object callbackParam = finalCompletionHandler;
						// message/write is started from this worker thread, and its reply goes
						// through the message/write branch of FnHubCallbackWithJSON.
						int result = libPeppermint.asyncRequest("message/write", sendData, new PeppermintCallback() {
							@Override
							public void run(JSONObject jsonObject) {
								FnHubCallbackWithJSON(jsonObject, callbackParam);
							}
						});
						if (result < 0) {
							C2SModuleError error = new C2SModuleError("message write error(" + result + ")", C2SModuleError.Code.FailOperation);
							C2SModuleCompletionHandlerList.Run(finalCompletionHandler, null, error);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						
						C2SModuleError error = new C2SModuleError("logincenter message error(JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
						C2SModuleCompletionHandlerList.Run(finalCompletionHandler, null, error);
					}
				}
			}).start();
		}

		return new C2SModuleError();
	}

	@Override
	protected C2SModuleError PostInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		
		String message = arg.getString("message");
		if (message == null) {
			return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
		}

		String serviceType = arg.getString("service");
		if (("facebook".equals(serviceType) || "sinaweibo".equals(serviceType))) {
			String title = arg.getString("title");
			String image = arg.getString("image");
			String appLinkUrl = arg.getString("appLinkURL");

			if (title == null || image == null || appLinkUrl == null) {
				return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
			}
		}

		String base64 = null;
		Object image = arg.getObject("image");
		if (image != null) {
			if (image instanceof Bitmap) {
				Bitmap bitmap = (Bitmap) image;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so compress ignores the quality argument of 0.
				bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
				base64 = Base64.encodeToString(baos.toByteArray(), android.util.Base64.DEFAULT);
			} else if (image instanceof byte[]) {
				base64 = Base64.encodeToString((byte[])image, android.util.Base64.DEFAULT);
			} else if (image instanceof String) {
				// A String image is taken to be base64 already and is sent unchanged.
				base64 = (String)image;
			} else {
				return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
			}
		}

		if (base64 == null) {
			return this.PostInternalNext(arg, completionHandler);
		} else {
			JSONObject param = new JSONObject();
			try {
				param.put("image", base64);
			} catch (JSONException e) {
				e.printStackTrace();
				
				return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
			}

			// The holder travels as the callback object, so the upload/image_with_json branch can
			// recover both the argument and the handler.
			C2SModuleSnsImageUploadParameter uploadParameter = new C2SModuleSnsImageUploadParameter();
			uploadParameter.arg = arg;
			uploadParameter.completionHandler = completionHandler;

			int result = this.libPeppermint.asyncRequest("upload/image_with_json", param, new PeppermintCallback() {
							public void run(JSONObject jsonObject) {
								FnHubCallbackWithJSON(jsonObject, uploadParameter);
							}
						});
			if (result < 0) {
				return new C2SModuleError("post error(" + result + ")", C2SModuleError.Code.FailOperation);
			} 
			return new C2SModuleError();
		}
	}

    
	@Override
	protected C2SModuleError SaveDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		String data = arg.getString("data");
		String hash = arg.getString("hash");
		if (data == null || hash == null) {
			return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
		}

		JSONObject param = new JSONObject();

		try {
			param.put("data", data);
			param.put("hash", hash);
		} catch (JSONException e) {
			e.printStackTrace();
			
			return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
		}

		final C2SModuleCompletionHandler finalCompletionHandler = completionHandler;
		int result = this.libPeppermint.asyncRequest("savedata/upload", param, new PeppermintCallback() {
				public void run(JSONObject jsonObject) {
					FnHubCallbackWithJSON(jsonObject, finalCompletionHandler);
				}
			});
		if (result < 0) {
			return new C2SModuleError("save data error(" + result + ")", C2SModuleError.Code.FailOperation);
		} 
		return new C2SModuleError();
	}

	/**
	 * Returns the last session token set by a guest login, login-center login or update. Until one
	 * is set, the call fails with NeedLogin and the handler is not called.
	 */
	@Override protected C2SModuleError SessionInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {

		if (this.sessionToken == null) {
			return new C2SModuleError("session token is missing", C2SModuleError.Code.NeedLogin);
		}

		C2SModuleArgument argument = new C2SModuleArgument();
		argument.put("sessionToken", this.sessionToken);
		
		C2SModuleCompletionHandlerList.Run(completionHandler, argument, null);
		return new C2SModuleError();
	}

	@Override
	protected C2SModuleError ShowInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		C2SModuleError error = null;
		String type = arg.getString("type");
		if (type == null) {
			error = new C2SModuleError("invalid type", C2SModuleError.Code.InvalidArg);
		} else {
			if (this.progressShow) {
				error = new C2SModuleError("show proceed", C2SModuleError.Code.OperationPending);
			} else {
				this.progressShow = true;

				final C2SModuleCompletionHandler finalCompletionHandler = completionHandler;
				int result = this.libPeppermint.showDialog(type, new PeppermintCallback() {
						@Override
						public void run(JSONObject jsonObject) {
							FnHubDialogCallback(jsonObject, finalCompletionHandler);
						}
					});
				if (result < 0)
				{
					this.progressShow = false;
					error = new C2SModuleError("show dialog error(" + result + ")", C2SModuleError.Code.FailOperation);
				} else {
					error = new C2SModuleError();
				}
			}
		}
		return error;
	}

	@Override
	protected C2SModuleError UnregisterInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler){
		return new C2SModuleError("deprecated", C2SModuleError.Code.NotSupported);
	}

	@Override
	protected C2SModuleError UserInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		Object vidObject = arg.getObject("vid");

		JSONArray sendVidList=new JSONArray();
		if (vidObject != null) {
			if (vidObject instanceof Object[]) {
				try {
					Object[] vidList=(Object[])vidObject;
					for(Object v:vidList){
						sendVidList.put((String)v);	
					}
				} catch (Exception e) {
					e.printStackTrace();
					return new C2SModuleError("InvalidArg Exception", C2SModuleError.Code.InvalidArg);
				}
				
			}
			else
			{
				try {
					sendVidList.put(vidObject);
				} catch (Exception e) {
					e.printStackTrace();
					return new C2SModuleError("InvalidArg Exception", C2SModuleError.Code.InvalidArg);
				}
			}
			
			JSONObject sendData2 = new JSONObject();
			
			final SharedPreferences prefs = C2SModule.weakActivity.get().getPreferences(Context.MODE_PRIVATE);
			String savedVid = prefs.getString(LAST_AUTH_VID, null);
			String savedSessionToken = prefs.getString(LAST_AUTH_SESSION_TOKEN, null);
			// Falls back to the guest vid and key when no complete authorized pair is saved.
			if (TextUtils.isEmpty(savedVid) || TextUtils.isEmpty(savedSessionToken))
			{
				savedVid = prefs.getString(LAST_GUEST_VID, null);
				savedSessionToken = prefs.getString(LAST_GUEST_SESSION_TOKEN, null);
			}
			
			try {
				// set profile information   	
				sendData2.put("appid", AppInfo.getInstance().getSocialAppId("DaldaVelHub"));
				sendData2.put("gameid", AppInfo.getInstance().getGameId());
				sendData2.put("did", ActiveUser.getDID());
				sendData2.put("vid", savedVid);
				sendData2.put("sessionkey", savedSessionToken);
				sendData2.put("platform", "hub");
				sendData2.put("vid_list", sendVidList);
			} catch (JSONException e) {
				e.printStackTrace();	
				return new C2SModuleError("logincenter user error(user sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
			}

			new Thread(new Runnable() {
		        public void run() {
					C2SModuleNetwork.ResponseGetuidData responseGetuidData = (C2SModuleNetwork.ResponseGetuidData)C2SModuleNetwork.processNetworkTask(C2SModule.weakActivity.get(), C2SModuleNetwork.RequestNetworkCmd.LoginCenter_GetUid, sendData2);
	     		    if (responseGetuidData == null) {
						C2SModuleError error = new C2SModuleError("logincenter user error(response nothing)", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
	         		}
	     		    else {
	     		    	switch(responseGetuidData .errno)
	     		    	{
	     		    	case 0:
	     		    		JSONArray realUidList = responseGetuidData.uid_list;
		         			// The reply is paired with the sent vids by position, so a length
		         			// mismatch fails with Unknown and returns arg unchanged.
		         			if (sendVidList.length() != realUidList.length()){
								C2SModuleError error = new C2SModuleError("logincenter user error(unknown error)", C2SModuleError.Code.Unknown);
								C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
								return;
							}

			         		synchronized (vid2uid)
			         		{				         			 			 
		     				 for (int i=0;i<realUidList.length();i++){
		     					final String tempUid = realUidList.optString(i, "0");
		     					final String tempVid = sendVidList.optString(i, "0");
		     					uid2vid.put(tempUid, tempVid);
		     					vid2uid.put(tempVid, tempUid);
		     				 }
	         			}	     					
	     				
	     				// Zero or one uid uses the single-user request, and an empty first uid
	     				// fails with Fail. Example: vid [v1] mapped to uid 11 requests user/11,
	     				// and [v1, v2] requests users with both uids.
	     				if(realUidList.length() <= 1)
	     				{
	     					final String uid = realUidList.optString(0);
	     					if(TextUtils.isEmpty(uid))
	     					{
	     						C2SModuleError error = new C2SModuleError("logincenter user error(not exist uid)", C2SModuleError.Code.Fail);
	         	         		C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
	     					}
	     					else
	     					{
		     					final Object callbackParam = completionHandler;		         			 			
			         			int result = libPeppermint.asyncRequest("user/"+uid, null, new PeppermintCallback() {
			         				@Override
			         				public void run(JSONObject jsonObject) {
			         					FnHubCallbackWithJSON(jsonObject, callbackParam);
			         				}
			         			});
			         			if(result < 0)
			         			{
			         				C2SModuleError error = new C2SModuleError("user asyncRequest error(" + result + ")", C2SModuleError.Code.FailOperation);
			         				C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
			         			}
	     					}
	     				}
	     				else
	     				{
	     					final JSONObject usersData = new JSONObject();
	     					try
	     					{
	     						usersData.put("uid_list", realUidList);
	     					}
	     					catch (JSONException e) {
	     						e.printStackTrace();
	     						
	     						C2SModuleError error = new C2SModuleError("logincenter user error(JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
	     		         		C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
	     						// break leaves the switch and ends the thread after the error has
	     						// been reported.
	     						break;
	     					}
     					
		         			final Object callbackParam = completionHandler;
		         			int result = libPeppermint.asyncRequest("users", usersData, new PeppermintCallback() {
		         				@Override
		         				public void run(JSONObject jsonObject) {
		         					FnHubCallbackWithJSON(jsonObject, callbackParam);
		         				}
		         			});
		         			if(result < 0)
		         			{
		         				C2SModuleError error = new C2SModuleError("user asyncRequest error(" + result + ")", C2SModuleError.Code.FailOperation);
		         				C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
		         			}
	     				}

		         	    break;
		         	    
  	     		    	default:
							C2SModuleError error = new C2SModuleError("logincenter user error("+responseGetuidData .errno+")", C2SModuleError.Code.Unknown);
							C2SModuleCompletionHandlerList.Run(completionHandler, arg, error);
		         	    	break;
	     		    	}
	         		}			        			
		        }
			}).start();
			
		}
		else
		{
			final C2SModuleCompletionHandler finalCompletionHandler = completionHandler;
			
			// No vid means the current user; the notifications reply chains into user/me in
			// FnHubCallbackWithJSON.
			int result = libPeppermint.asyncRequest("user/me/notifications", null, new PeppermintCallback() {
				@Override
				public void run(JSONObject jsonObject) {
					FnHubCallbackWithJSON(jsonObject, finalCompletionHandler);
				}
			});
			if (result < 0) {
				return new C2SModuleError("user error(" + result + ")", C2SModuleError.Code.FailOperation);
			}
		}

		return new C2SModuleError();
	}

	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {
	}

	@Override
	public void onNewIntentInternal(Intent intent) {		
	}	

}
