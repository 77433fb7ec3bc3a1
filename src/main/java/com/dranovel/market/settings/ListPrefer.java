/*
 * Single-choice settings row: the dialog marks the item whose entry value equals the stored
 * string, and tapping an item at once persists the matching entry value and closes the dialog.
 * Entries and entryValues are parallel arrays indexed alike.
 */
package com.dranovel.market.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.dranovel.market.R;

/**
 * 单选列表设置项：在 entries 中选一项，保存对应的 entryValues 值
 */
public class ListPrefer extends DialogPrefer {

	private CharSequence[] mEntries;
	private CharSequence[] mEntryValues;
	private String mValue;
	private int mClickedIndex;

	public ListPrefer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListViewPreferStyle);
		mEntries = a.getTextArray(R.styleable.ListViewPreferStyle_entries);
		mEntryValues = a.getTextArray(R.styleable.ListViewPreferStyle_entryValues);
		a.recycle();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		// Loads the stored string, falling back to the defaultValue attribute, which may be null.
		mValue = getPersistedString((String) defaultValue);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// -1 leaves no item checked when the stored value matches no entry; the loop has no break,
		// so with duplicate values the last match wins, e.g. values {a, b, a} with a stored give
		// index 2.
		mClickedIndex = -1;
		for (int i = 0; mEntryValues != null && i < mEntryValues.length; i++) {
			if (mEntryValues[i].toString().equals(mValue)) {
				mClickedIndex = i;
			}
		}
		builder.setSingleChoiceItems(mEntries, mClickedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mClickedIndex = which;
				onDialogClosed(true);
				dialog.dismiss();
			}
		});
		// Removes the confirm button: picking an item commits directly, and the negative button
		// closes with positiveResult false.
		builder.setPositiveButton(null, null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// A negative result or an index of -1 skips saving.
		if (positiveResult && mClickedIndex >= 0 && mEntryValues != null) {
			String value = mEntryValues[mClickedIndex].toString();
			if (callChangeListener(value)) {
				mValue = value;
				persistString(value);
			}
		}
	}
}
