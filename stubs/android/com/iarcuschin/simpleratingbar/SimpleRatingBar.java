/*
 * Fixes five cells and two colours and reads none of the library's XML attributes (star count,
 * colours, rating); the rating can change only through an animation, since the library's setRating
 * is absent here.
 */
package com.iarcuschin.simpleratingbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Stand-in for com.iarcuschin.simpleratingbar.SimpleRatingBar: a bar of five stars (drawn as
 * squares) filled up to its rating, and the builder that animates the rating to a target.
 */
public class SimpleRatingBar extends View {
    private static final int STARS = 5;
    private final Paint onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rating = 0f;

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        onPaint.setColor(0xFFFFB300);
        offPaint.setColor(0xFFE0E0E0);
    }

    public AnimationBuilder getAnimationBuilder() {
        return new AnimationBuilder();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getWidth() / (float) STARS;
        float size = Math.min(cell, getHeight()) * 0.8f;
        for (int i = 0; i < STARS; i++) {
            float left = i * cell + (cell - size) / 2;
            float top = (getHeight() - size) / 2;
            canvas.drawRect(left, top, left + size, top + size, offPaint);
            float fill = Math.max(0f, Math.min(1f, rating - i));
            if (fill > 0) {
                canvas.drawRect(left, top, left + size * fill, top + size, onPaint);
            }
        }
    }

    /** Animates the rating from 0 to the target. */
    public class AnimationBuilder {
        private final ValueAnimator animator = new ValueAnimator();
        private float ratingTarget = STARS;

        public AnimationBuilder setDuration(long duration) {
            animator.setDuration(duration);
            return this;
        }

        public AnimationBuilder setInterpolator(Interpolator interpolator) {
            animator.setInterpolator(interpolator);
            return this;
        }

        public AnimationBuilder setRatingTarget(float ratingTarget) {
            this.ratingTarget = ratingTarget;
            return this;
        }

        public AnimationBuilder setRepeatCount(int repeatCount) {
            animator.setRepeatCount(repeatCount);
            return this;
        }

        public AnimationBuilder setRepeatMode(int repeatMode) {
            animator.setRepeatMode(repeatMode);
            return this;
        }

        public void start() {
            animator.setFloatValues(0f, ratingTarget);
            animator.addUpdateListener(a -> {
                rating = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }
    }
}
