/*
 * A plus/minus counter widget that reads its start, maximum and minimum from XML attributes and
 * keeps the value between them. Only the constructors taking attributes run init, which sets view
 * and the limits. onFinishInflate then binds the child views and installs the click handlers. A
 * click that changes the value updates the label, greys the button whose limit is reached and
 * posts the previous and new values to mutableLiveData.
 */
package com.teltedor.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import com.teltedor.R
import org.jetbrains.anko.textColor

class CounterView : ConstraintLayout {

    private lateinit var view: View
    /**
     * Holds the current value, not just the starting one, because the click handlers change it.
     */
    var defaultCounter = 0
    var maxCount = 0
    var minCount = 0
    lateinit var minus: TextView
    lateinit var plus: TextView
    lateinit var count: TextView
    val mutableLiveData = MutableLiveData<CounterInfo>()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
        attrs,
        defStyleAttr) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        view = LayoutInflater.from(context).inflate(R.layout.view_counter,this,true)
        val typeArray = context.theme.obtainStyledAttributes(attrs,
            R.styleable.CounterView,
            0, 0)
        try {
            with(typeArray) {
                // Absent attributes read as 0, so with none set both limits are 0 and both buttons
                // start grey.
                defaultCounter = getInteger(R.styleable.CounterView_counter_default, 0)
                maxCount = getInteger(R.styleable.CounterView_counter_max, 0)
                minCount = getInteger(R.styleable.CounterView_counter_min, 0)
            }
        } finally {
            // Recycles the TypedArray even if a read throws.
            typeArray.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        count = view.findViewById(R.id.tv_count)
        plus = view.findViewById(R.id.btn_plus)
        minus = view.findViewById(R.id.btn_minus)
        count.text = defaultCounter.toString()
        if (defaultCounter == maxCount) plus.textColor = Color.LTGRAY
        if (defaultCounter == minCount) minus.textColor = Color.LTGRAY
        plus.setOnClickListener {
            if (defaultCounter < maxCount) {
                defaultCounter += 1
                count.text = defaultCounter.toString()
                // After a step the value is inside the range, so both buttons go back to the
                // normal colour before the check below greys one again. With min 0 and max 3,
                // going from 2 to 3 resets both and then greys plus.
                if (minCount <= defaultCounter && defaultCounter <= maxCount) {
                    plus.textColor = 0xFF666666.toInt()
                    minus.textColor = 0xFF666666.toInt()
                }
                // Emits only when the count changed. At max 5 a click emits nothing.
                mutableLiveData.value = CounterInfo(defaultCounter - 1,defaultCounter)
            }
            if (defaultCounter == maxCount) plus.textColor = Color.LTGRAY
        }
        minus.setOnClickListener {
            if (defaultCounter > minCount) {
                defaultCounter -= 1
                count.text = defaultCounter.toString()
                if (minCount <= defaultCounter && defaultCounter <= maxCount) {
                    plus.textColor = 0xFF666666.toInt()
                    minus.textColor = 0xFF666666.toInt()
                }
                // Posts the old value, then the new one, so stepping down from 3 gives
                // CounterInfo(3, 2).
                mutableLiveData.value = CounterInfo(defaultCounter + 1,defaultCounter)
            }
            if (defaultCounter == minCount) minus.textColor = Color.LTGRAY
        }
    }

    fun plusClick(visible:Boolean) {
        if (visible) {
            plus.textColor = 0xFF666666.toInt()
        } else {
            plus.textColor = Color.LTGRAY
        }
        // Only this sets isEnabled. The click handlers change colours but never re-enable a
        // disabled button.
        plus.isEnabled = visible
    }

    fun minusClick(visible:Boolean) {
        if (visible) {
            minus.textColor = 0xFF666666.toInt()
        } else {
            minus.textColor = Color.LTGRAY
        }
        minus.isEnabled = visible
    }

    data class CounterInfo(var lastCount:Int,var currentCount:Int)
}
