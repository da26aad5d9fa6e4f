/*
 * Sends a JSON body as an HTTP POST to a gateway base URL joined with an API path, on a new
 * background thread per call, and reports the outcome to a listener on the main thread. The base
 * URL is a static field that setServerState replaces and each worker thread reads when it builds
 * its URL. Every failure path (bad URL, null params, non-200 status, any exception) reports its
 * own result code with a null body. Only a 200 response hands the listener the response text.
 */
package com.daldavel.module.useracquisition;

import android.os.Handler;
import android.os.Looper;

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

import org.json.JSONObject;

public class UserAcquisitionNetwork {

	/**
	 * Called through the main-looper handler; resBody is non-null only together with the OK
	 * result.
	 */
	protected interface OnRequestNetworkTaskListener {
		void onRequestNetworkTaskListener(final UAResult result, final String resBody);
	}

	static final Logger logger = LoggerGroup.createLogger("UserAcquisition");
	
	/**
	 * Read when a worker thread builds its URL, so a setServerState call affects only posts whose
	 * threads have not reached that step yet.
	 */
	static String GATEWAY_TARGET_SERVER = "http://promotion.example/ua/";

	protected static void post(final Constants.Network.Gateway.REQUEST_NETWORK_API REQUEST_NETWORK_API, final JSONObject params, final OnRequestNetworkTaskListener finishListener) {
		logger.i("[UserAcqusisionNetwork] post - REQUEST_NETWORK_API: " + REQUEST_NETWORK_API);
		// Bound to the main looper so every listener call runs on the UI thread, whichever thread
		// called post.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Identity hash of this Runnable; it tags every log line of one request so
				// interleaved requests can be told apart.
				final int hash = hashCode();
				URL url = null;
				try {
					url = new URL(GATEWAY_TARGET_SERVER + REQUEST_NETWORK_API.getValue());
				} catch (MalformedURLException e) {
					String message = "[UserAcqusisionNetwork] [" + hash + "] IllegalArgumentException - invalid url: " + REQUEST_NETWORK_API;
					logger.w(message);
					handler.post(new Runnable() {
						@Override
						public void run() {
							finishListener.onRequestNetworkTaskListener(UARequestProcessResult.UARequestProcessResultInvalidURL, null);
						}
					});
					return;
				}

				// Checked after the URL, so a bad URL is reported in preference to null params.
				if (params == null) {
					String message = "[UserAcqusisionNetwork] [" + hash + "] IllegalArgumentException - invalid params: " + params;
					logger.w(message);
					handler.post(new Runnable() {
						@Override
						public void run() {
							finishListener.onRequestNetworkTaskListener(UARequestProcessResult.UARequestProcessResultInvalidBodyData, null);
						}
					});
					return;
				}

				String requestBody = params.toString();
				logger.v("[UserAcqusisionNetwork] [" + hash + "] Posting '" + requestBody + "' to " + url);
				// Encoded with the platform default charset; the fixed-length mode below needs
				// this byte count, which exceeds the character count when any character takes more
				// than one byte.
				byte[] data = requestBody.getBytes();
				HttpURLConnection conn = null;
				InputStream in = null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					conn = (HttpURLConnection) url.openConnection();
					if (conn instanceof HttpsURLConnection) {
						((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
							@Override
							public boolean verify(String hostname, SSLSession session) {
								// Delegates to the default verifier, so hostname checks behave
								// exactly as the default would.
								return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
							}
						});
					}
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					// The body is streamed without buffering, and exactly data.length bytes must
					// then be written.
					conn.setFixedLengthStreamingMode(data.length);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "text/html");
					conn.setRequestProperty("Accept","text/html");
					// Connecting and each read are limited to 15000 ms.
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					OutputStream output = conn.getOutputStream();
					output.write(data);
					output.close();
					// Reading the status sends the request and waits for the reply; any status
					// other than 200, even 201 or 204, is reported as an invalid response code.
					int statusCode = conn.getResponseCode();
					String statusMessage = conn.getResponseMessage();
					logger.i("[UserAcqusisionNetwork] [" + hash + "] Post Response Message : " + statusMessage);
					if (statusCode != HttpURLConnection.HTTP_OK) {
						String message = "[UserAcqusisionNetwork] [" + hash + "] IOException - Post failed with error code " + statusCode + ", msg: " + statusMessage;
						logger.w(message);
						handler.post(new Runnable() {
							@Override
							public void run() {
								finishListener.onRequestNetworkTaskListener(UARequestProcessResult.UARequestProcessResultInvalidResponseCode, null);
							}
						});
						return;
					}
					
					in = conn.getInputStream();
					byte[] buf = new byte[8096];
					int count = 0;
					// read returns -1 at end of stream, which ends the loop.
					while ((count = in.read(buf)) > 0) {
						baos.write(buf, 0, count);
					}
					// Decoded with the platform default charset.
					final String resBody = baos.toString();
					final String message = "[UserAcqusisionNetwork] [" + hash + "] Post Response data : " + resBody;
					logger.i(message);
					handler.post(new Runnable() {
						@Override
						public void run() {
							finishListener.onRequestNetworkTaskListener(UARequestProcessResult.UARequestProcessResultOK, resBody);
						}
					});
				} catch (Exception e) {
					// Reached for connect or read timeouts, I/O errors and runtime exceptions
					// alike, all reported as HttpException.
					String message = "[UserAcqusisionNetwork] [" + hash + "] Post failed with exception: " + e.toString();
					logger.w(message);
					handler.post(new Runnable() {
						@Override
						public void run() {
							finishListener.onRequestNetworkTaskListener(UARequestProcessResult.UARequestProcessResultHttpException, null);
						}
					});
				} finally {
					// Also runs after the non-200 return, so the stream is closed and the
					// connection released on every path.
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
					if (baos != null) {
						try {
							baos.close();
						} catch (IOException e) {
						}
					}
					if (conn != null) {
						try {
							conn.disconnect();
						} catch (Exception e) {
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Staging and sandbox each get their own base URL; every other state falls back to the
	 * default. A null state makes the switch throw NullPointerException.
	 */
	protected static void setServerState(ModuleManager.SERVER_STATE server) {
		logger.i("[UserAcqusisionNetwork] setServerState : " + server);
		switch (server) {
		
			case STAGING_SERVER:
			{
				GATEWAY_TARGET_SERVER = "http://test-promotion.example/ua/";
			}
			break;
			
			case SANDBOX_SERVER:
			{
				GATEWAY_TARGET_SERVER = "http://sandbox-promotion.example/ua/";
			}
			break;
				
			default:
			{
				GATEWAY_TARGET_SERVER = "http://promotion.example/ua/";
			}
			break;
		
		}
	}
}
