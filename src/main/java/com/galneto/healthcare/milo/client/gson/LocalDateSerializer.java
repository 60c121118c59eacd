/*
 * As both Gson serializer and deserializer, converts a Joda LocalDate to a JSON string with
 * toString and reads it back with LocalDate.parse.
 */
package com.galneto.healthcare.milo.client.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.LocalDate;

/**
 * Round-trips a Joda LocalDate as an ISO 8601 date string, e.g. "1980-02-29".
 */
public class LocalDateSerializer implements JsonDeserializer<LocalDate>, JsonSerializer<LocalDate> {

	@Override
	public LocalDate deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
		// A value that is not a JSON primitive throws here, and a string that is not an ISO date
		// makes parse throw IllegalArgumentException.
		final String date = json.getAsJsonPrimitive().getAsString();
		return LocalDate.parse(date);
	}

	@Override
	public JsonElement serialize(final LocalDate src, final Type typeOfSrc, final JsonSerializationContext context) {
		// Gson writes a null date itself without calling this method, so src is not null here.
		return new JsonPrimitive(src.toString());
	}

}
