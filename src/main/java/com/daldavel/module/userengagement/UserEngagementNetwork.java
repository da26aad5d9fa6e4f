/*
 * Sends a string as an HTTP POST on the calling thread and returns the response body as a String,
 * or null when any step fails. The network type decides the URL after it receives the server type.
 * All instances share one singleton, which holds no request state.
 */
package com.daldavel.module.userengagement;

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

public class UserEngagementNetwork {
	
	/**
	 * Passed to the network type, which chooses the server URL from it.
	 */
	public enum UserEngagementServerType {
		Live,
		Staging,
		Sandbox
	}
	
	private static UserEngagementNetwork instance = new UserEngagementNetwork();
	
	private UserEngagementNetwork() {}
	
	public static UserEngagementNetwork getInstance()
	{
		return instance;
	}

	public Object processNetwork(String data, UserEngagementNetworkType networkType, UserEngagementServerType serverType)
	{
		Object result = null;
		
		URL url = null;
		try {
			// Changes the networkType object itself, so it keeps the last server type chosen.
			networkType.setServerType(serverType);
			// A malformed URL leaves url null; openConnection then throws NullPointerException,
			// which the RuntimeException catch turns into a null result.
			url = new URL(networkType.getServerURL());
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();	
			
			if (conn instanceof HttpsURLConnection) {
				((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
					public boolean verify(String hostname, SSLSession session) {
						return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
					}
				});
			}
			
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			conn.setConnectTimeout(15000);
			
			OutputStream output = conn.getOutputStream();
			output.write(data.getBytes());
			output.close();
			
			// The status is read but not checked; for a status of 400 or more, getInputStream
			// throws IOException and the result stays null.
			conn.getResponseCode();
			conn.getResponseMessage();			
			
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buf = new byte[8096];
			int count = 0;
			while ((count = in.read(buf)) > 0) {
				response.write(buf, 0, count);
			}
			// Decoded with the platform default charset.
			result = response.toString();
			
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return result;
	}
}
