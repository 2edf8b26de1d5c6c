/*
 * Builds a ride-order panel that swaps among four lazily inflated sub-layouts (now, appointment,
 * agency, airport) inside one ConstraintLayout. Each show method first hides the other panels with
 * hideView. The show methods set the public fields channel, realTimeType, orderType and
 * timeMillis, which hold the current order settings. Addresses, the operating-city flag and a
 * clear signal arrive through MutableLiveData fields. The panels observe these fields against the
 * given fragment and copy titles into their labels. Start and end taps go out through the
 * callbacks set with onSelectStartPoi and onSelectEndPoi, or to ExpressFragment.startAirport on
 * the airport panel. Before that, each end tap checks the panel's inputs in order and stops with a
 * Toast at the first failure.
 */
package com.teltedor.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.teltedor.R
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.ViewExpressAgencyBinding
import com.teltedor.databinding.ViewExpressAircraftBinding
import com.teltedor.databinding.ViewExpressAppointmentBinding
import com.teltedor.databinding.ViewExpressNowBinding
import com.teltedor.ext.dateAfterTimeWithInterval
import com.teltedor.ext.notFastWithAuthClick
import com.teltedor.ext.stampToMonthDay
import com.teltedor.model.domain.PoiInfo
import com.teltedor.ui.dialog.PassengerPhoneDialog
import com.teltedor.ui.dialog.TimePickerDialog
import com.teltedor.ui.main.ExpressFragment
import java.util.Calendar
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.textColorResource

/**
 * The bindings are lateinit, so each one can be used only after its panel's show method has
 * inflated the layout; the fragment passed to a show method is the lifecycle owner for every
 * observer that method adds.
 */
