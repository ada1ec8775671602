/*
 * Draws 27 rows, one per entry of LETTERS, each a 1/27 slice of the view's height, and maps a
 * touch's y into the same slices. selectedIndex is the shared state: touch handling sets it,
 * onDraw highlights it and getSelectedChar reads it, with -1 meaning no touch. A gesture reports
 * onEnter, then onLetterSelected for each new letter, then onLeave.
 */
package com.dorvonor.mmeeting.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dorvonor.mmeeting.R;

/**
 * 字母索引条: '#' and A to Z from top to bottom. Touching it selects the letter under the finger.
 */
public class LetterIndexerView extends View {

	public interface LetterSelectedListener {
		void onLetterSelected(int index, char c);

		void onLeave();

		void onEnter();
	}

	private static final char[] LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private LetterSelectedListener listener;
	private int selectedIndex = -1;

	public LetterIndexerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.view_LetterIndexerView);
		// Defaults to 12sp when the attribute is absent, then is converted to pixels with the
		// display metrics.
		float sizeInSp = a.getFloat(R.styleable.view_LetterIndexerView_letterSizeInSp, 12);
		a.recycle();
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeInSp,
				getResources().getDisplayMetrics()));
		// Centre alignment makes the x given to drawText the middle of the letter.
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnLetterSelectedListener(LetterSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * The letter being touched, or null when the index is not touched.
	 */
	public Character getSelectedChar() {
		return selectedIndex < 0 ? null : Character.valueOf(LETTERS[selectedIndex]);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == selectedIndex ? Color.rgb(0x1e, 0x6f, 0xb0) : Color.DKGRAY);
			// The baseline centres the glyph in its cell. Ascent is negative, so with cell 20,
			// ascent -9 and descent 3 the baseline sits 13 below the cell top.
			canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f,
					cell * i + (cell - paint.ascent() - paint.descent()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: height 540 and y 100 give 100*27/540 = 5, which is 'E'. Math.max keeps the
		// divisor at least 1 before layout.
		int index = (int) (event.getY() * LETTERS.length / Math.max(getHeight(), 1));
		// Clamping keeps a finger dragged above or below the view on '#' or 'Z'.
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (listener != null) {
				listener.onEnter();
			}
			select(index);
			break;
		case MotionEvent.ACTION_MOVE:
			// Fires only when the finger crosses into another row, so the listener is not called
			// again for the same letter.
			if (index != selectedIndex) {
				select(index);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			selectedIndex = -1;
			invalidate();
			if (listener != null) {
				listener.onLeave();
			}
			break;
		}
		// Returning true keeps the MOVE and UP events coming after DOWN.
		return true;
	}

	private void select(int index) {
		selectedIndex = index;
		invalidate();
		if (listener != null) {
			listener.onLetterSelected(index, LETTERS[index]);
		}
	}
}
