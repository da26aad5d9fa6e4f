package com.daldavel.module;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The arguments and results that pass between the game and the modules. Nested JSON objects are
 * C2SModuleArgument, arrays Object[], booleans Boolean and strings String.
 */
public class C2SModuleArgument extends HashMap<String, Object> {

	public C2SModuleArgument() {
	}

	public C2SModuleArgument(C2SModuleArgument other) {
		super(other);
	}

	public C2SModuleArgument(JSONObject json) throws JSONException {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			put(key, fromJson(json.get(key)));
		}
	}

	private static Object fromJson(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return new C2SModuleArgument((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			Object[] items = new Object[array.length()];
			for (int i = 0; i < items.length; i++) {
				items[i] = fromJson(array.get(i));
			}
			return items;
		}
		return value == JSONObject.NULL ? null : value;
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : String.valueOf(value);
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		return value instanceof Boolean ? (Boolean) value : "true".equals(value);
	}

	public int getInteger(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public Object getObject(String key) {
		return get(key);
	}

	public Object putData(String key, Object value) {
		return put(key, value);
	}

	/**
	 * A new JSONObject holding this argument, nested maps, arrays and lists converted too.
	 */
	public JSONObject toJSONObject() {
		return new JSONObject(this);
	}
}
