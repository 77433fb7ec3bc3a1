/*
 * Settings row that, on click, builds and shows an AlertDialog from its styled attributes, lets
 * subclasses adjust the builder, and reports the pressed button through onDialogClosed. The shown
 * dialog is kept so the activity's destroy callback can dismiss it.
 */
package com.dranovel.market.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.dranovel.market.R;

/**
 * 点击后弹出对话框的设置项；点击已由 setOnClickListener 接管时不弹出自带的对话框
 */
public class DialogPrefer extends Prefer implements DialogInterface.OnClickListener {

	private Drawable mDialogIcon;
	private CharSequence mDialogTitle;
	private CharSequence mDialogMessage;
	private CharSequence mPositiveButtonText;
	private CharSequence mNegativeButtonText;
	private int mDialogLayout;
	private AlertDialog mDialog;

	public DialogPrefer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialogPreferStyle);
		mDialogIcon = a.getDrawable(R.styleable.DialogPreferStyle_dialogIcon);
		mDialogTitle = a.getText(R.styleable.DialogPreferStyle_dialogTitle);
		mDialogMessage = a.getText(R.styleable.DialogPreferStyle_dialogMessage);
		mPositiveButtonText = a.getText(R.styleable.DialogPreferStyle_positiveButtonText);
		mNegativeButtonText = a.getText(R.styleable.DialogPreferStyle_negativeButtonText);
		mDialogLayout = a.getResourceId(R.styleable.DialogPreferStyle_dialogLayout, 0);
		a.recycle();
	}

	@Override
	protected void onClick() {
		// Prefer.performClick calls onClick before the View click listener, so a listener set with
		// setOnClickListener replaces the dialog rather than running alongside it.
		if (hasOnClickListeners()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
				.setIcon(mDialogIcon)
				.setTitle(mDialogTitle)
				.setPositiveButton(mPositiveButtonText, this)
				.setNegativeButton(mNegativeButtonText, this);
		// A custom layout takes the place of the message; the message is used only when the layout
		// resource id is 0.
		if (mDialogLayout != 0) {
			builder.setView(LayoutInflater.from(getContext()).inflate(mDialogLayout, null));
		} else {
			builder.setMessage(mDialogMessage);
		}
		// Runs after the defaults are set, so an override can replace buttons or add items.
		onPrepareDialogBuilder(builder);
		// Kept so onActivityDestroy can dismiss a dialog that is still showing.
		mDialog = builder.show();
	}

	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
	}

	/**
	 * 对话框关闭，positiveResult 表示按了确定
	 */
	protected void onDialogClosed(boolean positiveResult) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both the positive and the negative button route here; only BUTTON_POSITIVE counts as
		// confirmed.
		onDialogClosed(which == DialogInterface.BUTTON_POSITIVE);
	}

	@Override
	void onActivityDestroy() {
		// A dialog still showing when the activity goes away would outlive its window, so it is
		// dismissed here.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
