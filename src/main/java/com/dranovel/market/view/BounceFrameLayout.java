/*
 * Lets the single child be pulled downward past its top by scrolling this layout, then springs
 * back when the finger lifts. onInterceptTouchEvent watches a gesture and takes it over once a
 * downward, mostly vertical move passes the touch slop while the child reports it is ready.
 * onTouchEvent then hands each move to pullEvent, which turns the distance from the down point
 * into a damped, clamped negative scrollY through scrollHeader. On up or cancel, onReset posts a
 * SmoothScrollRunnable that animates scrollY back to 0, stopping any earlier one first. Both touch
 * handlers share mInitialMotionY, mLastMotionX/Y and mIsBeingDragged.
 */
package com.dranovel.market.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.dranovel.market.AppConfig;

@SuppressLint("ClickableViewAccessibility")
public class BounceFrameLayout extends FrameLayout {
    /**
     * Finger distance is divided by this before scrolling, so a 300px pull scrolls the layout
     * 150px.
     */
    static final float FRICTION = 2.0f;

	/**
	 * Created as a DecelerateInterpolator the first time an animation is needed; each
	 * SmoothScrollRunnable reads it when it is built.
	 */
	private Interpolator mScrollAnimationInterpolator;
	
    private static final int SMOOTH_SCROLL_DURATION_MS = 200;
    
    
    /**
     * Minimum vertical movement in pixels, from ViewConfiguration, before a move can start a drag.
     */
    private int mTouchSlop;
    private float mLastMotionX;
    private float mLastMotionY;
    
    /**
     * Y of the ACTION_DOWN; pullEvent measures the pull from this point, not from the last move.
     */
    private float mInitialMotionY;
    
    /**
     * True from the move that starts a pull until up or cancel, and makes the rest of the gesture
     * belong to this layout.
     */
    private boolean mIsBeingDragged = false;
    
    /**
     * Kept so that a new smooth scroll can stop the one still running.
     */
    private SmoothScrollRunnable mCurrentSmoothScrollRunnable;
    
    /**
     * When set, a drag only starts if the vertical movement outweighs the horizontal one.
     */
    private boolean mFilterTouchEvents = true;
    
    /**
     * Upper bound on the pull distance in pixels, set in init.
     */
    private int maxHeight = 0;
    
