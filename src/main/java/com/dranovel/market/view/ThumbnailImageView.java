/*
 * An ImageView that resizes its own layout params while drawing, so that a screenshot shown at a
 * fixed height gets enough width. Height and starting width come from the Thumbnail width and
 * height attributes, or from the measured size at the first draw when an attribute is 0. For a
 * drawable that is not a NinePatchDrawable, the width is widened to fit the image scaled to that
 * height. Because the width only grows, later draws keep asking for the same or a larger size.
 */
package com.dranovel.market.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dranovel.market.R;

public class ThumbnailImageView extends ImageView {

    private float mDefaultWidth = 0f;
    private float mDefaultHeight = 0f;

    private ViewGroup.LayoutParams mParams;

    public ThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Thumbnail);
        // Pixel sizes; 0 means take the measured size at the first draw.
        mDefaultWidth = a.getDimensionPixelSize(R.styleable.Thumbnail_width, 0);
        mDefaultHeight = a.getDimensionPixelSize(R.styleable.Thumbnail_height, 0);
        a.recycle();
    }

	@SuppressLint("NewApi")
	@Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        
        // Draws nothing at all before there is a drawable and the view has a non-zero size.
        if (d != null && getWidth() != 0 && getHeight() != 0) {
            if (mDefaultWidth == 0f) {
                mDefaultWidth = getMeasuredWidth();
            }

            if (mDefaultHeight == 0f) {
                mDefaultHeight = getMeasuredHeight();
            }

            mParams = getLayoutParams();

            // Exact class comparison, so subclasses of NinePatchDrawable still take the resizing
            // path.
            if (d.getClass() != NinePatchDrawable.class) {

                float w = d.getIntrinsicWidth();
                float h = d.getIntrinsicHeight();

                // skip drawing when the image has a zero dimension
                if (w == 0f || h == 0f) {
                    return;
                }

                // Image 600x400 at default height 200 gives ratio 2, scaled width 300, which
                // replaces a width of 250; an image 100x150 gives ratio 0.75 and keeps 250, since
                // 100 is narrower.
                float delta_h = h / mDefaultHeight;
                if(delta_h > 1){
                    float delta_w = w / delta_h;
                    if(delta_w > mDefaultWidth){
                        mDefaultWidth = delta_w;
                    }
                }else{
                    if(w > mDefaultWidth){
                        mDefaultWidth = w;
                    }
                }
            }
            mParams.width = (int) mDefaultWidth;
            mParams.height = (int) mDefaultHeight;
            // Applies the sizes on every draw, which requests a new layout whenever they changed.
            setLayoutParams(mParams);

            super.onDraw(canvas);
        }
    }
}
