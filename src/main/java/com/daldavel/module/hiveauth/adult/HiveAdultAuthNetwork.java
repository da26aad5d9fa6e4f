/*
 * Sends requests to the adult-authorization gateway and hands the parsed outcome back on the main
 * thread. requestNetworkTask starts a worker thread, builds the JSON body with basePostBody and
 * sends it with post to the URL held in GATEWAY_TARGET_SERVER. It then reads result, result_msg
 * and auth_url from the JSON reply. Any failure becomes result "F" with an error message, and the
 * listener is then called through the main looper. setStaging rewrites the shared gateway URL, so
 * it must run before a request for that request to reach the chosen server.
 */
package com.daldavel.module.hiveauth.adult;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

class HiveAdultAuthNetwork {
    static final Logger logger = LoggerGroup.createLogger("HiveAdultAuth");

    /**
     * Static and mutable: it starts as the staging address, and the worker thread reads it at the
     * moment it posts, so whatever value setStaging left there then is used.
     */
    protected static String GATEWAY_TARGET_SERVER = "http://test-adult-auth.example/api/call";

    /**
     * Adds fields to the given subdata object itself, or to a new object when it is null. This
     * means the caller's JSONObject also gains the api, app, device and locale keys, plus the four
     * user ids and session keys when a user is given.
     */
    static JSONObject basePostBody(Context context, Constants.Network.Gateway.REQUEST_NETWORK_API api, HiveIAPUser user, JSONObject subdata) throws JSONException {
        logger.i("[HiveAdultAuth] basePostBody");

        subdata = subdata != null ? subdata : new JSONObject();

        subdata.put("api", api.getValue());
        subdata.put("appid", checkNull(ModuleData.getInstance(context).getAppID()));
        subdata.put("appversion", checkNull(ModuleData.getInstance(context).getAppVersion()));
        subdata.put("did", checkNull(ModuleData.getInstance(context).getDID()));
        subdata.put("country", checkNull(ModuleData.getInstance(context).getCountry()));
        subdata.put("language", checkNull(ModuleData.getInstance(context).getLanguage()));
        subdata.put("game_language", checkNull(HiveAdultAuthorization.gameLanguage));
        subdata.put("mcc", checkNull(ModuleData.getInstance(context).getMobileCountryCode()));
        subdata.put("mnc", checkNull(ModuleData.getInstance(context).getMobileNetworkCode()));
        if (user != null) {
            subdata.put("vid", checkNull(user.getVid()));
            subdata.put("uid", checkNull(user.getUid()));
            subdata.put("vid_sessionkey", checkNull(user.getVidSessionkey()));
            subdata.put("uid_sessionkey", checkNull(user.getUidSessionkey()));
        }
        return subdata;
    }

    /**
     * An empty or null string becomes JSONObject.NULL, so the key still appears in the body as a
     * JSON null instead of being dropped; an empty DID, for example, is sent as "did":null.
     */
    private static Object checkNull(String value) {
        return TextUtils.isEmpty(value) ? JSONObject.NULL : value;
    }

