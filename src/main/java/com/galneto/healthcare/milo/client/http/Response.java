package com.galneto.healthcare.milo.client.http;

/**
 * An HTTP response as a ResponseException carries it: the status code and the body text.
 */
public class Response {

	private final int code;
	private final String body;

	public Response(final int code, final String body) {
		this.code = code;
		this.body = body;
	}

	public int getCode() {
		return code;
	}

	/**
	 * May be null when the response had no body.
	 */
	public String getBody() {
		return body;
	}
}
