/*
 * A plain bean for the logged-in user. BaseAccountActivity.finishLogin writes it with Gson into
 * the account's user data, using userName as the account name and the access token in authInfo as
 * the password. Gson reads and writes fields directly, so a field with only a setter, or only a
 * getter, still round-trips through that JSON.
 */
package com.dranovel.market.account;

/**
 * 登录用户信息，以Gson JSON形式存于系统账户的"account_data"中
 */
public class User {

	private String id;
	private String userName;
	private String userPhoneNumb;
	private String phicommId;
	private String userNickName;
	private String userFullName;
	private String sex;
	private String province;
	private String city;
	private String birthday;
	private String portraitURL;
	private String userIntegral;
	/**
	 * Must be set before finishLogin runs, because finishLogin reads the access token from it.
	 */
	private AuthInfo authInfo;

	public User() {
		super();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * This value becomes the system account name in finishLogin.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserPhoneNumb(String userPhoneNumb) {
		this.userPhoneNumb = userPhoneNumb;
	}

	public void setPhicommId(String phicommId) {
		this.phicommId = phicommId;
	}

	public String getUserNickName() {
		return userNickName;
	}

	public void setUserNickName(String userNickName) {
		this.userNickName = userNickName;
	}

	public String getUserFullName() {
		return userFullName;
	}

	public void setUserFullName(String userFullName) {
		this.userFullName = userFullName;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getPortraitURL() {
		return portraitURL;
	}

	public void setPortraitURL(String portraitURL) {
		this.portraitURL = portraitURL;
	}

	/**
	 * 用户积分，登录返回的数据中没有此项
	 */
	public String getUserIntegral() {
		return userIntegral;
	}

	public AuthInfo getAuthInfo() {
		return authInfo;
	}

	public void setAuthInfo(AuthInfo authInfo) {
		this.authInfo = authInfo;
	}

	@Override
	public String toString() {
		// Prints only four of the thirteen fields and leaves out the token data.
		return "User [id=" + id + ", userName=" + userName + ", userNickName="
				+ userNickName + ", portraitURL=" + portraitURL + "]";
	}
}
