/*
 * Gson adapter that stores Joda DateTime values as their ISO-8601 string form and parses them
 * back.
 */
package com.galneto.healthcare.milo.client.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class DateTimeSerializer implements JsonDeserializer<DateTime>, JsonSerializer<DateTime> {

	@Override
	public DateTime deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
		final String date = json.getAsJsonPrimitive().getAsString();
		// Keeps the offset given in the text instead of converting to the default zone; text it
		// cannot parse throws IllegalArgumentException.
		return DateTime.parse(date);
	}

	@Override
	public JsonElement serialize(final DateTime src, final Type typeOfSrc, final JsonSerializationContext context) {
		return new JsonPrimitive(src.toString());
	}

}
