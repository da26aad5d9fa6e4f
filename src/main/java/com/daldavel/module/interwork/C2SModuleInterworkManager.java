/*
 * Receives interwork URLs through a listener registered in the constructor. Each URL's path is
 * taken as the API and its query as key/value arguments, and the request is routed by path prefix
 * to SNS, promotion or game handlers. Only one interwork runs at a time: StartInterworkProcess
 * sets the static isProcess flag and reports InterworkStart to the delegate, and
 * EndInterworkProcess reports the result under a mapped API, clears the flag and then replays the
 * next queued URL. URLs that arrive while one is running wait in a FIFO queue. The lifecycle hooks
 * do nothing.
 */
package com.daldavel.module.interwork;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModulePromotion;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.manager.ModuleInterwork;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class C2SModuleInterworkManager extends C2SModule
{
	enum TargetModuleType {
		TargetModuleTypeNone,
		TargetModuleTypeActiveUser,
		TargetModuleTypePush,
		TargetModuleTypeInApp,
		TargetModuleTypeMercury,
		TargetModuleTypeOfferwall,
		TargetModuleTypeHive,
		TargetModuleTypeHiveIAP,
		TargetModuleTypeAdultAuthorization,
		TargetModuleTypeGame,
		TargetModuleTypeUnknown,
	};

	/**
	 * A deferred interwork: the source module and the raw URL, replayed later by
	 * DoNextInterworkProcess.
	 */
	class InterworkData {
		ModuleInterwork.MODULE_NAME from;
		String urlScheme;
	};


	/**
	 * URLs that arrived while isProcess was true, in arrival order. The queue is a raw type, so
	 * entries are cast back to InterworkData when polled.
	 */
	private Queue interworkQueue;
	/**
	 * Static, so the busy flag is shared by every instance of this manager and can be read through
	 * isReadyInterwork without one; each constructor resets it to false.
	 */
	private static boolean isProcess;

	public class FnModuleInterworkCB implements ModuleInterwork.OnProcessHiveInterwork {
		public void onProcessHiveInterwork(ModuleInterwork.MODULE_NAME from, String urlScheme) {
			if(isReadyInterwork()) {
				Uri urlData = Uri.parse(urlScheme);
				final String api = urlData.getPath();
				String param = urlData.getQuery();

				TargetModuleType targetModuleType = GetTargetApiFromString(api);
				final C2SModuleArgument paramDic   = urlParameters(param);

				// Start must run before dispatch: a handler that completes synchronously calls
				// EndInterworkProcess at once, and with the order reversed Start would run last
				// and leave isProcess stuck at true.
				StartInterworkProcess(api, paramDic);
				if(from == ModuleInterwork.MODULE_NAME.MERCURY) {
					// Requests that come from the Mercury module close its open dialogs before the
					// target handler runs.
					promotion.libMercury.closeAllDialog();
				}
				callProcessorFunction(targetModuleType, api, paramDic, new C2SModuleCompletionHandler() {
					public void onComplete(C2SModuleArgument result, C2SModuleError error) {
						EndInterworkProcess(api, paramDic, result, error);
					}
				});
			} else {
				// another interwork is running; handle this one after it ends
				PushInterworkDataQueue(from, urlScheme);
			}
		}
	};

	public C2SModuleInterworkManager() {
		ModuleInterwork.setHiveInterworkListener(new FnModuleInterworkCB());

		interworkQueue = new LinkedList();
		isProcess = false;

		// Exact paths map to the API that EndInterworkProcess reports. "/social_cafe" and
		// "/social_inquery" both report SnsShow, and both message paths report SnsMessage; any
		// other path, such as "/offerwall_show" or "/game_x", falls back to InterworkDelegate.
		C2SModuleApiMatchInterworkApi = new HashMap<String, C2SModuleApi>();
		C2SModuleApiMatchInterworkApi.put("/social_login", C2SModuleApi.SnsLogin);
		C2SModuleApiMatchInterworkApi.put("/social_cafe", C2SModuleApi.SnsShow);
		C2SModuleApiMatchInterworkApi.put("/social_inquery", C2SModuleApi.SnsShow);
		C2SModuleApiMatchInterworkApi.put("/social_message", C2SModuleApi.SnsMessage);
		C2SModuleApiMatchInterworkApi.put("/social_invitation", C2SModuleApi.SnsMessage);
		C2SModuleApiMatchInterworkApi.put("/mercury_show", C2SModuleApi.PromotionShow);
	};

	@Override
	public void onStartInternal() {
	}

	@Override
	public void onStopInternal() {
	}

	@Override
	public void onPauseInternal() {
	}

	@Override
	public void onRestartInternal() {
	}

	@Override
	public void onResumeInternal() {
	}

	@Override
	public void onDestroyInternal() {
	}

	@Override
	public void onNewIntentInternal(Intent intent) {
	}

	@Override
	public void onActivityResultInternal(int requestCode, int resultCode,
			Intent data) {
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
    		@NonNull int[] grantResults) {
    }

	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {
	}


	/**
	 * True when no interwork is between StartInterworkProcess and EndInterworkProcess.
	 */
	public static boolean isReadyInterwork() {
		return isProcess == false;
	}
	
	Map<String, C2SModuleApi> C2SModuleApiMatchInterworkApi;
	private C2SModuleApi getC2SModuleApiMatchingFromInterworkApi(String api) {
		C2SModuleApi targetApi = C2SModuleApiMatchInterworkApi.get(api);
		if(targetApi == null) {
			return C2SModuleApi.InterworkDelegate;
		}
		return targetApi;
	}

	/**
	 * Every prefix is checked without breaking, so the last match would win; since no prefix is
	 * the start of another, at most one matches. "/mercury_show" gives Mercury, and "/store_x"
	 * stays Unknown.
	 */
	private TargetModuleType GetTargetApiFromString(String api) {
		TargetModuleType target = TargetModuleType.TargetModuleTypeUnknown;
		
		String[] targetApiName = new String[]{ "/social_", "/offerwall_", "/mercury_", "/game_" };
		TargetModuleType[] targetModuleType = new TargetModuleType[]{ TargetModuleType.TargetModuleTypeHive,
			TargetModuleType.TargetModuleTypeOfferwall,
			TargetModuleType.TargetModuleTypeMercury,
			TargetModuleType.TargetModuleTypeGame };
			
		for(int index = 0 ; index < targetApiName.length ; index++) {
			if(api.startsWith(targetApiName[index])) {
				target = targetModuleType[index];
			}
		}
		return target;
	}
	
	/**
	 * Returns null, not an empty argument, for a null or empty query. Pieces without a value are
	 * skipped, because split drops trailing empty strings: "type=12&flag&k=" yields only type=12,
	 * and "a=b=c" stores a as "b".
	 */
	private C2SModuleArgument urlParameters(String param) {

		C2SModuleArgument paramDic = null;

		if (param != null && param.equals("") == false) {
			paramDic = new C2SModuleArgument();

			String[] parameterList = param.split("&");
			for(String eachParam : parameterList) {
				String[] paramSet = eachParam.split("=");
				if (paramSet.length < 2) {
					continue;
				}
				paramDic.put(paramSet[0], paramSet[1]);
			}
		}
		return paramDic;
	}


	/**
	 * Login and both show paths ignore the query. Message and invitation need one and differ only
	 * in the invite flag, with the query's "text" sent as "message". The handler is called here
	 * only for an error with a nonzero code; otherwise completion is left to the SNS call that was
	 * given the handler.
	 */
	private void ProcessSocial(String api, final C2SModuleArgument param, final C2SModuleCompletionHandler completionHandler) {
		C2SModuleError error = null;
		if(api.startsWith("/social_login")) {
			error = C2SModuleSns.Login((C2SModuleArgument) null, completionHandler);
		} else if(api.startsWith("/social_cafe")) {
			final C2SModuleArgument sendParam = new C2SModuleArgument();
			sendParam.put("type", "cafe");
			error = C2SModuleSns.Show(sendParam, completionHandler);
		} else if(api.startsWith("/social_inquery")) {
			final C2SModuleArgument sendParam = new C2SModuleArgument();
			sendParam.put("type", "inquiry");
			error = C2SModuleSns.Show(sendParam, completionHandler);
		} else if(param == null && (api.startsWith("/social_message") || api.startsWith("/social_invitation"))) {
			error = new C2SModuleError("[C2SInterwork] wrong parameter", C2SModuleError.Code.FailOperation);
		} else if(api.startsWith("/social_message")) {
			final C2SModuleArgument sendParam = new C2SModuleArgument();
			sendParam.put("uid", param.getString("uid"));
			sendParam.put("message", param.getString("text"));
			sendParam.put("imageURL", null);
			sendParam.put("usePush", true);
			sendParam.put("invite", false);
			error = C2SModuleSns.Message(sendParam, completionHandler);
		} else if(api.startsWith("/social_invitation")) {
			final C2SModuleArgument sendParam = new C2SModuleArgument();
			sendParam.put("uid", param.getString("uid"));
			sendParam.put("message", param.getString("text"));
			sendParam.put("imageURL", null);
			sendParam.put("usePush", true);
			sendParam.put("invite", true);
			error = C2SModuleSns.Message(sendParam, completionHandler);
		} else {
			error = getUnknownApiError();
		}
		if(error != null && error.getCodeToInteger() != 0) {
			completionHandler.onComplete(param, error);
		}
	}
	private void ProcessOfferwall(String api, final C2SModuleArgument param, final C2SModuleCompletionHandler completionHandler) {
		if(api.startsWith("/offerwall_show")) {
			final C2SModuleArgument sendParam = new C2SModuleArgument();
			sendParam.put("type", "offerwall");

			// "isInterworkStart" is removed from a new argument built from the result, not from
			// the one Show passed back, and the error is forwarded unchanged.
			C2SModulePromotion.Show(sendParam, new C2SModuleCompletionHandler() {
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					if(result != null) {
						result = new C2SModuleArgument(result);
						result.remove("isInterworkStart");
					}

					  completionHandler.onComplete(result, error);
				}
			});
		} else {
			ProcessUnknown(api, param, completionHandler);
		}
	}
	private void ProcessMercury(String api, final C2SModuleArgument param, final C2SModuleCompletionHandler completionHandler) {
		if(api.startsWith("/mercury_show")) {
			// A missing query fails at once, without the delayed post.
			if(param != null) {
				final Handler handler = new Handler();
				// Shows the view after a 500 ms delay on this thread's Handler; the query's "type"
				// value is read as an integer view id, and a missing or non-integer one is a wrong
				// parameter.
				handler.postDelayed(new Runnable() {
					public void run() {
						C2SModuleArgument sendParam = new C2SModuleArgument();
						sendParam.put("type", "customWebview");
						try {
							// "type=3" gives viewId 3, while "type=abc" ends with the
							// wrong-parameter error and Show is never called.
							sendParam.put("viewId", new Integer(param.getString("type")).intValue());
						} catch (NumberFormatException e) {
							completionHandler.onComplete(null, new C2SModuleError("[C2SInterwork] wrong parameter", C2SModuleError.Code.FailOperation));
							return;
						}
						C2SModulePromotion.Show(sendParam, new C2SModuleCompletionHandler() {
							public void onComplete(C2SModuleArgument result, C2SModuleError error) {
								if(result != null) {
									result = new C2SModuleArgument(result);
									result.remove("isInterworkStart");
								}

								  completionHandler.onComplete(result, error);
							}
						});
					}
				}, 500);
			} else {
				completionHandler.onComplete(null, new C2SModuleError("[C2SInterwork] wrong parameter", C2SModuleError.Code.FailOperation));
			}
		} else {
			ProcessUnknown(api, param, completionHandler);
		}
	}
	private void ProcessGame(String api, C2SModuleArgument param, C2SModuleCompletionHandler completionHandler) {
		// Any "/game_" path completes immediately, echoing the parsed query as the result with no
		// error.
		completionHandler.onComplete(param, null);
	}
	private void ProcessUnknown(String api, C2SModuleArgument param, C2SModuleCompletionHandler completionHandler) {
		completionHandler.onComplete(param, getUnknownApiError());
	}

	private C2SModuleError getUnknownApiError() {
		return new C2SModuleError("[C2SInterwork] Unknown Interwork api", C2SModuleError.Code.FailOperation);
	}

	private void callProcessorFunction(TargetModuleType targetModuleType, String api, C2SModuleArgument paramDic, C2SModuleCompletionHandler completionHandler) {
		// The selector's String return is always null and is ignored here.
		GetFunctionSelectorFromApi(targetModuleType, api, paramDic, completionHandler);
	}
	private String GetFunctionSelectorFromApi(TargetModuleType targetModuleType, String api, C2SModuleArgument paramDic, C2SModuleCompletionHandler completionHandler) {
		switch(targetModuleType) {
			case TargetModuleTypeHive:
				ProcessSocial(api, paramDic, completionHandler);
				break;
			case TargetModuleTypeOfferwall:
				ProcessOfferwall(api, paramDic, completionHandler);
				break;
			case TargetModuleTypeMercury:
				ProcessMercury(api, paramDic, completionHandler);
				break;
			case TargetModuleTypeGame:
				ProcessGame(api, paramDic, completionHandler);
				break;
			default:
				ProcessUnknown(api, paramDic, completionHandler);
				break;

		}
		return null;
	}

	/**
	 * Strips one leading slash only: "/social_login" becomes "social_login" and "//x" becomes
	 * "/x".
	 */
	private String removeSlashApi(String api) {
		String removeSlashApi = api;
		String slash = "/";
		if(removeSlashApi.startsWith(slash)) {
			removeSlashApi = removeSlashApi.substring(slash.length());
		}
		return removeSlashApi;
	}

	private Map<String, String> getInterworkResultArg(String api, Map<String, String> paramDic) {
		if(paramDic != null) {
			paramDic = new HashMap<String, String>(paramDic);
		} else {
			paramDic = new HashMap<String, String>();
		}

		api = removeSlashApi(api);

		paramDic.put("type", api);

		return paramDic;
	}
	/**
	 * Works on a new argument so the caller's query arguments are not given the added "type"
	 * entry, which holds the path without its slash. A null query still yields an argument
	 * containing only "type".
	 */
	private C2SModuleArgument getInterworkResultArg(String api, C2SModuleArgument paramDic) {
		if(paramDic != null) {
			paramDic = new C2SModuleArgument(paramDic);
		} else {
			paramDic = new C2SModuleArgument();
		}

		api = removeSlashApi(api);

		paramDic.put("type", api);

		return paramDic;
	}

	private Map<String, Map<String,String> > AttachResultToInterworkParamDictionary( Map<String, Map<String,String> > param, Map<String,String> interworkParam ) {

		if(interworkParam == null) {
			interworkParam = new HashMap<String, String>();
		}
		if(param == null) {
			param = new HashMap<String, Map<String,String> >();
		}

		Map<String, Map<String,String> > attachParam = new HashMap<String, Map<String,String> >(param);
		attachParam.put("interworkArg", interworkParam);

		return attachParam;
	}

	/**
	 * Null inputs become empty arguments, so the delegate always receives a result that carries an
	 * "interworkArg" entry.
	 */
	private C2SModuleArgument AttachResultToInterworkParamDictionary(C2SModuleArgument param, C2SModuleArgument interworkParam ) {

		if(interworkParam == null) {
			interworkParam = new C2SModuleArgument();
		}
		if(param == null) {
			param = new C2SModuleArgument();
		}

		C2SModuleArgument attachParam = new C2SModuleArgument(param);
		attachParam.put("interworkArg", interworkParam);

		return attachParam;
	}
	
	private void StartInterworkProcess(String api, C2SModuleArgument paramDic) {
		isProcess = true;
		// For "/social_login" with no query, the payload is an empty argument with interworkArg
		// holding only type "social_login". Reassigning the parameter affects only this method.
		paramDic = AttachResultToInterworkParamDictionary(new C2SModuleArgument(), getInterworkResultArg(api, paramDic));
		delegate.C2SModuleResult(C2SModuleApi.InterworkStart, paramDic, null);
	}
	private void EndInterworkProcess(String api, C2SModuleArgument paramDic, C2SModuleArgument resultDic, C2SModuleError error) {
		C2SModuleApi targetApi = getC2SModuleApiMatchingFromInterworkApi(api);
		// The handler's result gains "interworkArg" (query plus type) and is reported under the
		// API mapped from the exact path.
		resultDic = AttachResultToInterworkParamDictionary(resultDic, getInterworkResultArg(api, paramDic));
		delegate.C2SModuleResult(targetApi, resultDic, error);
		// The flag is cleared after the delegate call but before dequeuing. If it were still set,
		// the replayed URL would be pushed straight back onto the queue, and nothing would pop it
		// again.
		isProcess = false;

		DoNextInterworkProcess();
	}

	private void PushInterworkDataQueue(ModuleInterwork.MODULE_NAME from, String urlScheme) {
		InterworkData interworkData = new InterworkData();

		interworkData.from = from;
		interworkData.urlScheme = urlScheme;

		PushInterworkDataQueue(interworkData);
	}
	private void PushInterworkDataQueue(InterworkData interworkData) {
		interworkQueue.add(interworkData);
	}

	private InterworkData PopInterworkDataQueue() {
		InterworkData interworkData = null;

		if(!interworkQueue.isEmpty()) {
			interworkData = (InterworkData)interworkQueue.poll();
		}

		return interworkData;
	}

	/**
	 * Replays at most one queued URL. The rest drain in turn, as each replayed interwork's
	 * EndInterworkProcess calls back here.
	 */
	public void DoNextInterworkProcess() {
		InterworkData interworkData = PopInterworkDataQueue();
		if(interworkData != null) {
			// The new callback is an inner instance of this manager, so it sees the same queue and
			// flag as the registered listener.
			new FnModuleInterworkCB().onProcessHiveInterwork(interworkData.from, interworkData.urlScheme);
		}
	}
};
