package net.taltania.imifi.view.viewflow;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Shows one adapter view at a time, full width, and flips to the next or previous one by a
 * sideways swipe or, once startAutoFlowTimer has been called, every setTimeSpan milliseconds.
 * Only the current view and its two neighbours are kept as children. A CircleFlowIndicator set
 * with setFlowIndicator is told of each switch.
 */
public class ViewFlow extends AdapterView<Adapter> {

	private static final int SNAP_VELOCITY = 1000;
	private static final int INVALID_SCREEN = -1;

	private Adapter mAdapter;
	/** adapter position of the view on screen */
	private int mCurrentAdapterIndex;
	/** child index of the view on screen */
	private int mCurrentBufferIndex;
	private int mNextScreen = INVALID_SCREEN;
	private boolean mScrollReset = true;
	private final LinkedList<View> mLoadedViews = new LinkedList<View>();
	private final LinkedList<View> mRecycledViews = new LinkedList<View>();
	private final Scroller mScroller;
	private final int mTouchSlop;
	private float mLastMotionX;
	private float mDownX;
	private long mDownTime;
	private boolean mDragging;
	private CircleFlowIndicator mIndicator;

	private final Handler mHandler = new Handler();
	private long mTimeSpan = 3000;
	private boolean mAutoFlow = false;
	private final Runnable mAutoFlowRunnable = new Runnable() {
		@Override
		public void run() {
			if (mAdapter != null && mCurrentAdapterIndex < mAdapter.getCount() - 1) {
				snapToScreen(mCurrentBufferIndex + 1);
			}
			mHandler.postDelayed(this, mTimeSpan);
		}
	};

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetFocus();
		}

		@Override
		public void onInvalidated() {
			resetFocus();
		}
	};

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Number of views the indicator shows dots for; the adapter's count here. */
	public int getViewsCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	public void setTimeSpan(long timeSpan) {
		mTimeSpan = timeSpan;
	}

	public void startAutoFlowTimer() {
		mAutoFlow = true;
		mHandler.removeCallbacks(mAutoFlowRunnable);
		mHandler.postDelayed(mAutoFlowRunnable, mTimeSpan);
	}

	public void stopAutoFlowTimer() {
		mAutoFlow = false;
		mHandler.removeCallbacks(mAutoFlowRunnable);
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		mIndicator = indicator;
		mIndicator.setViewFlow(this);
		mIndicator.onSwitched(mCurrentAdapterIndex);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	public void setAdapter(Adapter adapter, int initialPosition) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mDataObserver);
		setSelection(initialPosition);
	}

	@Override
	public View getSelectedView() {
		return mCurrentBufferIndex < mLoadedViews.size() ? mLoadedViews.get(mCurrentBufferIndex)
				: null;
	}

	/** Shows the view at this adapter position at once, without scrolling to it. */
	@Override
	public void setSelection(int position) {
		mCurrentAdapterIndex = position;
		mNextScreen = INVALID_SCREEN;
		mScroller.forceFinished(true);
		if (mAdapter == null) {
			return;
		}
		fillBuffer();
		if (mIndicator != null) {
			mIndicator.onSwitched(mCurrentAdapterIndex);
		}
	}

	private void resetFocus() {
		setSelection(Math.max(0, Math.min(mCurrentAdapterIndex, mAdapter.getCount() - 1)));
	}

	/** Rebuilds the children: the view on screen and its neighbours, reusing the old views. */
	private void fillBuffer() {
		for (View v : mLoadedViews) {
			mRecycledViews.add(v);
		}
		mLoadedViews.clear();
		removeAllViewsInLayout();
		int count = mAdapter.getCount();
		if (count > 0) {
			int first = Math.max(0, mCurrentAdapterIndex - 1);
			int last = Math.min(count - 1, mCurrentAdapterIndex + 1);
			for (int i = first; i <= last; i++) {
				View child = mAdapter.getView(i, mRecycledViews.poll(), this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
				mLoadedViews.add(child);
			}
			mCurrentBufferIndex = mCurrentAdapterIndex - first;
		} else {
			mCurrentBufferIndex = 0;
		}
		mScrollReset = true;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		if (mScrollReset && mScroller.isFinished()) {
			scrollTo(mCurrentBufferIndex * getWidth(), 0);
			mScrollReset = false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mDownX = ev.getX();
			mDownTime = ev.getEventTime();
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mAdapter == null) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mLastMotionX = ev.getX();
			mDownX = ev.getX();
			mDownTime = ev.getEventTime();
			mHandler.removeCallbacks(mAutoFlowRunnable);
			break;
		case MotionEvent.ACTION_MOVE:
			mHandler.removeCallbacks(mAutoFlowRunnable);
			int deltaX = (int) (mLastMotionX - ev.getX());
			mLastMotionX = ev.getX();
			int maxX = (getChildCount() - 1) * getWidth();
			int x = Math.max(0, Math.min(maxX, getScrollX() + deltaX));
			scrollTo(x, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			long duration = Math.max(1, ev.getEventTime() - mDownTime);
			float velocity = (ev.getX() - mDownX) * 1000f / duration;
			if (velocity > SNAP_VELOCITY && mCurrentBufferIndex > 0) {
				snapToScreen(mCurrentBufferIndex - 1);
			} else if (velocity < -SNAP_VELOCITY && mCurrentBufferIndex < getChildCount() - 1) {
				snapToScreen(mCurrentBufferIndex + 1);
			} else {
				snapToDestination();
			}
			if (mAutoFlow) {
				startAutoFlowTimer();
			}
			break;
		}
		return true;
	}

	private void snapToDestination() {
		int width = getWidth();
		snapToScreen(width == 0 ? mCurrentBufferIndex : (getScrollX() + width / 2) / width);
	}

	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mNextScreen = whichScreen;
		int delta = whichScreen * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN) {
			int direction = mNextScreen - mCurrentBufferIndex;
			mNextScreen = INVALID_SCREEN;
			if (direction != 0) {
				// the new view is on screen: refill its neighbours around it
				setSelection(mCurrentAdapterIndex + direction);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHandler.removeCallbacks(mAutoFlowRunnable);
	}
}
