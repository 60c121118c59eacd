/*
 * Token reply mapped by explicit JSON names; expiresIn is boxed, so an absent field leaves it
 * null.
 */
package com.galneto.healthcare.milo.client.model.auth;

import com.google.gson.annotations.SerializedName;

public class TokenResponse {

	@SerializedName("token_type")
	public String tokenType;
	@SerializedName("access_token")
	public String accessToken;
	@SerializedName("refresh_token")
	public String refreshToken;
	@SerializedName("expires_in")
	public Long expiresIn;

}
