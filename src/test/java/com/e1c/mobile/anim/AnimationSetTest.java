/*
 * Drives AnimationSet on a 100 by 50 UIView inside an App activity, moving Robolectric's clock by
 * hand and asking the set for one transformation at each step. Animations are added with a 300 ms
 * duration and a callback ID; each end appears in EngineLog as NativeOnAnimationEnd with the ID
 * and whether the animation finished. The tests cover alpha and its replacement, position, bounds
 * and colours, rotation and scale through the matrix, looping bitmap frames, and the set's flags
 * and cancel.
 */
package com.e1c.mobile.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.App;
import com.e1c.mobile.EngineLog;
import com.e1c.mobile.UIView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AnimationSetTest
{
    private UIView view;
    private final Transformation transformation = new Transformation();

    @Before
    public void showView()
    {
        App app = Robolectric.buildActivity(App.class).setup().get();
        view = new UIView(app);
        app.setContentView(view);
        // Layout fixes the bounds at 0,0,100,50, which the bounds animation starts from and the
        // pivot derives from.
        view.layout(0, 0, 100, 50);
    }

    private void add(Animation animation, long callbackId)
    {
        // Every animation gets a 300 ms duration and the given callback ID; the other arguments
        // stay the same in all tests.
        AnimationSet.addAnimation(view, animation, 300, 0, 0, false, 0, callbackId);
    }

    /** Draws a frame of the view's animation after the given time has passed. */
    private AnimationSet frameAfter(long millis)
    {
        // The shadow clock moves only when told to, so each frame is computed at an exact uptime.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        AnimationSet set = (AnimationSet) view.getAnimation();
        set.getTransformation(SystemClock.uptimeMillis(), transformation);
        return set;
    }

    /** An alpha animation runs, ends with its callback, and a newer one replaces it. */
    @Test
    public void alphaRunsEndsAndIsReplaced()
    {
        EngineLog engine = new EngineLog();
        add(AnimationSet.createAlphaAnimation(false, 1, 0, view), 41);
        // The first frame fixes the start time, so the frame 150 ms later is halfway: alpha from 1
        // to 0 gives 0.5.
        frameAfter(0);
        assertEquals(1, transformation.getAlpha(), 0.001);
        frameAfter(150);
        assertEquals(0.5, transformation.getAlpha(), 0.001);

        // Adding a second alpha ends the first early, logged with false; the new one, created with
        // true, starts from the current 0.5 rather than its given 0.
        add(AnimationSet.createAlphaAnimation(true, 0, 1, view), 42);
        assertTrue(engine.text().contains("NativeOnAnimationEnd 41 false"));
        frameAfter(0);
        assertEquals(0.5, transformation.getAlpha(), 0.001);
        // 301 ms is past the 300 ms duration, so alpha reaches 1, the end is logged with true, and
        // the finished animation leaves the set.
        AnimationSet set = frameAfter(301);
        assertEquals(1, transformation.getAlpha(), 0.001);
        assertTrue(engine.text().contains("NativeOnAnimationEnd 42 true"));
        assertTrue(set.hasNoAnimations());
    }

    @Test
    public void propertiesMoveAndKeepWhatIsSetMeanwhile()
    {
        view.setBackgroundColor(Color.BLACK);
        view.setBorderColor(Color.BLACK);
        add(AnimationSet.createPositionAnimation(false, 0, 100, 0, 50, view), 1);
        add(AnimationSet.createBoundsAnimation(false, 0, 0, 100, 50, 10, 20, 210, 120, view), 2);
        add(AnimationSet.createBackgroundColorAnimation(true, 0, Color.WHITE, view), 3);
        add(AnimationSet.createBorderColorAnimation(false, Color.BLACK, Color.RED, view), 4);
        frameAfter(0);
        // At 150 of 300 ms every property is halfway: position from (0,0) to (100,50) gives
        // (50,25), bounds from (0,0,100,50) to (10,20,210,120) give (5,10,155,85), black to white
        // gives grey 128, and black to red gives red 128.
        frameAfter(150);

        PointF position = new PointF();
        view.getPosition(position);
        assertEquals(new PointF(50, 25), position);
        RectF bounds = new RectF();
        view.getBounds(bounds);
        assertEquals(new RectF(5, 10, 155, 85), bounds);
        assertEquals(Color.rgb(128, 128, 128), view.getBackgroundColor());
        assertEquals(Color.rgb(128, 0, 0), view.getBorderColor());

        // Values set while animating win: each remove returns the removed animation's callback ID
        // (1 and 3), the set values stay, and removing again gives 0.
        AnimationSet.setPositionAnimated(view, 7, 8);
        AnimationSet.setBackgroundColorAnimated(view, Color.BLUE);
        assertEquals(1, AnimationSet.removePositionAnimation(view));
        assertEquals(3, AnimationSet.removeBackgroundColorAnimation(view));
        view.getPosition(position);
        assertEquals(new PointF(7, 8), position);
        assertEquals(Color.BLUE, view.getBackgroundColor());
        assertEquals(0, AnimationSet.removePositionAnimation(view));

        // 200 ms more makes 350 in all, past every remaining animation's 300 ms, so they all leave
        // the set.
        frameAfter(200);
        view.getBounds(bounds);
        assertEquals(new RectF(0, 0, 0, 0), bounds);
        assertTrue(((AnimationSet) view.getAnimation()).hasNoAnimations());
    }

    @Test
    public void rotationAndScaleGoThroughTheMatrix()
    {
        view.setRotation(30);
        add(AnimationSet.createRotateAnimation(false, 0, 90, view), 5);
        // Adding a rotate animation resets the view's own rotation to 0 while the matrix carries
        // the rotation; setRotationAnimated then leaves 45 once the animation ends.
        assertEquals(0, view.getRotation(), 0);
        add(AnimationSet.createScaleAnimation(false, 1, 2, 1, 3, view), 6);
        AnimationSet.setRotationAnimated(view, 45);
        frameAfter(0);
        frameAfter(300);

        Matrix expected = new Matrix();
        float x = view.getPivotX(), y = view.getPivotY();
        // Expected end matrix: scale 2 by 3 about the pivot, with the 90 degree rotation about the
        // same pivot applied first through preConcat.
        expected.setScale(2, 3, x, y);
        Matrix rotation = new Matrix();
        rotation.setRotate(90, x, y);
        expected.preConcat(rotation);
        float[] want = new float[9], got = new float[9];
        expected.getValues(want);
        transformation.getMatrix().getValues(got);
        // A tolerance of 0.01 absorbs float rounding in the matrix products.
        for (int i = 0; i < 9; i++)
            assertEquals(want[i], got[i], 0.01);
        assertEquals(45, view.getRotation(), 0);
    }

    @Test
    public void framesLoopUntilRemoved()
    {
        Bitmap first = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // Two frames lasting 100 and 50 ms form a cycle that repeats until removed.
        AnimationSet.setFrameAnimation(view, new Bitmap[]{first, second}, new int[]{100, 50});

        frameAfter(0);
        assertSame(first, view.frame);
        // 120 ms is past the first frame's 100 ms.
        frameAfter(120);
        assertSame(second, view.frame);
        // The cycle's last frame is drawn at its end, and the next cycle starts over.
        frameAfter(60);
        assertSame(second, view.frame);
        frameAfter(10);
        assertSame(first, view.frame);

        // Null arrays clear the frame animation and leave the set with no animations.
        AnimationSet.setFrameAnimation(view, null, null);
        assertNull(((AnimationSet) view.getAnimation()).frameAnimation);
        assertTrue(((AnimationSet) view.getAnimation()).getAnimations().isEmpty());
    }

    @Test
    public void flagsAndCancel()
    {
        EngineLog engine = new EngineLog();
        add(AnimationSet.createAlphaAnimation(false, 1, 0, view), 7);
        AnimationSet set = (AnimationSet) view.getAnimation();
        // The low seven bits hold flags by kind of animation: alpha alone gives 1, and adding
        // rotate sets 0x20 for 0x21; willChangeTransformationMatrix turns on with the rotate
        // animation and off when it is removed.
        assertEquals(1, set.animFlags & 0x7f);
        assertTrue(set.getFillAfter());
        assertFalse(set.willChangeTransformationMatrix());
        add(AnimationSet.createRotateAnimation(false, 0, 90, view), 8);
        assertEquals(0x21, set.animFlags & 0x7f);
        assertTrue(set.willChangeTransformationMatrix());
        assertEquals(8, AnimationSet.removeRotateAnimation(view));
        assertFalse(set.willChangeTransformationMatrix());

        // Cancel ends the remaining alpha with false, clears fill-after and detaches the set from
        // the view.
        set.cancel();
        assertTrue(engine.text().contains("NativeOnAnimationEnd 7 false"));
        assertTrue(set.hasNoAnimations());
        assertFalse(set.getFillAfter());
        assertNull(view.getAnimation());
    }
}
