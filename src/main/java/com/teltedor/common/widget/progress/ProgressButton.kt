/*
 * A weak map from each button to its saved text and animator links showProgress with hideProgress,
 * and lets entries go once a button is garbage-collected. showProgress saves the text and replaces
 * it with a one-space string holding an ImageSpan of the Spinner drawable. A repeating animator
 * then turns the spinner and invalidates the button on each frame.
 */
package com.teltedor.common.widget.progress

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.WeakHashMap

/**
 * Progress buttons: showProgress replaces a button's text with a turning spinner, hideProgress puts the text
 * back. A bound button's spinner is stopped when its owner is destroyed.
 */
private class Progress(val text: CharSequence, val animator: ValueAnimator)

private val progresses = WeakHashMap<TextView, Progress>()

fun LifecycleOwner.bindProgressButton(button: TextView) {
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            // On destroy, the entry is removed and its animator stopped, but the text is not
            // restored.
            progresses.remove(button)?.animator?.cancel()
        }
    })
}

fun TextView.showProgress(progressColor: Int = currentTextColor) {
    // A second call while the spinner is showing does nothing, so the saved text is never replaced
    // by the spinner string.
    if (progresses.containsKey(this)) return
    // The spinner's side is 1.2 times the text size, for example 48 px for 40 px text.
    val spinner = Spinner(progressColor, (textSize * 1.2f).toInt())
    val animator = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 1000
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            spinner.angle = it.animatedValue as Float
            invalidate()
        }
    }
    // The current text is saved here, before the next line replaces it, so hideProgress can put it
    // back.
    progresses[this] = Progress(text, animator)
    text = SpannableString(" ").apply { setSpan(ImageSpan(spinner), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    animator.start()
}

/** Puts back the text saved by showProgress; does nothing when no progress is showing. */
fun TextView.hideProgress() {
    val progress = progresses.remove(this) ?: return
    progress.animator.cancel()
    text = progress.text
}

private class Spinner(color: Int, private val size: Int) : Drawable() {
    var angle = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        // The stroke is an eighth of the side, and the arc is inset by that width, which keeps the
        // round caps inside the bounds.
        strokeWidth = size / 8f
        strokeCap = Paint.Cap.ROUND
    }

    init {
        setBounds(0, 0, size, size)
    }

    override fun draw(canvas: Canvas) {
        val inset = paint.strokeWidth
        // Draws a 270° arc starting at angle; the quarter-circle gap turns with the animator.
        canvas.drawArc(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset, angle, 270f, false, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
