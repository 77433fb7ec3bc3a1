/*
 * Response holding one app's detail, readable only through its getter.
 */
package com.dranovel.market.net.resp;

import com.dranovel.market.net.AppDetail;

/**
 * 应用详情
 */
public class RespApkDetail {

	private AppDetail detailInfo;

	public AppDetail getDetailInfo() {
		return detailInfo;
	}
}
