/*
 * A topic, banner or menu list whose apps are held in child. Every field except child has a
 * setter, so the apps arrive only through parsing. configUrl is filled by the client rather than
 * the server and stays at its default until the client sets it.
 */
package com.dranovel.market.net;

import java.io.Serializable;
import java.util.List;

/**
 * 活动（专题、横幅或菜单下的应用列表）
 */
public class SubAction implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 活动id
	 */
	private int id;
	/**
	 * 名称
	 */
	private String name;
	/**
	 * 描述
	 */
	private String desc;
	/**
	 * 图片地址
	 */
	private String imgUrl;
	/**
	 * 取应用列表的接口地址，客户端设置
	 */
	private String configUrl;
	/**
	 * 活动下的应用
	 */
	private List<AppInfo> child;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getConfigUrl() {
		return configUrl;
	}

	public void setConfigUrl(String configUrl) {
		this.configUrl = configUrl;
	}

	public List<AppInfo> getChild() {
		return child;
	}
}
