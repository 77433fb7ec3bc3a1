/*
 * A home-screen menu entry. type selects how the entry is handled, url applies to the web-page
 * type, and child holds the SubActions shown under the entry. Only name and child can be set after
 * parsing.
 */
package com.dranovel.market.net;

import java.io.Serializable;
import java.util.List;

/**
 * 首页的菜单项：1专题，2网页，3应用列表
 */
public class MainAction implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 名称
	 */
	private String name;
	/**
	 * 类型
	 */
	private int type;
	/**
	 * 网页地址
	 */
	private String url;
	/**
	 * 子活动
	 */
	private List<SubAction> child;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public List<SubAction> getChild() {
		return child;
	}

	public void setChild(List<SubAction> child) {
		this.child = child;
	}
}
