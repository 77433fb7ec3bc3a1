/*
 * TextView that animates its current text into place: next() slides the view up from one
 * view-height below its position while fading it from transparent to opaque over 500 ms. Callers
 * set the new text themselves and then call next; the view keeps no list of words.
 */
package com.dranovel.market.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

/**
 * 轮换显示热词的TextView：next()之后设置的下一个词从下方滑入。
 */
public class AnimTextView extends TextView {

	private static final int DURATION = 500;

	public AnimTextView(Context context) {
		super(context);
	}

	public AnimTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 开始切换到下一个词的动画
	 */
	public void next() {
		// true makes both animations use the set's interpolator.
		AnimationSet set = new AnimationSet(true);
		// The start offset equals the current height, for example a 48 px view starts 48 px lower.
		// Before layout the height is 0, so only the fade is visible.
		set.addAnimation(new TranslateAnimation(0, 0, getHeight(), 0));
		set.addAnimation(new AlphaAnimation(0f, 1f));
		set.setDuration(DURATION);
		startAnimation(set);
	}
}
