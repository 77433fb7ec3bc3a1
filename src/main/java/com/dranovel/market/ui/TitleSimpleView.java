/*
 * Wires a title bar that is already in an Activity's layout: it finds the back, search and title
 * views by id, sets the title text and handles both clicks. A supplied TitleOnLogoClicked callback
 * takes over both buttons. Without one, back finishes the activity and search opens the search
 * screen. setAlpha fades the bar's background.
 */
package com.dranovel.market.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovel.market.R;

public class TitleSimpleView implements View.OnClickListener {
	private Activity activity;
	private TitleOnLogoClicked onLogoClicked;
	private String titleText;
	private LinearLayout backView;
	private ImageView searchView;
	private TextView title;
	private View titleParent;

	/**
	 * When set, this callback replaces the default action of both the back and the search button.
	 */
	public interface TitleOnLogoClicked {
		void OnClicked();
	}

	public TitleSimpleView(final Activity activity, final String titleText) {
		this(activity, null, titleText, null);
	}

	public TitleSimpleView(final Activity activity, final int titleId) {
		this(activity, null, activity.getResources().getString(titleId), null);
	}

	public TitleSimpleView(final Activity activity, final TitleOnLogoClicked onLogoClicked, final int titleId) {
		this(activity, onLogoClicked, activity.getResources().getString(titleId), null);
	}

	/**
	 * The other constructors all delegate here, and views are looked up at once, so the activity's
	 * content view must already be set.
	 */
	public TitleSimpleView(final Activity activity, final TitleOnLogoClicked onLogoClicked, final String titleText, final View titleParent) {
		this.activity = activity;
		this.onLogoClicked = onLogoClicked;
		this.titleText = titleText;
		this.initViews();
	}

	private void initViews() {
		if (this.activity != null) {
			this.titleParent = this.activity.findViewById(R.id.title_simple);
			this.backView = (LinearLayout) this.activity.findViewById(R.id.backImageView);
			this.searchView = (ImageView) this.activity.findViewById(R.id.search);
			this.title = (TextView) this.activity.findViewById(R.id.title);
		}
		// These calls need a non-null activity whose layout has the back, search and title views.
		this.backView.setOnClickListener(this);
		this.searchView.setOnClickListener(this);
		this.title.setText(this.titleText);
	}

	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.backImageView:
				if (this.onLogoClicked != null) {
					this.onLogoClicked.OnClicked();
					return;
				}
				this.activity.finish();
				return;
			case R.id.search:
				if (this.onLogoClicked != null) {
					this.onLogoClicked.OnClicked();
					return;
				}
				this.activity.startActivity(new Intent(this.activity, SearchListView.class));
				return;
			default:
				return;
		}
	}

	public void setAlpha(final float percent) {
		// Maps a fraction to alpha 0 to 255; 0.5 gives 127 because the cast drops the .5 of 127.5.
		final int alpha = (int) (255.0f * percent);
		this.titleParent.getBackground().setAlpha(alpha);
		this.titleParent.invalidate();
	}

	public void setTitle(final String text) {
		if (this.title != null) {
			this.title.setText(text);
		}
	}
}
