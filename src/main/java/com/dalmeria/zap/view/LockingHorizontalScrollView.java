/*
 * A horizontal scroll view that pages its content by whole screen widths and decides, for each
 * gesture, whether a drag is horizontal or vertical. A GestureDetector fed from both
 * onInterceptTouchEvent and onTouchEvent records the scroll direction, the last scroll delta and
 * fling times. When the finger lifts, either a recent fling has already scrolled to a page or
 * completeScroll snaps to one. The width is learned on the first measure and passed to the
 * WideLinearLayout child, and setPosition calls made before then are held until the next layout.
 */
package com.dalmeria.zap.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public class LockingHorizontalScrollView extends HorizontalScrollView
{
	// log tag
	private static final String TAG = "LockingHorizontalScrollView";
	
	private GestureDetector mGestureDetector;
	private ScrollChangedListener mListener;
	
	public abstract class OnChange
	{
		public abstract void onChange(Integer currentPage);
	}
	
	private OnChange onChange = null;
	
	// CLASS ATTRIBUTES
	
	boolean mScrollingHorizontally = false;
	boolean mScrollingVertically = false;
	/**
	 * Page width in pixels; it stays 0 until the first onMeasure, and page arithmetic is skipped
	 * or deferred while it is 0.
	 */
	int mScreenWidth = 0;
	/**
	 * -1 means no pending page.
	 */
	int mScheduledPosition = -1;
	private boolean mInsensitiveEdges = false;
	float mLastScrollDelta = 0;
	long mLastFlingTimestamp = 0;
	
	// SUPER
	public LockingHorizontalScrollView(Context context)
	{
		super(context);
		init();
	}
	
	public LockingHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public LockingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	public void setOnScrollChangedListener(ScrollChangedListener l)
	{
		mListener = l;
	}
	
	public void setInsensitiveEdges(boolean value)
	{
		mInsensitiveEdges = value;
	}
	
	private void init()
	{
		mGestureDetector = new GestureDetector(new GestureListener());
	}
	
	public void setOnChange(OnChange onChange)
	{
		this.onChange = onChange;
	}
	
	// OVERRIDES
	
	@Override
	public void requestChildFocus(View child, View focused)
	{
		// avoid making child focused
	}
	
	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept)
	{
		// avoid making intercept disallowed. We need to intercept scrolls.
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The width is captured only once; later size changes don't update it.
		if(mScreenWidth == 0)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			Log.d(TAG, "Setting screen width to " + width);
			mScreenWidth = width;
			
			// now propagate
			if(getChildCount() > 0)
			{
				// The first child must be a WideLinearLayout, or this cast throws
				// ClassCastException.
				WideLinearLayout child = (WideLinearLayout) getChildAt(0);
				child.setScreenWidth(width);
			}
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		if(mScheduledPosition != -1)
		{
			// can happen if setPosition was called before onLayout - we
			// didn't know the screen size at that moment, so let's try again
			setPosition(mScheduledPosition);
			mScheduledPosition = -1;
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// The detector sees the event before the lock is checked, so onScroll can set the lock
		// from this same event.
		mGestureDetector.onTouchEvent(ev);
		
		switch(ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				break;
			
			case MotionEvent.ACTION_UP:
				
			case MotionEvent.ACTION_CANCEL:
				mScrollingHorizontally = false;
				mScrollingVertically = false;
				break;
			
			default:
		}
		
		if(mScrollingVertically) return false;
		
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		mGestureDetector.onTouchEvent(ev);
		
		switch(ev.getAction())
		{
			case MotionEvent.ACTION_UP:
				
			case MotionEvent.ACTION_CANCEL:
				mScrollingHorizontally = false;
				mScrollingVertically = false;
				
				// A fling within the last 500 ms has already started its own smooth scroll, so
				// snapping again here is skipped.
				if(SystemClock.uptimeMillis() - mLastFlingTimestamp > 500)
				{
					// didn't detect a fling
					float x = ev.getRawX();
					// A 20-pixel band at each edge of the raw screen x.
					if(mInsensitiveEdges && ( x < 20 || x > mScreenWidth - 20 ))
					{
						// just scroll to the closest page
						Log.d(TAG,
						"ACTION_UP close to edge (x=" + x + "), ignoring");
						// Rounds to the nearest page: offset 700 and width 480 give (700 + 240) /
						// 480 = 1.
						int closestPosition = (computeHorizontalScrollOffset() + mScreenWidth / 2) / mScreenWidth;
						setPosition(closestPosition);
						
						// this means - when outside the application area, the interaction with
						// this scroll view doesn't work. Fine by me.
						
						break;
					}
					Log.d(TAG, "ACTION_UP, but didn't detect a fling");
					completeScroll(mLastScrollDelta);
				}
				
				break;
			
			default:
		}
		
		// ACTION_UP is consumed without calling super, so the base view's own release handling
		// does not override the snap above.
		return ev.getAction() != MotionEvent.ACTION_UP ? super.onTouchEvent(ev) : true;
	}
	
	// PUBLIC INTERFACE
	
	public void scrollLeft()
	{
		// Stops at page 0; scrollRight checks no upper bound here.
		int p = getPosition() - 1;
		if( p >= 0 ) smoothScrollTo(p * mScreenWidth, 0);
	}
	
	public void scrollRight()
	{
		int p = getPosition() + 1;
		smoothScrollTo(p * mScreenWidth, 0);
	}
	
	public int getPosition()
	{
		if(mScreenWidth == 0)
		{
			Log.w(TAG, "getPosition() while mScreenWidth=0");
			return 0;
		}
		else
		{
			// Floors to the page whose left edge is at or before the offset: 700 / 480 = 1.
			return computeHorizontalScrollOffset() / mScreenWidth;
		}
	}
	
	public void setPosition(int p)
	{
		Log.d(TAG, "setPosition p=" + p + " w=" + mScreenWidth);
		if(mScreenWidth == 0)
		{
			mScheduledPosition = p;
		}
		else
		{
			Log.d(TAG, "scrolling to: " + p + "*" + mScreenWidth);
			scrollTo(p * mScreenWidth, 0);
		}
	}
	
	// PRIVATE INTERFACE
	
	void completeScroll(float dx)
	{
		if(mScreenWidth != 0)
		{
			int x = computeHorizontalScrollOffset();
			int p = x / mScreenWidth;
			// distanceX is old minus new position, so a positive value is a leftward finger drag:
			// go to the next page. Otherwise stay on the floored page (left). With width 480 and x
			// 700: page 2 or 1.
			p += dx > 0 ? 1 : 0;
			int targetX = p * mScreenWidth;
			
			Log.d(TAG, "Complete scroll, x = " + x + " targetX = " + targetX);
			
			smoothScrollTo(targetX, 0);
		}
	}
	
	// LISTENERS
	
	private class GestureListener implements GestureDetector.OnGestureListener
	{
		
		@Override
		public boolean onDown(MotionEvent e)
		{
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY)
		{
			if(mScreenWidth != 0 && !mScrollingVertically)
			{
				int x = computeHorizontalScrollOffset();
				int p = x / mScreenWidth;
				// A positive velocity (finger moving right) keeps the floored page, and a negative
				// one goes to the next: with x 700 and width 480, that is page 1 (480) or page 2
				// (960).
				p += vX > 0 ? 0 : 1;
				int targetX = p * mScreenWidth;
				
				Log.d(TAG, "Fling, x = " + x + " targetX = " + targetX);
				
				smoothScrollTo(targetX, 0);
				
				mLastFlingTimestamp = SystemClock.uptimeMillis();
				
				if(onChange != null)
				{
					if(getChildCount() > 0)
					{
						// Only the reported page is clamped to the inner group's last child index;
						// the scroll target is not.
						p = Math.min(p, ((ViewGroup) getChildAt(0)).getChildCount() - 1);
					}
					
					onChange.onChange(p);
				}
			}
			
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e)
		{
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			mLastScrollDelta = distanceX;
			
			if(!mScrollingHorizontally && !mScrollingVertically)
			{
				// The first scroll event of a gesture decides the direction: |dx| > |dy| means
				// horizontal, and anything else, ties included, means vertical.
				mScrollingHorizontally = Math.abs(distanceX) > Math.abs(distanceY);
				mScrollingVertically = !mScrollingHorizontally;
				
				Log.d(TAG, "onScroll, flags changed, sv=" + mScrollingVertically);
			}
			
			return true;
		}
		
		@Override
		public void onShowPress(MotionEvent e)
		{
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return false;
		}
	}
	
	// BOILERPLATE
	
	public interface ScrollChangedListener
	{
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if(mListener != null)
		{
			mListener.onScrollChanged(l, t, oldl, oldt);
		}
	}
}
