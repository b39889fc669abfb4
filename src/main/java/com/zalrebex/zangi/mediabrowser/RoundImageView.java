package com.zalrebex.zangi.mediabrowser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image drawn inside a rounded rectangle that can be cut at the top and bottom: the zoom
 * animation shrinks the corners and the cuts to 0 as the chat thumbnail grows to full size.
 */
public class RoundImageView extends AppCompatImageView {

    private float cornerRadius;
    private float topInset;
    private float bottomInset;
    private final Path clipPath = new Path();
    private final RectF clipRect = new RectF();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidate();
    }

    /** Cuts this many pixels off the top of the image. */
    public void setTop(float inset) {
        topInset = inset;
        invalidate();
    }

    /** Cuts this many pixels off the bottom of the image. */
    public void setBottom(float inset) {
        bottomInset = inset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cornerRadius <= 0 && topInset <= 0 && bottomInset <= 0) {
            super.onDraw(canvas);
            return;
        }
        int save = canvas.save();
        clipRect.set(0, topInset, getWidth(), getHeight() - bottomInset);
        clipPath.reset();
        clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
