/*
 * Turns engagement events, each a JSON string with an "events" array, into module API calls,
 * running one at a time. The listener registered in the constructor reads the first event's "path"
 * and "query", picks a handler from the path prefix, reports EngagementStart to the delegate, and
 * runs the handler. When the handler completes, the result is reported under the API mapped to the
 * path and the next queued event is pulled. Events that arrive while one is running, or before
 * login, wait in a FIFO queue. The static isProcess flag is shared by all instances and controls
 * whether events run or wait.
 */
package com.daldavel.module.engagement;

import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleEngagement;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModulePromotion;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.activeuser.ActiveUserData;
import com.daldavel.module.manager.ModuleEngagement;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class C2SModuleEngagementManager extends C2SModule {
    /**
     * Maps an exact event path to the API reported when the engagement ends. The lookup is exact,
     * not by prefix, so a path such as "/authloginX" still reaches the social handler but reports
     * EngagementEnd.
     */
    Map<String, C2SModuleApi> engagementApiMap;
    /**
     * Static, so one flag covers every instance. startEngagementProcess sets it,
     * endEngagementProcess clears it, and the constructor resets it to false.
     */
    private static boolean isProcess;
    /**
     * Raw queue holding EngagementData items in arrival order.
     */
    private Queue engagementQueue;

    /**
     * The two-argument form delivers one event. The no-argument form asks for one queued event to
     * be taken and run.
     */
    public interface OnProcessHiveEngagement {
        void onProcessHiveEngagement(final String from, final String interworkJsonString);

        void onProcessHiveEngagement();
    }

    public C2SModuleEngagementManager() {
        // Events reach this instance through the listener registered here, so the queue and map
        // must be set up in the same constructor.
        C2SModuleEngagement.setHiveEngagementListener(new FnModuleEngagementCB());
        engagementQueue = new LinkedList();
        isProcess = false;

        engagementApiMap = new HashMap<String, C2SModuleApi>();
        engagementApiMap.put("/authlogin", C2SModuleApi.SnsLogin);
        engagementApiMap.put("/socialcafe", C2SModuleApi.SnsShow);
        engagementApiMap.put("/socialinquery", C2SModuleApi.SnsShow);
        engagementApiMap.put("/socialmessage", C2SModuleApi.SnsMessage);
        engagementApiMap.put("/socialinvitation", C2SModuleApi.SnsMessage);
        engagementApiMap.put("/promotionshow", C2SModuleApi.PromotionShow);
        engagementApiMap.put("/offerwallshow", C2SModuleApi.PromotionShow);
        engagementApiMap.put("/promotioncoupon", C2SModuleApi.EngagementConsumeCoupon);
    }

    public static boolean isInProgress() {
        return isProcess;
    }

    /**
     * Both conditions must hold for an event to run now. Otherwise it is queued, for example when
     * an event arrives while another is still waiting for its completion, or before
     * ModuleEngagement reports a login.
     */
    public static boolean isReadyEngagement() {
        return !isInProgress() && ModuleEngagement.getIsLoggedIn();
    }

    private void pushEngagementDataQueue(String from, String interworkJsonString) {
        EngagementData data = new EngagementData();
        data.from = from;
        data.event = interworkJsonString;
        pushEngagementDataQueue(data);
    }

    private void pushEngagementDataQueue(EngagementData data) {
        engagementQueue.add(data);
    }

    /**
     * Returns null on an empty queue, which doNextEngagementProcess treats as nothing to do.
     */
    private EngagementData popEngagementDataQueue() {
        EngagementData data = null;
        if (!engagementQueue.isEmpty()) {
            data = (EngagementData) engagementQueue.poll();
        }
        return data;
    }

    /**
     * Takes only one event. The next one is pulled when this one ends in endEngagementProcess. If
     * the manager is still not ready, the popped event is pushed back at the tail, behind any
     * others.
     */
    public void doNextEngagementProcess() {
        EngagementData data = popEngagementDataQueue();
        // A fresh callback instance is enough because the inner class reads and writes the outer
        // manager's queue and flag.
        if (data != null) new FnModuleEngagementCB().onProcessHiveEngagement(data.from, data.event);
    }

    public class FnModuleEngagementCB implements OnProcessHiveEngagement {

        @Override
        public void onProcessHiveEngagement() {
            doNextEngagementProcess();
        }

        @Override
        public void onProcessHiveEngagement(final String from, final String interworkJsonString) {

            // An event runs only when ready. Otherwise it is kept whole for a later
            // doNextEngagementProcess.
            if (isReadyEngagement()) {
                try {
                    JSONObject jsonObject = new JSONObject(interworkJsonString);
                    JSONArray arr = jsonObject.getJSONArray("events");
                    // Only the first element of "events" is used and any further elements are
                    // ignored. A missing "events", "event" or "path" throws JSONException, so the
                    // event is dropped before any start is reported.
                    JSONObject jsonObj = arr.getJSONObject(0);
                    JSONObject eventObj = jsonObj.getJSONObject("event");

                    String type = eventObj.getString("path");
                    // org.json's get throws when "query" is absent. A query that is not an object,
                    // such as a string, leaves strParam null, so the handlers receive null params.
                    Object object = eventObj.get("query");
                    String strParam = null;
                    if (object != null && object instanceof JSONObject) {
                        strParam = object.toString();
                    }

                    TargetModuleType tmType = getTargetApiFromString(type);
                    final C2SModuleArgument paramDic = urlParameters(strParam);
                    final String api = type;

                    // Start is reported and the flag set before dispatch, so any event arriving
                    // during the handler is queued rather than run alongside it.
                    startEngagementProcess(api, paramDic);

                    // Only events whose source equals the MERCURY module name close open dialogs
                    // through promotion.libMercury before the handler runs.
                    if(from != null && from.equals(ModuleEngagement.MODULE_NAME.MERCURY.getValue())) {
                        promotion.libMercury.closeAllDialog();
                    }

                    // Every handler result ends here, which reports the result and advances the
                    // queue.
                    callProcessorFunction(tmType, api, paramDic, new C2SModuleCompletionHandler() {
                        @Override
                        public void onComplete(final C2SModuleArgument result, final C2SModuleError error) {
                            endEngagementProcess(api, paramDic, result, error);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                pushEngagementDataQueue(from, interworkJsonString);
            }
        }
    }

    /**
     * Builds the reply from the handler's result plus "engagementArg" = {type: path, params:
     * query}. It sends the reply under the mapped API and then clears the flag. The flag must be
     * false before doNextEngagementProcess, or the next event would just be queued again.
     */
    private void endEngagementProcess(final String api, final C2SModuleArgument param, C2SModuleArgument extraInfoDic, final C2SModuleError error) {
        final C2SModuleApi c2SModuleApi = getC2SModuleApiMatchingFromInterworkApi(api);
        final C2SModuleArgument engagementReturnDict = attachResultToEngagementParamDictionary(extraInfoDic, getEngagementResultArg(api, param));
        delegate.C2SModuleResult(c2SModuleApi, engagementReturnDict, error);
        isProcess = false;

        doNextEngagementProcess();

    }

    /**
     * The start notice carries only "engagementArg" with no error. Setting the flag here is what
     * makes isReadyEngagement false for the rest of the run.
     */
    private void startEngagementProcess(final String interworkApi, final C2SModuleArgument param) {
        isProcess = true;
        C2SModuleArgument empty = new C2SModuleArgument();
        final C2SModuleArgument engagementReturnDict = attachResultToEngagementParamDictionary(empty, getEngagementResultArg(interworkApi, param));
        delegate.C2SModuleResult(C2SModuleApi.EngagementStart, engagementReturnDict, null);
    }


    /**
     * Null or empty text gives null, and text that fails to parse also gives null after the trace
     * is printed. Because the caller passes JSONObject.toString output, the input is normally
     * valid JSON.
     */
    private C2SModuleArgument urlParameters(String query) {
        if (query == null || query.equals("")) {
            return null;
        }

        C2SModuleArgument args = null;
        try {
            args = new C2SModuleArgument(new JSONObject(query));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }

    /**
     * Wraps the params in a new argument. For example, "/authlogin" with null params gives {type:
     * "/authlogin", params: {}}.
     */
    private C2SModuleArgument getEngagementResultArg(final String interworkApi, C2SModuleArgument param) {
        if (param != null) {
            param = new C2SModuleArgument(param);
        } else {
            param = new C2SModuleArgument();
        }
        C2SModuleArgument argument = new C2SModuleArgument();
        argument.put("type", interworkApi);
        argument.put("params", param);
        return argument;
    }

    /**
     * Null inputs become empty arguments. The result is copied into a new argument and resultArg
     * is added under "engagementArg", so {a: 1} with arg X gives {a: 1, engagementArg: X}.
     */
    private C2SModuleArgument attachResultToEngagementParamDictionary(C2SModuleArgument result, C2SModuleArgument resultArg) {
        if (result == null) result = new C2SModuleArgument();
        if (resultArg == null) resultArg = new C2SModuleArgument();
        C2SModuleArgument engagementReturnDict = new C2SModuleArgument(result);
        engagementReturnDict.put("engagementArg", resultArg);
        return engagementReturnDict;
    }

    /**
     * Map form of the same merge, keyed "interworkArg". Null inputs become empty maps and the
     * result map is copied before the key is added.
     */
    private Map<String, Map<String, String>> attachResultToEngagementParamDictionary(Map<String, Map<String, String>> result, Map<String, String> resultArg) {
        if (resultArg == null) resultArg = new HashMap<String, String>();
        if (result == null) result = new HashMap<String, Map<String, String>>();
        Map<String, Map<String, String>> engagementReturnDict = new HashMap<String, Map<String, String>>(result);
        engagementReturnDict.put("interworkArg", resultArg);
        return engagementReturnDict;
    }

    /**
     * getTargetApiFromString yields only Auth, Social, Offerwall, Mercury, Game or Unknown.
     */
    enum TargetModuleType {
        TargetModuleTypeNone,
        TargetModuleTypeActiveUser,
        TargetModuleTypePush,
        TargetModuleTypeInApp,
        TargetModuleTypeMercury,
        TargetModuleTypeOfferwall,
        TargetModuleTypeAuth,
        TargetModuleTypeSocial,
        TargetModuleTypeHiveIAP,
        TargetModuleTypeAdultAuthorization,
        TargetModuleTypeGame,
        TargetModuleTypeUnknown
    }


    /**
     * The first matching prefix wins. The two arrays are paired by index and must stay the same
     * length and order. For example, "/promotioncoupon" matches "/promotion" at index 3 and gives
     * Mercury, while "/push" matches nothing and stays Unknown.
     */
    private TargetModuleType getTargetApiFromString(final String interworkAPI) {
        TargetModuleType tmType = TargetModuleType.TargetModuleTypeUnknown;

        String[] interworkPrefixApi = {
                "/auth",
                "/social",
                "/offerwall",
                "/promotion",
                "/game"
        };
        TargetModuleType[] targetModuleApi = {
                TargetModuleType.TargetModuleTypeAuth,
                TargetModuleType.TargetModuleTypeSocial,
                TargetModuleType.TargetModuleTypeOfferwall,
                TargetModuleType.TargetModuleTypeMercury,
                TargetModuleType.TargetModuleTypeGame,
        };

        for (int i = 0; i < interworkPrefixApi.length; i++) {
            if (interworkAPI.startsWith(interworkPrefixApi[i])) {
                tmType = targetModuleApi[i];
                break;
            }
        }

        return tmType;
    }

    /**
     * Each type goes to its handler, and Auth shares processSocial with Social. Unknown and every
     * other type fall to processUnknown. The returned name is never set, so it is null.
     */
    private String getFunctionSelectorFromApi(TargetModuleType tmType, String api, C2SModuleArgument paramDic, C2SModuleCompletionHandler completionHandler) {
        String selectorName = null;
        switch (tmType) {
            case TargetModuleTypeMercury:
                processMercury(api, paramDic, completionHandler);
                break;
            case TargetModuleTypeOfferwall:
                processOfferwall(api, paramDic, completionHandler);
                break;
            case TargetModuleTypeSocial:
            case TargetModuleTypeAuth:
                processSocial(api, paramDic, completionHandler);
                break;
            case TargetModuleTypeGame:
                processGame(api, paramDic, completionHandler);
                break;
            default:
                processUnknown(api, paramDic, completionHandler);
                break;
        }
        return selectorName;
    }

    @SuppressWarnings("UnusedParameters")
    private void processGame(String api, C2SModuleArgument args, C2SModuleCompletionHandler completionHandler) {
        completionHandler.onComplete(args, null);
    }

    /**
     * Strips one leading slash, so "/socialcafe" becomes "socialcafe". Paths without a slash are
     * returned unchanged.
     */
    private String removeSlashApi(String api) {
        String startWithString = "/";
        if (api.startsWith(startWithString)) api = api.substring(startWithString.length());
        return api;
    }

    /**
     * Both known branches defer their work by 500 ms on a Handler bound to the calling thread's
     * Looper, so the thread must have one. Missing params fail at once without the delay.
     */
    private void processMercury(final String api, final C2SModuleArgument args, final C2SModuleCompletionHandler completionHandler) {
        if (api.startsWith("/promotionshow")) {
            if (args != null) {
                Handler handler = new Handler();
                // Inside the delayed task, a "customWebview" show is built with the view id taken
                // from the query.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        C2SModuleArgument param = new C2SModuleArgument();
                        param.put("type", "customWebview");
                        // The query's "type" holds the view id as decimal text, e.g. "12" becomes
                        // viewId 12. A missing or non-integer "type" is a wrong parameter.
                        try {
                            param.put("viewId", new Integer(args.getString("type")).intValue());
                        } catch (NumberFormatException e) {
                            completionHandler.onComplete(null, new C2SModuleError("[C2SInterwork] wrong parameter", C2SModuleError.Code.FailOperation));
                            return;
                        }
                        // A result from Show is wrapped in a new argument before being forwarded
                        // with Show's error. A null result is forwarded as null.
                        C2SModulePromotion.Show(param, new C2SModuleCompletionHandler() {
                            public void onComplete(C2SModuleArgument result, C2SModuleError error) {
                                C2SModuleArgument arg = null;
                                if (result != null) {
                                    arg = new C2SModuleArgument(result);
                                }
                                completionHandler.onComplete(arg, error);
                            }
                        });
                    }
                }, 500);

            } else {
                // No query object means no view id can be read, so this fails immediately with the
                // wrong-parameter error.
                C2SModuleError error = new C2SModuleError("[C2SInterwork] wrong parameter", C2SModuleError.Code.FailOperation);
                completionHandler.onComplete(null, error);
            }
        } else if (api.startsWith("/promotioncoupon")) {
            if (args != null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        C2SModuleArgument param = new C2SModuleArgument();
                        // The lowercase query key "couponid" is forwarded as "couponId". Language
                        // is the active user's country value.
                        param.put("couponId", args.getString("couponid"));
                        param.put("language", ActiveUserData.get(ActiveUserData.DATA_INDEX.COUNTRY));
                        JSONObject additionalInfo = new JSONObject();
                        try {
                            additionalInfo.put("server", ActiveUserData.get(ActiveUserData.DATA_INDEX.SERVER_ID));
                            // additionalInfo is sent as JSON text, for example {"server": <server
                            // id>}.
                            param.put("additionalInfo", additionalInfo.toString());

                            C2SModuleError error = C2SModuleEngagement.ConsumeCoupon(param, new C2SModuleCompletionHandler() {
                                public void onComplete(C2SModuleArgument result, C2SModuleError error) {
                                    completionHandler.onComplete(result, error);
                                }
                            });
                            // A non-zero code means ConsumeCoupon rejected the call outright, so
                            // completion is reported here with the query. A zero code leaves
                            // completion to the callback above.
                            if (error.getCodeToInteger() != 0) completionHandler.onComplete(args, error);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);

            } else {
                C2SModuleError error = new C2SModuleError("[C2SInterwork] wrong parameter", C2SModuleError.Code.FailOperation);
                completionHandler.onComplete(null, error);
            }
        } else {
            processUnknown(api, args, completionHandler);
        }
    }


    /**
     * The query is ignored. The offerwall is shown with no delay, and its result is wrapped and
     * forwarded like the promotion show.
     */
    private void processOfferwall(final String api, final C2SModuleArgument args, final C2SModuleCompletionHandler completionHandler) {
        if (api.startsWith("/offerwallshow")) {
            C2SModuleArgument param = new C2SModuleArgument();
            param.put("type", "offerwall");
            C2SModulePromotion.Show(param, new C2SModuleCompletionHandler() {
                public void onComplete(C2SModuleArgument result, C2SModuleError error) {
                    C2SModuleArgument arg = null;
                    if (result != null) {
                        arg = new C2SModuleArgument(result);
                    }
                    completionHandler.onComplete(arg, error);
                }
            });
        } else {
            processUnknown(api, args, completionHandler);
        }
    }

    /**
     * Each branch builds the SNS request. The SNS call returns an error that tells whether the
     * request was refused outright, and the completion handler is passed straight through for the
     * accepted case.
     */
    private void processSocial(final String api, final C2SModuleArgument args, C2SModuleCompletionHandler completionHandler) {
        C2SModuleError error = null;
        if (api.startsWith("/authlogin")) {
            error = C2SModuleSns.Login((C2SModuleArgument) null, completionHandler);
        } else if (api.startsWith("/socialcafe")) {
            C2SModuleArgument param = new C2SModuleArgument();
            param.put("type", "cafe");
            error = C2SModuleSns.Show(param, completionHandler);
        } else if (api.startsWith("/socialinquery")) {
            C2SModuleArgument param = new C2SModuleArgument();
            param.put("type", "inquiry");
            error = C2SModuleSns.Show(param, completionHandler);
        } else if (args == null && (api.startsWith("/socialmessage") || api.startsWith("/socialinvitation"))) {
            error = new C2SModuleError("[C2SInterwork] wrong parameter", C2SModuleError.Code.FailOperation);
        } else if (api.startsWith("/socialmessage")) {
            C2SModuleArgument param = new C2SModuleArgument();
            param.put("uid", args.getString("uid"));
            param.put("message", args.getString("text"));
            // No image is sent, and push is requested. The "invite" flag is the only difference
            // between message and invitation apart from their text handling.
            param.put("imageURL", null);
            param.put("usePush", true);
            param.put("invite", false);
            error = C2SModuleSns.Message(param, completionHandler);
        } else if (api.startsWith("/socialinvitation")) {
            C2SModuleArgument param = new C2SModuleArgument();
            param.put("uid", args.getString("uid"));
            // Null or empty text becomes "", so the invitation message is never null.
            param.put("message", TextUtils.isEmpty(args.getString("text")) ? "" : args.getString("text"));
            param.put("imageURL", null);
            param.put("usePush", true);
            param.put("invite", true);
            error = C2SModuleSns.Message(param, completionHandler);
        } else {
            // A known prefix with an unmatched rest, such as "/authlogout" or "/socialfoo", lands
            // here.
            error = getUnknownApiError();
        }

        // A null error or code 0 means the SNS call accepted the request and will complete it.
        // Otherwise completion is reported here with the query.
        if (error != null && error.getCodeToInteger() != 0) {
            completionHandler.onComplete(args, error);
        }
    }

    /**
     * Looks up the exact path, so "/promotionshow" gives PromotionShow, while "/game" or any
     * unmapped path gives EngagementEnd.
     */
    private C2SModuleApi getC2SModuleApiMatchingFromInterworkApi(final String interworkApi) {
        C2SModuleApi moduleApi = engagementApiMap.get(interworkApi);
        if (moduleApi == null) moduleApi = C2SModuleApi.EngagementEnd;
        return moduleApi;
    }

    /**
     * Copies otherArg and adds "type" without the leading slash, so "/socialcafe" with {k: v}
     * gives {k: v, type: "socialcafe"}.
     */
    private Map<String, String> getInterworkResultArg(final String interworkApi, Map<String, String> otherArg) {
        Map<String, String> interworkArguments;
        if (otherArg != null) {
            interworkArguments = new HashMap<String, String>(otherArg);
        } else {
            interworkArguments = new HashMap<String, String>();
        }
        interworkArguments.put("type", removeSlashApi(interworkApi));
        return interworkArguments;
    }


    /**
     * Completes at once with the params and the unknown-api error, so the engagement still ends
     * and the queue moves on.
     */
    private void processUnknown(final String api, C2SModuleArgument args, C2SModuleCompletionHandler completionHandler) {
        C2SModuleError error = getUnknownApiError();
        completionHandler.onComplete(args, error);
    }

    /**
     * Shared error for paths with no known prefix, or a known prefix with no matching branch.
     */
    private C2SModuleError getUnknownApiError() {
        return new C2SModuleError("[C2SInterwork] Unknown Interwork api", C2SModuleError.Code.FailOperation);
    }

    /**
     * Only forwards to the type dispatch. The completion handler must eventually be called for the
     * flag to clear.
     */
    private void callProcessorFunction(TargetModuleType tmType, String api, C2SModuleArgument paramDic, C2SModuleCompletionHandler completionHandler) {
        getFunctionSelectorFromApi(tmType, api, paramDic, completionHandler);
    }

    /**
     * The lifecycle and activity hooks do nothing, so the queue and flag are unaffected by
     * activity state.
     */
    @Override
    public void onStartInternal() {

    }

    @Override
    public void onRestartInternal() {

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
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntentInternal(Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {

    }

    /**
     * Holds a deferred event: the source module name and the raw JSON string, parsed only when it
     * is run.
     */
    class EngagementData {
        String from;
        String event;
    }

}
