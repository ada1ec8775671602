/*
 * Dims the whole view except a box centred on an anchor view, and draws one hint image above the
 * box and another below it. setImageResource supplies the box image and its size, highlight()
 * places the box in this view's coordinates and shows the view, and onLayout records the view's
 * own bounds. onDraw paints four translucent bands around the box, then the box image, then both
 * hints shrunk to fit the view width. The box image must be set through setImageResource before
 * the view is first drawn.
 */
package com.dorvonor.mmeeting.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dorvonor.mmeeting.R;

public class ConferenceControlHighlighterView extends ImageView {

	/**
	 * The ImageView's own drawable, drawn by onDraw at the box position rather than by ImageView;
	 * null until setImageResource loads one.
	 */
	private Drawable highlighterBox;
	private Drawable upperDrawable;
	private Drawable lowerDrawable;
	private int highlighterBoxWidth, highlighterBoxHeight;
	private int upperWidth, upperHeight;
	private int lowerWidth, lowerHeight;

	/**
	 * Box position in this view's canvas coordinates: highlight sets left and top, and
	 * calculateRect derives right and bottom from the box size.
	 */
	private final RectF highlighterBoxRect = new RectF();
	private final RectF fullViewRect = new RectF();
	private final Paint backgroundPaint = new Paint();
	
	
	public ConferenceControlHighlighterView(Context context) {
		super(context);
		init();
	}
	
	public ConferenceControlHighlighterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Besides loading the image, takes its intrinsic size, sets the dim colour (translucent black)
	 * and recomputes the box's right and bottom from the current left and top.
	 */
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		highlighterBox = getDrawable();
		if (highlighterBox != null) {
			highlighterBoxWidth = highlighterBox.getIntrinsicWidth();
			highlighterBoxHeight = highlighterBox.getIntrinsicHeight();
			backgroundPaint.setColor(0xCC000000); // ARGB
			calculateRect();
		}
	}

	/**
	 * Loads both hint images once, with bounds at the origin, so onDraw places and sizes them only
	 * through canvas translate and scale.
	 */
	private void init() {

		Resources res = getResources();
		upperDrawable = res.getDrawable(R.drawable.conference_control_upper_hint);
		upperWidth = upperDrawable.getIntrinsicWidth();
		upperHeight = upperDrawable.getIntrinsicHeight();
		upperDrawable.setBounds(0, 0, upperWidth, upperHeight);

		lowerDrawable = res.getDrawable(R.drawable.conference_control_lower_hint);
		lowerWidth = lowerDrawable.getIntrinsicWidth();
		lowerHeight = lowerDrawable.getIntrinsicHeight();
		lowerDrawable.setBounds(0, 0, lowerWidth, lowerHeight);
	}
	
	/**
	 * Example: this view at screen (0, 100), anchor at (40, 300) sized 80x40, box 120x60: the
	 * anchor becomes (40, 200), its centre (80, 220), and the box runs from (20, 190) to (140,
	 * 250).
	 */
	public void highlight(View anchorView) {
		final int[] location = new int[2];
		
		// Gets the location (ie x-y coords) of the passed anchor view, taken relative to this
		// view, whose canvas the box is drawn on
		final int[] origin = new int[2];
		getLocationOnScreen(origin);
		anchorView.getLocationOnScreen(location);
		final float anchorViewX = location[0] - origin[0];
		final float anchorViewY = location[1] - origin[1];
		final int anchorViewWidth = anchorView.getWidth();
		final int anchorViewHeight = anchorView.getHeight();

		// Find the center of the anchor view (mid X-ccord and Mid Y-coord)
		final float xCenter = anchorViewX + (anchorViewWidth / 2.0f);
		final float yCenter = anchorViewY + (anchorViewHeight / 2.0f);
		
		// Set the position of the highlighter
		highlighterBoxRect.left = xCenter - (highlighterBoxWidth / 2.0f);
		highlighterBoxRect.top = yCenter - (highlighterBoxHeight / 2.0f);

		calculateRect();
		
		setVisibility(View.VISIBLE);
		invalidate();
	}
	
	private void calculateRect() {
		highlighterBoxRect.right = highlighterBoxRect.left + highlighterBoxWidth;
		highlighterBoxRect.bottom = highlighterBoxRect.top + highlighterBoxHeight;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// The view's own bounds, in the coordinates of its canvas.
		fullViewRect.left = 0;
		fullViewRect.top = 0;
		fullViewRect.right = right - left;
		fullViewRect.bottom = bottom - top;
	}
	
	/**
	 * ImageView's own drawing is not called; each band is clamped to the view, so a box partly
	 * outside it, e.g. top at -10, gives an empty top band instead of an inverted one.
	 */
	protected void onDraw(Canvas canvas) {
		float topRect = Math.max(fullViewRect.top, highlighterBoxRect.top);
		float leftRect = Math.max(fullViewRect.left, highlighterBoxRect.left);
		float bottomRect = Math.min(fullViewRect.bottom, highlighterBoxRect.bottom);
		float rightRect = Math.min(fullViewRect.right, highlighterBoxRect.right);
		
		// top
		canvas.drawRect(fullViewRect.left, fullViewRect.top, fullViewRect.right, topRect, backgroundPaint);
		// bottom
		canvas.drawRect(fullViewRect.left, bottomRect, fullViewRect.right, fullViewRect.bottom, backgroundPaint);
		// left
		canvas.drawRect(fullViewRect.left, topRect, leftRect, bottomRect, backgroundPaint);
		// right
		canvas.drawRect(rightRect, topRect, fullViewRect.right, bottomRect, backgroundPaint);
		
		canvas.save();
		canvas.translate(highlighterBoxRect.left, highlighterBoxRect.top);
		highlighterBox.draw(canvas);
		canvas.restore();
		
		// Draw the hint text.
		float width = getMeasuredWidth();
		// Hints shrink to the view width but never grow: width 480 with a 600-wide hint gives 0.8,
		// width 720 gives 1.
		float upperHintScaleFactor = width / upperWidth;
		if (upperHintScaleFactor > 1.0f) {
			upperHintScaleFactor = 1.0f;
		}
		float lowerHintScaleFactor = width / lowerWidth;
		if (lowerHintScaleFactor > 1.0f) {
			lowerHintScaleFactor = 1.0f;
		}
		canvas.save();
		// The lower hint is centred horizontally with its top on the box's bottom edge; for the
		// upper hint its scaled height is subtracted so its bottom touches the box's top.
		canvas.translate((width - (lowerWidth * lowerHintScaleFactor)) / 2, highlighterBoxRect.bottom);
		canvas.scale(lowerHintScaleFactor, lowerHintScaleFactor);
		lowerDrawable.draw(canvas);
		canvas.restore();
		canvas.save();
		canvas.translate((width - (upperWidth * upperHintScaleFactor)) / 2.0f, highlighterBoxRect.top
				- (upperHeight * upperHintScaleFactor));
		canvas.scale(upperHintScaleFactor, upperHintScaleFactor);
		upperDrawable.draw(canvas);
		canvas.restore();
		
	}
	
}
