/*
 * Builds an intercity passenger order from a start and end point passed in through the intent, and
 * sends it through IntercityViewModel. The route-config request sent at the end of initialize
 * drives the rest: its observer opens the time picker if no time is set and asks for prices. The
 * car-list observer then splits the priced car types into carpool and chartered lists for the
 * adapter. One shared params object collects the order type, airport flag, remark, time window,
 * passenger count and chosen cars, and the next button checks them and submits. Picking a new
 * start through onActivityResult clears the later inputs until a new end is picked, which re-runs
 * the route-config chain.
 */
package com.teltedor.ui.intercity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.teltedor.R
import com.teltedor.app.Business
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.ext.textHideProgress
import com.teltedor.common.ext.textShowProgress
import com.teltedor.common.widget.progress.bindProgressButton
import com.teltedor.databinding.ActivityPersonOrderBinding
import com.teltedor.ext.initToolbar
import com.teltedor.ext.stampToHour
import com.teltedor.ext.stampToMonthDay
import com.teltedor.ext.toSwapLatLonPoint
import com.teltedor.model.CarTypeInfo
import com.teltedor.model.FenceInfo
import com.teltedor.model.domain.PoiInfo
import com.teltedor.model.params.CarType
import com.teltedor.model.params.IntercityPersonCreateOrderParams
import com.teltedor.ui.activity.BrowserActivity
import com.teltedor.ui.adapter.IntercityCarTypeAdapter
import com.teltedor.ui.dialog.PassengerNumDialog
import com.teltedor.ui.dialog.RemarkDialog
import com.teltedor.ui.dialog.TimePickerDialog
import com.teltedor.viewmodel.IntercityViewModel
import java.util.Calendar
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textColorResource

/**
 * Screen bound to ActivityPersonOrderBinding and IntercityViewModel; it fills the initialize,
 * lazyLoadData and observerData hooks of AppActivity.
 */
class PersonOrderActivity : AppActivity<ActivityPersonOrderBinding, IntercityViewModel>() {

    /**
     * Read once, lazily, from the intent; null when the extra is absent. Its name feeds the
     * toolbar and estimate route text, and its id feeds every route-config query, even after a new
     * point is picked.
     */
    private val startFence by lazy { intent?.getParcelableExtra<FenceInfo>("startFence") }

    private val endFence by lazy { intent?.getParcelableExtra<FenceInfo>("endFence") }

    /**
     * Seeded from the intent in initialize and replaced in onActivityResult; its adCode, title and
     * swapped coordinates go into params only when the order is submitted.
     */
    private var startPoiInfo: PoiInfo? = null

    private var endPoiInfo: PoiInfo? = null

    /**
     * Created on the first remark-options emission and reused afterwards; the remark row does
     * nothing until then.
     */
    private var remarkDialog: RemarkDialog? = null

    /**
     * Car types with a positive allFee. The same CarTypeInfo object can also sit in
     * carpoolingInfo, so a check made in one list shows up in the other.
     */
    var allInfo = mutableListOf<CarTypeInfo>()

    /**
     * Car types with a positive carpoolFee, shown while orderType is 1.
     */
    var carpoolingInfo = mutableListOf<CarTypeInfo>()

    /**
     * Clicking a row flips its check, then relabels the next button. For example, with 3 rows all
     * 3 checked it shows the first label, and with 2 checked it shows the second.
     */
    private val carTypeAdapter by lazy {
        IntercityCarTypeAdapter(arrayListOf()).apply {
            setOnItemChildClickListener { _, view, position ->
                when (view.id) {
                    R.id.item_root -> {
                        data[position].isChecked = !data[position].isChecked
                        binding.btnNext.text = if (data.filter { it.isChecked }.size == data.size) {
                            "同时呼叫"
                        } else {
                            "确定下单"
                        }
                        notifyItemChanged(position)
                    }
                    R.id.btn_estimate -> {
                        // isCharteredCar picks the chartered fees (allFee, deductAllFee) or the
                        // carpool fees. The same fee is passed again below as the old price.
                        var fee = if (isCharteredCar) data[position].allFee else data[position].carpoolFee
                        var deductFees = if (isCharteredCar) data[position].deductAllFee else data[position].deductCarpoolFee
                        var route = "${startFence?.fenceName} - ${endFence?.fenceName}"
                        // Placeholders are filled in this order: fee, fence route text,
                        // Business.INTERCITY, deduction, and old price.
                        var url = "https://h5.service.example/#/pages/expensedetails/estimate?fee=%s&route=%s&tenantId=3&businessId=%s&deductFee=%s&oldPrice=%s"
                            .format(
                                fee,
                                route,
                                Business.INTERCITY,
                                deductFees,
                                if (isCharteredCar) {
                                    data[position].allFee
                                } else {
                                    data[position].carpoolFee
                                })
                        BrowserActivity.open(this@PersonOrderActivity, url, "费用明细")
                    }
                }
            }
        }
    }

