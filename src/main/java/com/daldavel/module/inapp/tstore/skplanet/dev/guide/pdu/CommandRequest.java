/*
 * Builds an immutable request that pairs a method string with a Parameter holding an app id, an
 * optional action and a list of product ids. Instances come only from the static factories, which
 * copy the given product ids one by one into a new list.
 */
package com.daldavel.module.inapp.tstore.skplanet.dev.guide.pdu;

import java.util.ArrayList;
import java.util.List;

public class CommandRequest {
	
	public final String method;
	public final Parameter param;
	
	private CommandRequest(String method, Parameter param) {
		this.method = method;
		this.param = param;
	}
	
	public static CommandRequest makeRequest(String method, Parameter param) {
		return new CommandRequest(method, param);
	}
	
	public static class Parameter {
		
		public final String appid;
		public final String action;					// optional
		public final List<String> product_id;		// optional
		
		private Parameter(String appid, String action,
				String... productId) {
			this.appid			= appid;
			this.action			= action;
			// A null productId array leaves product_id empty rather than null, so callers can
			// iterate it without a null check.
			this.product_id		= new ArrayList<String>();
			if ( productId != null ) {
				for ( String id : productId )
					this.product_id.add(id);
			}
		}
		
		private Parameter(String appid, String... productId) {
			this.appid			= appid;
			this.action			= null;
			this.product_id		= new ArrayList<String>();
			if ( productId != null ) {
				for ( String id : productId )
					this.product_id.add(id);
			}
		}
		
		public static Parameter makeParam(String appid, String action, String[] productId) {
			return new Parameter(appid, action, productId);
		}
		
		public static Parameter makeParam(String appid, String... productId) {
			return new Parameter(appid, productId);
		}
		
	}
	
}
