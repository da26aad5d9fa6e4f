/*
 * Connects an in-app billing library (InApp) to the module's result reporting. Static entry points
 * parse JSON or argument maps and drive the shared inapp instance, and FnIapCB turns the library's
 * events into C2SModuleArgument results. initialize must run first: it builds helper, resolves the
 * store target, sets googlePlay_Lebi and initializes the library. Prepare reads googlePlay_Lebi,
 * and Purchase and Restore read inapp.helper. Purchase, Restore and Prepare store their handler in
 * the static completionHandler, which buy and restore callbacks use before falling back to the
 * global delegate. Each FnIapCB event is reported on the activity's UI thread, and Activity
 * lifecycle events are forwarded to the library.
 */
package com.daldavel.module;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.daldavel.appinfo.AppInfo;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.helper.C2SModuleInappHelper;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.inapp.LicenseCallback;
import com.daldavel.module.inapp.SelectTargetCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class C2SModuleInapp extends C2SModule
{
    /**
     * Created in initialize from the init argument once a pid list is present. It resolves the
     * store target and tracks pending restore data, so it stays null until initialize gets that
     * far.
     */
    C2SModuleInappHelper helper;

    /**
     * Shared by all static entry points and FnIapCB. Each Prepare call, each Restore call and each
     * Purchase call that passes validation overwrites it. It is never reset to null here, so
     * callbacks keep going to the most recent handler.
     */
    public static C2SModuleCompletionHandler completionHandler = null;

    /**
     * Created in the constructor with whatever activity weakActivity holds at that moment. The
     * lifecycle forwarders below still check it for null.
     */
    public InApp libInApp = null;

    /**
     * Set true only when the resolved target is 11, whose license authorization completes
     * SocialInitialize asynchronously.
     */
    public boolean asyncInitialize = false;
    
    /**
     * Set when helper reports target 99, which initialize then runs as target 15. Prepare does its
     * work only while this flag is true.
     */
    public boolean googlePlay_Lebi = false;

    /**
     * Receives billing events from InApp. Each buy, restore and update event becomes a
     * C2SModuleArgument with pid and quantity, plus the info string under both additionalInfo and
     * transactionId. The argument is then reported on the UI thread.
     */
    private class FnIapCB implements InAppCallback
    {
        @Override
        public void BUY_CANCELED(String productID, int quantity, String orderID, final String info, Object param)
        {
            final C2SModuleArgument delegateArg = new C2SModuleArgument();
            delegateArg.put("pid", productID);
            delegateArg.put("quantity", quantity);
            delegateArg.put("additionalInfo", info);
            delegateArg.put("transactionId", info);

            // String.valueOf tolerates a null param, giving the message "BUY_CANCELED : null"
            // instead of throwing.
            final String errMsg = String.valueOf(param);
            // weakActivity.get() is dereferenced directly, so the activity must still be alive
            // when the library reports the event.
            weakActivity.get().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {                    
                    C2SModuleError e = new C2SModuleError("BUY_CANCELED : " + errMsg, C2SModuleError.Code.CancelOperation);
                        
                    // A stored handler takes precedence. Without one, the cancellation goes to the
                    // delegate as an InappPurchase result with CancelOperation.
                    if (completionHandler != null) 
                    {
                        completionHandler.onComplete(delegateArg, e);
                    }
                    else 
                    {                   
                        C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappPurchase, delegateArg, e);
                    }
                }
            });
        }

        @Override
        public void BUY_FAILED(String productID, int quantity, String orderID, final String info, Object param)
        {
            final C2SModuleArgument delegateArg = new C2SModuleArgument();
            delegateArg.put("pid", productID);
            delegateArg.put("quantity", quantity);
            delegateArg.put("additionalInfo", info);
            delegateArg.put("transactionId", info);

            // BUY_FAILED expects param to be an ErrorStateValue. Any other type throws
            // ClassCastException here, before anything is posted.
            final ErrorStateValue errorValue = (ErrorStateValue) param;
            weakActivity.get().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Message format example: errorMsg "declined", errorCode 3 and errorValue "x"
                    // give "declined (3: x)", sent with FailOperation.
                    C2SModuleError e = new C2SModuleError(errorValue.errorMsg + " (" + errorValue.errorCode + ": " + errorValue.errorValue
                    + ")", C2SModuleError.Code.FailOperation);
                    
                    if (completionHandler != null) 
                    {
                        completionHandler.onComplete(delegateArg, e);
                    }
                    else 
                    {                
                        // Without a handler, this failure is reported under the InappDescription
                        // API id, whereas the cancel and success paths use InappPurchase.
                        C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappDescription, delegateArg, e);
                    }                  
                }
            });
        }

        @Override
        public void BUY_SUCCESS(String productID, int quantity, String orderID, String info, Object param)
        {   
            final C2SModuleArgument delegateArg = new C2SModuleArgument();
            delegateArg.put("pid", productID);
            delegateArg.put("quantity", quantity);
            delegateArg.put("additionalInfo", info);
            delegateArg.put("transactionId", info);            
            
            // C2SModuleArgument is a HashMap<String, Object>, so it serves directly as the receipt
            // map nested under "receipt".
            final HashMap<String, Object> map = new C2SModuleArgument();
            
            // param is a String array whose slot 0 holds the store target as decimal text.
            // Integer.parseInt throws NumberFormatException if that slot is not a number.
            String[] stateValue = (String[]) param;
            int target = Integer.parseInt(stateValue[0]);
            
            // Each target copies its own fixed slots. For example, stateValue[0] = "9" copies
            // slots 13 through 20 into eight receipt keys, and target 10 reads slots 21 to 24 and
            // slot 40, so the array needs at least 41 entries. Targets without a case, such as 1
            // or 14, leave the map empty.
            switch(target)
            {            
                case 2: // TSTORE_TRANSACTION
                    map.put("TSTORE_TRANSACTION", stateValue[4]);
                    break;
                case 3: // OLLEHMARKET_TRANSACTIONID, OLLEHMARKET_DATELOCAL
                    map.put("OLLEHMARKET_TRANSACTIONID", stateValue[6]);
                    map.put("OLLEHMARKET_DATELOCAL", stateValue[7]);
                    break;
                case 4: // OZSTORE_DATELOCAL
                    map.put("OZSTORE_DATELOCAL", stateValue[8]);
                    break;
                case 5: // THIRDPARTY_ADDITIONALINFO
                    map.put("THIRDPARTY_ADDITIONALINFO", stateValue[9]);
                    break;
                case 6: // QIIP_DATELOCAL
                    map.put("QIIP_DATELOCAL", stateValue[10]);
                    break;
                case 7: // HAMI_DATELOCAL
                    map.put("HAMI_DATELOCAL", stateValue[11]);
                    break;
                case 8: // LEBI_BILLINGNUM
                    map.put("LEBI_BILLINGNUM", stateValue[12]);
                    break;
                case 9: // PLASMA_PAYMENTID, PLASMA_PURCHASEID, PLASMA_ITEMID, PLASMA_VERIFYURL, PLASMA_PARAM1, PLASMA_PARAM2, PLASMA_PARAM3, PLASMA_PURCHASEDATE
                    map.put("PLASMA_PAYMENTID", stateValue[13]);
                    map.put("PLASMA_PURCHASEID", stateValue[14]);
                    map.put("PLASMA_ITEMID", stateValue[15]);
                    map.put("PLASMA_VERIFYURL", stateValue[16]);
                    map.put("PLASMA_PARAM1", stateValue[17]);
                    map.put("PLASMA_PARAM2", stateValue[18]);
                    map.put("PLASMA_PARAM3", stateValue[19]);
                    map.put("PLASMA_PURCHASEDATE", stateValue[20]);
                    break;
                case 10: // AMAZON_PRODUCTID, AMAZON_USERID, AMAZON_RECEIPTID, AMAZON_REQUESTID, AMAZON_MARKETPLACE
                    map.put("AMAZON_PRODUCTID", stateValue[21]);
                    map.put("AMAZON_USERID", stateValue[22]);
                    map.put("AMAZON_RECEIPTID", stateValue[23]);
                    map.put("AMAZON_REQUESTID", stateValue[24]);
                    map.put("AMAZON_MARKETPLACE", stateValue[40]);
                    break;
                case 11: // KDDI_TRANSACTION, KDDI_SIGNATURE
                    map.put("KDDI_TRANSACTION", stateValue[25]);
                    map.put("KDDI_SIGNATURE", stateValue[26]);
                    break;
                case 12: // MM_ORDERID, MM_PURCHASEDATE
                    map.put("MM_ORDERID", stateValue[27]);
                    map.put("MM_PURCHASEDATE", stateValue[28]);
                    break;
                case 13: // MBIZ_EMONEY, MBIZ_PURCHASEDATE
                    map.put("MBIZ_EMONEY", stateValue[29]);
                    map.put("MBIZ_PURCHASEDATE", stateValue[30]);
                    break;
                case 15: // GOOGLEPLAY_RECEIPT, GOOGLEPLAY_SIGNATURE
                    map.put("GOOGLEPLAY_RECEIPT", stateValue[35]);
                    map.put("GOOGLEPLAY_SIGNATURE", stateValue[36]);
                    break;
                default:
                    break;
            }
            
            // The receipt map is attached even when empty, so "receipt" is present in every
            // success result.
            delegateArg.put("receipt", map);
            weakActivity.get().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {      
                    if (completionHandler != null) 
                    {
                        completionHandler.onComplete(delegateArg, null);
                    }
                    else 
                    {
                        C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappPurchase, delegateArg, null);
                    }
                }
            });
        }

        @Override
        public void GET_ITEM_LIST(String productID, int quantity, String orderID, String info, Object param)
        {
            // param must be an ItemList array. Its length decides between an error report and a
            // list result.
            final ItemList[] itemList = (ItemList[]) param;
            final int len = itemList.length;
            // An empty list is sent to the delegate as InvalidArg, bypassing completionHandler,
            // and the method returns before building any maps.
            if (0 == len)
            {
                weakActivity.get().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {                        
                        C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappDescription, null, new C2SModuleError("item list is empty",
                                C2SModuleError.Code.InvalidArg));
                    }
                });
                return;
            }

            ArrayList<Object> result = new ArrayList<Object>();
            // Each ItemList becomes one map with six keys, in array order.
            for (int i = 0; i < len; ++i)
            {
                HashMap<String, Object> map = new C2SModuleArgument();
                map.put("pid", itemList[i].productID);
                map.put("formattedString", itemList[i].formattedString);
                map.put("localizedDescription", itemList[i].localizedDescription);
                map.put("localizedTitle", itemList[i].localizedTitle);
                map.put("currencyCode", itemList[i].currencyCode);
                map.put("amountMicros", itemList[i].amountMicros);

                result.add(map);
            }

            final C2SModuleArgument delegateArg = new C2SModuleArgument();
            // The maps are passed as an Object[] of exactly len entries; for example, two items
            // give a two-element array under "list".
            delegateArg.put("list", result.toArray(new Object[len]));
            weakActivity.get().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {   
                    // Item list results go only to the delegate, never to completionHandler.
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappDescription, delegateArg, null);
                }
            });
        }

        @Override
        public void PURCHASE_UPDATED(String productID, int quantity, String orderID, String info, Object param)
        {
            // Purchase updates carry no receipt map. They are always sent to the delegate as
            // InappUpdated, ignoring completionHandler.
            final C2SModuleArgument delegateArg = new C2SModuleArgument();
            delegateArg.put("pid", productID);
            delegateArg.put("quantity", quantity);
            delegateArg.put("additionalInfo", info);
            delegateArg.put("transactionId", info); 
            
            weakActivity.get().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {                    
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappUpdated, delegateArg, null);
                }
            });
        }

        @Override
        public void RESTORE_SUCCESS(String productID, int quantity, String orderID, String info, Object param)
        {
            // TextUtils.isEmpty covers both null and "", and either one is reported as a restore
            // result with a null argument and a null error.
            if (TextUtils.isEmpty(productID))
            {                
                weakActivity.get().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {                        
                        if (completionHandler != null) 
                        {
                            completionHandler.onComplete(null, null);
                        }
                        else 
                        {
                            C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappRestore, null, null);
                        }
                    }
                });
            }
            else
            {
                final C2SModuleArgument delegateArg = new C2SModuleArgument();
                delegateArg.put("pid", productID);
                delegateArg.put("quantity", quantity);
                delegateArg.put("additionalInfo", info);
                delegateArg.put("transactionId", info);
                
                final HashMap<String, Object> map = new C2SModuleArgument();
                
                // Uses the same slot layout as BUY_SUCCESS: slot 0 picks the target and the switch
                // copies that target's slots. Both switches must change together if the layout
                // changes.
                String[] stateValue = (String[]) param;
                int target = Integer.parseInt(stateValue[0]);
                              
                switch(target)
                {     
                    case 2: // TSTORE_TRANSACTION
                        map.put("TSTORE_TRANSACTION", stateValue[4]);
                        break;
                    case 3: // OLLEHMARKET_TRANSACTIONID, OLLEHMARKET_DATELOCAL
                        map.put("OLLEHMARKET_TRANSACTIONID", stateValue[6]);
                        map.put("OLLEHMARKET_DATELOCAL", stateValue[7]);
                        break;
                    case 4: // OZSTORE_DATELOCAL
                        map.put("OZSTORE_DATELOCAL", stateValue[8]);
                        break;
                    case 5: // THIRDPARTY_ADDITIONALINFO
                        map.put("THIRDPARTY_ADDITIONALINFO", stateValue[9]);
                        break;
                    case 6: // QIIP_DATELOCAL
                        map.put("QIIP_DATELOCAL", stateValue[10]);
                        break;
                    case 7: // HAMI_DATELOCAL
                        map.put("HAMI_DATELOCAL", stateValue[11]);
                        break;
                    case 8: // LEBI_BILLINGNUM
                        map.put("LEBI_BILLINGNUM", stateValue[12]);
                        break;
                    case 9: // PLASMA_PAYMENTID, PLASMA_PURCHASEID, PLASMA_ITEMID, PLASMA_VERIFYURL, PLASMA_PARAM1, PLASMA_PARAM2, PLASMA_PARAM3, PLASMA_PURCHASEDATE
                        map.put("PLASMA_PAYMENTID", stateValue[13]);
                        map.put("PLASMA_PURCHASEID", stateValue[14]);
                        map.put("PLASMA_ITEMID", stateValue[15]);
                        map.put("PLASMA_VERIFYURL", stateValue[16]);
                        map.put("PLASMA_PARAM1", stateValue[17]);
                        map.put("PLASMA_PARAM2", stateValue[18]);
                        map.put("PLASMA_PARAM3", stateValue[19]);
                        map.put("PLASMA_PURCHASEDATE", stateValue[20]);
                        break;
                    case 10: // AMAZON_PRODUCTID, AMAZON_USERID, AMAZON_RECEIPTID, AMAZON_REQUESTID, AMAZON_MARKETPLACE
                        map.put("AMAZON_PRODUCTID", stateValue[21]);
                        map.put("AMAZON_USERID", stateValue[22]);
                        map.put("AMAZON_RECEIPTID", stateValue[23]);
                        map.put("AMAZON_REQUESTID", stateValue[24]);
                        map.put("AMAZON_MARKETPLACE", stateValue[40]);
                        break;
                    case 11: // KDDI_TRANSACTION, KDDI_SIGNATURE
                        map.put("KDDI_TRANSACTION", stateValue[25]);
                        map.put("KDDI_SIGNATURE", stateValue[26]);
                        break;
                    case 12: // MM_ORDERID, MM_PURCHASEDATE
                        map.put("MM_ORDERID", stateValue[27]);
                        map.put("MM_PURCHASEDATE", stateValue[28]);
                        break;
                    case 13: // MBIZ_EMONEY, MBIZ_PURCHASEDATE
                        map.put("MBIZ_EMONEY", stateValue[29]);
                        map.put("MBIZ_PURCHASEDATE", stateValue[30]);
                        break;
                    case 15: // GOOGLEPLAY_RECEIPT, GOOGLEPLAY_SIGNATURE
                        map.put("GOOGLEPLAY_RECEIPT", stateValue[35]);
                        map.put("GOOGLEPLAY_SIGNATURE", stateValue[36]);
                        break;
                    default:
                        break;
                }

                delegateArg.put("receipt", map);
                weakActivity.get().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (completionHandler != null) 
                        {
                            completionHandler.onComplete(delegateArg, null);
                        }
                        else 
                        {
                            // Without a handler, each restored item reaches the delegate as its
                            // own InappRestore result.
                            C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappRestore, delegateArg, null);
                        }
                    }
                });
            }
        }

    }

    /**
     * Binds the library to the current activity and routes all its events to a new FnIapCB, so
     * weakActivity must already hold an activity.
     */
    public C2SModuleInapp()
    {
        libInApp = new InApp(weakActivity.get(), new FnIapCB());
    }

    /**
     * Returns one of three errors. With no pidList it returns InvalidArg. When the target is -1 it
     * returns whatever helper.getTarget wrote into initError. Otherwise it returns a fresh empty
     * error after the library has been initialized.
     */
    public C2SModuleError initialize(C2SModuleArgument arg)
    {
        C2SModuleError initError;

        // The app id is the default in-app id, and an "inappId" key in arg overrides it.
        String inappId = AppInfo.getInstance().getAppId();
        if (arg.containsKey("inappId"))
            inappId = arg.getString("inappId");

        boolean showLog = arg.getBoolean("showLog");
        boolean useStaging = arg.getBoolean("useStaging");
        boolean autoVerify = arg.getBoolean("autoVerify");

        String[] pidList = null;
        // pidList must arrive as an Object[], and a value of another type throws
        // ClassCastException.
        Object[] pidArr = (Object[]) arg.getObject("pidList");
        if (pidArr != null)
        {
            pidList = new String[pidArr.length];
            int i = 0;
            // Copying stops at the first non-String element and leaves later slots null. For
            // example, ["a", 3, "b"] yields ["a", null, null].
            for (Object obj : pidArr)
            {
                if (!(obj instanceof String))
                {
                    break;
                }
                pidList[i++] = (String) obj;
            }
        }

        // Only a missing pidList is rejected. An empty array passes and produces a zero-length id
        // list.
        if (pidList == null)
        {
            initError = new C2SModuleError("pid list is empty", C2SModuleError.Code.InvalidArg);
        }
        else
        {
            // Logging and the test server are configured on the library before iapInitialize
            // below.
            libInApp.setLogged(showLog);
            if (useStaging)
            {
                libInApp.iapUseTestServer();
            }

            helper = new C2SModuleInappHelper(arg);

            initError = new C2SModuleError();
            int target = helper.getTarget(initError);
            Log.e("Social init ", "target : "+target);
            // A target of -1 leaves the library uninitialized and returns initError as
            // helper.getTarget left it.
            if (-1 != target)
            {
                // Target 99 runs as 15 and is remembered in googlePlay_Lebi so Prepare can later
                // switch stores. The new target is written to the helper of the static inapp
                // instance.
                if(99 == target)
                {
	                googlePlay_Lebi = true;
	                target = 15;
	                inapp.helper.setInappTarget(target);
                }
                // Target 11 also starts license authorization. Its callbacks update
                // social.initStatus and complete the pending SocialInitialize request through
                // completionHandlerList, independently of this method's return value.
                if (11 == target)
                {
                    asyncInitialize = true;
                
                    libInApp.iapAuthorizeLicense(new LicenseCallback() {
                        
                        @Override
                        public void AUTHORIZE_LICENSE_FAILED(Object param) {
                            social.initStatus = C2SModuleSocial.C2SModuleSocialInitStatus.None;
                            completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, new C2SModuleError("AUTHORIZE_LICENSE_FAILED",
                                    C2SModuleError.Code.FailInitialization));
                            
                        }
                        
                        @Override
                        public void AUTHORIZE_LICENSE_SUCCESS(Object param) {
                            social.initStatus = C2SModuleSocial.C2SModuleSocialInitStatus.Initted;
                            C2SModuleArgument ret = new C2SModuleArgument();
                            // On success, the SocialInitialize result carries social.isAuthorized
                            // and the DID from ActiveUser.
                            ret.put("isAuthorized", social.isAuthorized);
                            ret.put("did", ActiveUser.getDID());
                            completionHandlerList.Pop(C2SModuleApi.SocialInitialize, ret, null);
                        }
                    });
                }
                else
                {
                    asyncInitialize = false;
                }
    
                // Runs for every target except -1, including 11, whose license request was started
                // just above.
                libInApp.iapInitialize(target, pidList, inappId, autoVerify);
                                
                // Replaces anything helper.getTarget wrote, so any target other than -1 returns an
                // empty error.
                initError = new C2SModuleError();
            }
        }
              
        return initError;
    }

    /**
     * Parses jsonArg with gson; null or empty text becomes a null argument. A parse failure
     * returns InvalidJsonFormat with the parser's message and skips the core overload.
     */
    public static C2SModuleError Prepare(String jsonArg)
    {
        C2SModuleArgument arg = null;

        if (jsonArg != null && !jsonArg.isEmpty())
        {
            try
            {
                arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
            }
            catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Prepare(arg, null);
    }
    
    /**
     * Same JSON handling as Prepare(String), but forwards the caller's handler.
     */
    public static C2SModuleError Prepare(String jsonArg, C2SModuleCompletionHandler completionHandler)
    {
        C2SModuleArgument arg = null;

        if (jsonArg != null && !jsonArg.isEmpty())
        {
            try
            {
                arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
            }
            catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Prepare(arg, completionHandler);
    }
    
    public static C2SModuleError Prepare(C2SModuleArgument arg)
    {
        return Prepare(arg, null);
    }

    /**
     * Does work only when initialize mapped target 99 to 15. It asks the library to select a
     * store, and a selection of target 8 reinitializes the library for it. The return value only
     * tells whether selection started; the outcome arrives through completionHandler.
     */
    public static C2SModuleError Prepare(final C2SModuleArgument targetingArg, final C2SModuleCompletionHandler handler)
    {     
        final C2SModuleArgument arg = targetingArg == null ? new C2SModuleArgument() : targetingArg;
        // Without a caller handler, results go to the delegate as InappPrepare.
        final C2SModuleCompletionHandler completionHandler = handler == null? new C2SModuleCompletionHandler()
        {
            @Override
            public void onComplete(C2SModuleArgument param, C2SModuleError error)
            {
                C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappPrepare, param, error);
            }
        } : handler;
        
        C2SModuleError ret;
  
        // Stored in the shared static before the flag check, so later buy and restore callbacks go
        // to this handler even when the call below is rejected.
        inapp.completionHandler = completionHandler;
        
        if (inapp.googlePlay_Lebi)
        {
            inapp.libInApp.iapSelectTarget(new SelectTargetCallback() {
                
                @Override
                public void TARGETING_SUCCESS(int target) {
                    // Target 8 ends the current library session and reinitializes it from the same
                    // argument keys that initialize reads. Any other selected target is reported
                    // as success with an empty error and no reinitialization.
                    if(target == 8)
                    {
                        inapp.libInApp.iapUninitialize();
                        inapp.helper.setInappTarget(target);
                        
                        boolean showLog = arg.getBoolean("showLog");
                        boolean useStaging = arg.getBoolean("useStaging");
                        boolean autoVerify = arg.getBoolean("autoVerify");

                        String inappId = AppInfo.getInstance().getAppId();
                        if (arg.containsKey("inappId"))
                            inappId = arg.getString("inappId");              
            
                        // Same pid list parsing as initialize: copying stops at the first
                        // non-String element.
                        String[] pidList = null;
                        Object[] pidArr = (Object[]) arg.getObject("pidList");
                        if (pidArr != null)
                        {
                            pidList = new String[pidArr.length];
                            int i = 0;
                            for (Object obj : pidArr)
                            {
                                if (!(obj instanceof String))
                                {
                                    break;
                                }
                                pidList[i++] = (String) obj;
                            }
                        }
            
                        // iapUninitialize has already run at this point, so a missing pid list
                        // leaves the library uninitialized and reports InvalidArg through the
                        // handler.
                        if (pidList == null)
                        {
                            weakActivity.get().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {                                    
                                    completionHandler.onComplete(arg, new C2SModuleError("pid list is empty", C2SModuleError.Code.InvalidArg));
                                }
                            });                          
                        }
                        else
                        {
                            inapp.libInApp.setLogged(showLog);
                            if (useStaging)
                            {
                                inapp.libInApp.iapUseTestServer();
                            }                         
                            // This path calls no handler itself; it only reinitializes the library
                            // for target 8.
                            inapp.libInApp.iapInitialize(target, pidList, inappId, autoVerify);
                        }
                    }
                    else
                    {
                        weakActivity.get().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {                                               
                                completionHandler.onComplete(arg, new C2SModuleError());
                            }
                        });                        
                    }               
                }
                
                @Override
                public void TARGETING_FAILED(final int code) {
                    weakActivity.get().runOnUiThread(new Runnable()
                    {                    
                        @Override
                        public void run()
                        {                            
                            // Example: failure code 5 yields "targeting failed : 5" with
                            // Code.Fail.
                            completionHandler.onComplete(arg, new C2SModuleError("targeting failed : "+code, C2SModuleError.Code.Fail));
                        }
                    });               
                }
            });
            
            ret = new C2SModuleError();
        }       
        else        
        {
            // Without googlePlay_Lebi the call fails synchronously with NotSupported.
            ret = new C2SModuleError("not supported market", C2SModuleError.Code.NotSupported);
        }

        return ret;
    }
    
    /**
     * Same JSON handling as Prepare(String), forwarding with no handler.
     */
    public static C2SModuleError Purchase(String jsonArg)
    {
        C2SModuleArgument arg = null;

        if (jsonArg != null && !jsonArg.isEmpty())
        {
            try
            {
                arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
            }
            catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        
        return Purchase(arg, null);
    }
    
    /**
     * Same JSON handling, forwarding the caller's handler to the core Purchase.
     */
    public static C2SModuleError Purchase(String jsonArg, C2SModuleCompletionHandler completionHandler)
    {
        C2SModuleArgument arg = null;

        if (jsonArg != null && !jsonArg.isEmpty())
        {
            try
            {
                arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
            }
            catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        
        return Purchase(arg, completionHandler);
    }
    
    public static C2SModuleError Purchase(C2SModuleArgument arg)
    {
        return Purchase(arg, null);
    }

    /**
     * Checks run in order: login via social.vid, then pid, then pending restore. Only when all
     * pass is the handler stored and a buy started, and the result arrives later through FnIapCB.
     */
    public static C2SModuleError Purchase(C2SModuleArgument arg, C2SModuleCompletionHandler handler)
    {
        C2SModuleError ret;            

        // A null social.vid counts as not logged in and is rejected with NeedLogin before arg is
        // touched.
        if(null == social.vid)
        {
            ret = new C2SModuleError("login first", C2SModuleError.Code.NeedLogin);
        }
        else
        {
            arg = arg == null ? new C2SModuleArgument() : arg;
            final C2SModuleCompletionHandler completionHandler = handler == null ? new C2SModuleCompletionHandler()
            {
                @Override
                public void onComplete(C2SModuleArgument arg, C2SModuleError e)
                {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappPurchase, arg, e);
                }
            } : handler;          
            
            String pid = arg.getString("pid");
            if (pid == null)
            {
                ret = new C2SModuleError("Purchase pid is empty", C2SModuleError.Code.InvalidArg);
            }
            else if (inapp.helper.isExistRestoreData())
            {
                ret = new C2SModuleError("need restore", C2SModuleError.Code.OperationPending);
            }
            else
            {
                // The handler is stored only after validation passes, so a rejected call keeps the
                // previous one.
                C2SModuleInapp.completionHandler = completionHandler;

                // Restarts the library's store session before each buy.
                inapp.StoreStart();
                
                // additionalInfo falls back to transactionId and then to
                // System.currentTimeMillis() as decimal text, so the library always receives a
                // non-empty value.
                String additionalInfo = arg.getString("additionalInfo");
                if(TextUtils.isEmpty(additionalInfo))
                    additionalInfo = arg.getString("transactionId");
                    
                if(TextUtils.isEmpty(additionalInfo))
                    additionalInfo = String.valueOf(System.currentTimeMillis());
                
                // Quantity defaults to 1 when the "quantity" key is absent.
                int quantity = 1;
                
                if(arg.containsKey("quantity"))
                    quantity = arg.getInteger("quantity");
                	
                // Returns immediately after tagging the buy with social.uid; the outcome is
                // delivered through FnIapCB.
                inapp.libInApp.iapBuyItem(pid, quantity, social.uid, additionalInfo);
                              
                ret = new C2SModuleError();
            }
        }

        return ret;
    }
    
    /**
     * Same JSON handling as Prepare(String), forwarding with no handler.
     */
    public static C2SModuleError Restore(String jsonArg)
    {
        C2SModuleArgument arg = null;
        if (jsonArg != null && !jsonArg.isEmpty())
        {
            try
            {
                arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
            }
            catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        
        return Restore(arg, null);
    }
    
    /**
     * Same JSON handling, forwarding the caller's handler to the core Restore.
     */
    public static C2SModuleError Restore(String jsonArg, C2SModuleCompletionHandler completionHandler)
    {
        C2SModuleArgument arg = null;
        if (jsonArg != null && !jsonArg.isEmpty())
        {
            try
            {
                arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
            }
            catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        
        return Restore(arg, completionHandler);
    }

    public static C2SModuleError Restore(C2SModuleArgument arg)
    {
        return Restore(arg, null);
    }

    /**
     * Stores the handler unconditionally and has no login check. With restore data pending it
     * restarts the store session; otherwise it asks the library to restore items for social.vid.
     * Items arrive through RESTORE_SUCCESS, one result per item.
     */
    public static C2SModuleError Restore(C2SModuleArgument arg, C2SModuleCompletionHandler handler)
    {
        arg = arg == null ? new C2SModuleArgument() : arg;
        completionHandler = handler == null ? new C2SModuleCompletionHandler()
        {
            @Override
            public void onComplete(C2SModuleArgument arg, C2SModuleError e)
            {
                C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappRestore, arg, e);
            }
        } : handler;

        // Needs initialize to have created helper on the static inapp instance.
        if (inapp.helper.isExistRestoreData())
        {
            inapp.StoreStart();
        }
        else
        {
            inapp.libInApp.iapRestoreItem(social.vid);
        }
        return new C2SModuleError();
    }
    
    /**
     * Same JSON handling as Prepare(String), forwarding with no handler.
     */
    public static C2SModuleError Finish(String jsonArg)
    {
        C2SModuleArgument arg = null;

        if (jsonArg != null && !jsonArg.isEmpty())
        {
            try
            {
                arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
            }
            catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Finish(arg);
        
       
    }
    
    /**
     * Same JSON handling, forwarding the caller's handler to the core Finish.
     */
    public static C2SModuleError Finish(String jsonArg, C2SModuleCompletionHandler completionHandler)
    {
        C2SModuleArgument arg = null;

        if (jsonArg != null && !jsonArg.isEmpty())
        {
            try
            {
                arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
            }
            catch (Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Finish(arg, completionHandler);
        
       
    }

    public static C2SModuleError Finish(C2SModuleArgument arg)
    {
        return Finish(arg, null);
    }

    /**
     * Tells the library to finish the current buy, then reports completion on the UI thread with a
     * null argument and a null error. Its handler is local, so the shared completionHandler is
     * left unchanged.
     */
    public static C2SModuleError Finish(C2SModuleArgument arg, C2SModuleCompletionHandler handler)
    {
        arg = arg == null ? new C2SModuleArgument() : arg;
        final C2SModuleCompletionHandler completionHandler = handler == null ? new C2SModuleCompletionHandler()
        {
            @Override
            public void onComplete(C2SModuleArgument arg, C2SModuleError e)
            {
                C2SModule.delegate.C2SModuleResult(C2SModuleApi.InappFinish, arg, e);
            }
        } : handler;
        
        // Called before posting, so the library has been told to finish before the handler runs.
        inapp.libInApp.iapBuyFinish();
      
        weakActivity.get().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                completionHandler.onComplete(null, null);
            }
        });
            
        return new C2SModuleError();
    }

    /**
     * Passes activity results to the library, which needs them to complete flows it started
     * through the activity.
     */
    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data)
    {
        if (libInApp != null)
        {
            libInApp.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each lifecycle hook from here on forwards to the library's matching method, guarded against
     * a null libInApp.
     */
    @Override
    public void onDestroyInternal()
    {
        if (libInApp != null)
        {
            libInApp.onActivityDestroyed();
        }
    }

    @Override
    public void onPauseInternal()
    {        
        if (libInApp != null)
        {
            libInApp.onActivityPaused();
        }
    }
    
    @Override
    public void onRestartInternal()
    {
    	if (libInApp != null)
    	{
    		libInApp.onActivityRestarted();
    	}
    }

    @Override
    public void onResumeInternal()
    {
        if (libInApp != null)
        {
            libInApp.onActivityResumed();
        }
    }

    @Override
    public void onStartInternal()
    {
    	if (libInApp != null)
    	{
    		libInApp.onActivityStarted();
    	}
    }
    
    @Override
    public void onStopInternal()
    {
    	if (libInApp != null)
    	{
    		libInApp.onActivityStopped();
    	}
    }

    /**
     * Forwards focus changes together with the new focus state.
     */
    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus)
    {
        if (libInApp != null)
        {
            libInApp.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Forwards new intents so the library can see data delivered to an already running activity.
     */
    @Override
    public void onNewIntentInternal(Intent intent)
    {
        if (libInApp != null)
        {
            libInApp.onNewIntent(intent);
        }
    }
    
    /**
     * Ends the library's store session before starting it again. Purchase calls this before each
     * buy, and Restore calls it when restore data is pending.
     */
    public void StoreStart()
    {    	  
    	libInApp.iapStoreEnd();    	    	    	
        libInApp.iapStoreStart();
    }
    
    
}
