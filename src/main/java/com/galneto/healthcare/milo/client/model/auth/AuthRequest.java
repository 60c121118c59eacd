package com.galneto.healthcare.milo.client.model.auth;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a device code request: the device code to poll with, the user code to show, the
 * poll interval in seconds and the lifetime of the codes in seconds.
 */
public class AuthRequest {

	@SerializedName("device_code")
	private String deviceCode;
	@SerializedName("user_code")
	private String userCode;
	@SerializedName("interval")
	private int interval;
	@SerializedName("expires_in")
	private long expiresIn;

	public String getDeviceCode() {
		return deviceCode;
	}

	public String getUserCode() {
		return userCode;
	}

	public int getInterval() {
		return interval;
	}

	public long getExpiresIn() {
		return expiresIn;
	}
}
