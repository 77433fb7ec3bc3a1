/*
 * Base settings row built on a LinearLayout: the constructor inflates a title and summary layout
 * plus an optional widget, reads key, title, summary, enabled state and a default value from
 * styled attributes, and makes the row clickable. Values are read and written through protected
 * persist and getPersisted helpers once a PreferManager attaches the row, which also triggers
 * onSetInitialValue. A click runs the subclass onClick hook, then the prefer click listener, then
 * the normal View click handling.
 */
package com.dranovel.market.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovel.market.R;

/**
 * 设置项：标题、摘要和右侧控件，值按 key 保存在 PreferManager 提供的 SharedPreferences 中
 */
public class Prefer extends LinearLayout {

	/**
	 * 设置项的值将要改变，返回 true 表示接受新值
	 */
	public interface OnPreferChangeListener {
		boolean onPreferChange(Prefer p, Object newValue);
	}

	/**
	 * 设置项被点击，返回 true 表示点击已处理
	 */
	public interface OnPreferClickListener {
		boolean onPreferClick(Prefer p);
	}

	private String mKey;
	private Object mDefaultValue;
	private TextView mTitle;
	private TextView mSummary;
	private PreferManager mManager;
	private OnPreferChangeListener mOnPreferChangeListener;
	private OnPreferClickListener mOnPreferClickListener;

	public Prefer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Subclasses pass the widget layout they need; a widgetLayout attribute overrides it, and 0
	 * from both means no widget.
	 */
	protected Prefer(Context context, AttributeSet attrs, int defWidgetLayout) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.prefer_layout, this, true);
		mTitle = (TextView) findViewById(R.id.title);
		mSummary = (TextView) findViewById(R.id.summary);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferStyle);
		mKey = a.getString(R.styleable.PreferStyle_key);
		mTitle.setText(a.getText(R.styleable.PreferStyle_title));
		setSummary(a.getText(R.styleable.PreferStyle_summary));
		setEnabled(a.getBoolean(R.styleable.PreferStyle_enabled, true));
		int widgetLayout = a.getResourceId(R.styleable.PreferStyle_widgetLayout, defWidgetLayout);
		if (widgetLayout != 0) {
			inflater.inflate(widgetLayout, (ViewGroup) findViewById(R.id.widget_layout), true);
		}
		// Called from inside the constructor, before subclass fields are initialized, so overrides
		// may only read the TypedArray; it must run before recycle.
		mDefaultValue = onGetDefaultValue(a, R.styleable.PreferStyle_defaultValue);
		a.recycle();
		// Without this the row would not take clicks and performClick would not be reached from
		// touches.
		setClickable(true);
	}

	public void setSummary(CharSequence summary) {
		mSummary.setText(summary);
		// Null or empty text sets the summary view to GONE, so it takes no space.
		mSummary.setVisibility(TextUtils.isEmpty(summary) ? GONE : VISIBLE);
	}

	public void setOnPreferChangeListener(OnPreferChangeListener listener) {
		mOnPreferChangeListener = listener;
	}

	public void setOnPreferClickListener(OnPreferClickListener listener) {
		mOnPreferClickListener = listener;
	}

	@Override
	public boolean performClick() {
		// onClick runs first and unconditionally, so a prefer click listener that returns true
		// stops only the View OnClickListener, not the subclass toggle or dialog.
		onClick();
		if (mOnPreferClickListener != null && mOnPreferClickListener.onPreferClick(this)) {
			return true;
		}
		return super.performClick();
	}

	/**
	 * 由 PreferManager 登记时调用：读出已保存的值
	 */
	void onAttachedToManager(PreferManager manager) {
		// Stored before onSetInitialValue, so the persisted lookups that call makes can reach the
		// SharedPreferences.
		mManager = manager;
		onSetInitialValue(mDefaultValue);
	}

	/**
	 * Activity 销毁时调用
	 */
	void onActivityDestroy() {
	}

	protected Object onGetDefaultValue(TypedArray a, int index) {
		return null;
	}

	protected void onSetInitialValue(Object defaultValue) {
	}

	protected void onClick() {
	}

	protected boolean callChangeListener(Object newValue) {
		// With no listener every change is accepted.
		return mOnPreferChangeListener == null
				|| mOnPreferChangeListener.onPreferChange(this, newValue);
	}

	protected void persistBoolean(boolean value) {
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			// commit writes synchronously on the calling thread; with no manager or no key the
			// value is not stored at all.
			sp.edit().putBoolean(mKey, value).commit();
		}
	}

	protected boolean getPersistedBoolean(boolean defaultReturnValue) {
		SharedPreferences sp = getSharedPreferences();
		// Before attachment or without a key, the caller's default comes back unchanged.
		return sp == null ? defaultReturnValue : sp.getBoolean(mKey, defaultReturnValue);
	}

	protected void persistString(String value) {
		SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			sp.edit().putString(mKey, value).commit();
		}
	}

	protected String getPersistedString(String defaultReturnValue) {
		SharedPreferences sp = getSharedPreferences();
		return sp == null ? defaultReturnValue : sp.getString(mKey, defaultReturnValue);
	}

	/**
	 * 没有 key 或尚未登记时返回 null，此时不保存
	 */
	private SharedPreferences getSharedPreferences() {
		if (mManager == null || mKey == null) {
			return null;
		}
		return mManager.getSharedPreferences();
	}
}
