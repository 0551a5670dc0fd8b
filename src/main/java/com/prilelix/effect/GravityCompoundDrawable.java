/*
 * Wraps another drawable, reports its size unchanged and shifts it vertically when drawing.
 */
package com.prilelix.effect;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

// Draws the inner drawable at the top line of a multi-line TextView (as its left compound drawable).
public class GravityCompoundDrawable extends Drawable {
    private final Drawable _drawable;

    public GravityCompoundDrawable(Drawable drawable) {
        _drawable = drawable;
    }

    @Override
    public int getIntrinsicWidth() {
        return _drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return _drawable.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        // Translating by half the drawable height minus half the canvas height moves the drawable
        // from the vertical centre to the top edge; with a 60-pixel canvas and a 20-pixel drawable
        // the shift is -30 + 10 = -20, upward.
        int halfCanvas = canvas.getHeight() / 2;
        int halfDrawable = _drawable.getIntrinsicHeight() / 2;
        // Saving and restoring keeps the translation from affecting later drawing on the same
        // canvas.
        canvas.save();
        canvas.translate(0, -halfCanvas + halfDrawable);
        _drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
