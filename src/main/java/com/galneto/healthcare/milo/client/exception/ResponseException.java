/*
 * Checked exception that can carry the Response behind a failure; response is set only by the
 * Response and copy constructors, and stays null for the message-only and cause-only ones.
 */
package com.galneto.healthcare.milo.client.exception;

import com.galneto.healthcare.milo.client.http.Response;

public class ResponseException extends Exception {

	private final Response response;

	public ResponseException(final String message) {
		super(message);
		this.response = null;
	}

	public ResponseException(final Throwable cause) {
		super(cause);
		this.response = null;
	}

	public ResponseException(final Response response) {
		this.response = response;
	}

	public ResponseException(final ResponseException e) {
		super(e);
		this.response = e.getResponse();
	}

	public Response getResponse() {
		return this.response;
	}
}
