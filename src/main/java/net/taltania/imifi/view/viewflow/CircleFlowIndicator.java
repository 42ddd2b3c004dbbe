package net.taltania.imifi.view.viewflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.taltania.imifi.R;

/**
 * A row of dots under a ViewFlow, one for each of its getViewsCount() views, the dot of the view
 * on screen filled with the active colour. Positions past the count wrap round, for adapters that
 * repeat their items without end.
 */
public class CircleFlowIndicator extends View {

	private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mRadius;
	private float mSeparation;
	private ViewFlow mViewFlow;
	private int mPosition;
	private int mMeasuredCount;

	public CircleFlowIndicator(Context context) {
		this(context, null);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
		mActivePaint.setColor(a.getColor(R.styleable.CircleFlowIndicator_activeColor, 0xFFFFFFFF));
		mInactivePaint.setColor(a.getColor(R.styleable.CircleFlowIndicator_inactiveColor,
				0x88FFFFFF));
		mRadius = a.getDimension(R.styleable.CircleFlowIndicator_radius, 4 * density);
		mSeparation = a.getDimension(R.styleable.CircleFlowIndicator_circleSeparation,
				4 * mRadius);
		a.recycle();
	}

	public void setViewFlow(ViewFlow viewFlow) {
		mViewFlow = viewFlow;
		requestLayout();
		invalidate();
	}

	/** Called by the ViewFlow when another view comes on screen. */
	public void onSwitched(int position) {
		mPosition = position;
		if (mViewFlow != null && mViewFlow.getViewsCount() != mMeasuredCount) {
			requestLayout();
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = mViewFlow == null ? 0 : mViewFlow.getViewsCount();
		mMeasuredCount = count;
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * mSeparation);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mViewFlow == null ? 0 : mViewFlow.getViewsCount();
		if (count == 0) {
			return;
		}
		// the dots are centred in the view
		float left = (getWidth() - (count - 1) * mSeparation) / 2;
		float y = getHeight() / 2f;
		int active = mPosition % count;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * mSeparation, y, mRadius,
					i == active ? mActivePaint : mInactivePaint);
		}
	}
}