    /**
     * Blocking network call, so it has to run off the main thread. A bad URL or null params throw
     * IllegalArgumentException directly. Every failure inside the connection block reaches the
     * caller as a plain Exception.
     */
    static String post(final int requestCode, final String urlstr, final JSONObject params) throws IOException, IllegalArgumentException, Exception {
        URL url;
        try {
            url = new URL(urlstr);
        } catch (MalformedURLException e) {
            // The request code in these messages only tags log lines that belong to one request.
            throw new IllegalArgumentException("[HiveAdultAuth] [" + requestCode + "] invalid url: " + urlstr);
        }

        if (params == null) {
            throw new IllegalArgumentException("[HiveAdultAuth] [" + requestCode + "] invalid params: " + params);
        }

        String body = params.toString();

        logger.v("[HiveAdultAuth] [" + requestCode + "] Posting to " + url);

        final byte[] bytes = body.getBytes();

        HttpURLConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream bios = new ByteArrayOutputStream();
        try {
            conn = (HttpURLConnection) url.openConnection();

            // For HTTPS, the installed verifier logs the hostname and session validity and then
            // returns the default verifier's answer, so the outcome of the check is the platform
            // default's.
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        logger.d("[HiveAdultAuth] [" + requestCode + "] hostname: " + hostname);
                        logger.d("[HiveAdultAuth] [" + requestCode + "] session: " + session.isValid());
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
            }

            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Sets a fixed length so Content-Length equals the body's byte count and the body is
            // streamed without being buffered first.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/html");
            conn.setRequestProperty("Accept", "text/html");
            // Connect timeout of 15,000 ms.
            conn.setConnectTimeout(1000 * 15);

            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            // Closing the stream finishes sending the body before getResponseCode reads the reply.
            out.close();

            // handle the response
            int status = conn.getResponseCode();
            final String message = conn.getResponseMessage();

            logger.i("[HiveAdultAuth] [" + requestCode + "] Post Response Message : " + message);

            // Only status 200 is treated as success; any other code, including other 2xx codes
            // such as 201, throws here and is then rewrapped by the catch below.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("[HiveAdultAuth] [" + requestCode + "] Post failed with error code " + status);
            } else {
                is = conn.getInputStream();

                // Copies the reply in 8096-byte chunks until read stops returning a positive
                // count.
                byte[] readBuffer = new byte[8096];
                int readLen = 0;
                while ((readLen = is.read(readBuffer)) > 0) {
                    bios.write(readBuffer, 0, readLen);
                }

                // Decodes the collected bytes with the platform default charset.
                String result = bios.toString();
                logger.i("[HiveAdultAuth] [" + requestCode + "] Post Response data : " + result);
                return result;
            }

        } catch (Exception e) {
            // The new Exception keeps only the original's text in its message, so callers cannot
            // tell an IOException apart from other causes by its type.
            throw new Exception("[HiveAdultAuth] [" + requestCode + "] Post failed with exception: " + e.toString());
        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // squash
                }
            }
            if (bios != null) {
                try {
                    bios.close();
                } catch (IOException e) {
                    // squash
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    // squash
                }
            }

        }
    }

    /**
     * Any state other than STAGING_SERVER or SANDBOX_SERVER falls to the default branch and uses
     * the same live address as LIVE_SERVER.
     */
    protected static void setStaging(ModuleManager.SERVER_STATE serverState) {
        switch (serverState) {
            case LIVE_SERVER:
                GATEWAY_TARGET_SERVER = "https://adult-auth.example/api/call";
                break;
            case STAGING_SERVER:
                GATEWAY_TARGET_SERVER = "http://test-adult-auth.example/api/call";
                break;
            case SANDBOX_SERVER:
                GATEWAY_TARGET_SERVER = "https://sandbox-adult-auth.example/api/call";
                break;
            default:
                GATEWAY_TARGET_SERVER = "https://adult-auth.example/api/call";
                break;
        }

    }

    /**
     * Returns as soon as the thread is started; the listener, if not null, is called once, later,
     * on the main thread.
     */
    protected static void requestNetworkTask(final Context context, final Constants.Network.Gateway.REQUEST_NETWORK_API api, final HiveIAPUser user, final JSONObject subdata, final OnRequestNetworkTaskListener listener) {
        logger.i("[HiveAdultAuth] requestNetworkTask: " + api + ", subdata: " + subdata);

        // to make sure we send the response on the main thread
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // launch the request on a background thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Defaults, so a failure before the reply is parsed reports "F", the error text,
                // and a null auth_url.
                String result = "F";
                String result_msg = "";
                String auth_url = null;

                // The hashCode of this Runnable, used only as a per-request tag in log lines and
                // messages.
                final int requestCode = hashCode();
                try {
                    JSONObject params = basePostBody(context, api, user, subdata);
                    String response = post(requestCode, GATEWAY_TARGET_SERVER, params);
                    // A reply that is not JSON goes to the JSONException branch. optString returns
                    // "" for a missing key, so a reply without auth_url yields "" rather than
                    // null.
                    JSONObject json = new JSONObject(response);
                    result = json.optString("result");
                    result_msg = json.optString("result_msg");
                    auth_url = json.optString("auth_url");
                } catch (JSONException e) {
                    logger.w("[HiveAdultAuth] [" + requestCode + "] post JSONException: " + e.toString());
                    result_msg = "[HiveAdultAuth] [" + requestCode + "] post JSONException: " + e.toString();
                } catch (IllegalArgumentException e) {
                    logger.w("[HiveAdultAuth] [" + requestCode + "] post IllegalArgumentException: " + e.toString());
                    result_msg = "[HiveAdultAuth] [" + requestCode + "] post IllegalArgumentException: " + e.toString();
                } catch (IOException e) {
                    logger.w("[HiveAdultAuth] [" + requestCode + "] post IOException: " + e.toString());
                    result_msg = "[HiveAdultAuth] [" + requestCode + "] post IOException: " + e.toString();
                } catch (Exception e) {
                    logger.w("[HiveAdultAuth] [" + requestCode + "] post Exception: " + e.toString());
                    result_msg = "[HiveAdultAuth] [" + requestCode + "] post Exception: " + e.toString();
                }

                final String finalResult = result;
                final String finalResult_msg = result_msg;
                final String finalAuthUrl = auth_url;

                // Posts the outcome to the main looper, so the listener always runs on the UI
                // thread whichever branch set the values.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRequestNetworkTaskListener(api, finalResult, finalResult_msg, finalAuthUrl);
                        }
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * Receives the api that was called together with the result code, the message and the auth URL
     * taken from the gateway reply or set on failure.
     */
    protected interface OnRequestNetworkTaskListener {
        public void onRequestNetworkTaskListener(
                Constants.Network.Gateway.REQUEST_NETWORK_API api,
                String result,
                String result_msg,
                String authUrl
        );
    }
}
