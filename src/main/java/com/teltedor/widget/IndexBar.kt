/*
 * Draws a column of index strings and turns a touch into one of them. setIndexs stores the array
 * and asks for a new layout and drawing. onMeasure sizes the view from the text size, and onDraw
 * and onTouchEvent split the padded height into equal rows. The row under the finger becomes
 * touched: it is drawn highlighted, shown in the optional TextView, and reported once per change
 * to the listener.
 */
package com.teltedor.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/**
 * A vertical letter index. Touching a letter reports it and shows it in the selected-index TextView, which
 * is hidden again on release.
 */
class IndexBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun interface OnIndexChangedListener {
        fun onIndexChanged(index: String)
    }

    private var indexs: Array<String> = emptyArray()
    private var selectedIndexTextView: TextView? = null
    private var listener: OnIndexChangedListener? = null
    /**
     * -1 means no row is touched; every real index is 0 or more.
     */
    private var touched = -1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 12 * resources.displayMetrics.scaledDensity
    }

    fun setIndexs(indexs: Array<String>) {
        this.indexs = indexs
        requestLayout()
        invalidate()
    }

    fun setSelectedIndexTextView(textView: TextView) {
        selectedIndexTextView = textView
    }

    fun setOnIndexChangedListener(listener: OnIndexChangedListener) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The wanted height is 1.6 text heights per row. 12 sp at scaledDensity 2 gives 24 px text
        // and 38.4 px rows, so 26 strings need 998 px plus padding. resolveSize may still cap it.
        val row = paint.textSize * 1.6f
        setMeasuredDimension(
            resolveSize((paint.textSize * 2 + paddingLeft + paddingRight).toInt(), widthMeasureSpec),
            resolveSize((row * indexs.size + paddingTop + paddingBottom).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (indexs.isEmpty()) return
        val row = (height - paddingTop - paddingBottom) / indexs.size.toFloat()
        indexs.forEachIndexed { i, s ->
            paint.color = if (i == touched) Color.parseColor("#0079F2") else Color.parseColor("#666666")
            // Subtracting half of ascent plus descent moves the text's vertical centre onto the
            // row centre.
            canvas.drawText(s, width / 2f, paddingTop + row * (i + 0.5f) - (paint.ascent() + paint.descent()) / 2, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (indexs.isEmpty()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val row = (height - paddingTop - paddingBottom) / indexs.size.toFloat()
                // Coercing keeps drags above or below the bar on the first or last row. With 10
                // rows of 50 px and no padding, y = 620 gives 12, which is clamped to 9.
                val i = ((event.y - paddingTop) / row).toInt().coerceIn(0, indexs.size - 1)
                // Moving within one row fires nothing, so the listener hears about each row once
                // each time the finger enters it.
                if (i != touched) {
                    touched = i
                    selectedIndexTextView?.apply {
                        text = indexs[i]
                        visibility = VISIBLE
                    }
                    listener?.onIndexChanged(indexs[i])
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touched = -1
                // Release or cancel hides the preview and clears the highlight, but the listener
                // is not told.
                selectedIndexTextView?.visibility = GONE
                invalidate()
            }
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
        return true
    }
}
