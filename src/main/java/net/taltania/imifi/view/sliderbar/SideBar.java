package net.taltania.imifi.view.sliderbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * A column of index letters (A to Z and "#" unless setSortLetter gives others). Touching or
 * sliding over a letter tells the listener and shows the letter large in the TextView set with
 * setTextView until the finger lifts. setChoose marks the letter of the list's top row.
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private int choose = -1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextView mTextDialog;
	private OnTouchingLetterChangedListener listener;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextView(TextView textDialog) {
		mTextDialog = textDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	public void setSortLetter(List<String> sortLetters) {
		letters = sortLetters.toArray(new String[sortLetters.size()]);
		choose = -1;
		invalidate();
	}

	/** Marks this letter; a letter not in the bar marks none. */
	public void setChoose(String letter) {
		int index = -1;
		for (int i = 0; i < letters.length; i++) {
			if (letters[i].equals(letter)) {
				index = i;
				break;
			}
		}
		if (index != choose) {
			choose = index;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (letters.length == 0) {
			return;
		}
		int width = getWidth();
		float singleHeight = getHeight() / (float) letters.length;
		paint.setTextSize(Math.min(singleHeight * 0.7f,
				12 * getResources().getDisplayMetrics().scaledDensity));
		for (int i = 0; i < letters.length; i++) {
			boolean chosen = i == choose;
			paint.setColor(chosen ? 0xFF1E88E5 : 0xFF666666);
			paint.setTypeface(chosen ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			float x = (width - paint.measureText(letters[i])) / 2;
			float y = singleHeight * i + singleHeight / 2 - (paint.ascent() + paint.descent()) / 2;
			canvas.drawText(letters[i], x, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (letters.length == 0) {
			return false;
		}
		int c = (int) (event.getY() / getHeight() * letters.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			setBackgroundColor(0x22000000);
			if ((c != choose || event.getAction() == MotionEvent.ACTION_DOWN) && c >= 0 && c < letters.length) {
				choose = c;
				invalidate();
				if (listener != null) {
					listener.onTouchingLetterChanged(letters[c]);
				}
				if (mTextDialog != null) {
					mTextDialog.setText(letters[c]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
		return true;
	}
}
