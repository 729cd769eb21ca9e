package interpolator;

import android.view.animation.Interpolator;

/**
 * The curve for interpolator codes that name none of the platform's: an ease-out, fast at the
 * start and slowing to the end.
 */
public final class DefaultInterpolator implements Interpolator
{
    @Override
    public float getInterpolation(float input)
    {
        return 1 - (1 - input) * (1 - input);
    }
}
