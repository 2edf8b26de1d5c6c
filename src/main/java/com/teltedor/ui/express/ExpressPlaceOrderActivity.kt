/*
 * Shows a ride-booking screen for a trip whose start, end, time and channel come in a parcelable
 * extra, with a map above and a bottom sheet listing car types. On start, futurePrices() asks the
 * view model for prices, and the observer draws start and end markers, the route line and the car
 * type list. Picking a new time from the picker asks again, and the ticks the user made are
 * restored by car type id. The next button fills the shared params object and creates the order,
 * and a successful result closes the screen. Map centring and zoom follow the sheet position and
 * the map layout.
 */
package com.teltedor.ui.express

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.getScreenWidth
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.ext.textHideProgress
import com.teltedor.common.ext.textShowProgress
import com.teltedor.common.widget.progress.bindProgressButton
import com.teltedor.databinding.ActivityExpressPlaceOrderBinding
import com.teltedor.ext.dateAfterTimeWithInterval
import com.teltedor.ext.forbidTouch
import com.teltedor.ext.notFastWithAuthClick
import com.teltedor.ext.stampToMonthDay
import com.teltedor.ext.toSwapLatLonPoint
import com.teltedor.model.domain.ExpressFuturePrices
import com.teltedor.model.params.ExpressCarType
import com.teltedor.model.params.ExpressCreateOrderParams
import com.teltedor.model.params.OrderContacts
import com.teltedor.ui.activity.BrowserActivity
import com.teltedor.ui.adapter.ExpressCarTypeAdapter
import com.teltedor.ui.dialog.PassengerPhoneDialog
import com.teltedor.ui.dialog.TimePickerDialog
import com.teltedor.utils.Caches
import com.teltedor.viewmodel.ExpressViewModel
import com.quabenix.map.manager.MapManager
import com.quabenix.map.overlay.DrivingRouteOverlay
import com.quabenix.map.toLatLng

import java.util.Calendar

import org.jetbrains.anko.dip

