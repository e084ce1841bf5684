/*
 * Makes onAnimationEnd abstract again, so subclasses must implement it, while the other callbacks
 * keep the adapter's empty bodies.
 */
package ru.fensazo.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Animator listener for code that only needs to know when an animation has ended.
 */
public abstract class AnimationEndListener extends AnimatorListenerAdapter {

    @Override
    public abstract void onAnimationEnd(Animator animation);
}
