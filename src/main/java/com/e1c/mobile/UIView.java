/*
 * Keeps the engine's background and border colors in fields, so the animations can read back what
 * they set. It draws the border and the current frame bitmap itself in onDraw. Position goes
 * through setX and setY, and bounds go through layout with rounded edges.
 */
package com.e1c.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

/**
 * The engine's view: a background, a one-pixel border and the current frame of a frame
 * animation, placed at the position and bounds that the engine gives.
 */
public class UIView extends View implements IView
{
    public int backgroundColor;

    public int borderColor;

    public Bitmap frame;

    public final Paint paint = new Paint();

    public UIView(Context context)
    {
        super(context);
    }

    public static native void NativeOnAnimationEnd(long callbackId, boolean finished);

    @Override
    public int getBackgroundColor()
    {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(int color)
    {
        backgroundColor = color;
        // The field is what getBackgroundColor returns; the platform call does the painting.
        super.setBackgroundColor(color);
    }

    @Override
    public int getBorderColor()
    {
        return borderColor;
    }

    @Override
    public void setBorderColor(int color)
    {
        borderColor = color;
        // Only a field changes here, so invalidate is what makes onDraw run again with the new
        // border color.
        invalidate();
    }

    @Override
    public void getPosition(PointF position)
    {
        position.set(getX(), getY());
    }

    @Override
    public void setPosition(float x, float y)
    {
        setX(x);
        setY(y);
    }

    @Override
    public void getBounds(RectF bounds)
    {
        bounds.set(getLeft(), getTop(), getRight(), getBottom());
    }

    @Override
    public void setBounds(float left, float top, float right, float bottom)
    {
        // layout takes whole pixels, so each edge is rounded: 10.5 becomes 11 and 10.4 becomes 10.
        layout(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    }

    @Override
    public void getPivot(PointF pivot)
    {
        pivot.set(getPivotX(), getPivotY());
    }

    public void setFrame(Bitmap frame)
    {
        this.frame = frame;
        // FrameAnimation skips this call when the frame is unchanged, so a redraw happens only
        // when a new bitmap arrives.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The frame is drawn first so the border lies over it; the bitmap keeps its own size and
        // starts at the top-left corner.
        if (frame != null)
            canvas.drawBitmap(frame, 0, 0, null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        // The right and bottom edges sit at width - 1 and height - 1 so the border stays inside
        // the view: a 100 by 50 view gets a rectangle from 0,0 to 99,49.
        canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
    }
}
