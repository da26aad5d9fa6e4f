package com.skplanet.dodo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the T store (ONE store) IAP plugin, whose store app can't be had here. It answers
 * each request once, on the main thread, as the store app would: an app's product info from the
 * stand-in store's catalog (stubs/tstore-products.json: the products registered per app id), every
 * payment as unpaid unless code among the tests sets paid, and the purchase history as the
 * requested products bought while paid, each with the status PH00 (purchased).
 */
public class IapPlugin {
	public interface RequestCallback {
		void onResponse(IapResponse response);

		void onError(String requestId, String errorCode, String errorMessage);
	}

	/**
	 * Whether payments go through; only code among the tests sets it, by reflection.
	 */
	private static boolean paid = false;

	private static final String CATALOG = "stubs/tstore-products.json";
	private static final Gson gson = new Gson();
	private static final AtomicInteger requests = new AtomicInteger();
	private static final Set<String> issued = new HashSet<String>();
	private static final Map<String, Set<String>> bought = new HashMap<String, Set<String>>();

	private final Handler main = new Handler(Looper.getMainLooper());

	public static IapPlugin getPlugin(Context context, String mode) {
		return new IapPlugin();
	}

	public String sendCommandProductInfo(RequestCallback callback, ProcessType type, String appId) {
		Response.Result result = result("0000", "Product info.");
		result.product = catalog(appId);
		result.count = result.product.size();
		return answer(callback, "request_product_info", result);
	}

	public String sendCommandPurchaseHistory(RequestCallback callback, ProcessType type, String appId, String... productIds) {
		Response.Result result = result("0000", "Purchase history.");
		result.product = new ArrayList<Response.Product>();
		for (Response.Product product : catalog(appId)) {
			if (Arrays.asList(productIds).contains(product.id) && bought(appId).contains(product.id)) {
				product.status = new Response.Status();
				product.status.code = "PH00";
				product.status.message = "Purchased.";
				result.product.add(product);
			}
		}
		result.count = result.product.size();
		return answer(callback, "request_purchase_history", result);
	}

	public String sendPaymentRequest(RequestCallback callback, PaymentParams params) {
		Response.Product product = null;
		for (Response.Product registered : catalog(params.appId)) {
			if (registered.id.equals(params.productId)) {
				product = registered;
			}
		}
		Response.Result result;
		if (product == null) {
			result = result("unknown-product", "The product is not registered for the app.");
		} else if (!paid) {
			result = result("unpaid", "No payment was made: the stand-in T store takes none.");
		} else {
			result = result("0000", "Paid.");
			result.txid = UUID.randomUUID().toString();
			result.receipt = params.appId + "/" + product.id + "/" + result.txid;
			result.count = 1;
			result.product = new ArrayList<Response.Product>(Arrays.asList(product));
			synchronized (IapPlugin.class) {
				issued.add(result.txid);
				bought(params.appId).add(product.id);
			}
		}
		return answer(callback, "purchase", result);
	}

	public void exit() {
	}

	/**
	 * Whether this store issued the transaction: the check a game's verify server asks the store
	 * for.
	 */
	public static synchronized boolean isIssued(String txid) {
		return issued.contains(txid);
	}

	private static synchronized Set<String> bought(String appId) {
		Set<String> ids = bought.get(appId);
		if (ids == null) {
			ids = new HashSet<String>();
			bought.put(appId, ids);
		}
		return ids;
	}

	private static List<Response.Product> catalog(String appId) {
		try (Reader in = new FileReader(CATALOG)) {
			Map<String, List<Response.Product>> apps = gson.fromJson(in, new TypeToken<Map<String, List<Response.Product>>>() {}.getType());
			List<Response.Product> products = apps.get(appId);
			return products == null ? new ArrayList<Response.Product>() : products;
		} catch (Exception e) {
			return new ArrayList<Response.Product>();
		}
	}

	private static Response.Result result(String code, String message) {
		Response.Result result = new Response.Result();
		result.code = code;
		result.message = message;
		return result;
	}

	private String answer(final RequestCallback callback, String method, Response.Result result) {
		Response response = new Response();
		response.api_version = "1";
		response.identifier = String.valueOf(requests.incrementAndGet());
		response.method = method;
		response.result = result;
		final String json = gson.toJson(response);
		main.post(new Runnable() {
			public void run() {
				callback.onResponse(new IapResponse(json));
			}
		});
		return response.identifier;
	}
}
