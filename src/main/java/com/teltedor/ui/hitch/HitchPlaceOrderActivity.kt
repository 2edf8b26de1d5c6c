/*
 * Lets a passenger confirm a ride between two points received as intent extras, show the driving
 * route and an estimated price on a map, choose a departure window, seat count, carpool option and
 * remark, and submit the order. The time, seat and remark choices are written into the shared
 * params object. Submit copies the start and end points into params and hands them to the view
 * model. Price requests run each time a route is computed or the seat count changes. Replacing the
 * start or end point clears the map and redraws it, which computes a new route and price.
 */
package com.teltedor.ui.hitch

import android.app.Activity
import android.os.Bundle
import android.content.Intent
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.MarkerOptions
import com.teltedor.R
import com.teltedor.app.Business
import com.teltedor.app.appViewModel
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.ext.screenWidth
import com.teltedor.common.ext.textHideProgress
import com.teltedor.common.ext.textShowProgress
import com.teltedor.common.widget.progress.bindProgressButton
import com.teltedor.databinding.ActivityHitchPlaceOrderBinding
import com.teltedor.ext.dateAfterTimeWithInterval
import com.teltedor.ext.forbidTouch
import com.teltedor.ext.notFastWithAuthClick
import com.teltedor.ext.stampToMonthHour
import com.teltedor.ext.toSwapLatLonPoint
import com.teltedor.model.params.HitchCreateOrderParams
import com.teltedor.ui.activity.BrowserActivity
import com.teltedor.ui.activity.SearchAddressActivity
import com.teltedor.ui.dialog.HitchCarpoolDialog
import com.teltedor.ui.dialog.HitchPeopleNumberDialog
import com.teltedor.ui.dialog.HitchRemarkDialog
import com.teltedor.ui.dialog.TimePickerDialog
import com.teltedor.ui.safety.SafetyActivity
import com.teltedor.viewmodel.HitchViewModel
import com.teltedor.model.domain.PoiInfo
import com.quabenix.map.toLatLng
import com.quabenix.map.manager.MapManager
import com.quabenix.map.overlay.DrivingRouteOverlay
import java.util.Calendar
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import unnamed.alertDialog

class HitchPlaceOrderActivity : AppActivity<ActivityHitchPlaceOrderBinding, HitchViewModel>() {

    //入参
    val params = HitchCreateOrderParams()
    /**
     * Start and end points come first from the launching intent and are later replaced by
     * address-search results. Either may be null, so every read goes through safe calls.
     */
    var startPoi: PoiInfo? = null
    var endPoi: PoiInfo? = null
    //是否拼车
    var isCarpool: Int? = 1

    private lateinit var mapManager: MapManager
    private var drivingRouteOverlay: DrivingRouteOverlay? = null
    /**
     * Route distance in kilometres as text, set in the driving-route callback.
     */
    private var km: String? = null
    /**
     * Built only after the remark list arrives in observerData; until then the remarks button does
     * nothing.
     */
    var remarkDialog: HitchRemarkDialog? = null

