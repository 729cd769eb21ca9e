/*
 * Gives the animations read and write access to the properties they change, so a value can be
 * saved before an animation and put back at its end. The getters fill a PointF or RectF that the
 * caller passes in.
 */
package com.e1c.mobile;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.animation.Animation;

/**
 * An engine view as the animations see it.
 */
public interface IView
{
    Animation getAnimation();

    void setAnimation(Animation animation);

    int getBackgroundColor();

    void setBackgroundColor(int color);

    int getBorderColor();

    void setBorderColor(int color);

    void getPosition(PointF position);

    void setPosition(float x, float y);

    void getBounds(RectF bounds);

    void setBounds(float left, float top, float right, float bottom);

    void getPivot(PointF pivot);
}
