/*
 * A CheckBox subclass drawn as a sliding switch, with its own checked flag, bitmaps and thumb
 * position in place of the platform's. A touch gesture either counts as a tap (small movement,
 * short duration), which animates to the opposite state, or as a drag, which moves the thumb with
 * the finger and on release animates it to whichever side it is nearer. The animation steps
 * mCurThumbPos once per frame through a static handler shared by every instance, and only when the
 * thumb reaches an end does setChecked run, 10 ms later. setChecked snaps the thumb, redraws, and
 * notifies both listeners once.
 */
package com.dranovel.market.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dranovel.market.R;

/**
 * A checkbox that looks like a switch button.
 */
public class SwitchButton extends CheckBox {

    /**
     * Notified first on a checked change; replaces the superclass listener, which setChecked never
     * calls.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
    /**
     * Package-private second listener, notified after mOnCheckedChangeListener.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeWidgetListener;
    private ViewParent mParent;

    /**
     * Finger position at ACTION_DOWN, the reference for drag distance and for the tap test.
     */
    private float mFirstDownX;
    private float mFirstDownY;
    /**
     * Thumb centre when the gesture began, so a drag moves the thumb by the finger's offset from
     * that point.
     */
    private float mThumbInitPos;

    private int mTouchSlop;
    private int mClickTimeout;

    // thumb center positions, relative to the background bitmap
    private float mThumbOnPos;
    private float mThumbOffPos;
    /**
     * Thumb centre in pixels, kept between mThumbOffPos and mThumbOnPos; onDraw places the thumb
     * from it.
     */
    private float mCurThumbPos;

    private float mThumbWidth;
    private float mBackgroundHeight;
    private float mBackgroundWidth;
    /**
     * Equal empty bands above and below the bitmaps, in pixels; see onMeasure.
     */
    private float mExtendOffsetY;
    // whether the user has moved the switch sufficiently to make to activated
    private boolean mTurningOn;
    /**
     * True while listeners run, so a listener that calls setChecked changes the state without a
     * nested notification.
     */
    private boolean mBroadcasting;
    /**
     * Keeps the frame loop in SwitchAnimation running; cleared when the thumb reaches an end.
     */
    private boolean mAnimating;

    /**
     * Integer division, so each frame is 16 ms, not 16.67.
     */
    public static final int ANIMATION_FRAME_DURATION = 1000 / 60;

    private static final int MSG_ANIMATE = 1000;

    private Paint mPaint;
    /**
     * One handler for every instance, created when the class is initialised and so bound to that
     * thread's looper.
     */
    private static final Handler mHandler = new AnimationHandler();

    /**
     * Animation speed in pixels per second; mAnimatedVelocity carries its sign for the direction.
     */
    private float mVelocity;
    private float mAnimatedVelocity;
    private float mAnimationPosition;

    private Bitmap mSwitchOn;
    private Bitmap mSwitchOff;
    private Bitmap mSwitchDisable;
    private Bitmap mSwitchThumb;
    private Context mContext;
    private final int MAX_ALPHA = 255;
    private int mAlpha = MAX_ALPHA;
    private boolean mChecked;

    private PerformClick mPerformClick;

