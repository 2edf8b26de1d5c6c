// Stand-in for AMap marker animations (com.amap.api.maps.model.animation): values only; the stand-in
// Marker reports start and end to its listener.
package com.amap.api.maps.model.animation

import android.view.animation.Interpolator

open class Animation {
    var duration: Long = 250
    var interpolator: Interpolator? = null
    var repeatCount = 0

    interface AnimationListener {
        fun onAnimationStart()
        fun onAnimationEnd()
    }
}

class AlphaAnimation(val fromAlpha: Float, val toAlpha: Float) : Animation()

class ScaleAnimation(val fromX: Float, val toX: Float, val fromY: Float, val toY: Float) : Animation()

class AnimationSet(val shareInterpolator: Boolean) : Animation() {
    val animations = mutableListOf<Animation>()
    fun addAnimation(animation: Animation) { animations += animation }
}
