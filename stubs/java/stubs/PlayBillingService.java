package stubs;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store app's in-app billing service (IInAppBillingService, version 3),
 * which no registry ships and which can't run here. register() makes the app's bindService of
 * com.android.vending.billing.InAppBillingService.BIND reach it (through Robolectric, which hosts
 * Android here). It sells the products registered for the app in its catalog
 * (stubs/play-products.json, per package name) and answers every purchase UNPAID, as a canceled
 * purchase (1), unless code among the tests sets paid: then the purchase is made and owned until
 * consumed, and the buy intent carries the purchase screen's answer, signed with the stand-in's
 * own key.
 */
public class PlayBillingService extends IInAppBillingService.Stub {
	static final int OK = 0;
	static final int USER_CANCELED = 1;
	static final int BILLING_UNAVAILABLE = 3;
	static final int ITEM_UNAVAILABLE = 4;
	static final int ERROR = 6;
	static final int ITEM_ALREADY_OWNED = 7;
	static final int ITEM_NOT_OWNED = 8;

	private static final String CATALOG = "stubs/play-products.json";

	/**
	 * Whether purchases are paid; only code among the tests sets it, by reflection.
	 */
	private static boolean paid = false;
	/**
	 * The service the app binds since the last register().
	 */
	public static PlayBillingService current;

	private final Context context;
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private PrivateKey key;
	private int orders = 0;

	private PlayBillingService(Context context) {
		this.context = context;
	}

	/**
	 * Lets the app of the running Robolectric environment bind this service; unpaid again.
	 */
	public static void register() {
		try {
			Application app = (Application) Class.forName("org.robolectric.RuntimeEnvironment").getMethod("getApplication").invoke(null);
			Object shadow = Class.forName("org.robolectric.Shadows").getMethod("shadowOf", Application.class).invoke(null, app);
			paid = false;
			current = new PlayBillingService(app);
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			shadow.getClass().getMethod("setComponentNameAndServiceForBindServiceForIntent", Intent.class, ComponentName.class, IBinder.class)
					.invoke(shadow, bind, new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), current);
		} catch (ReflectiveOperationException e) {
			// not hosted by Robolectric: no app to bind it
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject product = product(packageName, sku);
			if (product != null) {
				details.add(product.toString());
			}
		}
		Bundle answer = answer(OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (product(packageName, sku) == null) {
			return answer(ITEM_UNAVAILABLE);
		}
		if (owned.containsKey(sku)) {
			return answer(ITEM_ALREADY_OWNED);
		}
		if (!paid) {
			return answer(USER_CANCELED);
		}
		try {
			JSONObject purchase = new JSONObject().put("orderId", "GPA.0000-" + (++orders)).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString());
			owned.put(sku, purchase);
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
					.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
					.putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
			Bundle answer = answer(OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, screen, PendingIntent.FLAG_IMMUTABLE));
			return answer;
		} catch (Exception e) {
			return answer(ERROR);
		}
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		try {
			for (JSONObject purchase : owned.values()) {
				skus.add(purchase.getString("productId"));
				data.add(purchase.toString());
				signatures.add(sign(purchase.toString()));
			}
		} catch (Exception e) {
			return answer(ERROR);
		}
		Bundle answer = answer(OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
			if (purchase.getValue().optString("purchaseToken").equals(purchaseToken)) {
				owned.remove(purchase.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	/**
	 * Whether the user owns sku, bought and not consumed.
	 */
	public synchronized boolean owns(String sku) {
		return owned.containsKey(sku);
	}

	private static Bundle answer(int responseCode) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}

	/**
	 * The product's details as Play lists them, from the catalog, or null when the app sells no
	 * such sku.
	 */
	private static JSONObject product(String packageName, String sku) {
		try {
			JSONArray products = new JSONObject(new String(Files.readAllBytes(Paths.get(CATALOG)), "UTF-8")).optJSONArray(packageName);
			for (int i = 0; products != null && i < products.length(); i++) {
				JSONObject product = products.getJSONObject(i);
				if (product.getString("productId").equals(sku)) {
					long micros = product.getLong("price_amount_micros");
					return product.put("type", "inapp").put("price", String.format("%s %.2f", product.getString("price_currency_code"), micros / 1000000.0));
				}
			}
		} catch (Exception e) {
			// no catalog: nothing is sold
		}
		return null;
	}

	private String sign(String data) throws Exception {
		if (key == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			key = generator.generateKeyPair().getPrivate();
		}
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(data.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(signature.sign());
	}
}