class ExpressPlaceOrderActivity :
    AppActivity<ActivityExpressPlaceOrderBinding, ExpressViewModel>() {

    /**
     * Trip data read once from the intent; the time picker changes its timeMillis and realTime in
     * place so later requests and the order use the new time.
     */
    private val futurePrices: ExpressFuturePrices? by lazy { intent?.getParcelableExtra("futurePrices") }

    /**
     * Read from the "isMuchSelect" extra and true when absent; it picks between toggling several
     * car types and choosing one.
     */
    internal val isMultiSelect: Boolean? by lazy { intent?.getBooleanExtra("isMuchSelect", true) }

    private val behavior by lazy { BottomSheetBehavior.from(binding.layoutCarType) }

    private lateinit var mapManager: MapManager

    private var drivingRouteOverlay: DrivingRouteOverlay? = null

    private var polyline: Polyline? = null

    /**
     * Set by a multi-select item click so the layout pass that follows skips one re-zoom;
     * updateMapZoom clears it again.
     */
    private var isItemClick = false

    override fun initialize(savedInstanceState: Bundle?) {
        futurePrices()
        // pretype starts as the incoming realTime and becomes 2 once a time is picked.
        params.pretype = futurePrices?.realTime
        if (futurePrices?.realTime == 2) {
            // Only booked trips (realTime 2) show a time: timeMillis 0 reads as "leave now",
            // anything else as a month-day stamp.
            binding.tvTime.text = if (futurePrices?.timeMillis == 0L) "现在出发" else (futurePrices?.timeMillis ?: 0L).stampToMonthDay()
        }

        // A passenger phone from the caller makes this a proxy order with that phone as contact,
        // just as choosing one in the dialog does.
        if (futurePrices?.passengerPhone.isNotNullAndEmpty()) {
            binding.tvPassenger.text = futurePrices?.passengerPhone
            params.proxy = 1
            params.orderContacts = OrderContacts(futurePrices?.passengerPhone)
        }
        initMap(savedInstanceState)
        binding.layoutPlace.forbidTouch()
        binding.btnUp.notFastClick { onBackPressed() }
        binding.tvPassenger.notFastClick {
            PassengerPhoneDialog.newInstance()
                .onPositive { phone ->
                    binding.tvPassenger.text = phone
                    params.proxy = 1
                    params.orderContacts = OrderContacts(phone)
                }
                .show(supportFragmentManager)
        }
        binding.tvTime.notFastClick { showTimePicker() }
        bindProgressButton(binding.btnNext)
        binding.btnNext.notFastWithAuthClick {
            // Only ticked rows are sent, each price turned into a Double.
            val checkedCars = carTypeAdapter.data.filter { it.isChecked }.map {
                ExpressCarType(it.carTypeId, it.price?.toDouble(), it.ticketId, it.deductPrice, it.maxTicketMoney)
            }
            // With nothing ticked a "choose a car type" toast shows and no request is made.
            if (checkedCars.isEmpty()) {
                Toast.makeText(this, "请选择用车类型", Toast.LENGTH_SHORT).show()
                return@notFastWithAuthClick
            }
            binding.btnNext.textShowProgress()
            params.carTypes = checkedCars
            params.startCity = futurePrices?.startPoint?.adCode
            params.startLocation = futurePrices?.startPoint?.title
            params.startPoint = futurePrices?.startPoint?.latLonPoint?.toSwapLatLonPoint()
            params.endCity = futurePrices?.endPoint?.adCode
            params.endLocation = futurePrices?.endPoint?.title
            params.endPoint = futurePrices?.endPoint?.latLonPoint?.toSwapLatLonPoint()
            params.orderType = futurePrices?.orderType
            // Elvis binds tighter than the comparison, so a missing or zero timeMillis sends the
            // current time, while any positive value is sent as is.
            params.startPretime = if (futurePrices?.timeMillis ?: 0L > 0L) futurePrices?.timeMillis else System.currentTimeMillis()
            viewModel.expressCreateOrder(params)

        }
        binding.rvCarType.adapter = carTypeAdapter
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // An offset of exactly 0 (collapsed) refits the map to the peek height; exactly 1
                // (expanded) centres it in the space left above the sheet.
                if (slideOffset == 0.0f) updateMapZoom()
                if (slideOffset == 1.0f) {
                    val sheetHeight = slideOffset * bottomSheet.height
                    // Half the free map height; for example a map of 2000, place panel 300 and
                    // sheet 800 gives (2000 - 300 - 800) / 2 = 450.
                    val offset = (binding.mapView.height - binding.layoutPlace.height - sheetHeight) / 2
                    mapManager.map.setPointToCenter(getScreenWidth() / 2, offset.toInt())
                    updateMapZoom(offset.toInt())
                }
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {}
        })
    }

    /**
     * Filled from the first price result before the markers are built, because endPointView reads
     * these two values for its label.
     */
    var distance: Double? = 0.0

    var duration: Double? = 0.0

    override fun observerData() {
        viewModel.expressFuturePricesInfo.observe(this) { state ->
            parseState(state, {
                // orderPoint holds "lon,lat" pairs split by ";", with a trailing ";" trimmed
                // first; "120.1,30.2;" becomes LatLng(30.2, 120.1), latitude being the second
                // number.
                val latLngs = it?.firstOrNull()?.orderPoint?.trimEnd(';')?.split(";")?.map {
                    val latLon = it.split(",")
                    LatLng(latLon[1].toDouble(), latLon[0].toDouble())
                }
                distance = it?.firstOrNull()?.ddistance
                duration = it?.firstOrNull()?.dduration
                // A refetch (a new time) draws them again, so the earlier ones go first.
                mapManager.mapMarkerViews.onEach { marker -> marker?.remove() }.clear()
                polyline?.remove()
                mapManager.map.addMarker(
                    MarkerOptions()
                        .position(futurePrices?.startPoint?.latLonPoint?.toLatLng())
                        .anchor(0.5f, 1.0f)
                        .icon(BitmapDescriptorFactory.fromView(startPointView()))
                ).apply { mapManager.addMarkerView(this) }
                mapManager.map.addMarker(
                    MarkerOptions()
                        .position(futurePrices?.endPoint?.latLonPoint?.toLatLng())
                        .anchor(0.5f, 1.0f)
                        .icon(BitmapDescriptorFactory.fromView(endPointView()))
                ).apply { mapManager.addMarkerView(this) }
                // No route is drawn when no car type came back or the first has no orderPoint.
                polyline = latLngs?.let { mapManager.drawPolyline(it) }
                // The tip shows only when more than one car type came back.
                binding.tvTip.visibility = if (it!!.size > 1) View.VISIBLE else View.GONE
                //保持原有选择
                it.forEach { carTypeInfo ->
                    carTypeInfo.isChecked = carTypeAdapter.checkCarInfoMap[carTypeInfo.carTypeId] ?: false
                }
                // Replacing the list redraws all rows with the restored ticks.
                carTypeAdapter.setList(it)
            }, {
                Toast.makeText(this, it.errorMsg, Toast.LENGTH_SHORT).show()
            })
        }
        viewModel.expressCreateOrderInfo.observe(this) {
            parseState(it, {
                finish()
            }, {
                Toast.makeText(this, it.errorMsg, Toast.LENGTH_SHORT).show()
            })
            // The button spinner stops on success and on error alike.
            binding.btnNext.textHideProgress()
        }
    }

    private fun initMap(savedInstanceState: Bundle?) {
        mapManager = MapManager(binding.mapView, savedInstanceState, lifecycle)

        // Runs on every layout pass of the window, so the map refits whenever sizes change, except
        // right after an item click.
        binding.mapView.viewTreeObserver.addOnGlobalLayoutListener {
            if (binding.mapView.height > 0 && !isItemClick) updateMapZoom()
        }

        val options = MapManager.Options()
        options.onMyLocationChange { }
        // Only the first path is drawn, and its overlay is kept so updateMapZoom can refit it
        // later.
        options.onDrivingRoute { drivingRouteResult ->
            drivingRouteResult.paths[0]?.let { drivePath ->
                drivingRouteOverlay = mapManager.drivingRouteOverlay(this, drivingRouteResult, drivePath).apply {
                    zoomToSpan(dip(80), dip(80), dip(150), dip(400))
                }
            }
        }
        mapManager.initMap(options)
    }

    /**
     * With no height, the target point sits at the map height minus the place panel and the sheet
     * peek height, e.g. 2000 - 300 - 600 = 1100; a given height is used directly. The last span
     * argument then grows by dip(100) or dip(200) respectively.
     */
    private fun updateMapZoom(height: Int? = null) {
        val width = getScreenWidth() / 2
        if (height == null) {
            val bottomMargin = binding.mapView.height - binding.layoutPlace.height - behavior.peekHeight
            mapManager.map.setPointToCenter(width, bottomMargin)
            mapManager.overviewMarkerView(dip(120), bottomMargin)
            drivingRouteOverlay?.zoomToSpan(dip(80), dip(80), dip(120), bottomMargin + dip(100))
        } else {
            mapManager.map.setPointToCenter(width, height)
            mapManager.overviewMarkerView(dip(120), height)
            drivingRouteOverlay?.zoomToSpan(dip(80), dip(80), dip(120), height + dip(200))
        }
        // Clearing here lets the next layout pass refit the map again.
        isItemClick = false
    }

    /**
     * Inflated without a parent so it can be turned into a bitmap marker icon.
     */
    internal fun startPointView(): View {
        val view = LayoutInflater.from(this).inflate(R.layout.view_point_marker, null)
        view?.findViewById<TextView>(R.id.tv_marker_content)?.text = futurePrices?.startPoint?.title
        view?.findViewById<ImageView>(R.id.iv_point)?.setImageResource(R.drawable.ic_start_point)
        return view
    }

    internal fun endPointView(): View {
        val view = LayoutInflater.from(this).inflate(R.layout.view_point_marker, null)
        // Label of title, then "about X km, N minutes": distance 12.345 and duration 25.8 give
        // "12.3" and "25", since toInt truncates.
        view?.findViewById<TextView>(R.id.tv_marker_content)?.text = buildString {
            append(futurePrices?.endPoint?.title).append("\n全程约")
            append(String.format("%.1f", distance)).append("公里，")
            append(duration?.toInt()).append("分钟")
        }
        view?.findViewById<ImageView>(R.id.iv_point)?.setImageResource(R.drawable.ic_end_point)
        return view
    }

    private fun showTimePicker() {
        // The extra "isTime3Hour" equal to "1" pushes the earliest bookable time to 180 minutes
        // ahead; otherwise it is 15.
        val reservedGapTime = intent.getStringExtra("isTime3Hour")
        val earliestMinutes = if (reservedGapTime == "1") 180 else 15
        val startDate = Calendar.getInstance().dateAfterTimeWithInterval(earliestMinutes, 15)
        // Bookings can go up to three days ahead, in 15-minute steps.
        val endDate = Calendar.getInstance().apply { add(Calendar.DATE, 3) }
        TimePickerDialog.Builder()
            .setTitle("选择预约时间")
            .setStartDate(startDate)
            .setEndDate(endDate)
            .setMinutesInterval(15)
            .setPositiveButton("确定") {
                println("选择时间1：" + it.time.time)
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = it.time.time
                // Seconds and milliseconds are zeroed so the stored stamp falls on a whole minute.
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                val stamp = calendar.timeInMillis
                println("选择时间2：" + stamp)
                futurePrices?.timeMillis = stamp
                binding.tvTime.text = it.timeInMillis.stampToMonthDay()
                // Picking any time turns the trip into a booking, so both the order params and the
                // next price request carry type 2.
                params.pretype = 2
                futurePrices?.realTime = 2
                // Asks for prices again with the new time; the observer then redraws the markers,
                // route and list.
                futurePrices()
            }.show(supportFragmentManager)
    }

    private val carTypeAdapter by lazy {
        // The list starts empty and is filled by the price observer.
        ExpressCarTypeAdapter(mutableListOf(), true, isMultiSelect ?: true).apply {
            setOnItemChildClickListener { _, view, position ->
                if (view.id == R.id.item_root) {
                    if (isMultiSelect == true) {
                        isItemClick = true
                        getItem(position).isChecked = !getItem(position).isChecked
                        val checkedTypes = data.filter { it.isChecked }
                        // Button wording follows the ticks: a single row always reads "confirm
                        // order"; with three rows all ticked it reads "call all at once"; any
                        // partial tick reads "confirm order".
                        binding.btnNext.text = when {
                            data.size == 1 -> {
                                "确定下单"
                            }
                            checkedTypes.size == data.size -> "同时呼叫"
                            else -> "确定下单"
                        }
                        notifyItemChanged(position)
                        // Remembers the tick by car type id so a later price refetch can restore
                        // it.
                        checkCarInfoMap[data[position].carTypeId] = data[position].isChecked
                    } else {
                        setPosition(position)
                    }
                } else if (view.id == R.id.btn_estimate) {
                    println("嘎嘎：" + futurePrices?.timeMillis.toString())
                    println("嘎嘎1：" + (futurePrices?.timeMillis ?: 0L).stampToMonthDay())
                    println("嘎嘎2：" + futurePrices?.startPoint?.adCode)
                    // Fields of the tapped row and the trip go into the fee-detail web page query,
                    // together with the cached access token.
                    val fee = getItem(position).price
                    val route = ""
                    val businessId = getItem(position).businessId
                    val couponFee = getItem(position).maxTicketMoney
                    val carTypeName = getItem(position).carTypeName
                    val deductFee = getItem(position).deductPrice
                    val carTypeId = getItem(position).carTypeId
                    val preferentialAmount = getItem(position).preferentialAmount
                    val oldPrice = getItem(position).oldPrice
                    val channelType = "1"
                    val realTimeType = futurePrices?.realTime
                    val cityCode = futurePrices?.startPoint?.adCode
                    val accessToken = Caches.accessToken
                    BrowserActivity.open(
                        this@ExpressPlaceOrderActivity, String.format(
                        "https://h5.ride.example/#/pages/expensedetails/estimate?fee=%s&route=%s&tenantId=3&businessId=%s&couponFee=%s&carTypeName=%s&deductFee=%s&preferentialAmount=%s&oldPrice=%s&cityCode=%s&channelType=%s&realTimeType=%s&carTypeId=%s&useCarTime=%s&accessToken=%s",
                        fee,
                        route,
                        businessId,
                        couponFee,
                        carTypeName,
                        deductFee,
                        preferentialAmount,
                        oldPrice,
                        cityCode,
                        channelType,
                        realTimeType,
                        carTypeId,
                        futurePrices?.timeMillis,
                        accessToken
                    ), "费用明细"
                    )
                }
            }
        }
    }

    private val params = ExpressCreateOrderParams()

    /**
     * Sends channel, start city code, swapped start and end points, realTime and timeMillis; the
     * answer arrives through expressFuturePricesInfo rather than as a return value.
     */
    private fun futurePrices() {
        viewModel.futurePrices(
            futurePrices?.channel,
            futurePrices?.startPoint?.adCode,
            futurePrices?.startPoint?.latLonPoint?.toSwapLatLonPoint(),
            futurePrices?.endPoint?.latLonPoint?.toSwapLatLonPoint(),
            futurePrices?.realTime,
            futurePrices?.timeMillis
        )
    }
}
