package com.dalmeria.zap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Row of pages inside LockingHorizontalScrollView; every page takes the screen width that the
 * scroll view hands on, so one page shows at a time.
 */
public class WideLinearLayout extends LinearLayout
{
	/**
	 * Stays 0 until setScreenWidth is called, and onMeasure then leaves the pages' widths as they
	 * are.
	 */
	int mScreenWidth = 0;
	
	public WideLinearLayout(Context context)
	{
		super(context);
	}
	
	public WideLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setScreenWidth(int width)
	{
		mScreenWidth = width;
		// The width reaches the pages only in onMeasure, so it needs a new layout pass.
		requestLayout();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Pages added after the width is known get it on their first measure.
		if(mScreenWidth != 0)
		{
			for(int i = 0; i < getChildCount(); i ++)
				getChildAt(i).getLayoutParams().width = mScreenWidth;
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
