/*
 * Dims the whole view except a box centred on an anchor view, then draws a hint image to the left
 * of the box and a thumb image over its lower part. setImageResource supplies the box image and
 * size, highlight() places the box on whole pixels and shows the view, and onLayout records the
 * view's bounds. onDraw paints four translucent bands around the box, then the box image, then
 * both images shrunk by one factor taken from the space left of the box. The box image must be set
 * through setImageResource before the view is first drawn.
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

public class ConferenceListHighlighterView extends ImageView {

    private Drawable highlighterBox;
    private Drawable thumbDrawable;
    private Drawable hintText;
    /**
     * Recomputed on every onDraw from the box's left edge and shared by the hint text and the
     * thumb; its initial 1 is never used for drawing.
     */
    private float scaleFactor = 1.0f;
    private int highlighterBoxWidth, highlighterBoxHeight;
    private int thumbWidth, thumbHeight;
    private int hintTextWidth, hintTextHeight;

    private final RectF highlighterBoxRect = new RectF();
    private final RectF fullViewRect = new RectF();
    private final Paint backgroundPaint = new Paint();


    public ConferenceListHighlighterView(Context context) {
        super(context);
        init();
    }

    public ConferenceListHighlighterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Takes the image's intrinsic size, sets the dim colour (translucent black) and recomputes
     * right and bottom from the current left and top.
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
     * Loads the thumb and hint images once with bounds at the origin; onDraw positions and scales
     * them through the canvas.
     */
    private void init() {

        Resources res = getResources();
        thumbDrawable = res.getDrawable(R.drawable.thumb);
        thumbWidth = thumbDrawable.getIntrinsicWidth();
        thumbHeight = thumbDrawable.getIntrinsicHeight();
        thumbDrawable.setBounds(0, 0, thumbWidth, thumbHeight);

        hintText = res.getDrawable(R.drawable.click_to_managing_conference);
        hintTextWidth = hintText.getIntrinsicWidth();
        hintTextHeight = hintText.getIntrinsicHeight();
        hintText.setBounds(0, 0, hintTextWidth, hintTextHeight);
    }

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
        highlighterBoxRect.left = (float) Math.floor(xCenter - (highlighterBoxWidth / 2.0f));
        highlighterBoxRect.top = (float) Math.floor(yCenter - (highlighterBoxHeight / 2.0f));

        calculateRect();

        setVisibility(View.VISIBLE);
        invalidate();
    }

    private void calculateRect() {
        highlighterBoxRect.right = highlighterBoxRect.left
                + highlighterBoxWidth;
        highlighterBoxRect.bottom = highlighterBoxRect.top
                + highlighterBoxHeight;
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
     * ImageView's own drawing is not called; bands are clamped to the view so a box partly outside
     * it leaves that band empty instead of inverted.
     */
    protected void onDraw(Canvas canvas) {
        float topRect = Math.max(fullViewRect.top, highlighterBoxRect.top);
        float leftRect = Math.max(fullViewRect.left, highlighterBoxRect.left);
        float bottomRect = Math.min(fullViewRect.bottom,
                highlighterBoxRect.bottom);
        float rightRect = Math.min(fullViewRect.right, highlighterBoxRect.right);

        // top
        canvas.drawRect(fullViewRect.left, fullViewRect.top,
                fullViewRect.right, topRect, backgroundPaint);
        // bottom
        canvas.drawRect(fullViewRect.left, bottomRect, fullViewRect.right,
                fullViewRect.bottom, backgroundPaint);
        // left
        canvas.drawRect(fullViewRect.left, topRect, leftRect, bottomRect,
                backgroundPaint);
        // right
        canvas.drawRect(rightRect, topRect, fullViewRect.right, bottomRect,
                backgroundPaint);

        canvas.save();
        canvas.translate(highlighterBoxRect.left, highlighterBoxRect.top);
        highlighterBox.draw(canvas);
        canvas.restore();

        // Draw the hint text.
        scaleFactor = (highlighterBoxRect.left / hintTextWidth);
        if (scaleFactor > 1.0f) {
            scaleFactor = 1.0f;
        }
        canvas.save();
        // The scaled hint's right edge touches the box's left edge and it is centred vertically:
        // top 190, box height 60, hint height 40 at 0.5 gives y = 190 + (60 - 20) / 2 = 210.
        canvas.translate(highlighterBoxRect.left - hintTextWidth * scaleFactor,
                highlighterBoxRect.top + (highlighterBoxHeight - hintTextHeight * scaleFactor) / 2);
        canvas.scale(scaleFactor, scaleFactor);
        hintText.draw(canvas);
        canvas.restore();

        canvas.save();
        // Half and quarter of the box size use integer division; the scaled thumb's right edge
        // sits at the box's centre and its top a quarter box height above the bottom, e.g. left
        // 20, width 120, thumb 40 wide at 1, bottom 250, height 60 gives (40, 235).
        canvas.translate(highlighterBoxRect.left + highlighterBoxWidth / 2 - thumbWidth * scaleFactor,
                (highlighterBoxRect.bottom - highlighterBoxHeight / 4));
        canvas.scale(scaleFactor, scaleFactor);
        thumbDrawable.draw(canvas);
        canvas.restore();
    }
}
