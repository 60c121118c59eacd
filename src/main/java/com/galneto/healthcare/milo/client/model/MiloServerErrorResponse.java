/*
 * Extends the error model with reason code and action fields, parsed from either a Retrofit error
 * response or a raw OkHttp response; both paths return null when nothing can be read or parsed.
 */
package com.galneto.healthcare.milo.client.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.galneto.healthcare.milo.client.gson.MiloGsonBuilder;

import java.io.IOException;

import okio.BufferedSource;

import retrofit2.Response;

import timber.log.Timber;

public class MiloServerErrorResponse extends ErrorResponse {

	/**
	 * Mapped explicitly; action relies on the naming policy, which leaves a one-word name
	 * unchanged.
	 */
	@SerializedName("reason_code")
	public String reasonCode;

	public String action;

	/**
	 * Hides the parent's from, with the same flow but returning the subclass type.
	 */
	public static MiloServerErrorResponse from(final Response<?> response) {
		try {
			if (response != null && response.errorBody() != null) {
				final String result = response.errorBody().string();
				final Gson gson = MiloGsonBuilder.newDefaultBuilder().create();
				return gson.fromJson(result, MiloServerErrorResponse.class);
			}
		} catch (IOException | JsonSyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static MiloServerErrorResponse from(okhttp3.Response response) {
		if (response != null) {
			try {
				// peekBody copies at most 4096 bytes without consuming the original body, so the
				// body stays readable for later use; longer bodies are cut short and may fail to
				// parse.
				final BufferedSource source = response.peekBody(4096L).source();
				source.request(Integer.MAX_VALUE);
				final String json = source.buffer().snapshot().utf8();
				Timber.d("Error Response JSON: %s", json);
				return MiloGsonBuilder.newDefaultBuilder().create()
						.fromJson(json, MiloServerErrorResponse.class);
			} catch (IOException | JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "ErrorResponse{" +
				"error='" + error + '\'' +
				", message='" + message + '\'' +
				", reason_code='" + reasonCode + '\'' +
				", action='" + action + '\'' +
				'}';
	}
}
