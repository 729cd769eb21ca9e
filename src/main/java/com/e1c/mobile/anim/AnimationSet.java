/*
 * Keeps every animated property of one view in a single AnimationSet subclass attached to that
 * view, with at most one child per animation class (alpha, background color, border color, bounds,
 * position, rotation, scale, frames). The static create methods build a child, and can start it
 * from the value a running child of the same kind has reached. The static addAnimation sets the
 * child's timing and interpolator and passes it to the instance addAnimation, which replaces any
 * same-class child, saves and neutralizes the view's own alpha, rotation or scale, updates the
 * bitmask and attaches the set to the view. While a kind is animating, the static set methods
 * store new values in the set instead of the view, and the remove methods drop the child and write
 * the stored value back. The animFlags bitmask records which child kinds are present and also
 * caches the set's matrix, bounds and looping answers.
 */
package com.e1c.mobile.anim;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.e1c.mobile.AlphaAnimation;
import com.e1c.mobile.BackgroundColorAnimation;
import com.e1c.mobile.BorderColorAnimation;
import com.e1c.mobile.BoundsAnimation;
import com.e1c.mobile.FrameAnimation;
import com.e1c.mobile.IAnimation;
import com.e1c.mobile.IView;
import com.e1c.mobile.PositionAnimation;
import com.e1c.mobile.RotationAnimation;
import com.e1c.mobile.ScaleAnimator;
import com.e1c.mobile.UIView;
import com.e1c.mobile.Utils;

import java.util.List;

import interpolator.DefaultInterpolator;

/**
 * Layout of animFlags: bits 1, 2, 4, 8, 0x10, 0x20 and 0x40 are checked with the alpha, background
 * color, border color, bounds, position, rotation and scale children. 0x400, 0x1000 and 0x800
 * cache whether any child changes the matrix, changes bounds or loops, and 0x80, 0x200 and 0x100
 * mark the matching cache as stale. Children added through the static addAnimation get this set as
 * their listener, so their ends come back to onAnimationEnd.
 */
public class AnimationSet extends android.view.animation.AnimationSet implements Animation.AnimationListener {

	/*==========================================================================================
	 * CONSTANTS
	 *========================================================================================*/
	public static final LinearInterpolator linearInterpolator = new LinearInterpolator();
	/**
	 * The interpolators are static, so one instance serves every child of every set instead of a
	 * new one per animation.
	 */
	public static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
	public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
	public static final AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
	public static final DefaultInterpolator defaultInterpolator = new DefaultInterpolator();

	/* Reused objects for reading the view's current bounds and position */
	public static final RectF tempBounds = new RectF();
	/**
	 * tempBounds and tempPosition are static, so one pair serves every set; the create methods
	 * copy their fields into locals right after filling them, and any new use must do the same.
	 */
	public static final PointF tempPosition = new PointF();

	/* Bitmask of child animation types and cached capability flags */
	public int animFlags;

	/* Frame animation object */
	public FrameAnimation frameAnimation;

	/* Saved alpha value (for AlphaAnimation) */
	public float savedAlpha;

	/* Saved rotation value (for RotationAnimation) */
	public float savedRotation;

	/* Saved background color (for BackgroundColorAnimation) */
	public int savedBackgroundColor;

	/* Saved border color (for BorderColorAnimation) */
	public int savedBorderColor;

	/* Saved position (for PositionAnimation) */
	public float positionX;
	/**
	 * Target position stored by setPositionAnimated while a position child runs;
	 * removePositionAnimation writes it back to the view.
	 */
	public float positionY;

	/* Saved bounds (for BoundsAnimation) */
	public float boundsLeft;
	public float boundsTop;
	public float boundsRight;
	/**
	 * Target edges stored by setBoundsAnimated while a bounds child runs; removeBoundsAnimation
	 * writes them back.
	 */
	public float boundsBottom;

	/* Saved scale factors (for ScaleAnimation) */
	public float savedScaleX;
	/**
	 * Scale restored by removeScaleAnimation; it is filled by addAnimation when the view's scale
	 * is not 1 as a scale child is added, and by setScaleAnimated while one runs.
	 */
	public float savedScaleY;

	/* Animated UI View */
	public final IView view;


	/*==========================================================================================
	 * Initialize
	 *========================================================================================*/
	/*------------------------------------------------------------------------------------------
	 * Instantiate animation set
	 *----------------------------------------------------------------------------------------*/
	public AnimationSet(IView view) {
		// Passing false tells the platform set not to share one interpolator, so each child keeps
		// the interpolator the static addAnimation gave it.
		super(false);
		// The constructor does not attach the set; the instance addAnimation or setFrameAnimation
		// does that.
		this.view = view;
	}


