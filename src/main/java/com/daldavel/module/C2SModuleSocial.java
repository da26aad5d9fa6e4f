/*
 * Runs a staged startup of the social services around an ActiveUser library and reports each
 * outcome through completion handlers keyed by API. Initialize parses optional JSON, fills in
 * empty sub-arguments, creates the sns, inapp, push, promotion and engagement objects and pushes
 * the handler under SocialInitialize. It then calls the instance initialize, which configures and
 * starts ActiveUser. FnActiveUserCB then either runs InitNext, which chains sns, inapp, push and
 * promotion setup, or pops the handler with an error. SetMainActivity must come before the first
 * Initialize because the constructor reads weakActivity, and the default handlers forward results
 * to the static delegate.
 */
package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.activeuser.ActiveUserNotifier;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.daldavel.module.internal.sns.C2SModuleSnsFactory;

import java.lang.ref.WeakReference;

public class C2SModuleSocial extends C2SModule {
	/**
	 * None means not started or reset after a failure, Progress means ActiveUser was started and
	 * the chain is pending, and Initted means the synchronous chain finished; initialize switches
	 * on these.
	 */
	public enum C2SModuleSocialInitStatus {
		None,
		Progress,
		Initted,
	};
	
	// for ActiveUser Callback
	private class FnActiveUserCB implements ActiveUserNotifier {
		/**
		 * Result 0 continues with InitNext. Any other code resets the status to None so a later
		 * Initialize can start over, and pops the pending SocialInitialize handler with a
		 * FailOperation error.
		 */
		@Override
		public void onActiveUserResult(int nResId) {
			Log.e("ActiveUserNotifier", "onActiveUserResult" );
			
			switch( nResId ) {
			case 0:
				InitNext();
				break;
			default:
				social.initStatus = C2SModuleSocialInitStatus.None;
				C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, new C2SModuleError("ACTIVE_USER_GETDID_FAIL", C2SModuleError.Code.FailOperation));
				break;
			}
		}
	}
	
	/**
	 * Pops the SocialInitialize handler only when code is 0 and the status is already Initted, as
	 * after a restart from the Initted branch of initialize. Other codes, or an earlier status,
	 * leave the handler in the list.
	 */
	private class FnUserAgreeCB implements UserAgreeNotifier {
		@Override
		public void onUserAgreeResult(int nResId) {
			Log.e("UserAgreeNotifier", "onUserAgreeResult" );
			switch( nResId ) {
			case 0:
				if( C2SModuleSocialInitStatus.Initted == social.initStatus ) {
					C2SModuleArgument arg = new C2SModuleArgument();
					arg.put("isAuthorized", social.isAuthorized);
					arg.put("autoLoginType", social.autoLoginType);
					arg.put("did", ActiveUser.getDID());
					C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, arg, null);
					Log.e("UserAgreeNotifier", "USER_AGREE_SUCCESS" );
				}
				break;

			default:
				break;     
			
			}
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// member
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public ActiveUser libActiveUser = null;

	/**
	 * Read by initialize to choose between starting, rejecting with OperationPending, or answering
	 * from cached values.
	 */
	public C2SModuleSocialInitStatus initStatus = C2SModuleSocialInitStatus.None;

	/**
	 * Set in the instance initialize. The static Initialize reads it earlier, so there it still
	 * holds the previous call's value, which is false on the first call.
	 */
	public boolean checkAgreement;
	public int agreementColorType;

	public boolean isAuthorized = false;

	public String autoLoginType = "";
	public String uid;
	public String vid;

	/**
	 * Sub-arguments taken from the keys Sns, Inapp, Push and Promotion; Initialize replaces a
	 * missing one with an empty argument, so InitNext never receives null.
	 */
	public C2SModuleArgument argSns = null;
	public C2SModuleArgument argInapp = null;
	public C2SModuleArgument argPush = null;
	public C2SModuleArgument argPromotion = null;

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Public Static Method
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public static void SetMainActivity(Activity activity) {
		// Held weakly so this static field does not keep the activity alive; each new
		// C2SModuleSocial reads it once in its constructor.
		weakActivity = new WeakReference<Activity>(activity);
	}

	/**
	 * Expects packed ARGB ints in row order, at least width times height of them.
	 */
	public static Bitmap createBitmap(int[] pixels,int width,int height){
		return Bitmap.createBitmap(pixels,width,height,Bitmap.Config.ARGB_8888);
	}

	/**
	 * A null or empty string leaves args null, so defaults are used; a parse failure returns
	 * InvalidJsonFormat before any state is touched.
	 */
	public static C2SModuleError Initialize(String argumentJsonString)
	{
		C2SModuleArgument args = null;

		if (argumentJsonString != null && !argumentJsonString.isEmpty()) {
			try {
				args = gson.fromJson(argumentJsonString, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError (e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return Initialize(args);
	}

	public static C2SModuleError Initialize(C2SModuleArgument args)
	{
		return Initialize(args, null);
	}

	public static C2SModuleError Initialize(String argumentJsonString, C2SModuleCompletionHandler handler)
	{
		C2SModuleArgument args = null;

		if (argumentJsonString != null && !argumentJsonString.isEmpty()) {
			try {
				args = gson.fromJson(argumentJsonString, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError (e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return Initialize(args, handler);
	}

	/**
	 * Null args become an empty argument, so every getObject lookup below returns null and falls
	 * back to an empty sub-argument.
	 */
	public static C2SModuleError Initialize(C2SModuleArgument args, C2SModuleCompletionHandler handler)
	{
		if (args == null) {
			args = new C2SModuleArgument();
		}

		// A null handler is replaced by one that forwards the result to the delegate under
		// SocialInitialize.
		if (handler == null) {
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.SocialInitialize, result, error);
				}
			};
		}

		sns = C2SModuleSnsFactory.create();
		// Returning here happens before the handler is pushed, so no callback follows this error.
		if (sns == null) {
			return new C2SModuleError("sns lib is missing", C2SModuleError.Code.Broken);
		}

		if (social == null) {
			social = new C2SModuleSocial();
		}

		// Pushed before any work starts, because FnActiveUserCB, FnUserAgreeCB and InitNext all
		// complete by popping the SocialInitialize entry.
		C2SModule.completionHandlerList.Push(C2SModuleApi.SocialInitialize, handler);

		social.argSns = (C2SModuleArgument)args.getObject("Sns");
		if (social.argSns == null) {
			social.argSns = new C2SModuleArgument();
		}
		// This staging flag comes from the Sns sub-argument and is separate from the top-level
		// useStaging that initialize passes to ActiveUser.
		C2SModuleNetwork.useStaging = social.argSns.getBoolean("useStaging");
		
		social.argInapp = (C2SModuleArgument)args.getObject("Inapp");
		if (social.argInapp == null) {
			social.argInapp = new C2SModuleArgument();
		}
		// inapp, push and promotion are rebuilt on every call, while engagement is created only
		// once.
		inapp = new C2SModuleInapp();

		social.argPush = (C2SModuleArgument)args.getObject("Push");
		if (social.argPush == null) {
			social.argPush = new C2SModuleArgument();
		}
		push = new C2SModulePush(social.argPush.getBoolean("useStaging"));

		social.argPromotion = (C2SModuleArgument)args.getObject("Promotion");
		if (social.argPromotion == null) {
			social.argPromotion = new C2SModuleArgument();
		}
		promotion = new C2SModulePromotion();
		if (engagement == null) {
			engagement = new C2SModuleEngagement();
		}

		if (social.checkAgreement) {
			social.libActiveUser.setEnableUserAgreeUI(social.agreementColorType);
		}

		// The returned error is only the immediate answer; the final result arrives later through
		// the pushed handler.
		return social.initialize(args, handler);
	}

	public static C2SModuleError Show(String argumentJsonString)
	{
		C2SModuleArgument args = null;
		if (argumentJsonString != null && !argumentJsonString.isEmpty()) {
			try {
				args = gson.fromJson(argumentJsonString, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError (e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return Show(args);
	}

	public static C2SModuleError Show(C2SModuleArgument args)
	{
		return Show(args, null);
	}

	public static C2SModuleError Show(String argumentJsonString, C2SModuleCompletionHandler handler)
	{
		C2SModuleArgument args = null;
		if (argumentJsonString != null && !argumentJsonString.isEmpty()) {
			try {
				args = gson.fromJson(argumentJsonString, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError (e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return Show(args, handler);
	}

	/**
	 * Same defaulting as Initialize, with the default handler reporting under SocialShow.
	 */
	public static C2SModuleError Show(C2SModuleArgument args, C2SModuleCompletionHandler handler)
	{
		if (args == null) {
			args = new C2SModuleArgument();
		}

		if (handler == null) {
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.SocialShow, result, error);
				}
			};
		}

		String type = args.getString("type");
		C2SModuleError error = null;

		// Only type "terms" is handled, and only this branch pushes the handler. A missing or
		// other type returns InvalidArg and never calls back.
		if ("terms".equals(type)) {
			String redirectURL = args.getString("redirectURL");
			C2SModule.completionHandlerList.Push(C2SModuleApi.SocialShow, handler);
			// A null or empty redirectURL picks the overload without a URL.
			if (redirectURL == null || redirectURL.length() == 0) {
				social.libActiveUser.showUserAgreeTerms();
			} else {
				social.libActiveUser.showUserAgreeTerms(redirectURL);
			}

			error = new C2SModuleError();
		} else {
			error = new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
		}

		return error;
	}

	/**
	 * Used by the default handlers that Initialize and Show build when none is given.
	 */
	public static void SetCommonResultDelegate(C2SModuleResultDelegate rDelegate) {
		C2SModuleSocial.delegate = rDelegate;
	}




	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Instance Method
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public C2SModuleSocial() {
		// Reads the activity set by SetMainActivity; the static Initialize creates this object
		// once and reuses it.
		libActiveUser = new ActiveUser(weakActivity.get());
	}

	public void InitNext()
	{
		// Inside the anonymous handler, this names the handler, so the outer instance is captured
		// here.
		final C2SModuleSocial current = this;
		sns.Initialize(argSns, new C2SModuleSns.C2SModuleSnsInitCompletionHandler() {
			@Override
			public void onComplete(C2SModuleError error) {
				// Each step runs only if the previous one succeeded, and a null sns error counts
				// as success. At the first failure the status drops back to None and the handler
				// is popped with that step's error.
				if (error == null || error.getCode() == C2SModuleError.Code.Success) {
					error = inapp.initialize(argInapp);
					if (error.getCode() == C2SModuleError.Code.Success) {
						error = push.initialize(argPush);
						if (error.getCode() == C2SModuleError.Code.Success) {
							error = promotion.initialize(argPromotion);
							if (error.getCode() == C2SModuleError.Code.Success) {
								// When inapp initializes asynchronously, this chain neither sets
								// Initted nor pops the handler, and the status stays Progress.
								if (!inapp.asyncInitialize) {
									current.initStatus = C2SModuleSocialInitStatus.Initted;

									C2SModuleArgument result = new C2SModuleArgument();
									result.put("isAuthorized", social.isAuthorized);
									result.put("autoLoginType", social.autoLoginType);
									result.put("did", ActiveUser.getDID());
									C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, result, null);
								}
							} else {
								current.initStatus = C2SModuleSocialInitStatus.None;
								C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error);
							}
						} else {
							current.initStatus = C2SModuleSocialInitStatus.None;
							C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error);
						}
					} else {
						current.initStatus = C2SModuleSocialInitStatus.None;
						C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error);
					}
				} else {
					current.initStatus = C2SModuleSocialInitStatus.None;
					C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error);
				}
			}
		});
	}

	/**
	 * Applies logging, server and staging settings and replaces both notifiers on every call,
	 * before branching on initStatus.
	 */
	public C2SModuleError initialize(C2SModuleArgument arg, C2SModuleCompletionHandler handler)
	{
		boolean useStaging = arg.getBoolean("useStaging");
		String  serverId = arg.getString("serverId");
		boolean showLog = arg.getBoolean("showLog");

		C2SModuleNetwork.isShowLog = showLog;

		C2SModuleError error = null;

		// use test server
		if (useStaging) {
			libActiveUser.setUseTestServer();
		}

		libActiveUser.setLogged(showLog);
		libActiveUser.setServerId(serverId);

		// set callback
		libActiveUser.setActiveUserNotifier( new FnActiveUserCB() );
		libActiveUser.setUserAgreeNotifier( new FnUserAgreeCB() );

		switch (initStatus) {
			case None:
			{
				// Progress is set before start so that a repeat call while ActiveUser runs gets
				// OperationPending.
				initStatus = C2SModuleSocialInitStatus.Progress;

				checkAgreement = arg.getBoolean("checkAgreement");
				agreementColorType = arg.getInteger("agreementColorType");
				if (checkAgreement) {
					libActiveUser.setEnableUserAgreeUI(agreementColorType);
				}

				// active user start
				libActiveUser.start();

				error = new C2SModuleError();
			}
				break;
			case Progress:
				// A repeat call while the first is pending only gets this error, although the
				// static Initialize has already pushed its handler.
				error = new C2SModuleError("init progress", C2SModuleError.Code.OperationPending);
				break;
			// With checkAgreement true, ActiveUser restarts and the result comes through the
			// callbacks. Otherwise the given handler runs at once with the cached authorization
			// values and the DID.
			case Initted:
			{
				checkAgreement = arg.getBoolean("checkAgreement");
				if (checkAgreement) {
					agreementColorType = arg.getInteger("agreementColorType");

					libActiveUser.setEnableUserAgreeUI(agreementColorType);

					// active user start
					libActiveUser.start();
				} else {
					C2SModuleArgument result = new C2SModuleArgument();
					result.put("isAuthorized", isAuthorized);
					result.put("autoLoginType", autoLoginType);
					result.put("did", ActiveUser.getDID());
					C2SModule.C2SModuleCompletionHandlerList.Run(handler, result, null);
				}

				error = new C2SModuleError();
			}
				break;
		}

		return error;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Override Method
	////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override 
	public void onActivityResultInternal( int requestCode, int resultCode, Intent data ) {
		// All lifecycle overrides forward to ActiveUser only when it exists and do nothing
		// otherwise.
		if( null != libActiveUser )
			libActiveUser.onActivityResult( requestCode, resultCode, data );
	}

	@Override 
	public void onNewIntentInternal(Intent newIntent) {
		if( null != libActiveUser )
			libActiveUser.onNewIntent( newIntent );
	}

	@Override 
	public void onStartInternal() {
		if( null != libActiveUser )
			libActiveUser.onActivityStarted();
	}

	@Override 
	public void onRestartInternal() {
		if( null != libActiveUser )
			libActiveUser.onActivityRestarted();
	}

	@Override 
	public void onResumeInternal() {
		if( null != libActiveUser )
			libActiveUser.onActivityResumed();
	}

	@Override 
	public void onPauseInternal() {
		if( null != libActiveUser )
			libActiveUser.onActivityPaused();
	}

	@Override 
	public void onStopInternal() {
		if( null != libActiveUser )
			libActiveUser.onActivityStopped();
	}

	@Override 
	public void onDestroyInternal() {
		if( null != libActiveUser )
			libActiveUser.onActivityDestroyed();
	}

	@Override 
	public void onWindowFocusChangedInternal( boolean hasFocus ) {
		if( null != libActiveUser )
			libActiveUser.onWindowFocusChanged( hasFocus );
	}
}
