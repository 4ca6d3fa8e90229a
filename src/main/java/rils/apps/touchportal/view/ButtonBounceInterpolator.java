package rils.apps.touchportal.view;

import android.view.animation.Interpolator;

/**
 * A damped spring: overshoots and settles at 1. A larger amplitude bounces longer, a larger
 * frequency bounces more often.
 */
public class ButtonBounceInterpolator implements Interpolator {
    private final double amplitude;
    private final double frequency;

    public ButtonBounceInterpolator(double amplitude, int frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1);
    }
}
