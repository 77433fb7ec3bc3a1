/*
 * Serializable holder for a category screen's state: the current sort type, its list of subtypes
 * and the selected position. It is filled through the three-argument constructor or the setters.
 * No field is checked, so subTypesList may be null and positon may be any int.
 */
package com.dranovel.market.net;

import java.io.Serializable;
import java.util.List;

public class AppSortMessage implements Serializable{
	public AppSortMessage() {
		super();
	}

	private static final long serialVersionUID = 4682371609862296044L;

	public AppSortMessage(int sortType, List<AppSubType> subTypesList,
			int positon) {
		super();
		this.sortType = sortType;
		this.subTypesList = subTypesList;
		this.positon = positon;
	}

	/**
	 * 当前分类
	 */
	private int sortType;
	/**
	 *当前子分类
	 */
	private List<AppSubType> subTypesList;
	/**
	 * 当前选中位置
	 */
	private int positon;
	
	public int getSortType() {
		return sortType;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
	}

	public List<AppSubType> getSubTypesList() {
		return subTypesList;
	}

	public void setSubTypesList(List<AppSubType> subTypesList) {
		this.subTypesList = subTypesList;
	}

	public int getPositon() {
		return positon;
	}

	public void setPositon(int positon) {
		this.positon = positon;
	}

}
