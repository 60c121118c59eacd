/*
 * JSON error body model with an error code and a message, parsed from a failed Retrofit response.
 */
package com.galneto.healthcare.milo.client.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.galneto.healthcare.milo.client.gson.MiloGsonBuilder;

import java.io.IOException;

import retrofit2.Response;

public class ErrorResponse {

	public String error;
	public String message;

	public static ErrorResponse from(final Response<?> response) {
		try {
			if (response != null && response.errorBody() != null) {
				// string() reads the whole error body, which can be consumed only once, so it
				// cannot be read again afterwards.
				final String result = response.errorBody().string();
				final Gson gson = MiloGsonBuilder.newDefaultBuilder().create();
				return gson.fromJson(result, ErrorResponse.class);
			}

		} catch (IOException | JsonSyntaxException e) {
			e.printStackTrace();
		}

		// Null for a missing response or body, and for read or JSON failures.
		return null;
	}

	@Override
	public String toString() {
		return "ErrorResponse{" + "error='" + error + '\'' + ", message='" + message + '\'' + '}';
	}

	/**
	 * A null errorText matches only a null error; otherwise the two strings must be equal.
	 */
	public boolean is(String errorText) {
		return (errorText == null && error == null)
				|| (errorText != null && errorText.equals(error));
	}
}
