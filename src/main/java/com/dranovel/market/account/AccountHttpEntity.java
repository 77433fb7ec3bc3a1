/*
 * Mutable holder for one account server response: its description, status code and User, set
 * through the full constructor or the setters. DESC, STATUS and DATA are key names for these
 * values.
 */
package com.dranovel.market.account;

public class AccountHttpEntity {

	public static final String DESC = "desc";
	/**
	 * Same key string as AccountCons.HTTP_RESULT_CODE_IDENTIFICATION.
	 */
	public static final String STATUS = "status";
	public static final String DATA = "data";

	/**
	 * desc
	 */
	String desc;
	
	User user;
	/**
	 * status
	 */
	String status;
	
	

	/**
	 * Stores the given values as they are, including nulls.
	 */
	public AccountHttpEntity(String desc, User user, String status) {
		super();
		this.desc = desc;
		this.user = user;
		this.status = status;
	}
	public AccountHttpEntity() {
		super();
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
}
