/*
 * Draws its own picture instead of the default bar, since super.onDraw is never called. A grey
 * full circle comes first, then a coloured arc from the top for the progress share, then the
 * progress value centred as text.
 */
package com.mellevia.yaodian.yuanzhilindayaofang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A ring filled clockwise to progress / max, with the progress number in its middle.
 */
public class RoundProgressBarWidthNumber extends ProgressBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();

    public RoundProgressBarWidthNumber(Context context, AttributeSet attrs) {
        // The horizontal style makes the bar determinate, so setProgress takes effect.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // On a 300 by 300 view the stroke is 25 and the radius 125; the stroke is centred on the
        // ring, so its outer edge sits 12.5 pixels inside the view.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        // Angle -90 is twelve o'clock; progress 30 of max 100 sweeps 108 degrees clockwise.
        canvas.drawArc(ring, -90, 360f * getProgress() / getMax(), false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(radius / 2);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.DKGRAY);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the text's middle sits on cy.
        canvas.drawText(String.valueOf(getProgress()), cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
