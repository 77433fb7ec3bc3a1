/*
 * Main screen activity. It hooks the drawer fragment to the drawer layout and passes on drawer
 * lock, toggle and offline-hint calls from pages such as HomeFragment. Back needs two presses
 * within 2000 ms to exit, and a tab_page extra makes the drawer fragment switch to that page.
 */
package com.dranovel.market;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.dranovel.market.tools.DataAcquisition;
import com.dranovel.market.tools.T;
import com.dranovel.market.view.DrawerLayout;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ContentView;

@ContentView(R.layout.main)
public class MainActivity extends BaseFragmentActivity {
	private DrawerFragment drawerFragment;
	private long mkeyTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);

		// Every drawer method below uses this fragment, so it must be found and set up here first.
		drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		drawerFragment.setUp(R.id.navigation_drawer, R.id.container,
				(DrawerLayout) findViewById(R.id.drawer_layout));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// mkeyTime starts at 0, so the first press only shows the hint. A second press within
			// 2000 ms, for example 1500 ms later, stops data collection, clears the cached home
			// response and finishes.
			if (System.currentTimeMillis() - mkeyTime > 2000) {
				mkeyTime = System.currentTimeMillis();
				T.showShort(this, R.string.back_app);
				return false;
			} else {
				DataAcquisition.DataAppStop();
				AppConfig.mHomePageResp = null;
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * 读取 intent 中的 tab_page，切换到指定页面后清除 intent
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Intent intent = getIntent();
		if(intent != null){
			int tabPage = intent.getIntExtra("tab_page", -1);
			// Only positive pages switch, so 0 and the default -1 do nothing; clearing the intent
			// stops the switch repeating on later resumes.
			if(tabPage > 0) {
				if(drawerFragment != null) {
					drawerFragment.switchToGivenPage(tabPage);
				}
				setIntent(null);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	//在launch模式为singleTop的情况下，如果Activity栈顶即为要打开的Activity，即不会创建新的Activity，只会调用onNewIntent()方法；
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent lets the following onResume read its tab_page.
		setIntent(intent);
	}
	
	public void setDrawerLockModeToUnlock() {
		drawerFragment.setDrawerLockModeToUnlock();
	}
	
	public void setDrawerLockModeToLockClose() {
		drawerFragment.setDrawerLockModeToLockClose();
	}
	
	public void setDrawerLockModeToLockOpen() {
		drawerFragment.setDrawerLockModeToLockOpen();
	}
	
	public void toggle() {
		drawerFragment.toggle();
	}
	
	public void showOfflineHint(){
		super.showOfflineHint();
		drawerFragment.showNetworkState();
	}
	
}
