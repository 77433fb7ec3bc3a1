/*
 * Request body for one page of home-screen apps: a terminal info object plus the offset start and
 * page size number, both 0 until set.
 */
package com.dranovel.market.net.req;

import com.dranovel.market.net.Terminal;

/**
 * 取首页应用列表；start、number分页
 */
public class GetHomeApp {

	/**
	 * Created eagerly, so a new request already carries a terminal info object.
	 */
	private Terminal tInfo = new Terminal();

	private int start;

	private int number;

	public Terminal gettInfo() {
		return tInfo;
	}

	public void settInfo(Terminal tInfo) {
		this.tInfo = tInfo;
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
