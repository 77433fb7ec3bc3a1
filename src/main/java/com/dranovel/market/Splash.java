/*
 * Launch screen that first starts MarketBackService. On first run, while the "count" preference is
 * false, it shows a pager of four welcome images plus a final page with a start button. Otherwise
 * it waits 1.5 s on a background thread and opens MainActivity. The start button stores
 * count=true, so later launches skip the pager, and then runs the same delayed entry. An
 * "isForceClose" extra finishes the activity at once, after the service has already been started.
 */
package com.dranovel.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dranovel.market.tools.DataAcquisition;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ContentView;
import com.viewinject.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.welcome)
public class Splash extends Activity {

	/**
	 * Loaded in onCreate only when not force-closing; loadMain relies on it already being set.
	 */
	SharedPreferences preferences;

    @ViewInject(R.id.welcome)
    private RelativeLayout mwelcomeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is added, so this
        // precedes the view injection.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fills the @ViewInject fields; mwelcomeView, viewPager and viewpagerLayout stay null
        // until this runs.
        ViewUtils.inject(this);
        Intent intent = new Intent();
        intent.setClass(Splash.this, MarketBackService.class);
        startService(intent);
        if (getIntent() != null) {
            boolean isForceClose = getIntent().getBooleanExtra("isForceClose", false);
            if (isForceClose) {
                this.finish();
                return;
            }
        }

        mwelcomeView.setVisibility(View.VISIBLE);
        viewpagerLayout.setVisibility(View.GONE);
        // A missing "count" key reads as false, so a fresh install shows the welcome pager.
        preferences = getSharedPreferences("com.dranovel.market_preferences", MODE_PRIVATE);
		boolean count = preferences.getBoolean("count", false);
		if (count == false) {
            mwelcomeView.setVisibility(View.GONE);
            viewpagerLayout.setVisibility(View.VISIBLE);
			viewPager.setAdapter(new ViewPageAdapter(Splash.this));
			viewPager.setCurrentItem(0);
            ViewGroup.LayoutParams p = viewPager.getLayoutParams();
            // The pager height is set to the pixel height of the decoded welcome drawable, which
            // BitmapFactory scales for screen density.
            Bitmap iconbit = BitmapFactory.decodeResource(getResources(), R.drawable.welcome);
            p.height = iconbit.getHeight();
            viewPager.setLayoutParams(p);
		}else {
            loadInitionalData();
		}

    }
	/**
	 * Sleeps 1500 ms off the main thread, then calls enter(); if interrupted it only logs and
	 * still enters.
	 */
	private void loadInitionalData() {
		new Thread() {
			public void run() {
				try {
					sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				enter();
			};
		}.start();
	}

	/**
	 * Builds all five pages up front: four ImageViews from ImageId, then the inflated welcome_5
	 * layout whose button calls loadMain.
	 */
	private class ViewPageAdapter extends PagerAdapter {
		private List<View> listViews = new ArrayList<View>();
		private int[] ImageId = { R.drawable.welcome_1, R.drawable.welcome_2, R.drawable.welcome_3, R.drawable.welcome_4 };
		private LayoutInflater layoutInflater;
		private Button welcomeUseView;
		private Context ctx;

		public ViewPageAdapter(Context ctx) {
			this.ctx = ctx;
			for (int i = 0; i < ImageId.length; i++) {
				ImageView iv = new ImageView(ctx);
				iv.setBackgroundResource(ImageId[i]);
				listViews.add(iv);
			}
			layoutInflater = LayoutInflater.from(ctx);
			View wel_5 = layoutInflater.inflate(R.layout.welcome_5, null);
			welcomeUseView = (Button) wel_5.findViewById(R.id.welcomeUseButton);
			welcomeUseView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					loadMain();
				}
			});
			listViews.add(wel_5);
		}

		@Override
		public int getCount() {
			return listViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// instantiateItem returns the page view itself as its key, so identity comparison is
			// enough here.
			return view == obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object objects) {
			// Removes the same prebuilt view that instantiateItem added; the views are kept in
			// listViews and reused if paged back.
			container.removeView(listViews.get(position));
		}

		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(listViews.get(position));
			return listViews.get(position);
		}
	}

	@ViewInject(R.id.viewpager)
	private ViewPager viewPager;

	@ViewInject(R.id.viewpagerLayout)
	private RelativeLayout viewpagerLayout;

	private AlertDialog dialog;

	@Override
	public void onDestroy() {
		if (null != dialog && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		super.onDestroy();
	}

	/**
	 * Records an app-start event through DataAcquisition, launches MainActivity, then finishes so
	 * the splash is not left on the back stack.
	 */
	private void enter() {

		Intent it = new Intent(Splash.this, MainActivity.class);
        //添加启动统计
        DataAcquisition.DataAppStart();
		startActivity(it);
		finish();
	}

	public void loadMain() {
		// commit writes synchronously, so the flag is stored before the delayed entry begins.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("count", true);
		editor.commit();
		// 进入主程序
        loadInitionalData();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back skips the default handling in super, so pressing it does not leave the splash.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
}
