/*
 * Shared holder for a two-button dialog built from custom_simpledialog. initCustomDialog must be
 * called first: it builds a new Dialog on the given context, looks up the title, message, button
 * and divider views, and shows the dialog. The getters then return those views so callers can set
 * the text and click handlers. Each call replaces the stored references, so the getters refer to
 * the dialog that was created last.
 */
package com.dranovel.market.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranovel.market.R;

/**
 * 通用的双按钮对话框(标题、内容、确定、取消)
 * 每次调用initCustomDialog都会重新创建并显示一个对话框，调用者随后设置文字和按钮事件
 */
public class CustomSimpleDiloag {

	private static CustomSimpleDiloag sInstance = null;

	/**
	 * Stays null until initCustomDialog runs, and every getter returns null before that call as
	 * well.
	 */
	private Dialog mCustomDialog;
	private TextView mTvTitle;
	private TextView mTvMessage;
	private Button mBtnPositive;
	private Button mBtnNegative;
	private View mDivideLine;

	public static synchronized CustomSimpleDiloag getInstance() {
		if (sInstance == null) {
			sInstance = new CustomSimpleDiloag();
		}
		return sInstance;
	}

	private CustomSimpleDiloag() {
	}

	/**
	 * 创建并显示对话框
	 */
	public void initCustomDialog(Context context) {
		mCustomDialog = new Dialog(context, R.style.customdialog);
		mCustomDialog.setContentView(R.layout.custom_simpledialog);
		mTvTitle = (TextView) mCustomDialog.findViewById(R.id.tvTitle);
		mTvMessage = (TextView) mCustomDialog.findViewById(R.id.tvMessage);
		mBtnPositive = (Button) mCustomDialog.findViewById(R.id.btnPositive);
		mBtnNegative = (Button) mCustomDialog.findViewById(R.id.btnNegative);
		mDivideLine = mCustomDialog.findViewById(R.id.divideLine);
		// The dialog is shown before the caller fills in the text, so the views change while the
		// dialog is already on screen.
		mCustomDialog.show();
	}

	public Dialog getCustomDialog() {
		return mCustomDialog;
	}

	public TextView getTvTitle() {
		return mTvTitle;
	}

	public TextView getTvMessage() {
		return mTvMessage;
	}

	public Button getBtnPositive() {
		return mBtnPositive;
	}

	public Button getBtnNegative() {
		return mBtnNegative;
	}

	public View getDivideLine() {
		return mDivideLine;
	}
}
