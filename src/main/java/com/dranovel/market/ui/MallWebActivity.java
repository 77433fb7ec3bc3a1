/*
 * Points-mall web screen: WebActivity's onCreate runs first, then a title bar is attached, and
 * getUrl supplies the page address built on AppConfig.URL_PREX.
 */
package com.dranovel.market.ui;

import com.dranovel.market.AppConfig;

import android.os.Bundle;

import com.dranovel.market.R;

/**
 * 进入积分商城的WebView
 */
public class MallWebActivity extends WebActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new TitleSimpleView(this, getString(R.string.integral_mall));
    }

    @Override
    public String getUrl() {
        return AppConfig.URL_PREX + "/marketing/intergralShopping/wap/intergralshoppingwap!findClienShow.action";
    }

}
