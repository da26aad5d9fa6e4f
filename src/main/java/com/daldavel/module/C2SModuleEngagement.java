/*
 * Bridges engagement requests (coupon consumption, fetching received events and processing
 * engagement schemes) from arguments or JSON strings onto the UserEngagement library, and reports
 * results through completion handlers. The request methods fill in a default handler that forwards
 * to the delegate, register it with completionHandlerList under their API id, and later pop it on
 * the UI thread from a library callback or a posted runnable. State is static: constructing the
 * module sets instance, libEngagement and engagementManager, then replays any ProcessScheme
 * requests queued while instance was still null. Events whose host is "hive" are handed to the
 * engagementListener set through setHiveEngagementListener rather than being returned as the
 * caller's result.
 */
package com.daldavel.module;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.engagement.C2SModuleEngagementManager;
import com.daldavel.module.manager.ModuleEngagement;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.userengagement.UserEngagement;
import com.daldavel.module.userengagement.UserEngagementCoupon;
import com.daldavel.module.userengagement.UserEngagementCouponCB;
import com.daldavel.module.userengagement.UserEngagementCouponPlatformType;
import com.daldavel.module.userengagement.UserEngagementCouponResult;
import com.daldavel.module.userengagement.UserEngagementEventCB;
import com.daldavel.module.userengagement.UserEngagementNetwork;
import com.daldavel.module.userengagement.UserEngagementProcessResult;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C2SModuleEngagement extends C2SModule
{
    private static Logger logger = LoggerGroup.createLogger("ModuleManager");
    /**
     * Holds ProcessScheme arguments received before the module was constructed; kept in step with
     * handlersToBeProcessed so that the n-th argument pairs with the n-th handler in handleScheme.
     */
    private static Queue<C2SModuleArgument> schemesToBeProcessed = new LinkedList<C2SModuleArgument>();
    private static Queue<C2SModuleCompletionHandler> handlersToBeProcessed = new LinkedList<C2SModuleCompletionHandler>();

    /**
     * Set by the constructor; while it is null, ProcessScheme queues requests instead of calling
     * the library.
     */
    private static C2SModuleEngagement instance = null;

    public static UserEngagement libEngagement = null;
    public static C2SModuleEngagementManager engagementManager = null;
    /**
     * Receives events whose host is "hive"; GetEvents, ProcessScheme and
     * tryToProcessHiveEngagement call it directly, so it must be set through
     * setHiveEngagementListener before those paths run.
     */
    static C2SModuleEngagementManager.OnProcessHiveEngagement engagementListener = null;

    /**
     * Parses the JSON given to the String overloads, with C2SModuleArgumentDeserializer registered
     * for C2SModuleArgument.
     */
    public static Gson gson = new GsonBuilder().registerTypeAdapter(C2SModuleArgument.class, new C2SModuleArgumentDeserializer()).create();

    /**
     * Assigns instance first so the replayed ProcessScheme calls in handleScheme take the live
     * path rather than being queued again; libEngagement is obtained from the current activity, so
     * weakActivity must hold one at this point.
     */
    public C2SModuleEngagement() {

        instance = this;
        libEngagement = UserEngagement.getInstance(weakActivity.get());
        engagementManager = new C2SModuleEngagementManager();
        handleScheme();
    }


    public static C2SModuleError ConsumeCoupon(C2SModuleArgument arg) { return ConsumeCoupon(arg, null); }
    /**
     * Validates couponId and language, builds a UserEngagementCoupon and asks the library to
     * consume it; the return value reports only whether the request was accepted, while the
     * outcome arrives later through the handler as "code" and "message". A null handler is
     * replaced by one forwarding to the delegate under EngagementConsumeCoupon.
     */
    public static C2SModuleError ConsumeCoupon(C2SModuleArgument arg, C2SModuleCompletionHandler handler)
    {
        C2SModuleError resultError = null;

        if(handler == null)
        {
            handler = new C2SModuleCompletionHandler()
            {
                @Override
                public void onComplete(final C2SModuleArgument arg, final C2SModuleError error)
                {
                    delegate.C2SModuleResult(C2SModuleApi.EngagementConsumeCoupon, arg, error);
                }
            };
        }

        // A null argument returns InvalidArg before the handler is registered, so nothing is
        // popped for this call.
        if(arg == null)
        {
            resultError = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_ARGUMENT.toString(),C2SModuleError.Code.InvalidArg);
        }
        else
        {
            // Registers the handler under EngagementConsumeCoupon; the Pop in the library callback
            // below uses the same id.
            completionHandlerList.Push(C2SModuleApi.EngagementConsumeCoupon,handler);

            String couponId = arg.getString("couponId");
            String language = arg.getString("language");
            String additionalInfo = arg.getString("additionalInfo");

            // additionalInfo may be empty; only couponId and language are required.
            if(TextUtils.isEmpty(couponId) || TextUtils.isEmpty(language))
            {
                resultError = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_ARGUMENT.toString(),C2SModuleError.Code.InvalidArg);
            }
            else
            {
                String did = ActiveUser.getDID();
                UserEngagementNetwork.UserEngagementServerType type = UserEngagementNetwork.UserEngagementServerType.Live;
                // Maps the manager's server state to the library's server type; any state not
                // listed keeps the Live default.
                switch (ModuleManager.getInstance().getServerState())
                {
                    case LIVE_SERVER: type = UserEngagementNetwork.UserEngagementServerType.Live; break;
                    case STAGING_SERVER: type = UserEngagementNetwork.UserEngagementServerType.Staging; break;
                    case SANDBOX_SERVER: type = UserEngagementNetwork.UserEngagementServerType.Sandbox; break;
                }
                UserEngagementCouponPlatformType platformType = UserEngagementCouponPlatformType.UserEngagementCouponPlatformTypeK;
                String vid = social.vid;
                String uid = social.uid;
                // The version field is the current time in milliseconds written as decimal digits,
                // so calls made in different milliseconds send different values.
                String version =  String.valueOf(System.currentTimeMillis());
                String pkgName = UserEngagement.getActivity().getPackageName();
                UserEngagementCoupon coupon = new UserEngagementCoupon(platformType, type, couponId, language,
                                                                        vid, uid, did, additionalInfo, version, pkgName );

                // The boolean returned here only says whether the request was started; the
                // coupon's result is reported through onConsumeCouponCompleted.
                if(engagement.libEngagement.consumeCoupon(coupon, new UserEngagementCouponCB(){
                    @Override
                    public void onConsumeCouponCompleted(final UserEngagementCouponResult result, final String reason) {

                        // The handler is popped on the UI thread, matching the other completion
                        // paths in this class.
                        weakActivity.get().runOnUiThread(new Runnable(){
                            @Override
                            public void run() {

                                C2SModuleArgument arg = new C2SModuleArgument();
                                // Here the error is the no-argument success error whatever the
                                // result, so callers must read "code" to tell a consumed coupon
                                // from a rejected one.
                                arg.putData("code", result.toInteger());
                                arg.putData("message", reason);
                                completionHandlerList.Pop(C2SModuleApi.EngagementConsumeCoupon, arg, new C2SModuleError());
                            }
                        });

                    }
                }) )
                {
                    resultError = new C2SModuleError();
                }
                else
                {
                    resultError = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(),C2SModuleError.Code.FailOperation);
                }
            }

        }


        return resultError;
    }

    /**
     * JSON-string entry point: null or empty input leaves the argument null, which the argument
     * overload turns into InvalidArg; malformed JSON returns InvalidJsonFormat with Gson's
     * exception message and registers no handler.
     */
    public static C2SModuleError ConsumeCoupon(final String args){
        C2SModuleArgument arg = null;
        if (args != null && !args.isEmpty()) {
            try {
                arg = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(),C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return C2SModuleEngagement.ConsumeCoupon(arg);
    }

    /**
     * Same parsing as the one-argument form, passing the handler through to the argument overload.
     */
    public static C2SModuleError ConsumeCoupon(final String args, final C2SModuleCompletionHandler handler){
        C2SModuleArgument arg = null;
        if (args != null && !args.isEmpty()) {
            try {
                arg = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(),C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return C2SModuleEngagement.ConsumeCoupon(arg, handler);
    }


 
    public static C2SModuleError GetEvents(C2SModuleArgument arg) {

        return GetEvents(arg, null);
    }

    /**
     * Reads the events the library has received, returns success at once and then, on the UI
     * thread, splits them: "hive" events are handed one by one to engagementListener and the rest
     * are returned to the handler, re-indexed from 0.
     */
    public static C2SModuleError GetEvents(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {

        if(handler == null)
        {
            handler = new C2SModuleCompletionHandler()
            {
                @Override
                public void onComplete(final C2SModuleArgument arg, final C2SModuleError error)
                {
                    delegate.C2SModuleResult(C2SModuleApi.EngagementGetEvents, arg, error);
                }
            };
        }

        // A null argument is replaced so the JSON failure path still has an argument to return.
        if(arg==null) { arg = new C2SModuleArgument(); }

        completionHandlerList.Push(C2SModuleApi.EngagementGetEvents, handler);

        // Read on the calling thread; only parsing and delivery are posted to the UI thread.
        String events = engagement.libEngagement.getReceivedEvents();
        final C2SModuleArgument finalArg = arg;
        weakActivity.get().runOnUiThread(new Runnable(){
            @Override
            public void run() {

                try {

                    // Expects {"events":[{"event":{"host":...}}, ...]}; a missing key or a
                    // non-object entry throws JSONException and fails the whole batch with
                    // InvalidJsonFormat.
                    JSONArray events_json_arr = new JSONObject(events).getJSONArray("events");

                    JSONObject json = new JSONObject();
                    JSONArray json_arr = new JSONArray();

                    // 반복문으로 하나씩 읽어온다.
                    int idx = 0;
                    // idx counts only non-hive events, so output indices stay consecutive: hosts
                    // game, hive, game yield indices 0 and 1, while the hive event is sent alone
                    // with index 0.
                    for(int i=0;i<events_json_arr.length();i++)
                    {
                        JSONObject obj = events_json_arr.getJSONObject(i);
                        JSONObject event = obj.getJSONObject("event");
                        // Each hive event goes to the listener in its own single-element envelope,
                        // with a null origin since no "from" value exists on this path.
                        if(event.getString("host").equals("hive"))
                        {
                            JSONObject data = new JSONObject();
                            data.put("index", 0);
                            data.put("event", event);

                            JSONArray hive_json_arr = new JSONArray();
                            hive_json_arr.put(data);
                            JSONObject hive_json = new JSONObject();
                            hive_json.put("events", hive_json_arr);
                            engagementListener.onProcessHiveEngagement(null, hive_json.toString());
                        }
                        else
                        {
                            JSONObject data = new JSONObject();
                            data.put("index", idx++);
                            data.put("event", event);

                            json_arr.put(data);
                        }
                    }

                    json.put("events", json_arr);

                    // The result replaces the caller's argument; only the "events" array of
                    // non-hive events is returned.
                    C2SModuleArgument arg = new C2SModuleArgument(json);

                    completionHandlerList.Pop(C2SModuleApi.EngagementGetEvents, arg, new C2SModuleError());


                }
                catch (JSONException e1)
                {

                    e1.printStackTrace();
                    // On parse failure the handler gets the caller's argument back unchanged with
                    // InvalidJsonFormat; hive events met before the failing entry have already
                    // reached the listener.
                    completionHandlerList.Pop(C2SModuleApi.EngagementGetEvents,finalArg, new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(), C2SModuleError.Code.InvalidJsonFormat));

                }

            }
        });

        // Success here only means the work was handed to the UI thread; results come through the
        // handler.
        return new C2SModuleError();
    }

    /**
     * Null or empty input gives a null argument, which GetEvents replaces with an empty one, so
     * unlike ConsumeCoupon this does not fail on missing input.
     */
    public static C2SModuleError GetEvents(final String args){
        C2SModuleArgument arg = null;
        if (args != null && !args.isEmpty()) {
            try {
                arg = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(),C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return C2SModuleEngagement.GetEvents(arg);
    }

    public static C2SModuleError GetEvents(final String args, final C2SModuleCompletionHandler handler){
        C2SModuleArgument arg = null;
        if (args != null && !args.isEmpty()) {
            try {
                arg = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(),C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return C2SModuleEngagement.GetEvents(arg, handler);
    }

  

    public static C2SModuleError ProcessScheme(C2SModuleArgument arg) {

        return ProcessScheme(arg, null);
    }

    /**
     * Hands a scheme to the library either with an event callback ("immediately" true) or as a
     * one-shot boolean call; before construction it queues the request and reports success. The
     * "from" value is passed on to the listener for hive events.
     */
    public static C2SModuleError ProcessScheme(final C2SModuleArgument arg, C2SModuleCompletionHandler handler) {

        if(handler == null)
        {
            handler = new C2SModuleCompletionHandler()
            {
                @Override
                public void onComplete(final C2SModuleArgument arg, final C2SModuleError error)
                {
                    delegate.C2SModuleResult(C2SModuleApi.EngagementProcessScheme, arg, error);
                }
            };
        }

        C2SModuleError resultError = null;

        if(arg == null)
        {
            resultError = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_ARGUMENT.toString(),C2SModuleError.Code.InvalidArg);
        }
        else
        {
            String scheme = arg.getString("scheme");
            // A false value selects the synchronous branch further down.
            boolean isImmediately = arg.getBoolean("immediately");
            final String from = arg.getString("from");

            if(TextUtils.isEmpty(scheme)){

                resultError = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_ARGUMENT.toString(),C2SModuleError.Code.InvalidArg);
            }
            else
            {
                if(instance == null)
                {
                    // Not initialized yet: queued and replayed from the constructor
                    storeSchemeAndHandler(arg, handler);
                    resultError = new C2SModuleError();
                }
                else
                {
                    // Registered only on the live path; queued requests register their handler
                    // when handleScheme replays them.
                    completionHandlerList.Push(C2SModuleApi.EngagementProcessScheme, handler);

                    if(isImmediately)
                    {
                        // The method returns success right after this call; each outcome below
                        // pops the handler on the UI thread.
                        engagement.libEngagement.processEngagementScheme(scheme, new UserEngagementEventCB() {

                            @Override
                            public void onReceiveEvent(String jsonEvent) {

                                try {

                                    JSONObject jsonObject = new JSONObject(jsonEvent);
                                    JSONArray events = jsonObject.getJSONArray("events");
                                    // Only the first entry's host is examined to route the whole
                                    // response.
                                    JSONObject obj = events.getJSONObject(0);
                                    JSONObject events_json = obj.getJSONObject("event");
                                    String host = events_json.getString("host");
                                    if(TextUtils.equals(host, "game"))
                                    {
                                        // The game gets its request back with the parsed "events".
                                        final C2SModuleArgument result = new C2SModuleArgument(arg);
                                        // Copies the request and adds the parsed response, so the
                                        // caller sees its own keys together with "events".
                                        result.putAll(new C2SModuleArgument(jsonObject));
                                        weakActivity.get().runOnUiThread(new Runnable() { @Override public void run() {

                                            completionHandlerList.Pop(C2SModuleApi.EngagementProcessScheme,result, new C2SModuleError());
                                            // After the game's handler runs, the listener is
                                            // prompted to process pending hive engagement; the
                                            // JSON-error and failure paths do the same.
                                            engagement.tryToProcessHiveEngagement();

                                        } });
                                    }
                                    else if(TextUtils.equals(host, "hive"))
                                    {
                                        // The caller gets its original argument back, while the
                                        // raw response goes to the listener together with the
                                        // "from" value.
                                        weakActivity.get().runOnUiThread(new Runnable() { @Override public void run() {

                                            completionHandlerList.Pop(C2SModuleApi.EngagementProcessScheme,arg, new C2SModuleError());

                                        } });
                                        // This call is made from the library callback, not inside
                                        // the UI-thread runnable, so it can run before the handler
                                        // is popped.
                                        engagementListener.onProcessHiveEngagement(from, jsonEvent);
                                    }
                                    else
                                    {
                                        // Any other host completes the request with the original
                                        // argument and does not prompt the listener.
                                        weakActivity.get().runOnUiThread(new Runnable() { @Override public void run() {

                                            completionHandlerList.Pop(C2SModuleApi.EngagementProcessScheme,arg, new C2SModuleError());

                                        } });

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    weakActivity.get().runOnUiThread(new Runnable() { @Override public void run() {

                                        C2SModuleError error = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(), C2SModuleError.Code.InvalidJsonFormat);
                                        completionHandlerList.Pop(C2SModuleApi.EngagementProcessScheme, arg, error);
                                        engagement.tryToProcessHiveEngagement();

                                    } });

                                }


                            }

                            @Override
                            public void onFailedWithScheme(UserEngagementProcessResult reason) {

                                // The library's failure reason is not passed on; the caller sees
                                // FailOperation with its own argument.
                                weakActivity.get().runOnUiThread(new Runnable() { @Override public void run() {

                                    C2SModuleError error = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), C2SModuleError.Code.FailOperation);
                                    completionHandlerList.Pop(C2SModuleApi.EngagementProcessScheme, arg, error);
                                    engagement.tryToProcessHiveEngagement();

                                } });
                            }
                        });

                        resultError = new C2SModuleError();
                    }
                    else
                    {
                        // Synchronous form: the handler is popped with success whatever check is,
                        // so only the return value reports a rejected scheme.
                        boolean check = engagement.libEngagement.processEngagementScheme(scheme);

                        // If called on the UI thread this runs at once; otherwise it is posted and
                        // may run after this method returns.
                        weakActivity.get().runOnUiThread(new Runnable() { @Override public void run() {

                            completionHandlerList.Pop(C2SModuleApi.EngagementProcessScheme, arg, new C2SModuleError());

                        } });

                        if(check)
                        {
                            resultError = new C2SModuleError();
                        }
                        else
                        {
                            resultError = new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.FAILED_OPERATION.toString(), C2SModuleError.Code.FailOperation);
                        }

                    }


                }

            }

        }



        return resultError;
    }

    /**
     * Unlike the other string entry points, a parse failure here returns the fixed
     * INVALID_JSON_FORMAT message instead of the exception text.
     */
    public static C2SModuleError ProcessScheme(final String args){
        C2SModuleArgument arg = null;
        if (args != null && !args.isEmpty()) {
            try {
                arg = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(),C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return C2SModuleEngagement.ProcessScheme(arg, null);
    }

    public static C2SModuleError ProcessScheme(final String args, final C2SModuleCompletionHandler handler){
        C2SModuleArgument arg = null;
        if (args != null && !args.isEmpty()) {
            try {
                arg = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.toString(),C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return C2SModuleEngagement.ProcessScheme(arg, handler);
    }

    
    /**
     * Replays queued requests in arrival order, pairing the two queues by position and stopping at
     * the shorter; instance is already set, so each replayed call takes the live path.
     */
    private void handleScheme(){

        Iterator<C2SModuleArgument> arg_iterator = schemesToBeProcessed.iterator();
        Iterator<C2SModuleCompletionHandler> handler_iterator = handlersToBeProcessed.iterator();

        while (arg_iterator.hasNext() && handler_iterator.hasNext()) {
            ProcessScheme(arg_iterator.next(), handler_iterator.next());
        }

    }

    /**
     * Reports to the delegate under the EngagementProcessScheme id, whatever request the argument
     * came from.
     */
    public static void sendDelegate(final C2SModuleArgument arg, final C2SModuleError error){
        delegate.C2SModuleResult(C2SModuleApi.EngagementProcessScheme, arg, error);
    }


    public static void setHiveEngagementListener(C2SModuleEngagementManager.OnProcessHiveEngagement hiveEngagementListener) {
        logger.d("[processHiveInterwork] setHiveEngagementListener");
        C2SModuleEngagement.engagementListener = hiveEngagementListener;
    }

    /**
     * Invokes the listener's no-argument form; called after the game, parse-error and failure
     * outcomes of an immediate ProcessScheme.
     */
    public static void tryToProcessHiveEngagement() {
        engagementListener.onProcessHiveEngagement();
    }

    /**
     * Adds to both queues together so their positions stay paired for handleScheme.
     */
    private static void storeSchemeAndHandler(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        schemesToBeProcessed.add(arg);
        handlersToBeProcessed.add(handler);
    }

    /**
     * The lifecycle hooks have empty bodies; this module reacts to no activity event.
     */
    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) { }

    @Override
    public void onNewIntentInternal(Intent intent) { }

    @Override
    public void onPauseInternal() { }

    @Override
    public void onResumeInternal() { }

    @Override
    public void onStopInternal() { }

    @Override
    public void onDestroyInternal() { }

    @Override
    public void onRestartInternal() { }

    @Override
    public void onStartInternal() { }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) { }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus)  { }


}
