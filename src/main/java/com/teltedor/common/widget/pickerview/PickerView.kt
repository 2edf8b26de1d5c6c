/*
 * The view keeps the selected index and a drag offset in pixels; onTouchEvent changes them and
 * onDraw paints the rows from them. During a drag only the offset changes. On release, the offset
 * is rounded to whole rows, moved into the selection and reset to zero, and the listener is told.
 * setItems resets both the selection and the offset.
 */
package com.teltedor.common.widget.pickerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A wheel picker: the items are drawn as rows around a highlighted centre row; dragging turns the wheel and
 * the row that ends in the centre is selected. With [cyclic] the list wraps around.
 */
class PickerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface PickerItem {
        fun getText(): String
    }

    fun interface OnItemSelectedListener<T : PickerItem> {
        fun onItemSelected(item: T)
    }

    var cyclic = false
    private var items: List<PickerItem> = emptyList()
    private var listener: OnItemSelectedListener<PickerItem>? = null
    var selected = 0
    private var offset = 0f
    private var downY = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * 17 sp converted to pixels; each row is 2.4 times the text size, for example about 122 px at
     * a scaled density of 3.0.
     */
    private val textSizePx = 17 * resources.displayMetrics.scaledDensity
    private val rowHeight = textSizePx * 2.4f

    @Suppress("UNCHECKED_CAST")
    fun <T : PickerItem> setItems(items: List<T>, listener: OnItemSelectedListener<T>?) {
        this.items = items
        this.listener = listener as OnItemSelectedListener<PickerItem>?
        selected = 0
        offset = 0f
        invalidate()
    }

    /**
     * Throws when the list is empty or when the selected item is not an instance of cls.
     */
    fun <T : PickerItem> getSelectedItem(cls: Class<T>): T = cls.cast(items[selected])!!

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height fits VISIBLE_ROWS rows plus padding unless the parent's measure spec limits
        // it.
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize((rowHeight * VISIBLE_ROWS).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (items.isEmpty()) return
        val centerY = height / 2f
        paint.color = Color.parseColor("#E5E5E5")
        canvas.drawLine(0f, centerY - rowHeight / 2, width.toFloat(), centerY - rowHeight / 2, paint)
        canvas.drawLine(0f, centerY + rowHeight / 2, width.toFloat(), centerY + rowHeight / 2, paint)
        // Draws one extra row on each side (k from -3 to 3), so rows sliding in during a drag are
        // already painted.
        val half = VISIBLE_ROWS / 2 + 1
        for (k in -half..half) {
            // Without wrapping, row positions before the first item and after the last item stay
            // empty.
            val index = indexAt(selected + k) ?: continue
            val y = centerY + k * rowHeight + offset
            val distance = abs(y - centerY) / rowHeight
            // The text shrinks by 15% for each row of distance from the centre, down to 70% at two
            // rows or more.
            paint.textSize = textSizePx * (1f - 0.15f * distance.coerceAtMost(2f))
            // Only a row within half a row of the centre uses the dark colour.
            paint.color = if (distance < 0.5f) Color.parseColor("#333333") else Color.parseColor("#999999")
            // Shifts the baseline by half of ascent plus descent, so the text is centred
            // vertically on y.
            canvas.drawText(items[index].getText(), width / 2f, y - (paint.ascent() + paint.descent()) / 2, paint)
        }
    }

    private fun indexAt(position: Int): Int? = when {
        items.isEmpty() -> null
        // floorMod also wraps negative positions: with 5 items, position -1 becomes 4 and position
        // 6 becomes 1.
        cyclic -> Math.floorMod(position, items.size)
        position in items.indices -> position
        else -> null
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (items.isEmpty()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = event.y
            MotionEvent.ACTION_MOVE -> {
                // The offset is measured from the down point, so the rows move by the same number
                // of pixels as the finger.
                offset = event.y - downY
                // Without wrapping, the drag is clamped so the first or last item can reach the
                // centre but not pass it; with selected at 0, no downward drag is allowed.
                if (!cyclic) offset = offset.coerceIn(-(items.size - 1 - selected) * rowHeight, selected * rowHeight)
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Dragging down gives a positive offset and selects earlier items; for example,
                // 180 px with 100 px rows rounds to 2, so steps is -2.
                val steps = -(offset / rowHeight).roundToInt()
                offset = 0f
                if (steps != 0) {
                    // The listener fires only when the selection moved by at least one row.
                    selected = indexAt(selected + steps) ?: selected
                    listener?.onItemSelected(items[selected])
                }
                invalidate()
            }
        }
        return true
    }

    companion object {
        private const val VISIBLE_ROWS = 5
    }
}
