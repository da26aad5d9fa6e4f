/*
 * Parses a URL string into scheme, host, path and query parameters and builds a JSON object from
 * them, recording the outcome in uepr. The constructor calls generateJSON, which checks the scheme
 * first, then the host, and only then fills in path and query. jsonObject stays null when the
 * scheme or host check fails. Exceptions are caught at each stage, and each stage sets its own
 * result code.
 */
package com.daldavel.module.userengagement;

import android.app.Activity;
import android.net.Uri;

import java.util.Set;

import org.json.JSONObject;

public class UserEngagementEvent {

	private Activity activity = null;
	
	private Uri uri = null;
	private String scheme = null;
	private String host = null;
	private String path = null;
	private String query = null;
	
	private Set<String> queryParameterNames = null;
	
	private JSONObject jsonObject = null;
	
	/**
	 * Starts at OK, and each failing stage overwrites it. A query error sets InvalidJsonFormat yet
	 * still leaves a non-null jsonObject.
	 */
	private UserEngagementProcessResult uepr = UserEngagementProcessResult.UserEngagementProcessResultOK;
	
	public UserEngagementEvent(Activity activity, String url) {
		
		this.activity = activity;
		
		try {
			// A null url, or an opaque URI such as "mailto:x" on which getQueryParameterNames
			// throws, ends up here as InvalidParameter.
			uri = Uri.parse(url);
			
			scheme = uri.getScheme();
			host = uri.getHost();
			path = uri.getPath();
			query = uri.getQuery();
			
			queryParameterNames = uri.getQueryParameterNames();
			
			jsonObject = generateJSON();
			
		} catch(Exception e) {
			e.printStackTrace();
			uepr = UserEngagementProcessResult.UserEngagementProcessResultInvalidParameter;
		}
	}
	
	private JSONObject generateJSON()
	{
		JSONObject result = new JSONObject();

		try {
			if (validateScheme() == false) {
				uepr = UserEngagementProcessResult.UserEngagementProcessResultInvalidScheme;
				result = null;
			} else {
				result.put("scheme", this.scheme);
				if (validateHost() == false) {
					uepr = UserEngagementProcessResult.UserEngagementProcessResultInvalidHost;
					result = null;
				} else {
					result.put("host", this.host);
					result.put("path", this.path);
					result.put("query", generateJSONQuery());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			uepr = UserEngagementProcessResult.UserEngagementProcessResultInvalidJsonFormat;
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Maps each parameter name to its first value, so "?a=1&a=2&b" gives {"a":"1","b":""}; no
	 * parameters gives JSONObject.NULL.
	 */
	private Object generateJSONQuery()
	{
		Object result = new JSONObject();

		try {

			for (String queryKey:queryParameterNames) {
				String queryValue = uri.getQueryParameter(queryKey);
				((JSONObject) result).put(queryKey, queryValue);
			}
			
			if (((JSONObject) result).length() == 0) {
				result = JSONObject.NULL;
			}
						
		} catch (Exception e) {
			e.printStackTrace();
			uepr = UserEngagementProcessResult.UserEngagementProcessResultInvalidJsonFormat; 
			result = JSONObject.NULL;
		}
		
		return result;
	}
	
	/**
	 * Exact, case-sensitive match; a null host throws inside generateJSON and is recorded as
	 * InvalidJsonFormat.
	 */
	private Boolean validateHost()
	{	
		return (host.equals("hive") ? Boolean.valueOf(true) :
				(host.equals("game") ? Boolean.valueOf(true) :
				Boolean.valueOf(false)));
	}
	
	/**
	 * Accepts two literal schemes or the app's package name; a URL with no scheme throws and
	 * becomes InvalidJsonFormat.
	 */
	private Boolean validateScheme()
	{
		return (scheme.equals("push") ? Boolean.valueOf(true) :
				(scheme.equals("interwork") ? Boolean.valueOf(true) :
				(scheme.equals(activity.getPackageName()) ? Boolean.valueOf(true) :
				Boolean.valueOf(false))));
		
	}
	
	public JSONObject getJSON()
	{
		return this.jsonObject;
	}
	
	public UserEngagementProcessResult getUEPR()
	{
		return this.uepr;
	}
	
	public void print()
	{
		try {
			System.out.println("User Engagement Event :: scheme : " + scheme + " host : " + host + " path : " + path + " query : " + query);
			// When jsonObject is null this throws, and the catch below prints the trace.
			System.out.println("User Engagement Event :: " + jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
