/*
 * Every public overload funnels into one of two private call methods. The text form parses with
 * the shared Gson and passes the result to the argument form. The argument form checks that an Sns
 * exists, supplies an empty argument and a handler that forwards to the delegate, then dispatches
 * on the API to one of the eleven abstract Internal methods that subclasses implement.
 */
package com.daldavel.module;

import java.util.HashMap;

/**
 * The game's account jobs: login (guest, hub, account select), logout, session, users, friends,
 * messages, posts, cloud saves, hub screens. Each static call takes JSON text or an argument (null
 * is taken as empty) and hands it to the Sns that C2SModuleSocial's Initialize made; the result
 * reaches the handler, or the delegate under the job's Sns API when no handler is given. The call
 * returns at once: Success means started, any other code a refusal with no result to follow.
 */
public abstract class C2SModuleSns extends C2SModule {

	/**
	 * Initialize reports only an error, with no result argument.
	 */
	public interface C2SModuleSnsInitCompletionHandler {
		void onComplete(C2SModuleError error);
	}

	/**
	 * Public, unsynchronized state; nothing in this class reads or writes it, so its meaning comes
	 * from the subclass.
	 */
	public HashMap<String, String> vid2uid = new HashMap<String, String>();
	public HashMap<String, String> uid2vid = new HashMap<String, String>();
	public String sessionToken;
	public int newMessageCount;
	public int newFriendCount;
	public int newRequestCount;
	public String selectUrl;
	public String usedVid_userid;
	public String formalVid;

	/**
	 * Not routed through call, so it needs no existing Sns and has no delegate fallback; its
	 * outcome reaches only completionHandler.
	 */
	public abstract void Initialize(C2SModuleArgument arg, C2SModuleSnsInitCompletionHandler completionHandler);

	/**
	 * Each Internal method receives a non-null argument and a non-null handler, because call fills
	 * in both before dispatching. Its return value goes straight back to the game.
	 */
	protected abstract C2SModuleError FriendsInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
	protected abstract C2SModuleError LoadDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
	protected abstract C2SModuleError LoginInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
	protected abstract C2SModuleError LogoutInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
	protected abstract C2SModuleError MessageInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
	protected abstract C2SModuleError PostInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
	protected abstract C2SModuleError SaveDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
	protected abstract C2SModuleError SessionInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
	protected abstract C2SModuleError ShowInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
	protected abstract C2SModuleError UnregisterInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
	protected abstract C2SModuleError UserInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);

	/**
	 * The single-argument overloads pass a null handler, so the result ends up at the delegate
	 * under the job's API.
	 */
	public static C2SModuleError Login(String json) { return Login(json, null); }
	public static C2SModuleError Login(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsLogin, json, handler); }
	/**
	 * Only Login, Message and Show take a ready-made argument, which skips JSON parsing entirely.
	 */
	public static C2SModuleError Login(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsLogin, arg, handler); }

	public static C2SModuleError Logout(String json) { return Logout(json, null); }
	public static C2SModuleError Logout(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsLogout, json, handler); }

	public static C2SModuleError Session(String json) { return Session(json, null); }
	public static C2SModuleError Session(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsSession, json, handler); }

	public static C2SModuleError User(String json) { return User(json, null); }
	public static C2SModuleError User(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsUser, json, handler); }

	public static C2SModuleError Friends(String json) { return Friends(json, null); }
	public static C2SModuleError Friends(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsFriends, json, handler); }

	public static C2SModuleError Message(String json) { return Message(json, null); }
	public static C2SModuleError Message(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsMessage, json, handler); }
	public static C2SModuleError Message(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsMessage, arg, handler); }

	public static C2SModuleError Post(String json) { return Post(json, null); }
	public static C2SModuleError Post(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsPost, json, handler); }

	public static C2SModuleError SaveData(String json) { return SaveData(json, null); }
	public static C2SModuleError SaveData(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsSaveData, json, handler); }

	public static C2SModuleError LoadData(String json) { return LoadData(json, null); }
	public static C2SModuleError LoadData(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsLoadData, json, handler); }

	public static C2SModuleError Show(String json) { return Show(json, null); }
	public static C2SModuleError Show(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsShow, json, handler); }
	public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsShow, arg, handler); }

	public static C2SModuleError Unregister(String json) { return Unregister(json, null); }
	public static C2SModuleError Unregister(String json, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsUnregister, json, handler); }

	/**
	 * Bad JSON is refused with InvalidJsonFormat; null or empty text is an empty argument.
	 */
	private static C2SModuleError call(C2SModuleApi api, String json, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;
		// Null or empty text skips Gson and falls through to the empty argument made in the next
		// call.
		if (json != null && !json.isEmpty()) {
			try {
				// Uses the registered deserializer, so malformed text and top-level non-objects,
				// such as "[1]", both throw and are caught below.
				arg = gson.fromJson(json, C2SModuleArgument.class);
			} catch (Exception e) {
				// The refusal reaches only the caller; nothing is sent to the handler or the
				// delegate.
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		return call(api, arg, handler);
	}

	private static C2SModuleError call(final C2SModuleApi api, C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		// This check comes first, so a refused call builds no argument or handler and queues
		// nothing.
		if (sns == null) {
			return new C2SModuleError("call C2SModuleSocial.Initialize first", C2SModuleError.Code.NeedInitialize);
		}
		if (arg == null) {
			// An empty argument makes the Internal methods read each key as absent rather than
			// fail on null.
			arg = new C2SModuleArgument();
		}
		if (handler == null) {
			// The wrapper captures api, so the delegate knows which job finished. It reads the
			// static delegate when the result arrives, not when the call is made.
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					delegate.C2SModuleResult(api, result, error);
				}
			};
		}
		// The shown callers pass only these eleven APIs, so the default branch is reached only by
		// SnsUnregister.
		switch (api) {
		case SnsLogin: return sns.LoginInternal(arg, handler);
		case SnsLogout: return sns.LogoutInternal(arg, handler);
		case SnsSession: return sns.SessionInternal(arg, handler);
		case SnsUser: return sns.UserInternal(arg, handler);
		case SnsFriends: return sns.FriendsInternal(arg, handler);
		case SnsMessage: return sns.MessageInternal(arg, handler);
		case SnsPost: return sns.PostInternal(arg, handler);
		case SnsSaveData: return sns.SaveDataInternal(arg, handler);
		case SnsLoadData: return sns.LoadDataInternal(arg, handler);
		case SnsShow: return sns.ShowInternal(arg, handler);
		default: return sns.UnregisterInternal(arg, handler);
		}
	}
}
