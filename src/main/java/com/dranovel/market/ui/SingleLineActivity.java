/*
 * Shows one paged app list for an action passed in the launching intent. onCreate requires either
 * a MainAction or a SubAction extra plus a "URI" extra. It writes that URI into the sub-action's
 * config URL (the first child for a main action) and takes the title from the action's name. It
 * then builds a SingleLineView around that sub-action and places its view in the container.
 * onResume, onPause, onDestroy and the offline hint are forwarded to that view.
 */
package com.dranovel.market.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

import com.dranovel.market.BaseActivity;
import com.dranovel.market.R;
import com.dranovel.market.net.MainAction;
import com.dranovel.market.net.SubAction;
import com.viewinject.ViewUtils;
import com.viewinject.annotation.ContentView;
import com.viewinject.annotation.ViewInject;

@ContentView(R.layout.single_line_activity)
public class SingleLineActivity extends BaseActivity{

	private String URI;
	private MainAction mainAction;
	private SubAction subAction;
	private SingleLineView singleLineView;
	private String name;
	@ViewInject(R.id.container)
	private FrameLayout container;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);

		Intent it = getIntent();

		// get MainAction or SubAction
		mainAction = (MainAction) it.getSerializableExtra("MAIN_ACTION");
		// The sub-action extra is read only when no main action was passed; with neither, the
		// activity stops with an exception.
		if (mainAction == null) {
			subAction = (SubAction) it.getSerializableExtra("SUB_ACTION");
			if (subAction == null) {
				throw new RuntimeException("main/sub action can not be null");
			}
		}

		// get URI
		URI = (String) it.getSerializableExtra("URI");
		if (URI == null) {
			throw new RuntimeException("URI can not be null");
		}

		// set the URI and title
		if (mainAction == null) {
			// SingleLineView.loadByPage compares this URL with the AppConfig URLs to choose the
			// request. Only the by-type, by-subaction and home-app URLs produce a request; any
			// other value throws there.
			subAction.setConfigUrl(URI);
			name = subAction.getName();
		} else {
			// TODO: has many subActions?
			mainAction.getChild().get(0).setConfigUrl(URI);
			name = mainAction.getName();
		}

		//set TitleSimpleView
		new TitleSimpleView(this, name);
		//set Views
		initViews();
	}
	
    @Override
    public void onDestroy() {
    	// singleLineView is assigned by initViews at the end of onCreate, so these lifecycle calls
    	// depend on onCreate having finished.
    	singleLineView.onDestroy();
		mainAction = null;
		subAction = null;
		super.onDestroy();
    }

	@Override
	public void onResume() {
		super.onResume();
		singleLineView.onResume();
        refreshOfflineHint();
	}

	@Override
	public void onPause(){
		singleLineView.onPause();
		super.onPause();
	}
    
	private void initViews() {
		if (mainAction == null) {
			singleLineView = SingleLineView.getInstance(this, subAction);
		} else {
			//TODO: has many subActions?
			singleLineView = SingleLineView.getInstance(this, mainAction.getChild().get(0));
		}
		// Clears the container first so it holds only this view.
		container.removeAllViews();
		container.addView(singleLineView.getView());
	}
	@Override
	public void showOfflineHint(){
		super.showOfflineHint();
		// Before initViews has run there is no view to forward the hint to.
		if(singleLineView!=null){
			singleLineView.showOfflineHintInView();
		}
	}
}
