// Working replacement for MagicIndicator (not served): a line under the selected title that slides to the
// newly selected one.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.widget.TextView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator

open class LinePagerIndicator(context: Context) : View(context), IPagerIndicator {
    /** [MODE_MATCH_EDGE]: the title's width; [MODE_WRAP_CONTENT]: its text's width; [MODE_EXACTLY]: [lineWidth]. */
    var mode = MODE_MATCH_EDGE
    var lineHeight = 3 * resources.displayMetrics.density
    var lineWidth = 0f
    var roundRadius = 0f
    var yOffset = 0f
    var startInterpolator: Interpolator = LinearInterpolator()
    var endInterpolator: Interpolator = LinearInterpolator()
    private var colors = intArrayOf(0xFF000000.toInt())
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var titles: List<View> = emptyList()
    private var from = 0
    private var position = 0
    private var fraction = 1f
    private var slide: ValueAnimator? = null

    fun setColors(vararg colors: Int) {
        this.colors = colors
        invalidate()
    }

    override fun onPositionDataProvide(titleViews: List<View>) {
        titles = titleViews
        invalidate()
    }

    override fun onPageSelected(position: Int, smooth: Boolean) {
        // The slide here runs on its own 250 ms animator, started by each selection. The library
        // moves the line from onPageScrolled offsets and does nothing in onPageSelected.
        slide?.cancel()
        from = this.position
        this.position = position
        fraction = 1f
        if (smooth && from != position) {
            slide = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 250
                addUpdateListener { fraction = it.animatedValue as Float; invalidate() }
                start()
            }
            fraction = 0f
        }
        invalidate()
    }

    private fun range(index: Int): FloatArray? {
        val v = titles.getOrNull(index) ?: return null
        val center = (v.left + v.right) / 2f
        val half = when (mode) {
            MODE_EXACTLY -> lineWidth / 2
            MODE_WRAP_CONTENT -> ((v as? TextView)?.let { it.paint.measureText(it.text.toString()) } ?: v.width.toFloat()) / 2
            else -> v.width / 2f
        }
        return floatArrayOf(center - half, center + half)
    }

    override fun onDraw(canvas: Canvas) {
        val to = range(position) ?: return
        val start = range(from) ?: to
        val left = start[0] + (to[0] - start[0]) * startInterpolator.getInterpolation(fraction)
        val right = start[1] + (to[1] - start[1]) * endInterpolator.getInterpolation(fraction)
        // One colour is picked per position, with no blending. The library blends neighbouring
        // colours as the line moves.
        paint.color = colors[position % colors.size]
        val bottom = height - yOffset
        canvas.drawRoundRect(left, bottom - lineHeight, right, bottom, roundRadius, roundRadius, paint)
    }

    companion object {
        const val MODE_MATCH_EDGE = 0
        const val MODE_WRAP_CONTENT = 1
        const val MODE_EXACTLY = 2
    }
}