	public BounceFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        init(context);
	}

    public BounceFrameLayout(Context context) {
        this(context, null);
    }

    public BounceFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    private void init(Context context) {
        final ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        
        // Integer division: a 1920px screen gives a 384px limit.
        maxHeight = AppConfig.screenHeight / 5; 
    }
    
    @Override
    public final boolean onInterceptTouchEvent(final MotionEvent event) {
        final int action = event.getAction();

        // Up and cancel end any gesture and are never intercepted.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            return false;
        }
        
        
        // Once a drag has started, every later event of the gesture is stolen from the child.
        if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
            return true;
        }
        
        
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                if (isReadyForPullStart()) {
                    final float y = event.getY(), x = event.getX();
                    final float diff, oppositeDiff, absDiff;

                    diff = y - mLastMotionY;
                    oppositeDiff = x - mLastMotionX;
                    absDiff = Math.abs(diff);

                    // Needs vertical travel beyond the slop and, with filtering on, more vertical
                    // than horizontal travel: with slop 16, dy 20 and dx 30 no drag starts.
                    if (absDiff > mTouchSlop && (!mFilterTouchEvents || absDiff > Math.abs(oppositeDiff))) {
                        // Only downward movement starts a pull; upward moves stay with the child.
                        if (diff >= 1f && isReadyForPullStart()) {
                            // mInitialMotionY is left at the down point, so the first pull step
                            // already includes the slop distance.
                            mLastMotionY = y;
                            mLastMotionX = x;
                            mIsBeingDragged = true;
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                if (isReadyForPullStart()) {
                    // The start point is recorded only while the child is at its pull position.
                    mInitialMotionY = mLastMotionY = event.getY();
                    mLastMotionX = event.getX();
                    mIsBeingDragged = false;
                }
                break;
            }
        }

        // Returning true takes the gesture away from the child from here on.
        return mIsBeingDragged;
    }
    
    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        // A down that carries edge flags is refused.
        if ((event.getAction() == MotionEvent.ACTION_DOWN) && (event.getEdgeFlags() != 0)) {
            return false;
        }

        switch (event.getAction()) {
	        case MotionEvent.ACTION_MOVE:
		        // Moves only scroll the layout once a drag has begun.
		        if (mIsBeingDragged) {
		            mLastMotionY = event.getY();
		            mLastMotionX = event.getX();
		
		            pullEvent();
		            return true;
		        }
		        break;
	        case MotionEvent.ACTION_DOWN:
	        	// Claiming the down keeps the rest of the gesture coming to this method.
	        	if (isReadyForPullStart()) {
	                mInitialMotionY = mLastMotionY = event.getY();
	                mLastMotionX = event.getX();
	                return true;
	        	}
	        	break;
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP:
	            // Releasing after a drag animates the layout back to 0.
	            if (mIsBeingDragged) {
	                onReset();
	                return true;
	            }
	            break;
        }

        return false;
    }
    
      /**
       * @return Duration in milliseconds, to use when scrolling back.
       */
      private int getPullToRefreshScrollDuration() {
    	  return SMOOTH_SCROLL_DURATION_MS;
      }
      
      /**
       * Example: down at y 100 and now at y 400 gives min(-300, 0) / 2 = -150. Moving above the
       * down point gives 0, so the value is never positive.
       */
      private void pullEvent() {
    	  int newScrollValue;
          final float initialMotionValue, lastMotionValue;

          initialMotionValue = mInitialMotionY;
          lastMotionValue = mLastMotionY;
          
          newScrollValue = Math.round(Math.min(initialMotionValue - lastMotionValue, 0) / FRICTION);
          
          // Clamp to ±maxHeight. Since the value is at most 0, only the lower bound normally
          // applies; with maxHeight 0 every pull becomes 0.
          if(newScrollValue >= maxHeight)
        	  newScrollValue = maxHeight;
          else if(newScrollValue <= -maxHeight)
        	  newScrollValue = -maxHeight;

          
          scrollHeader(newScrollValue);
      }
      
      /**
       * @param scrollValue - New scroll position in pixels
       */
      private void scrollHeader(int scrollValue) {
          // Second clamp to half the view height, so an 800px view allows ±400 and the tighter of
          // this and maxHeight wins. SmoothScrollRunnable also scrolls through this method.
          int maximumPullScroll = getMaximumPullScroll();

          scrollValue = Math.min(maximumPullScroll, Math.max(-maximumPullScroll, scrollValue));
          scrollTo(0, scrollValue);
      }
      
      private int getMaximumPullScroll() {
          // getHeight() is 0 before layout, which makes this limit 0.
          return Math.round(getHeight() / 2f);
      }
      
      /**
       * Clears the drag flag and animates the scroll back to rest.
       */
      protected void onReset() {
          mIsBeingDragged = false;

          smoothScrollTo(0);
      }
      
      protected final void smoothScrollTo(int scrollValue) {
    	  smoothScrollTo(scrollValue, getPullToRefreshScrollDuration());
      }
      
      private final void smoothScrollTo(int scrollValue, long duration) {
    	  smoothScrollTo(scrollValue, duration, 0L);
      }
      
      /**
       * Any running animation is stopped first, even when no new one is needed.
       */
      private final void smoothScrollTo(int newScrollValue, long duration, long delayMillis) {
          if (null != mCurrentSmoothScrollRunnable) {
              mCurrentSmoothScrollRunnable.stop();
          }

          final int oldScrollValue = getScrollY();

          // Already at the target means nothing is posted.
          if (oldScrollValue != newScrollValue) {
              if (null == mScrollAnimationInterpolator) {
                  // Default interpolator is a Decelerate Interpolator
                  mScrollAnimationInterpolator = new DecelerateInterpolator();
              }
              mCurrentSmoothScrollRunnable = new SmoothScrollRunnable(oldScrollValue, newScrollValue, duration);

              // The only caller passes 0, so the runnable is posted straight away.
              if (delayMillis > 0) {
                  postDelayed(mCurrentSmoothScrollRunnable, delayMillis);
              } else {
                  post(mCurrentSmoothScrollRunnable);
              }
          }
      }
      
      private BounceListView mBounceListView;
      /**
       * Looks up the first child on the first call and caches it as a BounceListView, so a child
       * swapped in later is not seen; more than one child throws.
       */
      protected boolean isReadyForPullStart() {
    	  if(mBounceListView == null) {
        	  if(getChildCount() > 1)
        		  throw new RuntimeException("this view only can include one child");
        	  
        	  mBounceListView = (BounceListView) getChildAt(0);
    	  }
    	  
    	  return mBounceListView.isReadyForPullStart();
      }
      
      /**
       * Moves scrollY from fromY to toY over mDuration milliseconds, one step per animation frame,
       * by reposting itself.
       */
      final class SmoothScrollRunnable implements Runnable {
          private final Interpolator mInterpolator;
          private final int mScrollToY;
          private final int mScrollFromY;
          private final long mDuration;

          private boolean mContinueRunning = true;
          /**
           * -1 marks a run that has not started; the first run only records the time and does not
           * scroll.
           */
          private long mStartTime = -1;
          private int mCurrentY = -1;

          public SmoothScrollRunnable(int fromY, int toY, long duration) {
              mScrollFromY = fromY;
              mScrollToY = toY;
              mInterpolator = mScrollAnimationInterpolator;
              mDuration = duration;
          }

          @Override
          public void run() {

              /**
               * Only set mStartTime if this is the first time we're starting,
               * else actually calculate the Y delta 
               */
              if (mStartTime == -1) {
                  mStartTime = System.currentTimeMillis();
              } else {

                  /**
                   * We do all calculations in long to reduce software float
                   * calculations. We use 1000 as it gives us good accuracy and
                   * small rounding errors
                   */
                  final long normalizedTime = (1000 * (System.currentTimeMillis() - mStartTime)) / mDuration;
                  // Clamped to 0..1000, so 250ms into a 200ms animation gives 1000 and the last
                  // frame lands exactly on the target.
                  final long adjustNormalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

                  // From -150 to 0 at half time, the decelerate curve gives 0.75; Math.round(-150
                  // * 0.75) = -112, so mCurrentY = -150 + 112 = -38.
                  final int deltaY = Math.round((mScrollFromY - mScrollToY)
                          * mInterpolator.getInterpolation(adjustNormalizedTime / 1000f));
                  mCurrentY = mScrollFromY - deltaY;
                  // Goes through scrollHeader, so the half-height clamp also applies while
                  // animating.
                  scrollHeader(mCurrentY);
              }

              // If we're not at the target Y, keep going...
              if (mContinueRunning && mScrollToY != mCurrentY) {
                  // Reposts for the next frame until the target is reached or stop() is called.
                  ViewCompat.postOnAnimation(BounceFrameLayout.this, this);
              }
          }

          public void stop() {
              // The flag stops the runnable from reposting, and removeCallbacks drops any frame
              // already queued.
              mContinueRunning = false;
              removeCallbacks(this);
          }
      }
}
