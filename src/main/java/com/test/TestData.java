/*
 * Builds fixed in-memory sample data for the market objects, with no network or disk access.
 * getMainAction wraps the list from getSubActions, which calls getSubAction once per index, and
 * getAppLst separately makes one page of AppInfo items. Both kinds of item pick an image URL from
 * the shared bgimgs array by cycling through it by index.
 */
package com.test;

import com.dranovel.market.net.AppInfo;
import com.dranovel.market.net.MainAction;
import com.dranovel.market.net.SubAction;

import java.util.ArrayList;
import java.util.List;

public class TestData {
	public static final boolean TEST = true;

	/**
	 * Holds 15 entries, five URLs repeated three times, so the images seen by callers repeat every
	 * five indices.
	 */
	static String []bgimgs = new String[] {

		"http://b.hiphotos.baidu.com/image/pic/item/caef76094b36acaf6f9d91907fd98d1001e99c58.jpg",
		"http://a.hiphotos.baidu.com/image/pic/item/902397dda144ad3461c280ebd3a20cf431ad8558.jpg",
		"http://e.hiphotos.baidu.com/image/pic/item/b90e7bec54e736d1636e8b6498504fc2d5626958.jpg",
		"http://f.hiphotos.baidu.com/image/pic/item/0eb30f2442a7d9337d6ae01fae4bd11372f0019f.jpg",
		"http://a.hiphotos.baidu.com/image/pic/item/78310a55b319ebc47fba72f58126cffc1f17169f.jpg",

		"http://b.hiphotos.baidu.com/image/pic/item/caef76094b36acaf6f9d91907fd98d1001e99c58.jpg",
		"http://a.hiphotos.baidu.com/image/pic/item/902397dda144ad3461c280ebd3a20cf431ad8558.jpg",
		"http://e.hiphotos.baidu.com/image/pic/item/b90e7bec54e736d1636e8b6498504fc2d5626958.jpg",
		"http://f.hiphotos.baidu.com/image/pic/item/0eb30f2442a7d9337d6ae01fae4bd11372f0019f.jpg",
		"http://a.hiphotos.baidu.com/image/pic/item/78310a55b319ebc47fba72f58126cffc1f17169f.jpg",

		"http://b.hiphotos.baidu.com/image/pic/item/caef76094b36acaf6f9d91907fd98d1001e99c58.jpg",
		"http://a.hiphotos.baidu.com/image/pic/item/902397dda144ad3461c280ebd3a20cf431ad8558.jpg",
		"http://e.hiphotos.baidu.com/image/pic/item/b90e7bec54e736d1636e8b6498504fc2d5626958.jpg",
		"http://f.hiphotos.baidu.com/image/pic/item/0eb30f2442a7d9337d6ae01fae4bd11372f0019f.jpg",
		"http://a.hiphotos.baidu.com/image/pic/item/78310a55b319ebc47fba72f58126cffc1f17169f.jpg",
		
		
	};
	
	public static MainAction getMainAction(int sub_count) {
		MainAction mainAction = new MainAction();
		mainAction.setName("main action");
		mainAction.setChild(
				getSubActions(sub_count));
		return mainAction;
	}
	
	public static List<SubAction> getSubActions(int number) {
		List<SubAction> subActions = new ArrayList<SubAction>();
		// A zero or negative count skips the loop and returns an empty list.
		for (int i = 0; i < number; i++) {
			subActions.add(getSubAction(i));
		}
		return subActions;
	}

	public static SubAction getSubAction(int index) {
		SubAction subAction = new SubAction();
		subAction.setName("subaction" + index);
		subAction.setDesc("sub action desc" + index);
		
		
		// Taking the remainder wraps large indices, e.g. index 17 gives 17 % 15 = 2; a negative
		// index would give a negative remainder and throw.
		subAction.setImgUrl(bgimgs[index % bgimgs.length]);
		return subAction;
	}

	public static List<AppInfo> getAppLst(int start) {
		List<AppInfo> appList = new ArrayList<AppInfo>();
		// Always makes exactly 20 items. start only shifts the names, e.g. start 40 gives
		// appname40 to appname59.
		for (int i = 0; i < 20; i++) {
			AppInfo appInfo = new AppInfo();
			appInfo.setName("appname" + (start + i));
			appInfo.setBrief("test");
			appInfo.setpName("com.garlic.test");
			appInfo.setFileSize(12345667L);
			appInfo.setDownTm(100000);
			appInfo.setLabel("game");
			appInfo.setVerCode(1);
			appInfo.setVerName("vername");
			// Uses the loop counter rather than start, so every page begins at the same first
			// image.
			appInfo.setImgUrl(bgimgs[i % bgimgs.length]);
			appList.add(appInfo);
		}
		
		return appList;
	}
}
