package com.skplanet.dodo.pdu;

import java.util.List;

/**
 * Stand-in for the T store IAP plugin's answer: the request it answers and its result, with the
 * products concerned.
 */
public class Response {
	public String api_version;
	public String identifier;
	public String method;
	public Result result;

	public static class Result {
		public String code;
		public String message;
		public String txid;
		public String receipt;
		public int count;
		public List<Product> product;
	}

	public static class Product {
		public String id;
		public String name;
		public String kind;
		public int price;
		public Status status;
	}

	public static class Status {
		public String code;
		public String message;
	}
}
