/*
 * A second-level category read from the server. Only sortType has a setter, because the client
 * adds it after parsing while the other fields come from the reply.
 */
package com.dranovel.market.net;

import java.io.Serializable;
import java.util.List;

/**
 * 软件或游戏下的二级分类
 */
public class AppSubType implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 分类id
	 */
	private int id;
	/**
	 * 分类名
	 */
	private String name;
	/**
	 * 分类下的几个应用名
	 */
	private List<String> appNames;
	/**
	 * 所属主分类（1软件，2游戏），客户端设置
	 */
	private int sortType;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<String> getAppNames() {
		return appNames;
	}

	public int getSortType() {
		return sortType;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
	}
}
