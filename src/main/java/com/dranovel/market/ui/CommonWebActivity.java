/*
 * Web screen whose URL and title come from a MainAction extra, read before super.onCreate so
 * getUrl can answer during the superclass's setup.
 */
package com.dranovel.market.ui;

import android.os.Bundle;

import com.dranovel.market.net.MainAction;

public class CommonWebActivity extends WebActivity {

	private MainAction action;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		action = (MainAction) getIntent().getSerializableExtra("url");
		super.onCreate(savedInstanceState);
		new TitleSimpleView(this,action.getName());
	}

	@Override
	public String getUrl() {
		return action.getUrl();
	}

}