	/*==========================================================================================
	 * ANIMATED PROPERTIES
	 *========================================================================================*/
	/*------------------------------------------------------------------------------------------
	 * Set view opacity value
	 *----------------------------------------------------------------------------------------*/
	public static void setAlphaAnimated(final View view, final float alpha)
	{
		// Precondition: the view's animation is null or this set class; any other Animation makes
		// the cast throw ClassCastException.
		AnimationSet animationSet = (AnimationSet)view.getAnimation();
		// With no alpha child (bit 1 clear) the value goes straight to the view. Otherwise the
		// view's alpha was reset to 1 when the child was added, so the value is only kept in
		// savedAlpha for removeAlphaAnimation to apply.
		if (animationSet == null || (animationSet.animFlags & 1) == 0)
		{
			// Only on API levels 24 and 25 and only for a translucent value: a parent with no
			// layer is switched to a hardware layer if one of its children extends past the left
			// or right screen edge.
			if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT <= 25 && alpha < 1)
			{
				// The parent must be a ViewGroup or null; any other parent type makes this cast
				// throw.
				ViewGroup parent = (ViewGroup)view.getParent();
				if (parent != null && parent.getLayerType() == View.LAYER_TYPE_NONE)
				{
					int count = parent.getChildCount();
					int[] location = new int[2];
					int screenWidth = Utils.getScreenSize().x;
					for (int i = count - 1; i >= 0; i--)
					{
						View child = parent.getChildAt(i);
						child.getLocationOnScreen(location);
						// Children are checked from last to first, and the loop stops after the
						// first switch. Example with a screen width of 1080: a child at x 880 and
						// width 200 ends at 1080, which is not below 1080, so it counts as off
						// screen; a child at x 0 and width 1000 is skipped.
						if (location[0] >= 0 && location[0] + child.getWidth() < screenWidth)
							continue;
						parent.setLayerType(View.LAYER_TYPE_HARDWARE, null);
						break;
					}
				}
			}
			view.setAlpha(alpha);
		}
		else
			animationSet.savedAlpha = alpha;
	}

	/*------------------------------------------------------------------------------------------
	 * Set or remove frame animation
	 *----------------------------------------------------------------------------------------*/
	public static void setFrameAnimation(final UIView view, final Bitmap[] frames, final int[] durations)
	{
		Animation animation = view.getAnimation();
		// Frames need a running set even when no other child exists. A missing or foreign
		// animation is replaced by a new set that is attached and started here, and an ended set
		// is restarted so the new frame child is driven.
		if (!(animation instanceof AnimationSet))
		{
			animation = new AnimationSet(view);
			view.setAnimation(animation);
			animation.start();
		}
		else if (animation.hasEnded())
			animation.start();
		AnimationSet animationSet = (AnimationSet)animation;
		// A non-null frames array adds a looping frame child; null only removes the current frame
		// child, and does nothing when there is none.
		if (frames != null)
		{
			FrameAnimation frameAnimation = new FrameAnimation();
			frameAnimation.view = view;
			frameAnimation.frames = frames;
			frameAnimation.durations = durations;
			frameAnimation.setFillAfter(false);
			frameAnimation.setStartOffset(0);
			// The frame child repeats forever from the start, with linear timing and no delay; it
			// stops only by removal or cancel.
			frameAnimation.setRepeatCount(Animation.INFINITE);
			frameAnimation.setRepeatMode(Animation.RESTART);
			frameAnimation.setInterpolator(linearInterpolator);
			// durations becomes cumulative end times in place, so the caller's array is changed
			// and must not be null when frames is given. Example: {100, 200, 50} becomes {100,
			// 300, 350} and the child's duration is 350; an empty array gives a duration of 0.
			int duration = 0;
			for (int i = 0; i < durations.length; i++)
			{
				duration += durations[i];
				durations[i] = duration;
			}
			frameAnimation.setDuration(duration);
			frameAnimation.start();
			animationSet.frameAnimation = frameAnimation;
			// The instance addAnimation replaces an earlier frame child of the same class when its
			// type bits are already set.
			animationSet.addAnimation(frameAnimation);
		}
		else if (animationSet.frameAnimation != null)
		{
			// removeAnimation clears the listener and type bits; end() is not called on the
			// removed frame child.
			animationSet.removeAnimation(animationSet.frameAnimation);
			animationSet.frameAnimation = null;
		}
	}

	/*------------------------------------------------------------------------------------------
	 * Set view rotation angle
	 *----------------------------------------------------------------------------------------*/
	public static void setRotationAnimated(final View view, final float rotation)
	{
		AnimationSet animationSet = (AnimationSet)view.getAnimation();
		// Same rule as for alpha, using bit 0x20: with no rotation child the angle applies at
		// once, otherwise it is kept in savedRotation for removeRotateAnimation.
		if (animationSet == null || (animationSet.animFlags & 0x20) == 0)
			view.setRotation(rotation);
		else
			animationSet.savedRotation = rotation;
	}

	/*------------------------------------------------------------------------------------------
	 * Create alpha animation
	 *----------------------------------------------------------------------------------------*/
	public static Animation createAlphaAnimation(final boolean convertFromCurrent, float fromAlpha, final float toAlpha, final View view)
	{
		// A running alpha child is matched by bit 1 and by exact class, and its currentAlpha is
		// the start point. The view's own alpha would read 1 here, because addAnimation reset it
		// when that child was added.
		if (convertFromCurrent)
		{
			AnimationSet animationSet = (AnimationSet)view.getAnimation();
			AlphaAnimation appliedAnim;
			if (animationSet != null && (appliedAnim = (AlphaAnimation)animationSet.findAnimation(1, AlphaAnimation.class)) != null)
				fromAlpha = appliedAnim.currentAlpha;
			else
				fromAlpha = view.getAlpha();
		}
		AlphaAnimation alphaAnimation = new AlphaAnimation();
		alphaAnimation.startAlpha = fromAlpha;
		alphaAnimation.endAlpha = toAlpha;
		alphaAnimation.currentAlpha = fromAlpha;
		// Fill-before is turned off; the child does nothing until the caller passes it to
		// addAnimation.
		alphaAnimation.setFillBefore(false);
		return alphaAnimation;
	}

	/*------------------------------------------------------------------------------------------
	 * Remove alpha animation and restore the saved alpha
	 *----------------------------------------------------------------------------------------*/
	public static long removeAlphaAnimation(final IView view)
	{
		// Removes the alpha child without calling its end(), writes savedAlpha back to the view
		// and returns the child's callback id; 0 means there was no set or no alpha child.
		AnimationSet animationSet = (AnimationSet)view.getAnimation();
		if (animationSet != null)
		{
			AlphaAnimation appliedAnim = (AlphaAnimation)animationSet.findAnimation(1, AlphaAnimation.class);
			if (appliedAnim != null)
			{
				animationSet.removeAnimation(appliedAnim);
				((View)animationSet.view).setAlpha(animationSet.savedAlpha);
				return appliedAnim.callbackId;
			}
		}
		return 0;
	}


	/*==========================================================================================
	 * BACKGROUND COLOR ANIMATION
	 *========================================================================================*/
	/*------------------------------------------------------------------------------------------
	 * Set view background color
	 *----------------------------------------------------------------------------------------*/
	public static void setBackgroundColorAnimated(final View view, final int color)
	{
		AnimationSet animationSet = (AnimationSet)view.getAnimation();
		// Bit 2 marks a background color child. While one runs with no start delay, the view is
		// first painted with that child's startColor; with a delay the view is left as it is. In
		// both cases the new color goes to savedBackgroundColor for
		// removeBackgroundColorAnimation.
		if (animationSet == null || (animationSet.animFlags & 2) == 0)
			view.setBackgroundColor(color);
		else
		{
			BackgroundColorAnimation appliedAnim = (BackgroundColorAnimation)animationSet.findAnimation(2, BackgroundColorAnimation.class);
			if (appliedAnim.getStartOffset() == 0)
				((IView)view).setBackgroundColor(appliedAnim.startColor);
			animationSet.savedBackgroundColor = color;
		}
	}

	/*------------------------------------------------------------------------------------------
	 * Create background color animation
	 *----------------------------------------------------------------------------------------*/
	public static Animation createBackgroundColorAnimation(final boolean convertFromCurrent, int fromColor, final int toColor, final IView view)
	{
		// Alpha, position, bounds, rotation and scale resume from the running child's current
		// value, but here the start is the running child's startColor; with no such child it is
		// the view's background color.
		if (convertFromCurrent)
		{
			AnimationSet animationSet = (AnimationSet)view.getAnimation();
			BackgroundColorAnimation appliedAnim;
			if (animationSet != null && (appliedAnim = (BackgroundColorAnimation)animationSet.findAnimation(2, BackgroundColorAnimation.class)) != null)
				fromColor = appliedAnim.startColor;
			else
				fromColor = view.getBackgroundColor();
		}
		return new BackgroundColorAnimation(fromColor, toColor, view);
	}

	/*------------------------------------------------------------------------------------------
	 * Remove background color animation and restore the saved color
	 *----------------------------------------------------------------------------------------*/
	public static long removeBackgroundColorAnimation(final IView view)
	{
		// Same contract as removeAlphaAnimation: no end() call, savedBackgroundColor applied,
		// callback id returned, 0 when nothing was removed.
		AnimationSet animationSet = (AnimationSet)view.getAnimation();
		if (animationSet != null)
		{
			BackgroundColorAnimation appliedAnim = (BackgroundColorAnimation)animationSet.findAnimation(2, BackgroundColorAnimation.class);
			if (appliedAnim != null)
			{
				animationSet.removeAnimation(appliedAnim);
				animationSet.view.setBackgroundColor(animationSet.savedBackgroundColor);
				return appliedAnim.callbackId;
			}
		}
		return 0;
	}


	/*==========================================================================================
	 * BORDER COLOR ANIMATION
	 *========================================================================================*/
	/*------------------------------------------------------------------------------------------
	 * Set view border color
	 *----------------------------------------------------------------------------------------*/
	public static void setBorderColorAnimated(final View view, final int color)
	{
		AnimationSet animationSet = (AnimationSet)view.getAnimation();
		// Border color follows the background color rules with bit 4: applied at once when idle;
		// otherwise the view is repainted with the running child's startColor when it has no
		// delay, and the target is kept in savedBorderColor.
		if (animationSet == null || (animationSet.animFlags & 4) == 0)
			((IView)view).setBorderColor(color);
		else
		{
			BorderColorAnimation appliedAnim = (BorderColorAnimation)animationSet.findAnimation(4, BorderColorAnimation.class);
			if (appliedAnim.getStartOffset() == 0)
				((IView)view).setBorderColor(appliedAnim.startColor);
			animationSet.savedBorderColor = color;
		}
	}

	/*------------------------------------------------------------------------------------------
	 * Create border color animation
	 *----------------------------------------------------------------------------------------*/
	public static Animation createBorderColorAnimation(final boolean convertFromCurrent, int fromColor, final int toColor, final IView view)
	{
		if (convertFromCurrent)
		{
			AnimationSet animationSet = (AnimationSet)view.getAnimation();
			BorderColorAnimation appliedAnim;
			if (animationSet != null && (appliedAnim = (BorderColorAnimation)animationSet.findAnimation(4, BorderColorAnimation.class)) != null)
				fromColor = appliedAnim.startColor;
			else
				fromColor = view.getBorderColor();
		}
		return new BorderColorAnimation(fromColor, toColor, view);
	}

	/*------------------------------------------------------------------------------------------
	 * Remove border color animation and restore the saved color
	 *----------------------------------------------------------------------------------------*/
	public static long removeBorderColorAnimation(final IView view)
	{
		// Returns 0 when there is no set or no border child; otherwise removes the child without
		// end(), restores savedBorderColor and returns its callback id.
		AnimationSet animationSet = (AnimationSet)view.getAnimation();
		if (animationSet != null)
		{
			BorderColorAnimation animation = (BorderColorAnimation)animationSet.findAnimation(4, BorderColorAnimation.class);
			if (animation != null)
			{
				animationSet.removeAnimation(animation);
				animationSet.view.setBorderColor(animationSet.savedBorderColor);
				return animation.callbackId;
			}
		}
		return 0;
	}

	/*------------------------------------------------------------------------------------------
	 * Set View position
	 *----------------------------------------------------------------------------------------*/
	public static void setPositionAnimated(final View view, final float x, final float y)
	{
		AnimationSet animationSet = (AnimationSet)view.getAnimation();
		// Bit 0x10 marks a position child. While one runs with no start delay, the view is set to
		// that child's currentX and currentY, and the requested point is kept for
		// removePositionAnimation.
		if (animationSet == null || (animationSet.animFlags & 0x10) == 0)
			((IView)view).setPosition(x, y);
		else
		{
			PositionAnimation appliedAnim = (PositionAnimation)animationSet.findAnimation(0x10, PositionAnimation.class);
			if (appliedAnim.getStartOffset() == 0)
				((IView)view).setPosition(appliedAnim.currentX, appliedAnim.currentY);
			animationSet.positionX = x;
			animationSet.positionY = y;
		}
	}

	/*------------------------------------------------------------------------------------------
	 * Create position animation
	 *----------------------------------------------------------------------------------------*/
	public static Animation createPositionAnimation(final boolean convertFromCurrent, float fromX, final float toX, float fromY, final float toY, final IView view)
	{
		// The start point is the running position child's current point; otherwise the view's
		// position is read into the shared tempPosition and copied into locals at once.
		if (convertFromCurrent)
		{
			AnimationSet animationSet = (AnimationSet)view.getAnimation();
			PositionAnimation appliedAnim;
			if (animationSet != null && (appliedAnim = (PositionAnimation)animationSet.findAnimation(0x10, PositionAnimation.class)) != null)
			{
				fromX = appliedAnim.currentX;
				fromY = appliedAnim.currentY;
			}
			else
			{
				view.getPosition(tempPosition);
				fromX = tempPosition.x;
				fromY = tempPosition.y;
			}
		}
		// The current fields begin equal to the start fields, so a create call made before the
		// first frame resumes from the start point.
		PositionAnimation animation = new PositionAnimation();
		animation.startX = fromX;
		animation.endX = toX;
		animation.currentX = fromX;
		animation.startY = fromY;
		animation.endY = toY;
		animation.currentY = fromY;
		animation.view = view;
		animation.setFillBefore(false);
		return animation;
	}

	/*------------------------------------------------------------------------------------------
	 * Remove position animation and restore the saved position
	 *----------------------------------------------------------------------------------------*/
	public static long removePositionAnimation(final IView view)
	{
		// Returns 0 when there is no set or no position child; otherwise removes the child without
		// end(), moves the view to positionX and positionY and returns its callback id.
		AnimationSet animationSet = (AnimationSet)view.getAnimation();
		if (animationSet != null)
		{
			PositionAnimation animation = (PositionAnimation)animationSet.findAnimation(0x10, PositionAnimation.class);
			if (animation != null)
			{
				animationSet.removeAnimation(animation);
				animationSet.view.setPosition(animationSet.positionX, animationSet.positionY);
				return animation.callbackId;
			}
		}
		return 0;
	}

	/*------------------------------------------------------------------------------------------
	 * Set View bounds
	 *----------------------------------------------------------------------------------------*/
	public static void setBoundsAnimated(final View view, final float left, final float top, final float right, final float bottom)
	{
		AnimationSet animationSet = (AnimationSet)view.getAnimation();
		// Bit 8 marks a bounds child, handled like position: the running child's current edges are
		// applied when it has no delay, and the four requested edges are kept for
		// removeBoundsAnimation.
		if (animationSet == null || (animationSet.animFlags & 8) == 0)
			((IView)view).setBounds(left, top, right, bottom);
		else
		{
			BoundsAnimation animation = (BoundsAnimation)animationSet.findAnimation(8, BoundsAnimation.class);
			if (animation.getStartOffset() == 0)
				((IView)view).setBounds(animation.currentLeft, animation.currentTop, animation.currentRight, animation.currentBottom);
			animationSet.boundsLeft = left;
			animationSet.boundsTop = top;
			animationSet.boundsRight = right;
			animationSet.boundsBottom = bottom;
		}
	}

	/*------------------------------------------------------------------------------------------
	 * Create bounds animation
	 *----------------------------------------------------------------------------------------*/
	public static Animation createBoundsAnimation(final boolean convertFromCurrent, float fromLeft, float fromTop, float fromRight, float fromBottom, final float toLeft, final float toTop, final float toRight, final float toBottom, final IView view)
	{
		if (convertFromCurrent)
		{
			AnimationSet animationSet = (AnimationSet)view.getAnimation();
			RectF tmp = tempBounds;
			BoundsAnimation appliedAnim;

			// Each edge resumes from the running bounds child's current edge; with none, the
			// view's bounds are read into the shared tempBounds and copied out before it can be
			// reused.
			if (animationSet != null && (appliedAnim = (BoundsAnimation)animationSet.findAnimation(8, BoundsAnimation.class)) != null)
			{
				fromLeft = appliedAnim.currentLeft;
				fromTop = appliedAnim.currentTop;
				fromRight = appliedAnim.currentRight;
				fromBottom = appliedAnim.currentBottom;
			}
			else
			{
				view.getBounds(tmp);
				fromLeft = tmp.left;
				fromTop = tmp.top;
				fromRight = tmp.right;
				fromBottom = tmp.bottom;
			}
		}
		BoundsAnimation animation = new BoundsAnimation();
		animation.startLeft = fromLeft;
		animation.endLeft = toLeft;
		animation.currentLeft = fromLeft;
		animation.startTop = fromTop;
		animation.endTop = toTop;
		animation.currentTop = fromTop;
		animation.startRight = fromRight;
		animation.endRight = toRight;
		animation.currentRight = fromRight;
		animation.startBottom = fromBottom;
		animation.endBottom = toBottom;
		animation.currentBottom = fromBottom;
		animation.view = view;
		animation.setFillBefore(false);
		return animation;
	}

	/*------------------------------------------------------------------------------------------
	 * Remove bounds animation and restore the saved bounds
	 *----------------------------------------------------------------------------------------*/
	public static long removeBoundsAnimation(final IView view)
	{
		// Returns 0 when there is no set or no bounds child; otherwise removes the child without
		// end(), restores the saved edges and returns its callback id.
		AnimationSet animationSet = (AnimationSet)view.getAnimation();
		if (animationSet != null)
		{
			BoundsAnimation animation = (BoundsAnimation)animationSet.findAnimation(8, BoundsAnimation.class);
			if (animation != null)
			{
				animationSet.removeAnimation(animation);
				animationSet.view.setBounds(animationSet.boundsLeft, animationSet.boundsTop, animationSet.boundsRight, animationSet.boundsBottom);
				return animation.callbackId;
			}
		}
		return 0;
	}

	/*------------------------------------------------------------------------------------------
	 * Create rotation animation
	 *----------------------------------------------------------------------------------------*/
	public static Animation createRotateAnimation(final boolean convertFromCurrent, float fromAngle, final float toAngle, final View viewz)
	{
		// The start angle is the running rotation child's currentAngle when bit 0x20 and the class
		// match. Otherwise it is the view's own rotation, which addAnimation resets to 0 when a
		// rotation child is added.
		if (convertFromCurrent)
		{
			AnimationSet animationSet = (AnimationSet)viewz.getAnimation();
			RotationAnimation appliedAnim;
			if (animationSet != null && (appliedAnim = (RotationAnimation)animationSet.findAnimation(0x20, RotationAnimation.class)) != null)
				fromAngle = appliedAnim.currentAngle;
			else
				fromAngle = viewz.getRotation();
		}
		RotationAnimation rotationAnimation = new RotationAnimation();
		// The view must also implement IView, or this cast throws.
		rotationAnimation.view = (IView)viewz;
		rotationAnimation.pivotScale = 1;
		rotationAnimation.startAngle = fromAngle;
		rotationAnimation.endAngle = toAngle;
		rotationAnimation.currentAngle = fromAngle;
		rotationAnimation.setFillBefore(false);
		return rotationAnimation;
	}

	/*------------------------------------------------------------------------------------------
	 * Remove rotate animation and restore the saved rotation
	 *----------------------------------------------------------------------------------------*/
	public static long removeRotateAnimation(final IView view)
	{
		// Returns 0 when there is no set or no rotation child; otherwise removes the child without
		// end(), applies savedRotation and returns its callback id.
		AnimationSet animationSet = (AnimationSet)view.getAnimation();
		if (animationSet != null)
		{
			RotationAnimation rotationAnimation = (RotationAnimation)animationSet.findAnimation(0x20, RotationAnimation.class);
			if (rotationAnimation != null)
			{
				animationSet.removeAnimation(rotationAnimation);
				((View)animationSet.view).setRotation(animationSet.savedRotation);
				return rotationAnimation.callbackId;
			}
		}
		return 0;
	}

	/*------------------------------------------------------------------------------------------
	 * Set view scale factors
	 *----------------------------------------------------------------------------------------*/
	public static void setScaleAnimated(final View view, final float scaleX, final float scaleY)
	{
		AnimationSet animationSet = (AnimationSet)view.getAnimation();
		// Bit 0x40 marks a scale child: without one, both factors go to the view at once; with
		// one, they are only stored for removeScaleAnimation.
		if (animationSet == null || (animationSet.animFlags & 0x40) == 0)
		{
			view.setScaleX(scaleX);
			view.setScaleY(scaleY);
		}
		else
		{
			animationSet.savedScaleX = scaleX;
			animationSet.savedScaleY = scaleY;
		}
	}

	/*------------------------------------------------------------------------------------------
	 * Create scale animation
	 *----------------------------------------------------------------------------------------*/
	public static Animation createScaleAnimation(final boolean convertFromCurrent, float fromScaleX, final float toScaleX, float fromScaleY, final float toScaleY, final View viewz)
	{
		// Resumes from the running scale child's current factors; otherwise from the view's
		// factors, which addAnimation sets back to 1 when a scale child is added.
		if (convertFromCurrent)
		{
			AnimationSet animationSet = (AnimationSet)viewz.getAnimation();
			ScaleAnimator appliedAnim;
			if (animationSet != null && (appliedAnim = (ScaleAnimator)animationSet.findAnimation(0x40, ScaleAnimator.class)) != null)
			{
				fromScaleX = appliedAnim.currentScaleX;
				fromScaleY = appliedAnim.currentScaleY;
			}
			else
			{
				fromScaleX = viewz.getScaleX();
				fromScaleY = viewz.getScaleY();
			}
		}
		ScaleAnimator scaleAnimation = new ScaleAnimator();
		scaleAnimation.view = (IView)viewz;
		scaleAnimation.pivotScale = 1;
		scaleAnimation.startScaleX = fromScaleX;
		scaleAnimation.endScaleX = toScaleX;
		scaleAnimation.currentScaleX = fromScaleX;
		scaleAnimation.startScaleY = fromScaleY;
		scaleAnimation.endScaleY = toScaleY;
		scaleAnimation.currentScaleY = fromScaleY;
		scaleAnimation.setFillBefore(false);
		return scaleAnimation;
	}

	/*------------------------------------------------------------------------------------------
	 * Remove scale animation and restore the saved scale factors
	 *----------------------------------------------------------------------------------------*/
	public static long removeScaleAnimation(final IView view)
	{
		// Returns 0 when there is no set or no scale child; otherwise removes the child without
		// end(), restores both saved factors and returns its callback id.
		AnimationSet animationSet = (AnimationSet)view.getAnimation();
		if (animationSet != null)
		{
			ScaleAnimator scaleAnimation = (ScaleAnimator)animationSet.findAnimation(0x40, ScaleAnimator.class);
			if (scaleAnimation != null)
			{
				animationSet.removeAnimation(scaleAnimation);
				View viewz = (View) animationSet.view;
				viewz.setScaleX(animationSet.savedScaleX);
				viewz.setScaleY(animationSet.savedScaleY);
				return scaleAnimation.callbackId;
			}
		}
		return 0;
	}

	/*------------------------------------------------------------------------------------------
	 * Add animation to View
	 *----------------------------------------------------------------------------------------*/
	public static void addAnimation(
			final IView view,
			final Animation animation,
			final long duration,
			final long delay,
			final int repeats,
			final boolean reverse,
			final int interpolator,
			final long callbackId)
	{
		View viewz = (View) view;
		Animation anim = viewz.getAnimation();
		// The view must be an Android View. An attached animation of any other class is not
		// reused: a new set is created and replaces it when the set attaches itself.
		boolean isAnimationSet = anim instanceof AnimationSet;
		((IAnimation)animation).setCallbackId(callbackId);
		animation.setDuration(duration);
		animation.setStartOffset(delay);
		// A negative repeat count means endless repeats, and reverse chooses back-and-forth over
		// restarting. Example: repeats -1 with reverse true runs back and forth forever, and
		// repeats 2 with reverse false plays three times from the start.
		animation.setRepeatCount(repeats < 0 ? Animation.INFINITE : repeats);
		animation.setRepeatMode(reverse ? Animation.REVERSE : Animation.RESTART);
		Interpolator interpolatorObject;
		// Interpolator codes: 0 linear, 1 accelerate, 2 decelerate, 3 accelerate then decelerate;
		// any other value, negative ones included, selects defaultInterpolator.
		switch (interpolator)
		{
			case 0:
				interpolatorObject = linearInterpolator;
				break;
			case 1:
				interpolatorObject = accelerateInterpolator;
				break;
			case 2:
				interpolatorObject = decelerateInterpolator;
				break;
			case 3:
				interpolatorObject = accelerateDecelerateInterpolator;
				break;
			default:
				interpolatorObject = defaultInterpolator;
				break;
		}
		animation.setInterpolator(interpolatorObject);
		// The listener is set before the child is added, so its end reaches onAnimationEnd of this
		// set. A new set becomes the view's animation only inside the instance addAnimation call.
		AnimationSet animationSet = isAnimationSet ? (AnimationSet)anim : new AnimationSet(view);
		animation.setAnimationListener(animationSet);
		animationSet.addAnimation(animation);
	}

	/**
	 * Start and repeat events need no action; only the end of a child changes the set.
	 */
	@Override
	public final void onAnimationStart(final Animation animation)
	{
	}

	@Override
	public final void onAnimationRepeat(final Animation animation)
	{
	}

	/*==========================================================================================
	 * ANIMATION CALLBACKS
	 *========================================================================================*/
	/*------------------------------------------------------------------------------------------
	 * END of animation callback
	 *----------------------------------------------------------------------------------------*/
	@Override
	public final void onAnimationEnd(final Animation animation)
	{
		// The child leaves the set first, which clears its listener and type bits, so lookups made
		// during end() no longer find it. Only this path passes true to end(); replacement and
		// cancel pass false.
		removeAnimation(animation);
		((IAnimation)animation).end(this, true);
	}

	/*==========================================================================================
	 * PUBLIC INTERFACE
	 *========================================================================================*/
	@Override
	public final void addAnimation(final Animation animation)
	{
		// A null animation is ignored. Any other child must be a IAnimation, or the cast
		// throws.
		if (animation == null)
			return;
		// Any non-null child must implement IAnimation, and its type bits drive the steps below.
		IAnimation managedAnimation = (IAnimation)animation;
		int animType = managedAnimation.getAnimationType();
		Class<? extends Animation> animationClass = animation.getClass();
		// One child per class: if the new child's type bits are already set, the first child of
		// exactly the same class is removed and ended with false. Example: with a rotation child
		// running (flags 0x20), adding another RotationAnimation ends the old one; a child of a
		// different class with the same bits is left in place.
		if ((animFlags & animType) != 0)
		{
			// Replace an animation of the same class
			for (Animation anim : getAnimations())
				if (animationClass.equals(anim.getClass()))
				{
					removeAnimation(anim);
					((IAnimation)anim).end(this, false);
					break;
				}
		}

		// The view's alpha, rotation or scale is set to its neutral value (1, 0, or 1 and 1) and
		// the old value is saved for the remove methods to restore. Only the first matching branch
		// runs, in that order. When the value is already neutral, the saved field keeps its
		// earlier content.
		if ((animType & 1) != 0)
		{
			View viewz = (View) view;
			float startAlpha = viewz.getAlpha();
			if (startAlpha != 1)
			{
				savedAlpha = startAlpha;
				viewz.setAlpha(1);
			}
		}
		else if ((animType & 0x20) != 0)
		{
			View viewz = (View) view;
			float startAngle = viewz.getRotation();
			if (startAngle != 0)
			{
				savedRotation = startAngle;
				viewz.setRotation(0);
			}
		}
		else if ((animType & 0x40) != 0)
		{
			View viewz = (View) view;
			float scaleX = viewz.getScaleX();
			float scaleY = viewz.getScaleY();
			if (scaleX != 1 || scaleY != 1)
			{
				savedScaleX = scaleX;
				savedScaleY = scaleY;
				viewz.setScaleX(1);
				viewz.setScaleY(1);
			}
		}
		// The new bits are merged only after the replacement check above, which had to test the
		// old bits.
		animFlags |= animType;
		// The platform set stores the child in the list that getAnimations returns, and
		// removeAnimation edits that same list.
		super.addAnimation(animation);
		// Mark cached results (0x400, 0x1000, 0x800) for recalculation
		if ((animFlags & 0x400) == 0 && animation.willChangeTransformationMatrix())
			animFlags |= 0x80;
		// A cache that is already true stays true when a child is added, so only a false cache is
		// marked for a rescan. Example: flags 0x20 plus a matrix-changing rotation child gives
		// 0xa0, and the next willChangeTransformationMatrix call sets 0x400.
		if ((animFlags & 0x1000) == 0 && animation.willChangeBounds())
			animFlags |= 0x200;
		if ((animFlags & 0x800) == 0 && managedAnimation.isLooping())
			animFlags |= 0x100;
		// The set attaches itself only when the view holds something else, so a set created by the
		// static addAnimation becomes the view's animation here.
		if (view.getAnimation() != this)
			view.setAnimation(this);
		// Each child starts when it is added, regardless of when the other children started.
		animation.start();
	}

	/*------------------------------------------------------------------------------------------
	 * Remove animation from AnimationSet
	 *----------------------------------------------------------------------------------------*/
	public final void removeAnimation(final Animation animation)
	{
		// A null child is ignored. The listener is cleared first, so this set no longer receives
		// the child's end.
		if (null == animation)
			return;
		animation.setAnimationListener(null);
		getAnimations().remove(animation);

		// The removed child's type bits are cleared. A true cache may now be false, so it is
		// marked stale when this child contributed to it; a false cache stays valid. Example:
		// flags 0x420 and a matrix-changing rotation child is removed: 0x400, then 0x480, and the
		// next query rescans.
		animFlags &= ~((IAnimation)animation).getAnimationType();
		if ((animFlags & 0x400) == 0x400)
			if (animation.willChangeTransformationMatrix())
				animFlags |= 0x80;
		if ((animFlags & 0x1000) == 0x1000)
			if (animation.willChangeBounds())
				animFlags |= 0x200;
		if ((animFlags & 0x800) == 0x800)
			if (((IAnimation)animation).isLooping())
				animFlags |= 0x100;
	}

	@Override
	public final boolean willChangeTransformationMatrix()
	{
		// Lazy recompute: when the stale bit is set, the stale and cached bits are cleared and the
		// children are scanned until one changes the matrix, which sets 0x400. Otherwise the
		// cached bit is returned unchanged. An empty set therefore answers false after a rescan.
		if ((animFlags & 0x80) != 0)
		{
			animFlags &= ~(0x400 | 0x80);
			List<Animation> animations = getAnimations();
			final int size = animations.size();
			for (int i = 0; i < size; i++)
				if (animations.get(i).willChangeTransformationMatrix())
				{
					animFlags |= 0x400;
					break;
				}
		}
		return (animFlags & 0x400) == 0x400;
	}

	@Override
	public final boolean willChangeBounds()
	{
		// Same lazy scheme for bounds, with 0x200 as the stale mark and 0x1000 as the cached
		// answer.
		if ((animFlags & 0x200) != 0)
		{
			animFlags &= ~(0x1000 | 0x200);
			List<Animation> animations = getAnimations();
			final int size = animations.size();
			for (int i = 0; i < size; i++)
				if (animations.get(i).willChangeBounds())
				{
					animFlags |= 0x1000;
					break;
				}
		}
		return (animFlags & 0x1000) == 0x1000;
	}

	@Override
	public final boolean getFillAfter()
	{
		// The set reports fill-after while any child type bit (1 to 0x40) is set; 0x80 is a stale
		// mark, not a type.
		return (animFlags & 0x7f) != 0;
	}

	@Override
	public final void cancel()
	{
		// When any child type is present, children are removed and ended with false from last to
		// first, so removals do not shift the indexes still to visit. If children remain
		// afterwards, the method returns and the set stays on the view; otherwise, or when no type
		// bit was set, the view's animation is cleared.
		if ((animFlags & 0x7f) != 0)
		{
			List<Animation> animations = getAnimations();
			Animation animation;
			for (int i = animations.size() - 1; i >= 0; i--)
				if (null != (animation = animations.get(i)))
				{
					removeAnimation(animation);
					((IAnimation)animation).end(this, false);
				}
			if (animations.size() != 0) return;
		}
		((View)view).clearAnimation();
	}

	/*------------------------------------------------------------------------------------------
	 * Check whether no animation type is active
	 *----------------------------------------------------------------------------------------*/
	public final boolean hasNoAnimations()
	{
		// True when no child type bit (1 to 0x40) is set, so no child type is active.
		return (animFlags & 0x7f) == 0;
	}

	/*------------------------------------------------------------------------------------------
	 * Find an active child animation of the given type and class
	 *----------------------------------------------------------------------------------------*/
	public final Animation findAnimation(final int type, final Class<? extends Animation> animationClass)
	{
		// The flag test skips the scan when no child of the type exists. The class must match
		// exactly, so a subclass is not found, and the first match in list order is returned.
		if ((animFlags & type) != 0)
			for (Animation animation : getAnimations())
				if (animationClass.equals(animation.getClass()))
					return animation;
		return null;
	}
}
