/*
 * Builds Animators for fading, circular reveal and scaling a view, each taking its duration in
 * milliseconds as an Int. None of them is started, so callers must start them.
 */
package GarroNia.OPEN_BRACE

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.os.Build
import android.view.View
import android.view.ViewAnimationUtils

object ViewAnimations {

    @JvmStatic
    fun animateAlpha(view: View, fromAlpha: Float, toAlpha: Float, duration: Int): Animator {
        return ObjectAnimator.ofFloat(view, "alpha", fromAlpha, toAlpha).setDuration(duration.toLong())
    }

    @JvmStatic
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun animateCircularReveal(view: View, cx: Int, cy: Int, startRadius: Int, finalRadius: Int, duration: Int): Animator {
        // createCircularReveal needs API 21. @TargetApi only silences lint, so callers must check
        // the version first.
        val animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, startRadius.toFloat(), finalRadius.toFloat())
        animator.setDuration(duration.toLong())
        return animator
    }


    @JvmStatic
    fun animateScaleY(view: View, pivotX: Int, pivotY: Int, fromScale: Float, toScale: Float, duration: Int): Animator {
        // The pivot is set on the view right away, before the animator starts, so it stays changed
        // even if the animation never runs; the same holds for animateScaleX.
        view.pivotX = pivotX.toFloat()
        view.pivotY = pivotY.toFloat()
        return ObjectAnimator.ofFloat(view, "scaleY", fromScale, toScale).setDuration(duration.toLong())
    }

    @JvmStatic
    fun animateScaleX(view: View, pivotX: Int, pivotY: Int, fromScale: Float, toScale: Float, duration: Int): Animator {
        view.pivotX = pivotX.toFloat()
        view.pivotY = pivotY.toFloat()
        return ObjectAnimator.ofFloat(view, "scaleX", fromScale, toScale).setDuration(duration.toLong())
    }
}
