/*
 * Walks a Gson tree recursively. Objects become nested arguments, arrays become Object[], JSON
 * null becomes null, booleans become Boolean and strings become String. Numbers become the
 * narrowest of Integer, Long or Double.
 */
package com.daldavel.module;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Turns JSON text into a C2SModuleArgument by the same rules as its JSONObject constructor;
 * anything but a JSON object is refused.
 */
public class C2SModuleArgumentDeserializer implements JsonDeserializer<C2SModuleArgument> {

	@Override
	public C2SModuleArgument deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// A top-level array or primitive, such as "[1,2]", fails here with a JsonParseException.
		if (!json.isJsonObject()) {
			throw new JsonParseException("not a JSON object: " + json);
		}
		C2SModuleArgument arg = new C2SModuleArgument();
		for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
			arg.put(entry.getKey(), toValue(entry.getValue(), context));
		}
		return arg;
	}

	private Object toValue(JsonElement element, JsonDeserializationContext context) {
		if (element.isJsonObject()) {
			// Nested objects reuse deserialize, so they are checked and converted by the same
			// rules as the top level.
			return deserialize(element, C2SModuleArgument.class, context);
		}
		if (element.isJsonArray()) {
			JsonArray array = element.getAsJsonArray();
			Object[] items = new Object[array.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = toValue(array.get(i), context);
			}
			return items;
		}
		if (element.isJsonNull()) {
			return null;
		}
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		if (primitive.isString()) {
			return primitive.getAsString();
		}
		String number = primitive.getAsString();
		// Whole-number text goes through long and is narrowed when it fits: 42 gives Integer 42
		// and 3000000000 gives Long. Anything with a fraction or exponent, such as 1.5 or 1e3,
		// becomes a Double (1e3 gives 1000.0).
		if (number.matches("-?\\d+")) {
			long value = Long.parseLong(number);
			return value == (int) value ? Integer.valueOf((int) value) : Long.valueOf(value);
		}
		return primitive.getAsDouble();
	}
}