    override fun initialize(savedInstanceState: Bundle?) {
        startPoi = intent?.getParcelableExtra("start")
        endPoi = intent?.getParcelableExtra("end")

        binding.tvStart.text = "${startPoi?.city}·${startPoi?.title}"
        binding.tvEnd.text = "${endPoi?.city}·${endPoi?.title}"
        initMap(savedInstanceState)

        binding.layoutPlace.forbidTouch()
        binding.btnUp.notFastClick { }
        setOnBackEvent { }

        binding.btnSafety.notFastClick {
            startActivity<SafetyActivity>()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

        binding.btnLocation.notFastClick {
            mapManager.moveToPoint(appViewModel.myLocationLatLng)
        }
        binding.btnStart.notFastClick {
            val intent = Intent(this, SearchAddressActivity::class.java).apply {
                putExtra("cityCode", appViewModel.myCityCode)
                putExtra("cityName", startPoi?.city)
                putExtra("point", startPoi?.latLonPoint)
            }
            // Request code 101 tells onActivityResult that the result is the new start. The
            // current start point is passed along with the city.
            startActivityForResult(intent, 101)
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
        binding.btnEnd.notFastClick {
            val intent = Intent(this, SearchAddressActivity::class.java).apply {
                putExtra("cityCode", appViewModel.myCityCode)
                putExtra("cityName", endPoi?.city)
            }
            // Request code 102 tells onActivityResult that the result is the new end; unlike the
            // start search, no point is passed.
            startActivityForResult(intent, 102)
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
        bindProgressButton(binding.btnNext)
        binding.btnNext.notFastWithAuthClick {
            // The time label is filled only after both pickers are confirmed, so an empty label
            // means params has no departure window yet.
            if (binding.tvTime.text.isEmpty()) {
                toast("请选择时间")
                showTimePicker()
                return@notFastWithAuthClick
            }
            // The progress state is cleared by the create-order observer, after both success and
            // failure.
            binding.btnNext.textShowProgress()
            params.startCity = startPoi?.adCode
            params.startLocation = startPoi?.title
            params.startPoint = startPoi?.latLonPoint?.toSwapLatLonPoint()
            params.startArea = startPoi?.businessArea
            params.endCity = endPoi?.adCode
            params.endLocation = endPoi?.title
            params.endPoint = endPoi?.latLonPoint?.toSwapLatLonPoint()
            params.endArea = endPoi?.businessArea
            viewModel.hitchCreateOrder(params)
        }

        binding.tvTime.notFastClick{
            showTimePicker()
        }
        binding.btnPeople.notFastClick {
            // Once more than five seats have switched the order to type 2, this button no longer
            // opens the seat picker.
            if (params.orderType != 2) {
                peopleNumberSelect()
            }
        }
        binding.btnCar.notFastClick {
            // The dialog opens on the current carpool choice and writes the confirmed choice back.
            HitchCarpoolDialog
                .newInstance(isCarpool!!)
                .onPositive {
                    isCarpool = it
                }
                .show(supportFragmentManager)
        }
        binding.btnRemarks.notFastClick {
            remarkDialog?.show(supportFragmentManager)
        }


    }

    /**
     * Shows the seat picker preset to the current count and stores the confirmed count. Choosing
     * six or more sets the car label, sets orderType 2 and isCarpool 3, and shows an alert. Every
     * confirmed count triggers a new price request.
     */
    fun peopleNumberSelect() {
        HitchPeopleNumberDialog
            .newInstance(params.passengerNum)
            .onPositive {
                params.passengerNum = it
                binding.btnNum.text = "${it}人"
                if (it > 5) {
                    binding.tvCar.text = "包车"
                    params.orderType = 2
                    isCarpool = 3
                    alertDialog { }
                        .onConfirm { }
                        .show(supportFragmentManager)
                }
                hitchedPrice()

            }
            .show(supportFragmentManager)
    }

    /**
     * Loads the remark options; observerData turns them into remarkDialog.
     */
    override fun lazyLoadData() {
        viewModel.hitchOrderRemark()
    }

    override fun observerData() {
        viewModel.hitchOrderRemarkInfo.observe(this) { state ->
            parseState(state, { list ->
                remarkDialog = HitchRemarkDialog.newInstance(list).onPositive(RemarkSelectedAction(this))
            })
        }
        viewModel.selectHitchedPriceInfo.observe(this) { state ->
            parseState(
                state,
                { data ->
                    binding.tvPrice.text = String.format("%.2f", data?.orderFee)
                    // The price-detail handler is rebound on each price result, so it reads the
                    // latest fee.
                    binding.layoutTip2.notFastClick {
                        // Area type is "1" when both points are in the same city and "2"
                        // otherwise.
                        val area = if (startPoi?.city == endPoi?.city) "1" else "2"
                        // The fee is the order fee minus the deduction, with a missing deduction
                        // counted as 0. For example, 30.0 − 5.0 gives "25.00".
                        val fee = String.format("%.2f", data?.orderFee?.minus(data?.deductFee ?: 0.0))
                        val url = String.format("https://cloud.ride.example/#/pages/expensedetails/estimate?fee=%s&businessId=%s&userType=2&orderAreaType=%s&deductFee=%s&tenantId=3&oldPrice=%s", fee, Business.HITCH, area, "${data?.deductFee}", data?.orderFee)
                        BrowserActivity.open(this, url, "预估价明细")
                    }
                },
                { toast(it.errorMsg) }
            )
        }
        viewModel.hitchCreateOrderInfo.observe(this) { state ->
            parseState(state, { finish() }, { toast(it.errorMsg) })
            // Runs after parseState for both outcomes, so the button leaves its progress state on
            // error too.
            binding.btnNext.textHideProgress()
        }
    }

    private fun initMap(savedInstanceState: Bundle?) {
        mapManager = MapManager(binding.mapView, savedInstanceState, lifecycle)
        // Runs on every layout pass. Once the map has a height, it centres the map at half the
        // screen width and half of (map height − place panel height). For example, a 1600 px map
        // and a 600 px panel give y = 500.
        binding.mapView.viewTreeObserver.addOnGlobalLayoutListener {
            if (binding.mapView.height > 0) {
                val mapZoomHeight = binding.mapView.height - binding.layoutPlace.height

                mapManager.map.setPointToCenter(screenWidth / 2, mapZoomHeight / 2)
            }
        }
        mapManager.initMap(MapManager.Options().apply {
            onMyLocationChange { }
            onDrivingRoute {
                // Only the first path is used. Its distance is in metres, so 12500 becomes 12.5.
                val drivePath = it.paths[0] ?: return@onDrivingRoute
                params.estimateDistance = drivePath.distance / 1000f
                km = (drivePath.distance / 1000f).toString()
                // Each computed route requests a new price.
                hitchedPrice(km)
                drivingRouteOverlay = mapManager.drivingRouteOverlay(this@HitchPlaceOrderActivity, it, drivePath)
                drivingRouteOverlay?.zoomToSpan(dip(80), dip(80), dip(150), dip(350))
            }
        })
        mapInfo()
    }

    /**
     * Requests a route and adds one marker for each end. The markers are registered with
     * mapManager so that onActivityResult can remove them before drawing again.
     */
    private fun mapInfo() {
        //规划路线
        mapManager.drivingRoute(this, startPoi?.latLonPoint, endPoi?.latLonPoint)
        //添加标记
        mapManager.map.addMarker(
            MarkerOptions()
                .position(startPoi?.latLonPoint?.toLatLng())
                .anchor(.5f, 1f)
                .icon(BitmapDescriptorFactory.fromView(startPointView()))
        ).let { mapManager.addMarkerView(it) }

        mapManager.map.addMarker(
            MarkerOptions()
                .position(endPoi?.latLonPoint?.toLatLng())
                .anchor(.5f, 1f)
                .icon(BitmapDescriptorFactory.fromView(endPointView()))
        ).let { mapManager.addMarkerView(it) }
    }

    /**
     * Inflates the shared marker layout with the start title and start icon, to be used as the
     * marker bitmap.
     */
    private fun startPointView() = LayoutInflater
        .from(this)
        .inflate(R.layout.view_point_marker, null).apply {
            findViewById<TextView>(R.id.tv_marker_content)?.text = startPoi?.title
            findViewById<ImageView>(R.id.iv_point)?.setImageResource(R.drawable.ic_start_new)
        }

    /**
     * Same as the start marker, but with the end title and end icon.
     */
    private fun endPointView() = LayoutInflater
        .from(this)
        .inflate(R.layout.view_point_marker, null).apply {
            findViewById<TextView>(R.id.tv_marker_content)?.text = endPoi?.title
            findViewById<ImageView>(R.id.iv_point)?.setImageResource(R.drawable.ic_end_new)
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only OK results that carry a PoiInfo are applied.
        if (resultCode != Activity.RESULT_OK) return
        data?.getParcelableExtra<PoiInfo>("poiInfo")?.apply {
            if (requestCode == 101) {
                startPoi = this
                binding.tvStart.text = "${startPoi?.city}·${startPoi?.title}"
                // The old overlay and markers are removed first so that mapInfo does not stack a
                // second route and a second pair of markers.
                drivingRouteOverlay?.removeFromMap()
                mapManager.mapMarkerViews.forEach { it?.remove() }
                mapInfo()
            } else if (requestCode == 102) {
                endPoi = this
                binding.tvEnd.text = "${endPoi?.city}·${endPoi?.title}"
                drivingRouteOverlay?.removeFromMap()
                mapManager.mapMarkerViews.forEach { it?.remove() }
                mapInfo()
            }
        }
    }

    /**
     * Asks for the earliest departure, from roughly ten minutes ahead up to 23:50 five days out.
     * It then asks for the latest departure on the same day. tvTime is written only when the
     * second dialog is confirmed.
     */
    private fun showTimePicker() {
        val startDate = Calendar.getInstance().dateAfterTimeWithInterval(10, 10)

        val minutesInterval = 10

        val endDate = Calendar.getInstance().apply {
            add(Calendar.DATE, 5)
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 50)
        }
        TimePickerDialog.Builder()
            .setTitle("最早出发时间")
            .setStartDate(startDate)
            .setEndDate(endDate)
            .setMinutesInterval(minutesInterval)
            .setPositiveButton("确定") { calendar ->
                val startTimeText = calendar.timeInMillis.stampToMonthHour()

                // The earliest time and its label text are taken before the same calendar object
                // is shifted for the second picker.
                params.startPretime = calendar.timeInMillis

                TimePickerDialog.Builder()
                    .setTitle("最晚出发时间")
                    .setHint("")
                    .setMinutesInterval(minutesInterval)
                    .setStartDate(
                        if (calendar.get(Calendar.HOUR_OF_DAY) == 23) {
                            // At 23:xx the latest time starts 30 minutes later, capped at 23:50.
                            // For example, 23:30 gives 23:50 because the gap of 20 is under 30,
                            // and 23:10 gives 23:40.
                            if (50 - calendar.get(Calendar.MINUTE) < 30)
                                calendar.apply { set(Calendar.MINUTE, 50) }
                            else
                                calendar.apply { add(Calendar.MINUTE, 3 * minutesInterval) }
                        } else {
                            // Before 23:00 the latest time starts 30 minutes after the chosen
                            // time, so 22:40 gives 23:10.
                            calendar.apply { add(Calendar.MINUTE, 3 * minutesInterval) }
                        }
                    )
                    .setEndDate(
                        (calendar.clone() as Calendar).apply {
                            set(Calendar.HOUR_OF_DAY, 23)
                            set(Calendar.MINUTE, 50)
                        }
                    )
                    .setPositiveButton(getString(android.R.string.ok)) {
                        // This is the only place tvTime is set, so the submit check passes only
                        // after both pickers are confirmed.
                        params.endPretime = it.timeInMillis
                        binding.tvTime.text = startTimeText
                    }
                    .show(supportFragmentManager)
            }
            .show(supportFragmentManager)
    }

    /**
     * Requests a price from the current end and start area codes, their swapped points and the
     * seat count. Type defaults to "1".
     */
    private fun hitchedPrice(km: String? = null, type: String? = "1") {
        viewModel.selectHitchedPrice(
            endPoi?.adCode,
            endPoi?.latLonPoint?.toSwapLatLonPoint(),
            params.passengerNum,
            startPoi?.adCode,
            startPoi?.latLonPoint?.toSwapLatLonPoint(),
            type,
        )
    }


}