    /**
     * Animation speed in dp per second, converted to pixels in initView.
     */
    private final float VELOCITY = 350;
    private final float EXTENDED_OFFSET_Y = 10;

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Whatever mChecked holds once the superclass constructor returns decides which side
        // initView puts the thumb on.
        mChecked = isChecked();
        mContext = context;
        initView(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public SwitchButton(Context context) {
        this(context, null);
    }

    private void initView(Context context) {
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mClickTimeout = ViewConfiguration.getPressedStateDuration()
                + ViewConfiguration.getTapTimeout();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // All sizes come from the disabled background and thumb bitmaps, so the on and off
        // backgrounds are expected to share the disabled one's size.
        Resources resources = mContext.getResources();
        mSwitchOn = BitmapFactory.decodeResource(resources, R.drawable.switch_bg_on);
        mSwitchOff = BitmapFactory.decodeResource(resources, R.drawable.switch_bg_off);
        mSwitchDisable = BitmapFactory.decodeResource(resources, R.drawable.switch_bg_disable);
        mSwitchThumb = BitmapFactory.decodeResource(resources, R.drawable.switch_thumb);
        mThumbWidth = mSwitchThumb.getWidth();
        mBackgroundWidth = mSwitchDisable.getWidth();
        mBackgroundHeight = mSwitchDisable.getHeight();
        // Thumb centres at each end: with a 40 px thumb on a 100 px background, off is 20 and on
        // is 80, so the thumb just touches either edge.
        mThumbOffPos = mThumbWidth / 2f;
        mThumbOnPos = (mBackgroundWidth - mThumbWidth / 2f);
        mCurThumbPos = mChecked ? mThumbOnPos : mThumbOffPos;

        float density = getResources().getDisplayMetrics().density;
        // Rounded to whole pixels: 350 dp/s at density 2 gives 700.5, cast to 700.
        mVelocity = (int) (VELOCITY * density + 0.5f);
        mExtendOffsetY = (int) (EXTENDED_OFFSET_Y * density + 0.5f);
    }

    /**
     * Set to show enable state or disable state.
     *
     * @param enabled
     *            enabled show enable state if true; else show disable state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mAlpha = enabled ? MAX_ALPHA : (MAX_ALPHA >> 1);
        super.setEnabled(enabled);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    /**
     * Changes the state 10 ms later through the view's message queue, outside the animation frame
     * that calls this.
     */
    private void setCheckedDelayed(final boolean checked) {
        postDelayed(new Runnable() {
            public void run() {
                setChecked(checked);
            }
        }, 10);
    }

    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            // Snaps the thumb to the new side, which also covers changes made from code with no
            // animation.
            mCurThumbPos = checked ? mThumbOnPos : mThumbOffPos;
            invalidate();
            if (!mBroadcasting) {
                mBroadcasting = true;
                if (mOnCheckedChangeListener != null) {
                    mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
                }
                if (mOnCheckedChangeWidgetListener != null) {
                    mOnCheckedChangeWidgetListener.onCheckedChanged(this, mChecked);
                }
                mBroadcasting = false;
            }
        }
    }

    /**
     * Register a callback to be invoked when the checked state of this button
     * changes.
     *
     * @param listener
     *            the callback to call on checked state change
     */
    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    void setOnCheckedChangeWidgetListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeWidgetListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float eventX = event.getX();
        final float eventY = event.getY();
        // Measured before the switch, so on ACTION_DOWN they refer to the previous gesture; only
        // the up and move cases use them.
        final float differenceX = Math.abs(eventX - mFirstDownX);
        final float differenceY = Math.abs(eventY - mFirstDownY);

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // Stops a scrolling parent from taking over the horizontal drag.
            attemptClaimDrag();
            mFirstDownX = eventX;
            mFirstDownY = eventY;
            mThumbInitPos = mChecked ? mThumbOnPos : mThumbOffPos;
            // Until this gesture moves, the thumb settles back on its current side.
            mTurningOn = mChecked;
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            final float timeDiff = event.getEventTime() - event.getDownTime();
            // A tap needs both axes under the touch slop and the whole press shorter than
            // pressed-state duration plus tap timeout; anything else, including ACTION_CANCEL,
            // settles the thumb by animation.
            if (differenceY < mTouchSlop && differenceX < mTouchSlop && timeDiff < mClickTimeout) {
                if (mPerformClick == null) {
                    mPerformClick = new PerformClick();
                }
                // Posting lets the view finish handling this event first; if the post fails the
                // click runs at once.
                if (!post(mPerformClick)) {
                    performClick();
                }
            } else {
                startAnimation(mTurningOn);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            final float timeMoveDiff = event.getEventTime() - event.getDownTime();
            // Example: starting off at 20 with the finger moved 45 px right gives 65, then clamped
            // to the 20..80 range.
            mCurThumbPos = mThumbInitPos + event.getX() - mFirstDownX;
            if (mCurThumbPos < mThumbOffPos) {
                mCurThumbPos = mThumbOffPos;
            }

            if (mCurThumbPos > mThumbOnPos) {
                mCurThumbPos = mThumbOnPos;
            }
            // On once past the midpoint: with ends 20 and 80 the thumb must exceed 50, so 65 turns
            // on and 50 does not.
            mTurningOn = mCurThumbPos > (mThumbOffPos + ((mThumbOnPos - mThumbOffPos) / 2));
            break;
        default:
            break;
        }

        invalidate();
        // Consume the event only while the button is enabled.
        return isEnabled();
    }

    @Override
    public boolean performClick() {
        // Does not call super.performClick and does not change the state here; the state flips
        // only when the animation reaches the far end.
        startAnimation(!mChecked);
        return true;
    }

    private void attemptClaimDrag() {
        mParent = getParent();
        if (mParent != null) {
            mParent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Disabled takes priority over checked when choosing the background.
        if (!isEnabled()) {
            canvas.drawBitmap(mSwitchDisable, 0, mExtendOffsetY, mPaint);
        } else if (mChecked) {
            canvas.drawBitmap(mSwitchOn, 0, mExtendOffsetY, mPaint);
        } else {
            canvas.drawBitmap(mSwitchOff, 0, mExtendOffsetY, mPaint);
        }

        canvas.save();
        // so when thumb locate in the middle, it doesn't exceed the bounds
        canvas.translate(mCurThumbPos - mThumbWidth / 2, 0);
        canvas.drawBitmap(mSwitchThumb, 0, mExtendOffsetY, mPaint);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs; with density 2 the offset is 20 px, so height is background
        // height + 40.
        setMeasuredDimension((int) mBackgroundWidth, (int) (mBackgroundHeight + mExtendOffsetY * 2));
    }

    private void startAnimation(boolean on) {
        mAnimating = true;
        mAnimatedVelocity = on ? mVelocity : -mVelocity;
        // Starts from the current thumb position, so a released drag continues from where the
        // finger left it.
        mAnimationPosition = mCurThumbPos;
        // Only the first frame goes through a new Handler on the calling thread; later frames use
        // the shared static handler.
        new Handler().post(new SwitchAnimation());
    }

    private void stopAnimation() {
        mAnimating = false;
    }

    // velocity is pixels per second, frame duration is given in millisecond
    private void doAnimation() {
        // Pixels moved per frame: 700 px/s * 16 ms / 1000 = 11.2 px, so a 60 px travel takes 6
        // frames.
        mAnimationPosition += mAnimatedVelocity * ANIMATION_FRAME_DURATION / 1000;
        // Overshoot is clamped to the end, and the state change is posted rather than applied
        // here.
        if (mAnimationPosition >= mThumbOnPos) {
            stopAnimation();
            mAnimationPosition = mThumbOnPos;
            setCheckedDelayed(true);
        } else if (mAnimationPosition <= mThumbOffPos) {
            stopAnimation();
            mAnimationPosition = mThumbOffPos;
            setCheckedDelayed(false);
        }
        moveView(mAnimationPosition);
    }

    private void moveView(float position) {
        mCurThumbPos = position;
        invalidate();
    }

    private final class SwitchAnimation implements Runnable {
        @Override
        public void run() {
            if (mAnimating) {
                doAnimation();
                // Still called after doAnimation stopped the animation; the extra frame then sees
                // mAnimating false and ends the loop.
                requestAnimationFrame(this);
            }
        }
    }

    /**
     * Delivers the runnable on the static handler one frame later, wrapped in a MSG_ANIMATE
     * message.
     */
    public static void requestAnimationFrame(Runnable runnable) {
        Message msg = new Message();
        msg.what = MSG_ANIMATE;
        msg.obj = runnable;
        mHandler.sendMessageDelayed(msg, ANIMATION_FRAME_DURATION);
    }

    private static class AnimationHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ANIMATE:
                if (msg.obj != null) {
                    ((Runnable) msg.obj).run();
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Decodes again the bitmaps that an earlier detach released.
        if (mSwitchThumb == null) {
            // Only the bitmaps are decoded again; sizes and thumb positions from initView are
            // kept.
            Resources resources = mContext.getResources();
            mSwitchOn = BitmapFactory.decodeResource(resources, R.drawable.switch_bg_on);
            mSwitchOff = BitmapFactory.decodeResource(resources, R.drawable.switch_bg_off);
            mSwitchDisable = BitmapFactory.decodeResource(resources, R.drawable.switch_bg_disable);
            mSwitchThumb = BitmapFactory.decodeResource(resources, R.drawable.switch_thumb);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the four bitmaps decoded in initView; onAttachedToWindow decodes them again.
        if (mSwitchOn != null) {
            mSwitchOn.recycle();
            mSwitchOn = null;
        }

        if (mSwitchOff != null) {
            mSwitchOff.recycle();
            mSwitchOff = null;
        }

        if (mSwitchDisable != null) {
            mSwitchDisable.recycle();
            mSwitchDisable = null;
        }

        if (mSwitchThumb != null) {
            mSwitchThumb.recycle();
            mSwitchThumb = null;
        }
    }

    /**
     * Created once on the first tap and reused for every later post.
     */
    private final class PerformClick implements Runnable {
        public void run() {
            performClick();
        }
    }
}
