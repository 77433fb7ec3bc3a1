/*
 * Response holding the second-level categories under one main category, read-only.
 */
package com.dranovel.market.net.resp;

import com.dranovel.market.net.AppSubType;

import java.util.List;

/**
 * 主分类下的二级分类列表
 */
public class RespAppType {

	private List<AppSubType> subType;

	public List<AppSubType> getSubType() {
		return subType;
	}
}
