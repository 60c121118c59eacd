/*
 * Central Gson setup for the client: snake_case field names, the date, time and Float adapters,
 * and an annotation-based exclusion strategy.
 */
package com.galneto.healthcare.milo.client.gson;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public final class MiloGsonBuilder {

	private MiloGsonBuilder() {

	}

	public static GsonBuilder newDefaultBuilder() {
		// Each call returns a fresh builder, so callers can add settings before create(); a field
		// accessToken maps to access_token unless @SerializedName overrides it.
		return new GsonBuilder()//
				.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)//
				.registerTypeAdapter(DateTime.class, new DateTimeSerializer())//
				.registerTypeAdapter(LocalDate.class, new LocalDateSerializer())//
				.registerTypeAdapter(LocalTime.class, new LocalTimeSerializer())//
				.registerTypeAdapter(Float.class, new FloatSerializer())//
				.registerTypeAdapter(Date.class, new DateSerializer())//
				.setExclusionStrategies(new AnnotationExclusionStrategy());
	}
}
