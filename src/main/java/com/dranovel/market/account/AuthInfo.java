/*
 * Holds the token fields of a login reply and is nested inside User. Gson writes every field of
 * User, including openKey, into the account's JSON even though openKey has only a setter.
 * expireseIn is kept as the String that was received.
 */
package com.dranovel.market.account;

/**
 * 账户服务器登录后返回的授权信息
 */
public class AuthInfo {

	private String accessToken;
	private String expireseIn;
	private String openId;
	private String openKey;

	public AuthInfo() {
		super();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getExpireseIn() {
		return expireseIn;
	}

	public void setExpireseIn(String expireseIn) {
		this.expireseIn = expireseIn;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setOpenKey(String openKey) {
		this.openKey = openKey;
	}
}
