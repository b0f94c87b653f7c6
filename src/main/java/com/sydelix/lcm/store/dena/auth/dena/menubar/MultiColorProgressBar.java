/*
 * Draws a page-load bar split into equal-width colour bands, one for each entry of a colour array
 * looked up by name. setProgress stores the value, hides the view from 100 upward and redraws.
 */
package com.sydelix.lcm.store.dena.auth.dena.menubar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin page-load progress bar (0 to 100) whose filled part runs through the colours of the
 * array multi_color_progress_bar_colors.
 */
public class MultiColorProgressBar extends View {
    private final Paint mPaint = new Paint();
    private final int[] mColors;
    private int mProgress;

    public MultiColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColors = context.getResources().getIntArray(context.getResources().getIdentifier(
                "multi_color_progress_bar_colors", "array", context.getPackageName()));
    }

    public void setProgress(int progress) {
        mProgress = progress;
        // Any value of 100 or more hides the bar, and a lower value shows it again.
        setVisibility(progress >= 100 ? GONE : VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The width to fill; for example, a width of 300 at progress 40 gives 120 px.
        float filled = getWidth() * mProgress / 100f;
        float segment = getWidth() / (float) mColors.length;
        // With 3 colours on 300 px, each band is 100 px wide; for 120 px filled, band 0 is drawn
        // whole and band 1 from 100 to 120, and the loop stops before band 2 because 200 is not
        // below 120.
        for (int i = 0; i < mColors.length && i * segment < filled; i++) {
            mPaint.setColor(mColors[i]);
            canvas.drawRect(i * segment, 0, Math.min(filled, (i + 1) * segment), getHeight(), mPaint);
        }
    }
}
