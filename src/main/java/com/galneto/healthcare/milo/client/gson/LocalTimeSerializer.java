/*
 * As both Gson serializer and deserializer, converts a Joda LocalTime to a JSON string with
 * toString and reads it back with LocalTime.parse.
 */
package com.galneto.healthcare.milo.client.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.LocalTime;

/**
 * Round-trips a Joda LocalTime as an ISO 8601 time string, e.g. "13:45:00.000".
 */
public class LocalTimeSerializer implements JsonDeserializer<LocalTime>, JsonSerializer<LocalTime> {

	@Override
	public LocalTime deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
		// A value that is not a JSON primitive throws here. parse also accepts shorter forms such
		// as "13:45", but toString always writes out the milliseconds.
		final String time = json.getAsJsonPrimitive().getAsString();
		return LocalTime.parse(time);
	}

	@Override
	public JsonElement serialize(final LocalTime src, final Type typeOfSrc, final JsonSerializationContext context) {
		// Gson writes a null time itself, so src is not null here.
		return new JsonPrimitive(src.toString());
	}

}
