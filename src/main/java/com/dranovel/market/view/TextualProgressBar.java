/*
 * A ProgressBar that also draws its progress as a whole-number percentage, centred over the bar.
 * setProgress turns the value into text before handing it to the superclass, and onDraw measures
 * that text with mPaint to centre it. Both run under a lock on this, so the text and the drawn bar
 * are not read halfway through an update. Text colour and size come from styled attributes when
 * present; otherwise the colour is white.
 */
package com.dranovel.market.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.dranovel.market.R;

public class TextualProgressBar extends ProgressBar {

    private Context mContext;

    private String mProgressText;

    private Paint mPaint;

    private static final int DEFAULT_TEXT_SIZE = 14;

    public TextualProgressBar(Context context) {
        super(context);
        this.mContext = context;
        init(null);
    }

    public TextualProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init(attrs);
    }

    public TextualProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init(attrs);
    }

    @Override
    public void setProgress(int progress) {
        // Keeps the text and the superclass progress changing together, as seen from onDraw, which
        // takes the same lock.
        synchronized (this) {
            setProgressText(progress);
            super.setProgress(progress);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            super.onDraw(canvas);
            Rect rect = new Rect();
            mPaint.getTextBounds(mProgressText, 0, mProgressText.length(), rect);
            // Text bounds are relative to the drawing origin at the baseline, so their centre is
            // subtracted; width 200 with bounds centre 20 gives x = 80.
            float x = getWidth() / 2f - rect.centerX();
            // Bounds sit above the baseline (negative top): height 40 with top -14 and bottom 0
            // gives centre -7, so the baseline lands at y = 27.
            float y = getHeight() / 2f - rect.centerY();
            canvas.drawText(mProgressText, x, y, mPaint);
        }
    }

    private void init(AttributeSet attrs) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        if (attrs != null) {
            TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.TextualProgressBar);
            // The text size defaults to 14 sp.
            int textColor = a.getColor(R.styleable.TextualProgressBar_textColor, Color.WHITE);
            // A size given in the layout is converted to pixels by getDimensionPixelSize;
            // otherwise 14 sp goes through sp2px.
            int textRawSize = a.getDimensionPixelSize(R.styleable.TextualProgressBar_textSize,
                            sp2px(mContext, DEFAULT_TEXT_SIZE));

            mPaint.setTextSize(textRawSize);
            mPaint.setColor(textColor);
            a.recycle();
        } else {
            // Without attributes the text size stays at the Paint default.
            mPaint.setColor(Color.WHITE);
        }
    }

    private void setProgressText(int progress) {
        // Negative progress is shown as 0%.
        progress = progress >= 0 ? progress : 0 ;
        // Computed in float and truncated: progress 37 of max 80 is 46.25, shown as 46%.
        int percent = (int) (1f * progress / getMax() * 100);
        mProgressText = String.valueOf(percent) + "%";
    }

    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // Rounds to the nearest pixel: 14 sp at scale 1.5 is 21.5, cast to 21.
        return (int) (spValue * fontScale + 0.5f);
    }

}
