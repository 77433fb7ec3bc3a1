/*
 * Settings row with a checkbox widget that flips a persisted boolean on each click, asks the
 * change listener first, and swaps the summary between the on and off texts when those attributes
 * are set.
 */
package com.dranovel.market.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.dranovel.market.R;

/**
 * 带复选框的设置项，点击切换并保存布尔值
 */
public class CheckBoxPrefer extends Prefer {

	private CheckBox mCheckBox;
	private boolean mChecked;
	private CharSequence mSummaryOn;
	private CharSequence mSummaryOff;

	public CheckBoxPrefer(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.checkbox_prefer_widget_layout);
		// The super call has already inflated the checkbox widget layout, so this lookup must come
		// after it.
		mCheckBox = (CheckBox) findViewById(R.id.checkbox);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckBoxPreferStyle);
		mSummaryOn = a.getText(R.styleable.CheckBoxPreferStyle_summaryOn);
		mSummaryOff = a.getText(R.styleable.CheckBoxPreferStyle_summaryOff);
		a.recycle();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getBoolean(index, false);
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		// The default is never null here, because onGetDefaultValue returns a boolean that falls
		// back to false.
		setChecked(getPersistedBoolean((Boolean) defaultValue));
	}

	@Override
	protected void onClick() {
		boolean newValue = !mChecked;
		// A listener that returns false vetoes the toggle, leaving both the box and the stored
		// value unchanged.
		if (callChangeListener(newValue)) {
			setChecked(newValue);
			persistBoolean(newValue);
		}
	}

	private void setChecked(boolean checked) {
		mChecked = checked;
		mCheckBox.setChecked(checked);
		CharSequence summary = checked ? mSummaryOn : mSummaryOff;
		// A missing on or off text keeps whatever summary is already shown.
		if (summary != null) {
			setSummary(summary);
		}
	}
}