    /**
     * Single order object shared by all handlers and dialogs; each field is written just before it
     * is needed or when its picker is confirmed.
     */
    private val params = IntercityPersonCreateOrderParams()

    /**
     * Number of days the time window reaches ahead. Before closing time the last day is today plus
     * 4; after closing it is today plus 3, because the window then starts tomorrow.
     */
    var timeRange: Int = 4

    override fun initialize(savedInstanceState: Bundle?) {
        // Start and end are optional extras; if they are missing, the labels show "null" parts
        // until a point is picked.
        startPoiInfo = intent?.getParcelableExtra("startPoiInfo")
        endPoiInfo = intent?.getParcelableExtra("endPoiInfo")
        binding.layoutToolbar.toolbar.initToolbar(this, "${startFence?.fenceName} - ${endFence?.fenceName}") {
        }
        setOnBackEvent {
        }
        binding.tvStart.text = "${startPoiInfo?.city}·${startPoiInfo?.title}"
        binding.tvEnd.text = "${endPoiInfo?.city}·${endPoiInfo?.title}"
        // Switching to carpool swaps in the carpool list, which keeps each item's checked state,
        // then restyles the tabs.
        binding.btnPooling.notFastClick {
            params.orderType = 1
            carTypeAdapter.setList(carpoolingInfo)
            updateOrderType()
        }
        binding.btnChartered.notFastClick {
            params.orderType = 2
            carTypeAdapter.setList(allInfo)
            updateOrderType()
        }
        binding.btnStart.notFastClick {
            // The start picker gets the current start as the preselection and no start point; its
            // result arrives in onActivityResult under START_REQUEST_CODE.
            startActivityForResult<IntercityFenceActivity>(START_REQUEST_CODE,
                "createPoiInfo" to startPoiInfo,
                "fenceInfo" to startFence,
                "startPoiInfo" to null,
                "orderType" to 1,
                "isCreate" to true)
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)

        }
        binding.btnEnd.notFastClick {
            // The end picker needs the chosen start passed along, so it is blocked until a start
            // exists.
            if (startPoiInfo == null) {
                return@notFastClick Toast.makeText(this, "请先选择起点", Toast.LENGTH_SHORT).show()
            }
            startActivityForResult<IntercityFenceActivity>(END_REQUEST_CODE,
                "createPoiInfo" to endPoiInfo,
                "fenceInfo" to endFence,
                "startPoiInfo" to startPoiInfo,
                "orderType" to 1,
                "isCreate" to true)
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)

        }
        binding.tvStartTime.notFastClick {
            selectTime(false)
        }

        binding.tvPassengersNum.notFastClick {
            selectPassengerNum()
        }
        binding.tvRemark.notFastClick {
            remarkDialog?.show(supportFragmentManager)
        }
        binding.btnAircraft.notFastClick {
            // airportFlag toggles between 0 and 1; any value other than 0 is reset to 0.
            if (params.airportFlag == 0) {
                params.airportFlag = 1
                binding.ivAircraft.setImageResource(R.mipmap.ic_round_checked)
            } else {
                params.airportFlag = 0
                binding.ivAircraft.setImageResource(R.mipmap.ic_round_unchecked)
            }
        }

        // Binding must happen before textShowProgress and textHideProgress are used on this
        // button.
        bindProgressButton(binding.btnNext)
        binding.btnNext.notFastClick {
            // Only checked rows become CarType entries, each with the deduction for the current
            // order type. For example, orderType 2 uses deductAllFee, and any type other than 1 or
            // 2 sends 0.0.
            val selectedCars = carTypeAdapter.data.filter { data -> data.isChecked }
                .map { carTypesInfo ->
                    val deduct = when (params.orderType) {
                        1 -> carTypesInfo.deductCarpoolFee
                        2 -> carTypesInfo.deductAllFee
                        else -> 0.0
                    }
                    CarType(carTypesInfo.carTypeId, deduct)
                }
            // Checks run in this order: car type, then time, then passenger count. Each failure
            // returns before anything is sent.
            if (selectedCars.isEmpty()) {
                return@notFastClick Toast.makeText(this, "请选择用车类型", Toast.LENGTH_SHORT).show()
            }
            if (binding.tvStartTime.text.isEmpty()) {
                // With openedByFlow set to true, confirming the time chains straight into the
                // passenger picker when that field is still empty.
                return@notFastClick selectTime(true)
            }
            if (binding.tvPassengersNum.text.isEmpty()) {
                return@notFastClick selectPassengerNum()
            }
            // The progress shown here is hidden by the create-order observer.
            binding.btnNext.textShowProgress()
            params.routeId = viewModel.routeId
            params.carTypes = selectedCars
            params.startCity = startPoiInfo?.adCode
            params.endCity = endPoiInfo?.adCode
            // Coordinates go through toSwapLatLonPoint, the same conversion used for the price
            // queries.
            params.startPoint = startPoiInfo?.latLonPoint?.toSwapLatLonPoint()
            params.endPoint = endPoiInfo?.latLonPoint?.toSwapLatLonPoint()
            params.startLocation = startPoiInfo?.title
            params.endLocation = endPoiInfo?.title
            viewModel.intercityPersonCreateOrder(params)
        }
        // Starts the chain: the route-config observer then sets the default time and asks for
        // prices.
        viewModel.intercityPersonRouteConfig(startFence?.id, endFence?.id)
    }

    override fun lazyLoadData() {
        // Loads the remark options that the remark dialog is built from.
        viewModel.intercityPersonRemarks()
    }

    override fun observerData() {
        viewModel.personRemarkInfo.observe(this) {
            if (remarkDialog == null) {
                remarkDialog = RemarkDialog.newInstance(it)
            }
            // The listener is re-registered on every emission. A null or empty remark resets
            // params.remark to "" and restores the grey placeholder.
            remarkDialog?.onGranted { remark ->
                if (remark.isNotNullAndEmpty()) {
                    params.remark = remark
                    binding.tvRemark.textColorResource = R.color.textBlack
                    binding.tvRemark.text = params.remark
                } else {
                    params.remark = ""
                    binding.tvRemark.setTextColor(Color.parseColor("#999999"))
                    binding.tvRemark.text = "请选择"
                }
            }
        }
        viewModel.intercityRouteConfigInfo.observe(this) {
            binding.layoutEstimate.visibility = View.VISIBLE
            // 获取配置后就选择默认时间
            if (binding.tvStartTime.text.isEmpty()) {
                selectTime(true)
            }
            val startPoint = startPoiInfo?.latLonPoint?.toSwapLatLonPoint()
            val endPoint = endPoiInfo?.latLonPoint?.toSwapLatLonPoint()
            // Prices depend on the passenger count, so this request is repeated whenever the count
            // changes.
            viewModel.intercityFuturePrices(startPoint, endPoint, viewModel.routeId, params.passengerNum)
        }
        viewModel.intercityCarListInfo.observe(this) {
            binding.layoutEstimate.visibility = View.VISIBLE
            parseState(it, {
                // Every incoming car type starts checked, so both lists begin fully selected.
                val list = it?.onEach { data ->
                    data.isChecked = true
                }?.toMutableList()
                carpoolingInfo.clear()
                allInfo.clear()
                list?.forEach { carTypesInfo ->
                    if ((carTypesInfo.carpoolFee?.toDouble() ?: 0.0) > 0.0) {
                        carpoolingInfo.add(carTypesInfo)
                    }
                    if ((carTypesInfo.allFee?.toDouble() ?: 0.0) > 0.0) {
                        allInfo.add(carTypesInfo)
                    }
                }
                println("拼车集合：$carpoolingInfo")
                println("包车集合：$allInfo")
                // The list of the current order type is shown. updateType is given the same type.
                carTypeAdapter.setList(if (params.orderType == 2) allInfo else carpoolingInfo)
                // The recycler gets its adapter only once the first car list arrives.
                binding.rvCar.adapter = carTypeAdapter
                carTypeAdapter.updateType(params.orderType == 2)
            })
        }
        viewModel.intercityCreateOrderInfo.observe(this, {
            parseState(it, {
                // On success, the countdown runs with the status list 2, 3, 4, and the progress is
                // hidden when the callback reports 6. The error branch hides it at once.
                orderCountDown(this@PersonOrderActivity, viewModel.countDown, mutableListOf(2, 3, 4)) {
                    if (it == 6) {
                        binding.btnNext.textHideProgress()
                    }
                }
            }, {
                binding.btnNext.textHideProgress()
            })
            // Runs after parseState returns, so the progress is hidden again whichever branch ran.
            binding.btnNext.textHideProgress()
        })
    }

    /**
     * Restyles the two tabs for the current type. Carpool shows the tip and passenger row, while
     * chartered hides them. Any other value changes nothing.
     */
    private fun updateOrderType() {
        when (params.orderType) {
            1 -> {
                carTypeAdapter.updateType(false)
                binding.btnPooling.setBackgroundResource(R.mipmap.ic_card_check_left)
                binding.btnChartered.setBackgroundResource(R.mipmap.ic_card_normal_right)
                binding.viewPooling.visibility = View.VISIBLE
                binding.viewChartered.visibility = View.GONE
                binding.tvPooling.textColorResource = R.color.themeColor
                binding.tvChartered.textColorResource = R.color.textBlack
                binding.tvTip2.visibility = View.VISIBLE
                binding.tvPassengersNum.visibility = View.VISIBLE
            }
            2 -> {
                carTypeAdapter.updateType(true)
                binding.btnPooling.setBackgroundResource(R.mipmap.ic_card_normal_left)
                binding.btnChartered.setBackgroundResource(R.mipmap.ic_card_check_right)
                binding.viewPooling.visibility = View.GONE
                binding.viewChartered.visibility = View.VISIBLE
                binding.tvPooling.textColorResource = R.color.textBlack
                binding.tvChartered.textColorResource = R.color.themeColor
                binding.tvTip2.visibility = View.GONE
                binding.tvPassengersNum.visibility = View.GONE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers leave all state as it was.
        if (resultCode != RESULT_OK) {
            return
        }
        if (START_REQUEST_CODE == requestCode) {
            // A new start hides the end text, time, passenger count, type tabs, estimate area and
            // next button. endPoiInfo is kept, but an end must be picked again to show them.
            startPoiInfo = data?.getParcelableExtra<PoiInfo>("poiInfo")
            binding.tvStart.text = "${startPoiInfo?.city}·${startPoiInfo?.title}"
            binding.btnNext.visibility = View.GONE
            binding.layoutEstimate.visibility = View.GONE
            binding.btnNext.visibility = View.GONE
            binding.tvEnd.text = ""
            binding.tvStartTime.text = ""
            binding.tvPassengersNum.text = ""
            binding.btnChartered.visibility = View.GONE //包车功能
            binding.btnPooling.visibility = View.GONE// 拼车功能
        } else if (END_REQUEST_CODE == requestCode) {
            // A new end shows the cleared controls again and re-queries the route config. Because
            // the time text was cleared, that observer reopens the time picker.
            endPoiInfo = data?.getParcelableExtra<PoiInfo>("poiInfo")
            binding.tvEnd.text = "${endPoiInfo?.city}·${endPoiInfo?.title}"
            binding.layoutEstimate.visibility = View.VISIBLE
            binding.btnNext.visibility = View.VISIBLE //下一步按钮
            binding.btnChartered.visibility = View.VISIBLE //包车功能
            binding.btnPooling.visibility = View.VISIBLE// 拼车功能
            viewModel.intercityPersonRouteConfig(startFence?.id, endFence?.id) // 查询时间配置
        }
    }

    /**
     * Two chained pickers: the first picks the earliest departure, then the second picks the
     * latest one on the same day. For example, with hours 6 to 22, an interval of 30 and the time
     * 23:10 on day D, the first picker runs from D+1 06:00 to D+3 21:30.
     */
    private fun selectTime(openedByFlow: Boolean) {
        // 获取配置的最早接单时间和最晚接单时间
        val startOperationTime = viewModel.startOperationTime
        val endOperationTime = viewModel.endOperationTime

        // 获取当前系统时间
        val calendarNowTime = Calendar.getInstance()
        val currentHour = calendarNowTime.get(Calendar.HOUR_OF_DAY)

        // 创建日历对象，用于计算可选择的最早和最晚时间
        val earliestStartDate = Calendar.getInstance().apply {
            // At or after closing hour the earliest date moves to tomorrow at 00:00; otherwise it
            // stays at the current moment.
            if (currentHour >= endOperationTime) {
                add(Calendar.DAY_OF_MONTH, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
        }
        val latestDate = Calendar.getInstance().apply {
            // After closing, latestDate is first reset to today at 00:00, then pushed 3 days
            // ahead. Otherwise it is pushed 4 days ahead, keeping the current minutes until
            // endTime overwrites them.
            val addDayOfMonth = if (currentHour >= endOperationTime) (timeRange - 1) else timeRange
            if (currentHour >= endOperationTime) {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            add(Calendar.DAY_OF_MONTH, addDayOfMonth)
            set(Calendar.HOUR_OF_DAY, endOperationTime)
        }

// 设置起始和结束时间的日历对象
        val startTime = Calendar.getInstance().apply {
            set(Calendar.YEAR, earliestStartDate.get(Calendar.YEAR))
            set(Calendar.MONTH, earliestStartDate.get(Calendar.MONTH))
            set(Calendar.DAY_OF_MONTH, earliestStartDate.get(Calendar.DAY_OF_MONTH))
            set(Calendar.HOUR_OF_DAY, startOperationTime)
            set(Calendar.MINUTE, 0)
        }

        // Minute step for both pickers; it also sets the last slot before closing, for example 60
        // - 30 gives 21:30 when closing is 22.
        val intervalTime = viewModel.interval

        val endTime = Calendar.getInstance().apply {
            set(Calendar.YEAR, latestDate.get(Calendar.YEAR))
            set(Calendar.MONTH, latestDate.get(Calendar.MONTH))
            set(Calendar.DAY_OF_MONTH, latestDate.get(Calendar.DAY_OF_MONTH))
            set(Calendar.HOUR_OF_DAY, endOperationTime - 1)
            set(Calendar.MINUTE, 60 - intervalTime)
        }
        println("嘎PersonOrderActivity.interval:$intervalTime")
        println("嘎PersonOrderActivity.currentHour:$currentHour")
        println("嘎PersonOrderActivity.startOperationTime:$startOperationTime")
        println("嘎PersonOrderActivity.endOperationTime:$endOperationTime")
        println("嘎PersonOrderActivity.earliestStartDate:${"%tF %<tT".format(earliestStartDate.time)}")
        println("嘎PersonOrderActivity.latestTime:${"%tF %<tT".format(latestDate.time)}")
        println("嘎PersonOrderActivity.startTime:${"%tF %<tT".format(startTime.time)}")
        println("嘎PersonOrderActivity.endTime:${"%tF %<tT".format(endTime.time)}")
        TimePickerDialog.Builder().apply {
            setTitle("最早出发时间")
            setHint("如赶飞机、赶火车，建议提前2小时")
            setMinutesInterval(intervalTime)
            setStartDate(earliestStartDate)
            setEndDate(endTime)
            setStartTime(startTime)
            setEndTime(endTime)
            setPositiveButton(getString(android.R.string.ok)) { start ->
                // After hours the picker already starts at tomorrow, so start is the chosen day.
                println("start = [${start.timeInMillis.stampToMonthDay()}]")
                val startHour = start.get(Calendar.HOUR_OF_DAY)
                val startMinute = start.get(Calendar.MINUTE)
                TimePickerDialog.Builder().apply {
                    setTitle("最晚出发时间")
                    setHint("")
                    setMinutesInterval(intervalTime)

                    val earliestStartDate = start.clone() as Calendar
                    // The second picker's lower date bound keeps the chosen day and hour, with the
                    // minute set to the interval value.
                    earliestStartDate.set(Calendar.MINUTE, intervalTime)
                    setStartDate(earliestStartDate)
                    val latestTime = start.clone() as Calendar
                    latestTime.set(Calendar.HOUR_OF_DAY, 23)
                    latestTime.set(Calendar.MINUTE, 59)
                    latestTime.set(Calendar.SECOND, 59)
                    latestTime.set(Calendar.MILLISECOND, 999)
                    setEndDate(latestTime)

                    val diffTime = start.clone() as Calendar
                    diffTime.set(Calendar.HOUR_OF_DAY, startHour)
                    // The latest time starts one interval after the chosen start. The lenient
                    // Calendar rolls 21:30 + 30 over to 22:00.
                    diffTime.set(Calendar.MINUTE, startMinute + intervalTime)
                    setStartTime(diffTime)

                    val latestEndTime = start.clone() as Calendar
                    // The upper bound reuses the first picker's last slot, such as 21:30, on the
                    // chosen day.
                    latestEndTime.set(Calendar.HOUR_OF_DAY, endTime.get(Calendar.HOUR_OF_DAY))
                    latestEndTime.set(Calendar.MINUTE, endTime.get(Calendar.MINUTE))
                    setEndTime(latestEndTime)
                    setPositiveButton(getString(android.R.string.ok)) { end ->
                        println("end = [${end.timeInMillis.stampToMonthDay()}]")
                        // Both bounds are stored as epoch milliseconds. The label shows the
                        // start's month and day, then the end's hour.
                        params.startPretime = start.timeInMillis
                        params.endPretime = end.timeInMillis
                        println("PersonOrderActivity.selectTime:${start.timeInMillis}")
                        println("PersonOrderActivity.selectTime:${end.timeInMillis}")
                        binding.tvStartTime.text =
                            start.timeInMillis.stampToMonthDay() + " - " + end.timeInMillis.stampToHour()
                        // Only the submit and default-time flows continue to the passenger picker;
                        // a tap on the time row stops here.
                        if (openedByFlow) {
                            if (binding.tvPassengersNum.text.isEmpty()) {
                                selectPassengerNum()
                            }
                        }
                    }
                }.show(supportFragmentManager)
            }
        }.show(supportFragmentManager)
    }

    private fun selectPassengerNum() {
        // The maximum is maxSeatNum minus 1 (for example, 5 seats allow 4), and the current count
        // is preselected.
        val passengerNumDialog =
            PassengerNumDialog.newInstance(PassengerNumDialog.PassengerNumParams(viewModel.maxSeatNum - 1, params.passengerNum)).onGranted { value ->
                params.passengerNum = value
                binding.tvPassengersNum.text = "$value 人"
                val startPoint = startPoiInfo?.latLonPoint?.toSwapLatLonPoint()
                val endPoint = endPoiInfo?.latLonPoint?.toSwapLatLonPoint()
                // Re-prices with the new count. The car-list observer then rebuilds both lists and
                // re-checks every item.
                viewModel.intercityFuturePrices(
                    startPoint,
                    endPoint,
                    viewModel.routeId,
                    params.passengerNum
                )
            }
        passengerNumDialog.show(supportFragmentManager)
    }

    companion object {
        /**
         * Tell apart start and end picker results in onActivityResult.
         */
        const val START_REQUEST_CODE = 201
        const val END_REQUEST_CODE = 202
    }


}
