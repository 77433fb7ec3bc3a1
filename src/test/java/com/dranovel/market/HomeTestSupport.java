package com.dranovel.market;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranovel.market.ui.MgrTestSupport;
import com.dranovel.market.updateapp.UpdateUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What the start and main-screen tests (and StartApp) share: a fresh start and the texts on screen. */
public final class HomeTestSupport {

	private HomeTestSupport() {
	}

	/**
	 * The stand-in server runs, the SD card is there, and the process singletons (download manager,
	 * home fragment, home page, update list) are made anew for this run's application.
	 */
	public static void start() throws Exception {
		MgrTestSupport.start();
		Field home = HomeFragment.class.getDeclaredField("mInstance");
		home.setAccessible(true);
		home.set(null, null);
		HomeFragment.prevIndex = 0;
		AppConfig.mHomePageResp = null;
		UpdateUtils.mUpdateAppsinfolist = null;
	}

	/** The texts of the shown TextViews (buttons too) under root, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}
