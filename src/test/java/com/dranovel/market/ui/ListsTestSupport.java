package com.dranovel.market.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovel.market.AppConfig;
import com.dranovel.market.R;
import com.dranovel.market.net.AppInfo;
import com.dranovel.market.net.HttpMgr;
import com.dranovel.market.net.IResponseCallBack;
import com.dranovel.market.net.MainAction;
import com.dranovel.market.net.req.GetHomePage;
import com.dranovel.market.net.resp.RespHomePage;
import com.dranovel.market.stub.StubServer;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the list screens' tests share: the home page's menu entries, waiting, reading a list. */
class ListsTestSupport {

	/** Idles the main looper until cond holds (at most 10 s), then asserts it. */
	static void waitFor(BooleanSupplier cond) {
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cond.getAsBoolean());
	}

	/** The first menu entry of the home page (as the home screen gets it) that has this type and at least minChildren children. */
	static MainAction menuEntry(int type, int minChildren) {
		StubServer.start();
		final RespHomePage[] home = new RespHomePage[1];
		HttpMgr.post(AppConfig.URL_HOME, new GetHomePage(), new IResponseCallBack() {
			@Override
			public void onSuccess(String resp) {
				home[0] = new Gson().fromJson(resp, RespHomePage.class);
			}

			@Override
			public void onFailure(String msg) {
			}
		});
		waitFor(() -> home[0] != null);
		for (MainAction action : home[0].getMid()) {
			if (action.getType() == type
					&& (minChildren == 0 || action.getChild() != null && action.getChild().size() >= minChildren)) {
				return action;
			}
		}
		throw new AssertionError("no menu entry of type " + type);
	}

	/** The names of the apps that the list shows, in order. */
	static List<String> appNames(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof AppInfo) {
				names.add(((AppInfo) adapter.getItem(i)).getName());
			}
		}
		return names;
	}

	/** The list's load-more footer. */
	static View footer(ListView list) {
		return list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.listview_footer_content);
	}

	/** The text that the list's footer shows. */
	static String footerHint(ListView list) {
		return ((TextView) footer(list).findViewById(R.id.listview_footer_hint_textview)).getText().toString();
	}
}
