/*
 * A ViewFlow that, once given a nested parent, stops that parent from intercepting touches during
 * DOWN and MOVE and lets it intercept again on UP or CANCEL, so swipes stay inside the flow.
 * getViewsCount reports whatever setCount last stored, which is 0 until setCount is called.
 */
package net.taltania.imifi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Adapter;

import net.taltania.imifi.view.viewflow.ViewFlow;

public class MyViewFlow extends ViewFlow
{
	private ViewGroup parent;
	private int mLastIndex;
	private int mCount;

	public MyViewFlow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MyViewFlow(Context context)
	{
		super(context);
	}

	public void setNestedpParent(ViewGroup mNestedpParent)
	{
		this.parent = mNestedpParent;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// With no parent set, touch handling is left entirely to the base class.
		if (parent != null)
		{
			switch (ev.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				parent.requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				// 滑动中，不允许父控件处理TouchEvent
				parent.requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_UP:
				// Once the gesture ends, interception is handed back to the parent so its own
				// scrolling works for later gestures.
				parent.requestDisallowInterceptTouchEvent(false);
				break;
			case MotionEvent.ACTION_CANCEL:
				parent.requestDisallowInterceptTouchEvent(false);
				break;
			}
		}
		// The parent is held off, but this view's own intercept decision still comes from
		// ViewFlow.
		return super.onInterceptTouchEvent(ev);
	}
	
	public void setCount(int count)
	{
		mCount = count;
	}
	
	@Override
    public int getViewsCount() {
        return mCount;
    }

	@Override
	public void setAdapter(Adapter adapter, int initialPosition)
	{
		super.setAdapter(adapter, initialPosition);
		// Keeps the start position that was passed to the base adapter setup.
		mLastIndex = initialPosition;
	}
	
	
}
