/*
 * Base token holder with a fixed type, access token and employee id; only error can change, and it
 * starts as null.
 */
package com.galneto.healthcare.milo.client.model.auth;

public abstract class AuthToken {
	private final String tokenType;
	private final String accessToken;
	private final long employeeId;
	private String error = null;

	public AuthToken(final String tokenType, final String accessToken, final long employeeId) {
		this.tokenType = tokenType;
		this.accessToken = accessToken;
		this.employeeId = employeeId;
	}

	public String getTokenType() {
		return tokenType;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getEmployeeId() {
		return employeeId;
	}

	public String getError() {
		return error;
	}

	/**
	 * There is no check, so passing null clears an error set earlier.
	 */
	public void setError(final String error) {
		this.error = error;
	}
}
