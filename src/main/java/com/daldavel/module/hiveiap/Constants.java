/*
 * Holds the module's fixed values as static constants: a log tag, a version string assembled once
 * from its numeric parts, a permission list, the gateway endpoints and API names, a network
 * timeout in milliseconds, and the intent action strings.
 */
package com.daldavel.module.hiveiap;

import com.daldavel.module.util.VersionEx;

public interface Constants
{
	String	TAG						= "HiveIAP";
	
	int		VERSION_MAJOR			= 1;
	int		VERSION_MINOR			= 1;
	int		VERSION_BUILD			= 2;
    String  STATUS                  = null;	
    int     REVISION                = 0;
	/**
	 * Built once when the interface is initialized, from the three version numbers plus STATUS and
	 * REVISION.
	 */
	String	Version					= new VersionEx( VERSION_MAJOR, VERSION_MINOR, VERSION_BUILD, STATUS, REVISION ).toString();
	
	String[] PERMISSION 			= new String[]
	{
		"android.permission.INTERNET"
	};
	
	// For Network
	public interface Network
	{
		public interface Gateway
		{
			/**
			 * Each constant carries the lower-case name the gateway call uses, which differs from
			 * the constant's own name(); for example REQUEST_SHOP_BADGE gives shop_badge through
			 * getValue.
			 */
			public enum REQUEST_NETWORK_API
			{
				REQUEST_MARKET("market"),
				REQUEST_SHOP("shop"), 
				REQUEST_SHOP_BADGE("shop_badge"),
				REQUEST_PURCHASE("purchase"),
				REQUEST_PURCHASE_CHECK("purchase_check");
				
				private String value;		
				
				REQUEST_NETWORK_API(String value)
				{
					setValue(value);
				}
				
				private void setValue(String value)
				{
					this.value = value;
				}
				public String getValue()
				{
					return value;
				}
			}
			
			/**
			 * Live and target hold the same endpoint value; staging and sandbox each have their
			 * own.
			 */
			String	GATEWAY_LIVE_SERVER			= "https://gateway.example/api/call";
			String	GATEWAY_TARGET_SERVER		= "https://gateway.example/api/call";
			String	GATEWAY_STAGING_SERVER		= "http://staging-gateway.example/api/call";
			String	GATEWAY_SANDBOX_SERVER		= "https://sandbox-gateway.example/api/call";
		}
		
		int		TIMEOUT				= 15000;	// 15s
	}
	
	public interface Action
	{
		// For Intent
		enum ACTIVITY_ACTION_NAME
		{
			/**
			 * Each value is a full action string namespaced under the module package, read through
			 * getValue rather than name().
			 */
			PAYMENT_ACTION("com.daldavel.module.hiveiap.PAYMENT"),
			PLAYSTORE_ACTION("com.daldavel.module.hiveiap.PLAYSTORE"),
			LEBISTORE_ACTION("com.daldavel.module.hiveiap.LEBISTORE"),
			ONESTORE_PRODUCTINFO_ACTION("com.daldavel.module.hiveiap.ONESTORE_PRODUCTINFO"),
			ONESTORE_PURCHASE_ACTION("com.daldavel.module.hiveiap.ONESTORE_PURCHASE");
			
			private String value;		
			
			ACTIVITY_ACTION_NAME(String value)
			{
				setValue(value);
			}
			
			private void setValue(String value)
			{
				this.value = value;
			}
			public String getValue()
			{
				return value;
			}
		};
	}
}
