/*
 * Draws a download-status button: a state icon at the top left, a state label along the bottom, a
 * ring around the icon coloured by state and, while downloading, a filled rounded progress band
 * over the ring. Callers push a state and a percentage through setArgs, which stores the
 * percentage as a sweep in degrees in RoundHolder and requests a redraw. On each pass onDraw reads
 * the state and the sweep and renders everything again. IconState supplies the label string, ring
 * colour and integer code for each state. The measured size is fixed at construction from the
 * default icon and the label of the initial state.
 */
package com.dranovel.market.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.dranovel.market.R;
import com.dranovel.market.tools.Tools;

/**
 * When registered as an animator listener, each animation frame triggers a full redraw through
 * onAnimationUpdate.
 */
@SuppressLint("NewApi")
public class RoundProgressBar extends View implements
		ValueAnimator.AnimatorUpdateListener {
	/**
	 * Ring stroke width in dp, converted to pixels in the constructor.
	 */
	private static final int DEFAULT_BOARD_W = 2;
	/**
	 * Gap in dp, counted twice in the measured height.
	 */
	private static final int DEFAULT_TEXT_GAP = 5;
	private static final int DEFAULT_ROUND_PROGRESS_COLOR;
	static {
		DEFAULT_ROUND_PROGRESS_COLOR = Color.parseColor("#FF0066ff");
	}
	/**
	 * Current progress sweep in degrees, written by setArgs and read by onDraw.
	 */
	private RoundHolder mRoundHolder = new RoundHolder(0);
	private Drawable mDrawable;
	private int roundWidth;

	private RectF mRect = new RectF();
	private IconState mState = IconState.NONE;
	/**
	 * Taken once from the default download drawable; every state's icon is drawn at this size.
	 */
	private Size mIconSize;
	/**
	 * Measured from the label of the initial state and the font height; later labels never change
	 * it.
	 */
	private Size mTextSize;
	private TextPaint mTextPaint;
	private int mTextGap;
	private Paint paint = new Paint();
	private Path mPath = new Path();

	private ObjectAnimator mObjectAnimator;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		roundWidth = Tools.dipToPixels(context, DEFAULT_BOARD_W);
		Drawable d = getResources().getDrawable(R.drawable.item_btn_download_nor);
		mIconSize = new Size(d.getIntrinsicWidth(), d.getIntrinsicHeight());

		mTextPaint = new TextPaint();
		mTextPaint.setTextSize(getResources().getDimension(
				R.dimen.download_icon_text_size));
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setAntiAlias(true);

		mTextGap = Tools.dipToPixels(context, DEFAULT_TEXT_GAP);
		// mState is still NONE here, so the width comes from its label.
		String str = getResources().getString(mState.getStrId());
		mTextSize = new Size((int) mTextPaint.measureText(str),
				(int) (mTextPaint.descent() - mTextPaint.ascent()));
	}

	/**
	 * Resolves a fresh drawable for the current state on every call, so onDraw loads one per
	 * frame; STOPPING falls to the default download icon. The mapping matches IconState.getImgId.
	 */
	private Drawable getDrawable() {
		Drawable drawable = null;
		switch (mState) {
		case NONE:
			drawable = getResources().getDrawable(
					R.drawable.item_btn_download_nor);
			break;
		case WAITING:
			drawable = getResources().getDrawable(R.drawable.item_btn_wait_nor);
			break;
		case STARTED:
			drawable = getResources().getDrawable(R.drawable.item_btn_wait_nor);
			break;
		case DOWNLOADING:
			drawable = getResources().getDrawable(
					R.drawable.item_btn_downloading_nor);
			break;
		case FAILURE:
			drawable = getResources().getDrawable(
					R.drawable.item_btn_retry_nor);
			break;
		case CANCELLED:
			drawable = getResources().getDrawable(
					R.drawable.item_btn_download_nor);
			break;
		case SUCCESS:
			drawable = getResources().getDrawable(
					R.drawable.item_btn_install_nor);
			break;
		case STOP:
			drawable = getResources().getDrawable(
					R.drawable.item_btn_resume_nor);
			break;
		case UPDATE:
			drawable = getResources().getDrawable(
					R.drawable.item_btn_update_nor);
			break;
		case INSTALL:
			drawable = getResources().getDrawable(
					R.drawable.item_btn_open_nor);
			break;
		case IGNORE:
			drawable = getResources().getDrawable(
					R.drawable.item_btn_ignore_nor);
			break;
		case UNIGNORE:
			drawable = getResources().getDrawable(
					R.drawable.item_btn_ignore_nor);
			break;
		default:
			drawable = getResources().getDrawable(
					R.drawable.item_btn_download_nor);
			break;
		}
		return drawable;
	}

	/**
	 * Ignores the parent's measure specs. Height stacks icon, text and two gaps; width is the
	 * wider of text and icon. Example: icon 48x48, text 60x20 and gap 10 give 60 wide by 88 high.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h = mIconSize.height + mTextSize.height + mTextGap * 2;
		int w = mTextSize.width > mIconSize.width ? mTextSize.width : mIconSize.width;
		setMeasuredDimension(w, h);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int radian = mRoundHolder.getCurrentRadian();

		// draw the string
		String name = getResources().getString(this.mState.getStrId());
		// Centred by the width of the label of the current state.
		int textX = (int) (this.getWidth() - mTextPaint.measureText(name)) / 2;
		// The baseline sits half a text height above the bottom edge; a height of 88 with text
		// height 20 puts it at 78.
		int textY = getHeight() - mTextSize.height / 2;
		canvas.drawText(name, textX, textY, mTextPaint);

		// draw the icon
		mDrawable = getDrawable();
		// The icon is anchored at the top-left corner, not centred, so it lines up with the ring
		// only when the icon sets the width.
		mDrawable.setBounds(0, 0, mIconSize.width, mIconSize.height);
		mDrawable.draw(canvas);

		int center_x = getWidth() / 2;
		int center_y = center_x; // y-center is same as x-center
		// Pulling in by (stroke + 8) / 2 keeps both the stroke and the 4-pixel progress band
		// inside the width; width 60 and stroke 4 give radius 24, so the band's outer edge reaches
		// 28 of the 30 available.
		int radius = center_x - (roundWidth + 8) / 2;
		paint.setColor(mState.getBroadColor());
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setAntiAlias(true);
		canvas.drawCircle(center_x, center_y, radius, paint);

		// draw progress path
		if (mState != IconState.DOWNLOADING) {
			return;
		}
		// The cap leaves a gap at the top so the end cap stays short of the start cap; setArgs
		// yields more than 360 when percent exceeds 100.
		if (radian > 350) { // cap the sweep at 350 degrees
			radian = 350;
		}
		if (radian == 0) { // return when start
			return;
		}

		// draw progress
		int round_outer = radius + 4;
		// The band is 8 pixels wide, centred on the ring radius.
		int round_inner = radius - 4;

		// The path is filled as one closed outline: outer arc, end cap, inner arc back, start cap.
		paint.setStyle(Style.FILL);
		paint.setColor(DEFAULT_ROUND_PROGRESS_COLOR);
		mPath.reset();
		// arc
		mRect.set(center_x - round_outer, center_y - round_outer, center_x
				+ round_outer, center_y + round_outer);
		// The outer edge runs clockwise from 12 o'clock (-90 degrees) through the sweep.
		mPath.arcTo(mRect, -90, radian);

		// radian round
		int round_w = (round_outer - round_inner) / 2;
		// Centre of the end cap on the ring radius, measured clockwise from the top; at sweep 90
		// it is (center_x + radius, center_y).
		int new_cx = (int) (center_x + Math.sin(Math.toRadians(radian)) * radius);
		int new_cy = (int) (center_y - Math.cos(Math.toRadians(radian))
				* radius);
		mRect.set(new_cx - round_w, new_cy - round_w, new_cx + round_w, new_cy
				+ round_w);
		// A half circle from the outer end point round to the inner one rounds the leading end.
		mPath.arcTo(mRect, radian - 90, 180);

		// arc
		mRect.set(center_x - round_inner, center_y - round_inner, center_x
				+ round_inner, center_y + round_inner);
		// The negative sweep walks the inner edge back counter-clockwise to the top.
		mPath.arcTo(mRect, radian - 90, -radian);

		// last radian round
		mRect.set(center_x - round_w, center_y - radius - round_w, center_x
				+ round_w, center_y - radius + round_w);
		// The start cap is centred at the top of the ring; -270 equals 90 degrees, the inner point
		// below its centre, and the clockwise half turn passes on the left to the outer point,
		// closing the outline.
		mPath.arcTo(mRect, -270, 180);

		canvas.drawPath(mPath, paint);
	}

	public IconState getState() {
		return this.mState;
	}

	/**
	 * Synchronized and using postInvalidate, so it can be called off the UI thread. Percent
	 * becomes degrees by integer division: 50 gives 180 and 33 gives 118.
	 */
	public synchronized void setArgs(IconState state, int percent) {
		this.mState = state;
		mRoundHolder.setCurrentRadian((int) (360L * Math.round(percent) / 100));
		
		postInvalidate();

	}

	/**
	 * Plain pixel width and height pair.
	 */
	private class Size {
		public int width;
		public int height;

		public Size(int w, int h) {
			width = w;
			height = h;
		}
	}

	/**
	 * A sweep of 0 makes onDraw skip the progress band.
	 */
	private class RoundHolder {
		private int currentRadian = 0;

		public RoundHolder(int radian) {
			this.currentRadian = radian;
		}

		public int getCurrentRadian() {
			return this.currentRadian;
		}

		public void setCurrentRadian(int radian) {
			this.currentRadian = radian;
		}
	}

	/**
	 * Each state carries an integer code; valueOf(int) maps a code back, and the lookup methods
	 * give its label, icon and ring colour.
	 */
	public enum IconState {
		NONE(-1), WAITING(0), STARTED(1), DOWNLOADING(2), FAILURE(3), CANCELLED(
				4), SUCCESS(5), STOP(6), UPDATE(7), INSTALL(8), IGNORE(9), UNIGNORE(
				10), STOPPING(11);

		private int value = 0;
		private Bitmap mBitmap;

		private IconState(int value) {
			this.value = value;
		}

		/**
		 * Overloads the generated valueOf(String); any code outside -1 to 11 yields NONE instead
		 * of failing.
		 */
		public static IconState valueOf(int value) {
			switch (value) {
			case -1:
				return NONE;
			case 0:
				return WAITING;
			case 1:
				return STARTED;
			case 2:
				return DOWNLOADING;
			case 3:
				return FAILURE;
			case 4:
				return CANCELLED;
			case 5:
				return SUCCESS;
			case 6:
				return STOP;
			case 7:
				return UPDATE;
			case 8:
				return INSTALL;
			case 9:
				return IGNORE;
			case 10:
				return UNIGNORE;
			case 11:
				return STOPPING;
			}
			return NONE;
		}

		public int value() {
			return this.value;
		}

		/**
		 * NONE, CANCELLED and any state without a case keep the default download label.
		 */
		public int getStrId() {

			int strId = R.string.state_download;
			switch (this) {
			case WAITING:
				strId = R.string.state_wait;
				break;
			case STARTED:
				strId = R.string.state_wait;
				break;
			case DOWNLOADING:
				strId = R.string.state_pause;
				break;
			case STOP:
				strId = R.string.state_resume;
				break;
			case FAILURE:
				strId = R.string.state_retry;
				break;
			case CANCELLED:
				break;
			case SUCCESS:
				strId = R.string.state_install;
				break;
			case UPDATE:
				strId = R.string.state_update;
				break;
			case INSTALL:
				strId = R.string.state_open;
				break;
			case IGNORE:
				strId = R.string.ignore1;
				break;
			case UNIGNORE:
				strId = R.string.state_cancel;
				break;
			case STOPPING:
				strId = R.string.state_pausing;
				break;
			default:
				break;
			}
			return strId;
		}

		/**
		 * STOPPING has no case and keeps the download icon.
		 */
		public int getImgId() {

			int imgId = R.drawable.item_btn_download_nor;
			switch (this) {
			case NONE:
				break;
			case WAITING:
				imgId = R.drawable.item_btn_wait_nor;
				break;
			case STARTED:
				imgId = R.drawable.item_btn_wait_nor;
				break;
			case DOWNLOADING:
				imgId = R.drawable.item_btn_downloading_nor;
				break;
			case FAILURE:
				imgId = R.drawable.item_btn_retry_nor;
				break;
			case CANCELLED:
				imgId = R.drawable.item_btn_download_nor;
				break;
			case SUCCESS:
				imgId = R.drawable.item_btn_install_nor;
				break;
			case UPDATE:
				imgId = R.drawable.item_btn_update_nor;
				break;
			case INSTALL:
				imgId = R.drawable.item_btn_open_nor;
				break;
			case IGNORE:
				imgId = R.drawable.item_btn_ignore_nor;
				break;
			case UNIGNORE:
				imgId = R.drawable.item_btn_ignore_nor;
				break;
			case STOP:
				imgId = R.drawable.item_btn_resume_nor;
				break;
			default:
				break;
			}
			return imgId;
		}

		/**
		 * Ring colour used by onDraw; STOPPING takes the default branch, which gives the same
		 * colour as NONE.
		 */
		public int getBroadColor() {

			int color;
			switch (this) {
			case NONE:
				color = Color.parseColor("#FF74b000");
				break;
			case WAITING:
				color = Color.parseColor("#FFcacaca");
				break;
			case STARTED:
				color = Color.parseColor("#FFcacaca");
				break;
			case DOWNLOADING:
				color = Color.parseColor("#FF0d9eec");
				break;
			case FAILURE:
				color = Color.parseColor("#FFff5a00");
				break;
			case CANCELLED:
				color = Color.parseColor("#FF74b000");
				break;
			case SUCCESS:
				color = Color.parseColor("#FFff5a00");
				break;
			case UPDATE:
				color = Color.parseColor("#FF74b000");
				break;
			case INSTALL:
				color = Color.parseColor("#FF74b000");
				break;
			case IGNORE:
				color = Color.parseColor("#FFec9e00");
				break;
			case UNIGNORE:
				color = Color.parseColor("#FFec9e00");
				break;
			case STOP:
				color = Color.parseColor("#FF74b000");
				break;
			default:
				color = Color.parseColor("#FF74b000");
				break;
			}
			return color;
		}
	}

	/**
	 * Redraws on every animation frame with invalidate, which, unlike the postInvalidate in
	 * setArgs, expects the UI thread.
	 */
	@Override
	public void onAnimationUpdate(ValueAnimator ani) {
		this.invalidate();
	}
}
