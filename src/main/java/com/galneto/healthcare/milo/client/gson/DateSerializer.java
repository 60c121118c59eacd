/*
 * Gson adapter that converts java.util.Date to and from ISO-8601 text using Joda-Time.
 */
package com.galneto.healthcare.milo.client.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

import org.joda.time.DateTime;

public class DateSerializer implements JsonDeserializer<Date>, JsonSerializer<Date> {

	@Override
	public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
			throws JsonParseException {
		// Reads the value as a string and parses it with Joda's ISO parser; text it cannot parse
		// makes DateTime.parse throw IllegalArgumentException.
		final String date = json.getAsJsonPrimitive().getAsString();
		return DateTime.parse(date).toDate();
	}

	@Override
	public JsonElement serialize(final Date src, final Type typeOfSrc, final JsonSerializationContext context) {
		// Written in the default time zone with its offset and milliseconds, so the same instant
		// comes back from deserialize.
		return new JsonPrimitive(new DateTime(src).toString());
	}

}
