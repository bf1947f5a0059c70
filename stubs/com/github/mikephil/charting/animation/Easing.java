// Stand-in for the chart library's Easing (outside code, not available here)
package com.github.mikephil.charting.animation;

/** Easing curves for chart animations. */
public class Easing {
    public enum EasingOption {
        EaseInOutQuart;

        /** The eased fraction for a linear time fraction t in 0..1. */
        public float apply(float t) {
            t *= 2f;
            if (t < 1f) {
                return 0.5f * t * t * t * t;
            }
            t -= 2f;
            return -0.5f * (t * t * t * t - 2f);
        }
    }
}
