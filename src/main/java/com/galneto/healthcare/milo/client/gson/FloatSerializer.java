/*
 * Gson adapter for Float that tolerates malformed numbers and writes values as JSON strings.
 */
package com.galneto.healthcare.milo.client.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class FloatSerializer implements JsonDeserializer<Float>, JsonSerializer<Float> {

	@Override
	public Float deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
		Float result;
		try {
			// Reading the string form accepts both 1.5 and "1.5"; text such as "abc" fails to
			// parse and becomes 0f instead of an error.
			result = Float.parseFloat(json.getAsJsonPrimitive().getAsString());
		} catch (NumberFormatException e) {
			result = 0f;
		}
		return result;
	}

	@Override
	public JsonElement serialize(final Float src, final Type typeOfSrc, final JsonSerializationContext context) {
		// Produces a string primitive, so 1.5f is written as "1.5" rather than as a bare number.
		return new JsonPrimitive(src.toString());
	}

}
