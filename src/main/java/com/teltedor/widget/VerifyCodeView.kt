/*
 * Draws the code input as a row of square boxes, one per digit, with each typed digit centred in
 * its box, instead of the usual edit-text look. A length filter caps the input at CODE_LENGTH
 * digits. A text watcher redraws the view on each change and passes the full text to the one
 * registered listener whenever the length reaches CODE_LENGTH.
 */
package com.teltedor.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * A six-digit code input drawn as one box per digit. The listener gets the code once all digits are entered.
 */
class VerifyCodeView(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    fun interface OnCodeCompletedListener {
        fun onCodeCompleted(code: String)
    }

    /**
     * Only one listener is held; each call to the setter replaces the last one.
     */
    private var listener: OnCodeCompletedListener? = null
    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density
    }

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        // Keeps the text from growing past CODE_LENGTH, so afterTextChanged sees the full length
        // at most once per completion. Deleting a digit and typing it again fires the listener
        // again.
        filters = arrayOf(InputFilter.LengthFilter(CODE_LENGTH))
        isCursorVisible = false
        background = null
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                invalidate()
                if (s?.length == CODE_LENGTH) listener?.onCodeCompleted(s.toString())
            }
        })
    }

    fun setOnCodeCompletedListener(listener: OnCodeCompletedListener) {
        this.listener = listener
    }

    /**
     * Never calls super, so the edit text's own text is never painted; only the boxes and the
     * digits drawn here are shown.
     */
    override fun onDraw(canvas: Canvas) {
        val code = text?.toString() ?: ""
        // Each digit gets an equal share of the inner width, for example 360 px with no padding
        // gives 60 px cells.
        val cell = (width - paddingLeft - paddingRight) / CODE_LENGTH.toFloat()
        // A box is 80% of its cell, but no taller than the inner height: a 60 px cell in a 40 px
        // high view gives 40 px boxes.
        val side = minOf(cell * 0.8f, (height - paddingTop - paddingBottom).toFloat())
        val top = paddingTop + (height - paddingTop - paddingBottom - side) / 2
        paint.textAlign = Paint.Align.CENTER
        paint.color = currentTextColor
        for (i in 0 until CODE_LENGTH) {
            val cx = paddingLeft + cell * (i + 0.5f)
            // Highlights the box where the next digit will go; once all six digits are in, no box
            // is highlighted.
            boxPaint.color = if (i == code.length) Color.parseColor("#0079F2") else Color.parseColor("#CCCCCC")
            canvas.drawRect(cx - side / 2, top, cx + side / 2, top + side, boxPaint)
            if (i < code.length) {
                // The ascent plus descent correction puts the glyph's middle, not its baseline, at
                // the box centre.
                canvas.drawText(code, i, i + 1, cx, top + side / 2 - (paint.ascent() + paint.descent()) / 2, paint)
            }
        }
    }

    companion object {
        const val CODE_LENGTH = 6
    }
}
