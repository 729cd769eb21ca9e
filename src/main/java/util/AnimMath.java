package util;

public final class AnimMath
{
    /** The point at fraction t of the way that (end - start) spans, from origin. */
    public static float interpolate(float end, float start, float t, float origin)
    {
        return (end - start) * t + origin;
    }
}
