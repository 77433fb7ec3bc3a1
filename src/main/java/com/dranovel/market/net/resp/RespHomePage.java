/*
 * Read-only home page reply: banner actions, menu actions, the first page of home apps, hot search
 * words, and the ids of the game and software main categories. It implements Serializable, so a
 * whole reply can be written out and read back as one object.
 */
package com.dranovel.market.net.resp;

import com.dranovel.market.net.AppInfo;
import com.dranovel.market.net.MainAction;
import com.dranovel.market.net.SubAction;

import java.io.Serializable;
import java.util.List;

/**
 * 首页数据
 */
public class RespHomePage implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 横幅
	 */
	private List<SubAction> top;
	/**
	 * 菜单项
	 */
	private List<MainAction> mid;
	/**
	 * 首页应用列表的第一页
	 */
	private List<AppInfo> bottom;
	/**
	 * 热门搜索词
	 */
	private List<String> key;
	/**
	 * 游戏主分类id
	 */
	private int game;
	/**
	 * 软件主分类id
	 */
	private int software;

	public List<SubAction> getTop() {
		return top;
	}

	public List<MainAction> getMid() {
		return mid;
	}

	public List<AppInfo> getBottom() {
		return bottom;
	}

	public List<String> getKey() {
		return key;
	}

	public int getGame() {
		return game;
	}

	public int getSoftware() {
		return software;
	}
}
