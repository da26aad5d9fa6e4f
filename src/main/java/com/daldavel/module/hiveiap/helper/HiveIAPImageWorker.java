/*
 * Fetches image bytes for requests queued on HiveIAPImageLoader, one background thread at a time,
 * serving cached bytes when present and otherwise downloading and caching them. work() is
 * synchronized and flips isIdle, so a call made while a thread is already draining the queue only
 * logs and returns. The thread peeks and polls the loader's queue until it is empty. For each
 * request it reads the loader cache, falls back to getByteFromUrl, and posts the bytes or a
 * failure reason to that request's Handler, so listener callbacks run on that handler's thread.
 */
package com.daldavel.module.hiveiap.helper;

import android.content.Context;

import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class HiveIAPImageWorker {
	/**
	 * Shared by every worker; the hashCode field tags each line so output from different workers
	 * can be told apart.
	 */
	private static final Logger		logger	= LoggerGroup.createLogger("HiveIAP");
	
	/**
	 * Guarded by this object's monitor: written in synchronized work() and in the synchronized
	 * block at the end of the drain thread.
	 */
	boolean	isIdle		= true;
	Context	context;
	/**
	 * Captured once in the constructor so log lines from the background thread and the posted
	 * Runnables share the same tag.
	 */
	int		hashCode	= 0;
	
	protected HiveIAPImageWorker(Context context) {
		super();
		this.context = context;
		hashCode = this.hashCode();
	}
	
	/**
	 * A malformed URL raises IllegalArgumentException before any connection is made. Any failure
	 * after that is wrapped in a plain Exception carrying the original's toString(), so callers
	 * see only the text, not the original type.
	 */
	private byte[] getByteFromUrl(final String url) throws IOException, IllegalArgumentException, Exception {
		URL _url = null;
		try {
			_url = new URL(url);
		} catch (MalformedURLException e) {
			logger.w("[HiveIAPImageWorker](" + hashCode + ") invalid url: " + url);
			throw new IllegalArgumentException("[HiveIAPImageWorker](" + hashCode + ") invalid url: " + url);
		}
		
		logger.v("[HiveIAPImageLoader] request to " + _url);
		
		InputStream in = null;
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		HttpURLConnection connection = null;
		
		try {
			connection = (HttpURLConnection) _url.openConnection();
			// The HTTPS check accepts a host only when the session is still valid and the
			// platform's default verifier also accepts it.
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						logger.d("[HiveIAPImageWorker](" + hashCode + ") hostname: " + hostname);
						logger.d("[HiveIAPImageWorker](" + hashCode + ") session: " + session.isValid());
						return session.isValid() && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
					}
				});
			}
			// This must be set before getResponseMessage(), because that call opens the
			// connection; the 15000 ms applies only to connecting.
			connection.setConnectTimeout(15000);
			
			String resMessage = connection.getResponseMessage();
			logger.i("[HiveIAPImageWorker](" + hashCode + ") Response Message : " + resMessage);
			
			in = connection.getInputStream();
			byte[] temp = new byte[8096];
			int len = 0;
			// read() returns -1 at end of stream, which ends the loop. A 20000-byte body could
			// arrive as reads of 8096, 8096 and 3808 bytes.
			while ((len = in.read(temp)) > 0) {
				boas.write(temp, 0, len);
			}
			
			byte[] bytes = boas.toByteArray();
			
			logger.i("[HiveIAPImageWorker](" + hashCode + ") Response data success");
			
			return bytes;
		} catch (Exception e) {
			logger.w("[HiveIAPImageWorker](" + hashCode + ") getByteFromUrl failed with exception: " + e.toString());
			throw new Exception("[HiveIAPImageWorker](" + hashCode + ") getByteFromUrl failed with exception: " + e.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
					in = null;
				} catch (IOException e) {
				}
			}
			if (boas != null) {
				try {
					boas.close();
					boas = null;
				} catch (IOException e) {
				}
			}
			
			if (connection != null) {
				try {
					connection.disconnect();
					connection = null;
				} catch (Exception e) {
				}
			}
		}
	}
	
	public synchronized void work() {
		
		logger.v("[HiveIAPImageWorker](" + hashCode + ") work!");
		
		// Requests queued while busy are not lost: the running thread keeps polling until the
		// queue is empty.
		if (!isIdle) {
			logger.d("[HiveIAPImageWorker](" + hashCode + ") is working");
			return;
		}
		
		final HiveIAPImageLoader loader = HiveIAPImageLoader.getInstance(context);
		
		// The flag is set under the monitor before the thread starts, so a concurrent work() call
		// already sees the worker as busy.
		isIdle = false;
		
		logger.d("[HiveIAPImageWorker](" + hashCode + ") worker state: working");
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (loader.peekTaskQueue() != null) {
					
					final HiveIAPImageRequestData requestData = loader.pollTaskQueue();
					logger.d("[HiveIAPImageLoader](" + hashCode + ") pollTaskQueue");
					// poll can still return null after a non-null peek if another consumer took
					// the item first; such an iteration simply loops again.
					if (requestData != null) {
						
						// On a cache hit no network request is made, and the cached array is
						// handed to the listener.
						final byte[] data = loader.readCache(requestData.getUrl());
						if (data != null) {
							logger.d("[HiveIAPImageWorker](" + hashCode + ") cache data exist: " + requestData.getUrl());
							
							requestData.getHandler().post(new Runnable() {
								
								@Override
								public void run() {
									logger.v("[HiveIAPImageWorker](" + hashCode + ") onLoadingComplete: " + requestData.getUrl());
									requestData.getListener().onLoadingComplete(requestData.getUrl(), data);
								}
							});
						} else {
							byte[] temp = null;
							String reason = null;
							// All three catches only turn the exception into reason text; temp
							// stays null, which selects the failure path below.
							try {
								temp = getByteFromUrl(requestData.getUrl());
							} catch (IllegalArgumentException e) {
								reason = e.toString();
							} catch (IOException e) {
								reason = e.toString();
							} catch (Exception e) {
								reason = e.toString();
							}
							
							final byte[] sendData = temp;
							final String sendFailReason = reason;
							
							if (sendData != null) {
								// Bytes are cached before the callback is posted, so a later
								// request for the same URL is served from cache.
								loader.writeCache(requestData.getUrl(), sendData);
								requestData.getHandler().post(new Runnable() {
									
									@Override
									public void run() {
										logger.v("[HiveIAPImageWorker](" + hashCode + ") onLoadingComplete: " + requestData.getUrl());
										requestData.getListener().onLoadingComplete(requestData.getUrl(), sendData);
									}
								});
							} else {
								requestData.getHandler().post(new Runnable() {
									
									@Override
									public void run() {
										logger.w("[HiveIAPImageWorker](" + hashCode + ") onLoadingFailed: " + sendFailReason + ", url: "
												+ requestData.getUrl());
										requestData.getListener().onLoadingFailed(requestData.getUrl(), sendFailReason);
									}
								});
							}
						}
					}
				}
				// Reset only after the queue is found empty, so a later work() call starts a fresh
				// thread. A request queued while the queue was being found empty met a busy worker
				// in work(), so the queue is looked at once more after the reset.
				synchronized (HiveIAPImageWorker.this) {
					isIdle = true;
				}
				logger.d("[HiveIAPImageWorker](" + hashCode + ") worker state: idle");
				if (loader.peekTaskQueue() != null) {
					work();
				}
			}
		}).start();
	}
}
