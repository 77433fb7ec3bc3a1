/*
 * Lists the child topics of the MainAction passed in the Intent, under a title bar showing that
 * action's name. onCreate requires the MAIN_ACTION extra and throws without it. The child list
 * itself becomes the adapter's data. Each resume creates a new image cache and a new adapter that
 * uses it, and pause and destroy stop that cache.
 */
package com.dranovel.market.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.dranovel.market.BaseActivity;
import com.dranovel.market.R;
import com.dranovel.market.net.MainAction;
import com.dranovel.market.net.SubAction;
import com.dranovel.market.tools.AsyncImageCache;
import com.dranovel.market.ui.adapter.TopicAdapter;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ContentView;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;

import java.util.List;

@ContentView(R.layout.topic_activity)
public class TopicActivity extends BaseActivity {
	/**
	 * mainAction 二级跳转传递的intent参数
	 * **/
	private MainAction mainAction;

	@ViewInject(R.id.list)
	private ListView listView;

	@ViewInject(R.id.offline_hint)
	private View mOfflineHint;

	private List<SubAction> listData;

	private TopicAdapter listAdapter;

	private AsyncImageCache asyncImageCache;

	@OnClick(R.id.btn_setting)
	public void switchToNetworkSetting(View view) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_SETTINGS);
		startActivity(intent);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 注入
		ViewUtils.inject(this);
		Intent it = getIntent();
		// Required extra; without it the activity throws during creation.
		mainAction = (MainAction) it.getSerializableExtra("MAIN_ACTION");
		if (mainAction == null) {
			throw new RuntimeException("main action can not be null");
		}
		// The child list is used as is, so the adapter shows the same objects the Intent carried.
		listData = mainAction.getChild();
		// The title bar handles its own back and search clicks, so the object need not be kept.
		new TitleSimpleView(this, mainAction.getName());
	}

	public void onPause() {
		// Stops the cache created in onResume, which always runs before onPause.
		asyncImageCache.stop();
		super.onPause();
	}

	public void onDestroy() {
		if (asyncImageCache != null) {
			asyncImageCache.stop();
			asyncImageCache = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		asyncImageCache = AsyncImageCache.from(this);
		// A new adapter is made on each resume because it is given the new cache.
		listAdapter = new TopicAdapter(this, listData, asyncImageCache);
		listView.setAdapter(listAdapter);
		refreshOfflineHint();
	}

	@Override
	public void showOfflineHint(boolean show) {
		super.showOfflineHint(show);
		if (mOfflineHint != null) {
			if (show) {
				mOfflineHint.setVisibility(View.VISIBLE);
			} else {
				mOfflineHint.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean isDataLoaded() {
		// True when the action has at least one child topic.
		return listData != null && !listData.isEmpty();
	}
}
