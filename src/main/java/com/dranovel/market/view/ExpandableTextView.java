/*
 * A vertical container that shows a long text cut to a few lines, with a toggle button beneath it.
 * setText flags a re-measure. The next onMeasure lays the text out with no line limit to count its
 * lines; when the count exceeds the collapsed limit, it caps the lines and shows the button. A
 * click on the button or on the text flips mCollapsed, relabels the button through updateButton,
 * and animates the maxLines property between the two counts.
 */
package com.dranovel.market.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovel.market.R;

/**
 * 可展开/收起的文字说明（应用介绍）
 * 子控件在布局中给出：expand_title 标题，expand_text 正文，expand_bottom_bar 底栏，
 * 底栏中 expand_bottom_title 底部标题（如版本号）和 expand_button 展开/收起按钮
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

	/**
	 * Lines shown while collapsed, unless the maxCollapsedLines attribute sets another value; the
	 * 300 below is the toggle animation length in milliseconds.
	 */
	private static final int DEFAULT_MAX_COLLAPSED_LINES = 4;
	private static final int DEFAULT_ANIM_DURATION = 300;

	private TextView mTitle;
	private TextView mText;
	private TextView mBottomTitle;
	private TextView mButton;

	private int mMaxCollapsedLines;
	private int mAnimDuration;
	private Drawable mExpandDrawable;
	private Drawable mCollapseDrawable;
	private String mExpandTitle;

	/** 是否处于收起状态 */
	private boolean mCollapsed = true;
	/** 文字改变后需要重新计算行数 */
	private boolean mRelayout;
	/** 正文全部显示时的行数 */
	private int mTextLines;

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
		mMaxCollapsedLines = a.getInt(R.styleable.ExpandableTextView_maxCollapsedLines,
				DEFAULT_MAX_COLLAPSED_LINES);
		mAnimDuration = a.getInt(R.styleable.ExpandableTextView_animDuration, DEFAULT_ANIM_DURATION);
		mExpandDrawable = a.getDrawable(R.styleable.ExpandableTextView_expandDrawable);
		mCollapseDrawable = a.getDrawable(R.styleable.ExpandableTextView_collapseDrawable);
		mExpandTitle = a.getString(R.styleable.ExpandableTextView_expandTitle);
		a.recycle();

		if (mExpandDrawable == null) {
			mExpandDrawable = getResources().getDrawable(R.drawable.ic_expand_small_arrow);
		}
		if (mCollapseDrawable == null) {
			mCollapseDrawable = getResources().getDrawable(R.drawable.ic_collapse_small_arrow);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTitle = (TextView) findViewById(R.id.expand_title);
		mText = (TextView) findViewById(R.id.expand_text);
		mBottomTitle = (TextView) findViewById(R.id.expand_bottom_title);
		mButton = (TextView) findViewById(R.id.expand_button);

		if (mTitle != null && mExpandTitle != null) {
			mTitle.setText(mExpandTitle);
		}
		// expand_button and expand_text are used without a null check, so the inflated layout has
		// to contain them; only expand_title may be absent.
		mButton.setOnClickListener(this);
		mText.setOnClickListener(this);
		updateButton();
	}

	public void setText(String text) {
		// New text always starts collapsed, and requestLayout makes the next onMeasure count its
		// lines again.
		mRelayout = true;
		mCollapsed = true;
		mText.setText(text);
		requestLayout();
	}

	public void setBottomTitle(String title) {
		mBottomTitle.setText(title);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Line counting runs only on the first measure after each setText; every other pass is an
		// ordinary measure.
		if (!mRelayout || getVisibility() == View.GONE) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		mRelayout = false;

		// 先按全部显示测量，得到正文的行数
		mButton.setVisibility(View.GONE);
		mText.setMaxLines(Integer.MAX_VALUE);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mTextLines = mText.getLineCount();
		// Example with the default limit of 4: a 3-line text returns here fully shown with the
		// button hidden, while a 10-line text is capped at 4 and measured again with the button
		// visible.
		if (mTextLines <= mMaxCollapsedLines) {
			return;
		}

		// 行数超过收起时的行数，显示展开按钮
		if (mCollapsed) {
			mText.setMaxLines(mMaxCollapsedLines);
		}
		mButton.setVisibility(View.VISIBLE);
		updateButton();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onClick(View v) {
		if (mButton.getVisibility() != View.VISIBLE) {
			return;
		}
		mCollapsed = !mCollapsed;
		updateButton();

		// With 10 lines and a limit of 4, collapsing animates maxLines from 10 down to 4, and
		// expanding animates it from 4 up to 10.
		int from = mCollapsed ? mTextLines : mMaxCollapsedLines;
		int to = mCollapsed ? mMaxCollapsedLines : mTextLines;
		ObjectAnimator animator = ObjectAnimator.ofInt(mText, "maxLines", from, to);
		animator.setDuration(mAnimDuration);
		animator.start();
	}

	private void updateButton() {
		mButton.setText(mCollapsed ? R.string.expandable_textview_expand_hint
				: R.string.expandable_textview_collapse_hint);
		mButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
				mCollapsed ? mExpandDrawable : mCollapseDrawable, null);
	}
}
