/*
 * A horizontal scroller that decides, per gesture, whether to intercept touches by comparing the
 * horizontal and vertical distance travelled so far. It also hands every incoming event to an
 * optional ListView, set through setLv, before its normal dispatch.
 */
package net.taltania.imifi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;

public class MyHorizontalScrollView extends HorizontalScrollView {
	private GestureDetector mGestureDetector;
	View.OnTouchListener mGestureListener;

	private float yDistance;
	private float xDistance;
	private float xLast;
	private float yLast;
	
	private ListView lv;
	
	
	
	public MyHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		initview(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initview(context);
	}

	public MyHorizontalScrollView(Context context) {
		super(context);
		
		initview(context);
	}
	
	 private void initview(Context context) {
		setFadingEdgeLength(0);
		
	}
	
	 @Override
	    public boolean dispatchTouchEvent(MotionEvent ev) {
		 // The attached ListView and this view's onTouchEvent both receive each event before the
		 // standard dispatch runs, even when a child later consumes it.
		 if(lv != null)
		 {
			 lv.onTouchEvent(ev);
		 }
		 
		 onTouchEvent(ev);
		 return super.dispatchTouchEvent(ev);
	 }
	 
	 

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// DOWN resets both totals and the last point. Each MOVE adds the absolute deltas. While x
		// exceeds y the method returns false; every other case returns true. For example, DOWN at
		// (0,0) then MOVE to (10,3) gives x 10 against y 3, so it returns false.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 手指落下去的时候，记录当前移动的x和y值
			yDistance = xDistance = 0f;
			xLast = ev.getX();
			yLast = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// 获取x和y方向分别移动了多少
			final float curX = ev.getX();
			final float curY = ev.getY();
			xDistance += Math.abs(curX - xLast);
			yDistance += Math.abs(curY - yLast);
			xLast = curX;
			yLast = curY;
			if (xDistance > yDistance) {
				System.out.println("hor");
				return false;
			}
		}

		System.out.println("vol");
		return true;
	}

	public ListView getLv() {
		return lv;
	}

	public void setLv(ListView lv) {
		this.lv = lv;
	}
	 
	 

}
