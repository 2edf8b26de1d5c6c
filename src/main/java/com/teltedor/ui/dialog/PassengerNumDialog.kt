/*
 * Lets the user choose a passenger count with a CounterView limited to the range 1 to seatingMax.
 * newInstance puts a PassengerNumParams under the "params" key. initContentView reads those
 * params, seeds the counter, and keeps the plus and minus buttons enabled or disabled by watching
 * the counter's LiveData. Confirm passes counter.defaultCounter to the onGranted callback and then
 * dismisses.
 */
package com.teltedor.ui.dialog

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.core.os.bundleOf
import com.teltedor.R
import com.teltedor.widget.CounterView

/**
 * Create it through newInstance, so the arguments are always set. The empty constructor stays
 * public so the fragment manager can recreate the dialog.
 */
class PassengerNumDialog : BaseBottomDialog() {

    private lateinit var counter: CounterView
    private var seatingMax: Int = 0// 座位数上限

    private val titleValue: CharSequence by lazy {
        "选择乘车人数"
    }

    override fun getTitle(): CharSequence = titleValue
    override fun isShowConfirmButton(): Boolean = true

    /**
     * The default is a no-op, so confirm still works when no callback has been set.
     */
    private var onGranted: (Int) -> Unit = {}

    override fun bindContentView(): Int = R.layout.dialog_passenger_num

    override fun initContentView(view: View) {
        counter = view.findViewById(R.id.counter)

        val params = requireArguments().getParcelable<PassengerNumParams>("params")
        // Missing params or a null seatingMax both give 1, so with the defaults both buttons start
        // disabled.
        seatingMax = params?.seatingMax ?: 1

        counter.defaultCounter = params?.currentSet ?: 1
        counter.count.text = counter.defaultCounter.toString()

        // Button states are set once here for the starting value: with seatingMax 4 and currentSet
        // 4, plus is off and minus is on.
        counter.plusClick(counter.defaultCounter != seatingMax)
        counter.minusClick(counter.defaultCounter != 1)
        // The observer follows the dialog's lifecycle; after each change, plus is disabled exactly
        // at seatingMax and minus exactly at 1.
        counter.mutableLiveData.observe(this) {
            if (it.currentCount == seatingMax) {
                counter.plusClick(false)
            } else {
                counter.plusClick(true)
            }
            counter.minusClick(it.currentCount != 1)
        }
    }

    override fun onConfirmButtonClick() {
        onGranted.invoke(counter.defaultCounter)
        dismiss()
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    fun onGranted(action: (Int) -> Unit): PassengerNumDialog {
        onGranted = action
        return this
    }



    companion object {
        fun newInstance(params: PassengerNumParams): PassengerNumDialog {
            val fragment = PassengerNumDialog()
            fragment.arguments = bundleOf("params" to params)
            return fragment
        }
    }

    class PassengerNumParams(var seatingMax: Int? = null, var currentSet: Int? = null) : Parcelable {
        /**
         * Arguments are evaluated left to right, so each field reads a presence flag first and
         * then a value only when the flag is nonzero, matching writeToParcel's order.
         */
        constructor(parcel: Parcel) : this(
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readInt()
        ) {
        }

        /**
         * Each nullable field is written as 1 followed by its value, or as a single 0; seatingMax
         * 4 with currentSet null writes 1, 4, 0.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            seatingMax?.let {
                parcel.writeInt(1)
                parcel.writeInt(it)
            } ?: parcel.writeInt(0)
            currentSet?.let {
                parcel.writeInt(1)
                parcel.writeInt(it)
            } ?: parcel.writeInt(0)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android's Parcelable mechanism looks up this CREATOR to rebuild the params from the
         * arguments bundle.
         */
        companion object CREATOR : Parcelable.Creator<PassengerNumParams> {
            override fun createFromParcel(parcel: Parcel): PassengerNumParams {
                return PassengerNumParams(parcel)
            }

            override fun newArray(size: Int): Array<PassengerNumParams?> {
                return arrayOfNulls(size)
            }
        }

    }

}