class ExpressCreatorView : ConstraintLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Each binding is set the first time its show method runs; reading it earlier throws, which is
     * why clear() checks mAgencyView before touching the agency binding.
     */
    private lateinit var mNowViewBinding: ViewExpressNowBinding

    private lateinit var mAppointmentViewBinding: ViewExpressAppointmentBinding

    private lateinit var mAircraftViewBinding: ViewExpressAircraftBinding

    private lateinit var mAgencyViewBinding: ViewExpressAgencyBinding

    /**
     * Each view is null until its panel is first inflated. The null check in each show method
     * keeps inflation and addView to once per panel, and hideView skips panels that are still
     * null.
     */
    private var mNowView: View? = null
    private var mAppointmentView: View? = null
    private var mAircraftView: View? = null
    private var mAgencyView: View? = null

    /**
     * The single params instance is passed to every addView call: full width, with the height
     * wrapping the panel.
     */
    private val params = MarginLayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT
    )

    /**
     * The address holders are created on first access. startAirportPoiInfo is kept apart from
     * startPoiInfo so the airport panel with orderType 4 can show its own start, while the other
     * panels and orderType 5 show startPoiInfo.
     */
    private val startPoiInfo by lazy { MutableLiveData<PoiInfo>() }
    private val startAirportPoiInfo by lazy { MutableLiveData<PoiInfo>() }
    private val endPoiInfo by lazy { MutableLiveData<PoiInfo>() }

    /**
     * A true cityOperation hides each panel's tvOperation notice and false shows it; the end
     * buttons refuse while the notice is visible. clearTime is only a signal: its observers ignore
     * the value and empty the time label of each inflated panel.
     */
    private val cityOperation by lazy { MutableLiveData<Boolean>() }
    private val clearTime by lazy { MutableLiveData<Boolean>() }

    //选择开始地址的回调
    private var selectStartPoi: ((PoiInfo?) -> Unit)? = null

    //选择结束地址的回调
    private var selectEndPoi: ((PoiInfo?) -> Unit)? = null

    //channel=1 实时渠道，2=机场，3=机场
    var channel: Int = 1

    //实时=1、预约=2
    var realTimeType = 1

    /**
     * The three non-airport panels use 6; the airport panel uses 4 or 5 depending on the tab. The
     * value stays null until a show method runs.
     */
    var orderType: Int? = null

    /**
     * Holds epoch milliseconds shared by all panels, where 0 means no time is set. The now panel
     * stamps the current time; the other panels take the picker's value.
     */
    var timeMillis: Long = 0L

    /**
     * Holds the phone entered in the agency passenger dialog; clear() resets it to null.
     */
    var passengerPhone: String? = null

    /**
     * 显示即可用车
     */
    fun showExpressNow(fragment: Fragment) {
        hideView()
        if (mNowView == null) {
            // Inflated without a parent; addView attaches it below using params.
            mNowView =
                LayoutInflater.from(context).inflate(R.layout.view_express_now, null)
            mNowViewBinding = ViewExpressNowBinding.bind(mNowView!!)
            addView(mNowView, params)
        }
        mNowView?.visibility = View.VISIBLE
        // The now panel always yields channel 1, realTimeType 1, orderType 6 and the current time.
        channel = 1
        realTimeType = 1
        orderType = 6
        timeMillis = System.currentTimeMillis()

        // If cityOperation has never been set, tvOperation keeps its layout visibility, because
        // LiveData calls an observer only once a value exists.
        cityOperation.observe(fragment) {
            mNowViewBinding.tvOperation.visibility =
                if (it) View.GONE else View.VISIBLE
        }

        // Passes the current start, which is null if none has been chosen yet, to the host's start
        // callback.
        mNowViewBinding.btnStart.notFastClick {
            selectStartPoi?.invoke(startPoiInfo.value)
        }

        mNowViewBinding.btnEnd.notFastWithAuthClick {
            // The label shows a PoiInfo title only after startPoiInfo gets a value, so matching
            // this text means no start has been picked.
            if (mNowViewBinding.tvStart.text == "选择出发地") {
                Toast.makeText(fragment.requireActivity(), "请选择出发地", Toast.LENGTH_SHORT).show()
                return@notFastWithAuthClick
            }
            if (mNowViewBinding.tvOperation.visibility == View.VISIBLE) {
                Toast.makeText(fragment.requireActivity(), "当前城市暂未开通服务", Toast.LENGTH_SHORT).show()
                return@notFastWithAuthClick
            }

            // Restamps the time at the moment of the tap, because the value set in showExpressNow
            // may be old by then.
            timeMillis = System.currentTimeMillis()
            // Falls back to the start when no end has been picked yet.
            selectEndPoi?.invoke(endPoiInfo.value ?: startPoiInfo.value)
        }

        // LiveData hands its current value to a new observer, so a start set before this panel
        // opened shows at once.
        startPoiInfo.observe(fragment) {
            mNowViewBinding.tvStart.text = it.title
        }

        endPoiInfo.observe(fragment) {
            mNowViewBinding.tvEnd.text = it.title
        }
    }

    /**
     * 显示预约用车
     */
    fun showExpressAppointment(fragment: Fragment) {
        hideView()

        if (mAppointmentView == null) {
            mAppointmentView =
                LayoutInflater.from(context).inflate(R.layout.view_express_appointment, null)
            mAppointmentViewBinding = ViewExpressAppointmentBinding.bind(mAppointmentView!!)
            addView(mAppointmentView, params)
            // Observed once per panel, so a revisit doesn't take the kept value and clear again.
            clearTime.observe(fragment) {
                mAppointmentViewBinding.tvTime.text = ""
                timeMillis = 0
            }
        }
        mAppointmentView?.visibility = View.VISIBLE
        channel = 1
        realTimeType = 2
        orderType = 6
        // Takes back the time picked here (kept in the label's tag) while the label still shows it.
        // Otherwise it resets to 0, because timeMillis is shared and may still hold another
        // panel's time.
        timeMillis = if (mAppointmentViewBinding.tvTime.text.isEmpty()) 0 else mAppointmentViewBinding.tvTime.tag as Long

        mAppointmentViewBinding.btnStart.notFastClick {
            selectStartPoi?.invoke(startPoiInfo.value)
        }

        // Checks run in order: start picked, time picked, city operating. The first check that
        // fails shows its Toast and returns.
        mAppointmentViewBinding.btnEnd.notFastWithAuthClick {
            if (mAppointmentViewBinding.tvStart.text == "选择出发地") {
                Toast.makeText(fragment.requireActivity(), "请选择出发地", Toast.LENGTH_SHORT).show()
                return@notFastWithAuthClick
            }
            if (mAppointmentViewBinding.tvTime.text.isEmpty()) {
                Toast.makeText(fragment.requireActivity(), "选择预约时间", Toast.LENGTH_SHORT).show()
                return@notFastWithAuthClick
            }
            if (mAppointmentViewBinding.tvOperation.visibility == View.VISIBLE) {
                Toast.makeText(fragment.requireActivity(), "当前城市暂未开通服务", Toast.LENGTH_SHORT).show()
                return@notFastWithAuthClick
            }

            selectEndPoi?.invoke(endPoiInfo.value ?: startPoiInfo.value)
        }

        mAppointmentViewBinding.tvTime.notFastClick {
            // Type 1 tells showTimePicker to write into this panel's tvTime and tag.
            showTimePicker(fragment, 1)
        }

        cityOperation.observe(fragment) {
            mAppointmentViewBinding.tvOperation.visibility =
                if (it) View.GONE else View.VISIBLE
        }

        startPoiInfo.observe(fragment) {
            mAppointmentViewBinding.tvStart.text = it.title
        }

        endPoiInfo.observe(fragment) {
            mAppointmentViewBinding.tvEnd.text = it.title
        }
    }

    /**
     * 显示代叫用车
     */
    fun showExpressAgency(fragment: Fragment) {
        hideView()

        if (mAgencyView == null) {
            mAgencyView =
                LayoutInflater.from(context).inflate(R.layout.view_express_agency, null)
            mAgencyViewBinding = ViewExpressAgencyBinding.bind(mAgencyView!!)
            addView(mAgencyView, params)
            // Observed once per panel, so a revisit doesn't take the kept value and clear again.
            clearTime.observe(fragment) {
                mAgencyViewBinding.tvTime.text = ""
                timeMillis = 0
            }
        }
        mAgencyView?.visibility = View.VISIBLE
        channel = 1
        orderType = 6
        // Restores the time picked here in the same way as the appointment panel. realTimeType is
        // not set here; the end tap decides it.
        timeMillis = if (mAgencyViewBinding.tvTime.text.isEmpty()) 0L else mAgencyViewBinding.tvTime.tag as Long

        mAgencyViewBinding.btnStart.notFastClick {
            selectStartPoi?.invoke(startPoiInfo.value)
        }

        mAgencyViewBinding.btnEnd.notFastWithAuthClick {
            // This runs before the checks. An empty time label gives 1 and a picked time gives 2,
            // so this panel can place either kind of order.
            realTimeType = if (mAgencyViewBinding.tvTime.text.isEmpty()) 1 else 2

            if (mAgencyViewBinding.tvStart.text == "选择出发地") {
                Toast.makeText(fragment.requireActivity(), "请选择出发地", Toast.LENGTH_SHORT).show()
                return@notFastWithAuthClick
            }

            // Only the passenger dialog fills tvAgency, so empty text means no passenger has been
            // entered.
            if (mAgencyViewBinding.tvAgency.text.isEmpty()) {
                Toast.makeText(fragment.requireActivity(), "请输入乘车人", Toast.LENGTH_SHORT).show()
                return@notFastWithAuthClick
            }

            if (mAgencyViewBinding.tvOperation.visibility == View.VISIBLE) {
                Toast.makeText(fragment.requireActivity(), "当前城市暂未开通服务", Toast.LENGTH_SHORT).show()
                return@notFastWithAuthClick
            }

            selectEndPoi?.invoke(endPoiInfo.value ?: startPoiInfo.value)
        }

        mAgencyViewBinding.tvTime.notFastClick {
            showTimePicker(fragment, 2)
        }

        mAgencyViewBinding.tvAgency.notFastClick {
            showPassengerDialog(fragment)
        }

        cityOperation.observe(fragment) {
            mAgencyViewBinding.tvOperation.visibility =
                if (it) View.GONE else View.VISIBLE
        }

        startPoiInfo.observe(fragment) {
            mAgencyViewBinding.tvStart.text = it.title
        }

        endPoiInfo.observe(fragment) {
            mAgencyViewBinding.tvEnd.text = it.title
        }
    }

    /**
     * 显示机场用车
     */
    fun showExpressAircraft(fragment: ExpressFragment) {
        hideView()

        if (mAircraftView == null) {
            mAircraftView =
                LayoutInflater.from(context).inflate(R.layout.view_express_aircraft, null)
            mAircraftViewBinding = ViewExpressAircraftBinding.bind(mAircraftView!!)
            addView(mAircraftView, params)
            // Observed once per panel, so a revisit doesn't take the kept value and clear again.
            clearTime.observe(fragment) {
                mAircraftViewBinding.tvTime.text = ""
                timeMillis = 0
            }
        }
        mAircraftView?.visibility = View.VISIBLE
        // Every opening starts on the tvOn tab (orderType 4, channel 2), whatever tab was selected
        // last time.
        channel = 2
        realTimeType = 2
        orderType = 4
        selectAirportTab(mAircraftViewBinding.tvOn, mAircraftViewBinding.tvOff)
        timeMillis = if (mAircraftViewBinding.tvTime.text.isEmpty()) 0L else mAircraftViewBinding.tvTime.tag as Long

        mAircraftViewBinding.btnStart.notFastClick {
            // With orderType 4 the fragment picks the start using code 201. On the other tab, the
            // start callback receives startAirportPoiInfo's value.
            if (orderType != 4) {
                selectStartPoi?.invoke(startAirportPoiInfo.value)
            } else {
                fragment.startAirport(201)
            }
        }

        mAircraftViewBinding.btnEnd.notFastWithAuthClick {
            // 公共检查：起点是否已选择
            if (mAircraftViewBinding.tvStart.text.isEmpty()) {
                Toast.makeText(fragment.requireActivity(), "请选择机场", Toast.LENGTH_SHORT).show()
                return@notFastWithAuthClick
            }

            // 公共检查：时间是否已选择
            if (mAircraftViewBinding.tvTime.text.isEmpty()) {
                Toast.makeText(fragment.requireActivity(), "请选择预约时间", Toast.LENGTH_SHORT).show()
                return@notFastWithAuthClick
            }

            // 公共检查：是否在运营区域
            if (mAircraftViewBinding.tvOperation.visibility == View.VISIBLE) {
                Toast.makeText(fragment.requireActivity(), "当前城市暂未开通服务", Toast.LENGTH_SHORT).show()
                return@notFastWithAuthClick
            }

            // 根据不同类型处理
            if (orderType != 5) {
                // 直接处理终点选择
                selectEndPoi?.invoke(endPoiInfo.value ?: startPoiInfo.value)
            } else {
                // With orderType 5 the fragment handles the end using code 202 instead of the end
                // callback.
                fragment.startAirport(202)
            }
        }

        // Each tab resets the highlight, orderType and channel, then points the start label at the
        // matching address holder.
        mAircraftViewBinding.tvOn.notFastClick {
            selectAirportTab(mAircraftViewBinding.tvOn, mAircraftViewBinding.tvOff)
            orderType = 4
            channel = 2

            observeAirport(fragment)
        }

        mAircraftViewBinding.tvOff.notFastClick {
            selectAirportTab(mAircraftViewBinding.tvOff, mAircraftViewBinding.tvOn)
            orderType = 5
            channel = 3
            observeAirport(fragment)
        }

        // Binds the start label for the orderType 4 tab that was just selected.
        observeAirport(fragment)


        mAircraftViewBinding.tvTime.notFastClick {
            showTimePicker(fragment, 3)
        }

        cityOperation.observe(fragment) {
            mAircraftViewBinding.tvOperation.visibility =
                if (it) View.GONE else View.VISIBLE
        }
    }

    /** Highlights the chosen airport tab (接机 or 送机) and dims the other. */
    private fun selectAirportTab(chosen: TextView, other: TextView) {
        chosen.backgroundColorResource = R.color.themeColor
        chosen.textColorResource = R.color.white
        other.setBackgroundColor(Color.TRANSPARENT)
        other.textColorResource = R.color.textBlack
    }

    /**
     * Kept as a single instance so observeAirport can remove it from both holders before adding it
     * to one; the label then follows only one holder at a time.
     */
    private val airportStartLabel = Observer<PoiInfo> { mAircraftViewBinding.tvStart.text = it.title }

    //监听机场数据
    private fun observeAirport(fragment: Fragment) {
        startPoiInfo.removeObserver(airportStartLabel)
        startAirportPoiInfo.removeObserver(airportStartLabel)
        // Any orderType other than 4 takes the label from startPoiInfo; orderType 4 takes it from
        // startAirportPoiInfo.
        if (orderType != 4) {
            startPoiInfo.observe(fragment, airportStartLabel)
        } else {
            if (startAirportPoiInfo.value == null) {
                // An empty airport holder would not call the observer, so the label is blanked
                // here to drop the title left by the other holder.
                mAircraftViewBinding.tvStart.text = ""
            }
            startAirportPoiInfo.observe(fragment, airportStartLabel)
        }
    }

    /**
     * 隐藏所有布局
     */
    private fun hideView() {
        mNowView?.visibility = View.GONE
        mAppointmentView?.visibility = View.GONE
        mAircraftView?.visibility = View.GONE
        mAgencyView?.visibility = View.GONE
    }

    /**
     * 显示时间选择弹窗
     */
    private fun showTimePicker(fragment: Fragment, type: Int) {
        // The earliest selectable time comes from dateAfterTimeWithInterval(15, 15). The latest is
        // five days from now, and the picker steps in 15 minutes.
        val startTime = Calendar.getInstance().dateAfterTimeWithInterval(15, 15)
        val endTime = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, 5)
        }

        TimePickerDialog.Builder()
            .setTitle("选择预约时间")
            .setStartDate(startTime)
            .setEndDate(endTime)
            .setMinutesInterval(15)
            .setPositiveButton("确定") {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = it.time.time
                // Drops seconds and milliseconds: a pick read as 10:45:27.350 is stored as
                // 10:45:00.000.
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                timeMillis = calendar.timeInMillis

                // The tag keeps the raw millis so a show method can restore timeMillis from it.
                // Types 1, 2 and 3 are the appointment, agency and airport panels; any other type
                // only sets timeMillis.
                when (type) {
                    1 -> {
                        mAppointmentViewBinding.tvTime.text = timeMillis.stampToMonthDay()
                        mAppointmentViewBinding.tvTime.tag = timeMillis
                    }
                    2 -> {
                        mAgencyViewBinding.tvTime.text = timeMillis.stampToMonthDay()
                        mAgencyViewBinding.tvTime.tag = timeMillis
                    }
                    3 -> {
                        mAircraftViewBinding.tvTime.text =
                            timeMillis.stampToMonthDay()
                        mAircraftViewBinding.tvTime.tag = timeMillis
                    }
                }
            }
            .show(fragment.childFragmentManager)
    }

    /**
     * 显示乘车人输入弹窗
     */
    private fun showPassengerDialog(fragment: Fragment) {
        PassengerPhoneDialog.newInstance().onPositive {
            // The entered text goes to the label, which the agency end button checks, and to
            // passengerPhone.
            mAgencyViewBinding.tvAgency.text = it
            passengerPhone = it
        }.show(fragment.childFragmentManager)
    }

    /**
     * 更新用车界面开始地址
     */
    fun updateStartPoiInfo(info: PoiInfo) {
        // Setting the value updates every active observer that the panels shown so far have
        // registered.
        startPoiInfo.value = info
    }

    /**
     * 更新用车界面机场start地址
     */
    fun updateStartAirportPoiInfo(info: PoiInfo) {
        // Only the airport panel's label reacts, and only while orderType is 4.
        startAirportPoiInfo.value = info
    }

    /**
     * 获取无站点开始地址信息
     */
    fun startPoiInfo(): PoiInfo? = startPoiInfo.value

    /**
     * 获取机场开始地址信息
     */
    fun startAirportPoiInfo(): PoiInfo? = startAirportPoiInfo.value

    /**
     * 更新用车界面结束地址
     */
    fun updateEndPoiInfo(info: PoiInfo) {
        endPoiInfo.value = info
    }

    /**
     * 获取结束地址信息
     */
    fun endPoiInfo(): PoiInfo? = endPoiInfo.value

    /**
     * 是否在运营范围
     * @param isOperating 城市运营状态
     */
    fun isCityOperation(isOperating: Boolean) {
        // Drives the tvOperation notice on every panel that observes cityOperation; a panel opened
        // later receives this value when it starts observing.
        cityOperation.value = isOperating
    }

    /**
     * 选择无站开始地址
     */
    fun onSelectStartPoi(action: (PoiInfo?) -> Unit) {
        // Replaces any earlier callback; until one is set, start taps do nothing.
        selectStartPoi = action
    }

    /**
     * 选择结束地址
     */
    fun onSelectEndPoi(action: (PoiInfo?) -> Unit) {
        // Replaces any earlier callback; until one is set, end taps that pass their checks do
        // nothing.
        selectEndPoi = action
    }

    /**
     * 清空时间
     */
    fun clear() {
        // Clears times through the clearTime observers of inflated panels. A panel inflated later
        // also receives this kept value once, when it first observes clearTime.
        clearTime.value = true
        passengerPhone = null
        // The agency panel is there only once showExpressAgency has run.
        if (mAgencyView != null) {
            mAgencyViewBinding.tvAgency.text = ""
            // Puts back the hint text shown when no passenger has been entered.
            mAgencyViewBinding.tvAgency.hint = "选乘车人"
        }
    }
}
