/*
 * Request body for listing apps by type and subType, or for searching by key, with paging through
 * start and number. A new Terminal is built when the request object is created, so its device and
 * network data reflect that moment. settInfo swaps in a different Terminal.
 */
package com.dranovel.market.net.req;

import com.dranovel.market.net.Terminal;

/**
 * 按分类（或分类加二级分类）取应用列表，或按关键字搜索；start、number分页
 */
public class GetAppFromType {

	private Terminal tInfo = new Terminal();

	private int type;

	private int subType;

	/**
	 * 搜索关键字
	 */
	private String key;

	private int start;

	private int number;

	public Terminal gettInfo() {
		return tInfo;
	}

	public void settInfo(Terminal tInfo) {
		this.tInfo = tInfo;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public String getKey() {
		return key;
	}

	/**
	 * key stays null unless it is set, and the int fields default to 0.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}
}
