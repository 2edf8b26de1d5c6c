/*
 * Lets the user book an airport transfer in one of two modes, pickup from an airport (4) or
 * drop-off at one (5), by choosing two places and a time. The mode buttons swap hints, colours and
 * field contents. The start and end buttons open AirportActivity (request 201) or
 * SearchAddressActivity (202), and onActivityResult routes each result by request code and mode
 * into the text fields, the activity-shared MapViewModel, or straight into the time picker.
 * Observers on the map model fill the start field and run a service-area check whose result shows
 * or hides tvOperation, and a visible tvOperation blocks the end and time buttons. Confirming a
 * time builds an ExpressFuturePrices and opens ExpressPlaceOrderActivity.
 */
package com.teltedor.ui.main

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import com.amap.api.services.core.LatLonPoint
import com.teltedor.R
import com.teltedor.base.AppFragment
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.FragmentMainTransferBinding
import com.teltedor.ext.dateAfterTimeWithInterval
import com.teltedor.ext.notFastWithAuthClick
import com.teltedor.ext.sendEvent
import com.teltedor.ext.tint
import com.teltedor.ext.toSwapLatLonPoint
import com.teltedor.model.domain.ExpressFuturePrices
import com.teltedor.model.domain.PoiInfo
import com.teltedor.ui.activity.SearchAddressActivity
import com.teltedor.ui.dialog.TimePickerDialog
import com.teltedor.ui.express.AirportActivity
import com.teltedor.ui.express.ExpressPlaceOrderActivity
import com.teltedor.viewmodel.ExpressViewModel
import com.teltedor.viewmodel.MapViewModel

import java.util.Calendar

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.toast

class MainTransferFragment : AppFragment<FragmentMainTransferBinding, ExpressViewModel>() {

    /**
     * Scoped to the host activity, so startPoi, startAirPoi and the start points are the same
     * instances other screens of that activity read and update.
     */
    private val mapViewModel: MapViewModel by activityViewModels()

    // 4：接机（机场→目的地），5：送机（起点→机场）
    var orderTypes = 4
    /**
     * Written only by the time picker's confirm button, already trimmed to a whole minute.
     */
    private var timeMillis = 0L //预约时间
    /**
     * Gates the service-area check in both map observers, so updates arriving while the fragment
     * is hidden trigger no check; onHiddenChanged keeps it in step.
     */
    var isShow = true

    /**
     * The hints set here match the default mode 4, so the screen reads correctly before either
     * mode button is tapped.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        binding.tvStart.hint = "请选择机场"
        binding.tvEnd.hint = "请选择目的地"

        // Acts only when switching from mode 5, so tapping the active button again changes
        // nothing; the start field falls back to the shared airport choice and the end field is
        // emptied, though endPoint and endAirPoint keep their old values.
        binding.tvOn.notFastClick {
            if (orderTypes == 5) {
                binding.tvOn.background?.tint(Color.parseColor("#0090FF"))
                binding.tvOn.setTextColor(Color.parseColor("#FFFFFF"))
                binding.tvStart.hint = "请选择机场"
                binding.tvEnd.hint = "请选择目的地"
                binding.tvOff.background?.tint(Color.parseColor("#F0F0F0"))
                binding.tvOff.setTextColor(Color.parseColor("#333333"))
                orderTypes = 4

                if (mapViewModel.startAirPoi.value != null) {
                    binding.tvStart.text = mapViewModel.startAirPoi.value?.title
                } else {
                    binding.tvStart.text = null
                }
                binding.tvEnd.text = null
            }
        }

        // Mirror of the mode 4 switch: the start field takes the shared pickup address, and the
        // end field is emptied until an airport is picked again.
        binding.tvOff.notFastClick {
            if (orderTypes == 4) {
                binding.tvStart.hint = "请选择起点"
                binding.tvEnd.hint = "请选择机场"
                binding.tvOn.background?.tint(Color.parseColor("#F0F0F0"))
                binding.tvOn.setTextColor(Color.parseColor("#333333"))
                binding.tvOff.background?.tint(Color.parseColor("#0090FF"))
                binding.tvOff.setTextColor(Color.parseColor("#FFFFFF"))
                orderTypes = 5

                val value = mapViewModel.startPoi.value
                if (value != null) {
                    binding.tvStart.text = value.title
                }
                binding.tvEnd.text = null
            }
        }

        // The start slot is the airport in mode 4 and a free address in mode 5, whose search is
        // limited to the current pickup's city; results return through onActivityResult.
        binding.btnStart.notFastWithAuthClick {
            if (orderTypes == 4) {
                startActivityForResult<AirportActivity>(201)
                requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
            } else {
                startActivityForResult<SearchAddressActivity>(
                    202,
                    "cityCode" to mapViewModel.startPoi.value?.cityCode,
                    "cityName" to mapViewModel.startPoi.value?.city
                )
                requireActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.no_anim)
            }
        }

        // In mode 4 the destination search needs the chosen airport for its city, so it is refused
        // until startAirPoi is set or while the service-area check has failed.
        binding.btnEnd.notFastWithAuthClick {
            if (orderTypes == 4) {
                if (binding.tvOperation.visibility == View.VISIBLE) {
                    toast("当前城市暂未开通服务")
                    return@notFastWithAuthClick
                }
                val value = mapViewModel.startAirPoi.value
                if (value != null) {
                    startActivityForResult<SearchAddressActivity>(
                        202, "cityCode" to value.cityCode, "cityName" to value.city
                    )
                    requireActivity().overridePendingTransition(
                        R.anim.slide_in_top,
                        R.anim.no_anim
                    )
                } else {
                    toast("请选择起点")
                }
            } else {
                startActivityForResult<AirportActivity>(201)
                requireActivity().overridePendingTransition(
                    R.anim.slide_in_left,
                    R.anim.slide_out_left
                )
            }
        }

        // Checks run in this order, so an unserved city is reported before any empty field; the
        // pickers write titles into tvStart and tvEnd, which is what these emptiness checks rely
        // on.
        binding.layoutTime.notFastWithAuthClick {
            if (binding.tvOperation.visibility == View.VISIBLE) {
                toast("当前城市暂未开通服务")
                return@notFastWithAuthClick
            }
            if (binding.tvStart.text.isEmpty()) {
                toast("请选择起点")
                return@notFastWithAuthClick
            }
            if (binding.tvEnd.text.isEmpty()) {
                toast("请选择目的地")
                return@notFastWithAuthClick
            }

            showTimePicker(this,3)
        }
    }

    var endPoint: PoiInfo? = null
    var endAirPoint: PoiInfo? = null
    /**
     * The dialog is attached to the given fragment's child fragment manager.
     */
    private fun showTimePicker(fragment: Fragment,limit: Int) {
        // Earliest bookable time is 180 minutes from now, on 15-minute steps
        val startDate = Calendar.getInstance().dateAfterTimeWithInterval(
            180,
            15
        )
        // Latest bookable time is the current moment plus five calendar days.
        val endDate = Calendar.getInstance().apply {
            add(Calendar.DATE, 5)
        }
        TimePickerDialog.Builder()
            .setTitle("选择预约时间")
            .setStartDate(startDate)
            .setEndDate(endDate)
            .setMinutesInterval(15)
            .setPositiveButton("确定") {
                // Copies the picked time and zeroes seconds and milliseconds, so the stored time
                // is an exact minute.
                val selectedDate = Calendar.getInstance().apply {
                    timeInMillis = it.time.time
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                timeMillis = selectedDate.timeInMillis
                // endPoint is passed in both modes, but in mode 5 placeOrder ignores it and uses
                // endAirPoint.
                placeOrder(endPoint, timeMillis)
            }.show(fragment.childFragmentManager)
    }

    /**
     * Both branches set the same fields and differ only in channel (2 or 3), the city code's
     * source and which start and end points are used: mode 4 goes from startAirPoint to the given
     * poiInfo, mode 5 from startPoint to endAirPoint.
     */
    private fun placeOrder(poiInfo: PoiInfo?, time: Long?) {
        val futurePrices: ExpressFuturePrices?

        // 4=接机（机场→自定义），5=送机（自定义→机场）
        if (orderTypes == 4) {
            futurePrices = ExpressFuturePrices()
            futurePrices.channel = 2
            futurePrices.cityCode = mapViewModel.startAirPoi.value?.adCode
            futurePrices.startPoint = mapViewModel.startAirPoint
            futurePrices.endPoint = poiInfo
            futurePrices.realTime = 2
            futurePrices.timeMillis = time
            futurePrices.passengerPhone = null
            futurePrices.orderType = orderTypes
        } else {
            futurePrices = ExpressFuturePrices()
            futurePrices.channel = 3
            futurePrices.cityCode = mapViewModel.startPoi.value?.adCode
            futurePrices.startPoint = mapViewModel.startPoint
            futurePrices.endPoint = endAirPoint
            futurePrices.realTime = 2
            futurePrices.timeMillis = time
            futurePrices.passengerPhone = null
            futurePrices.orderType = orderTypes
        }
        // Launched from the host activity, with the built request, a false isMuchSelect flag and
        // the string "1" as extras.
        requireActivity().startActivity<ExpressPlaceOrderActivity>(
            "futurePrices" to futurePrices,
            "isMuchSelect" to false,
            "isTime3Hour" to "1"
        )
        requireActivity().overridePendingTransition(
            R.anim.slide_in_left,
            R.anim.slide_out_left
        )
    }

    override fun observerData() {

        // In mode 5 the shared airport is the end of the trip, so its title goes to tvEnd and no
        // service-area check runs.
        mapViewModel.startAirPoi.observe(viewLifecycleOwner) {
            if (orderTypes == 4) {
                binding.tvStart.text = it?.title
                if (isShow && it != null) {
                    viewModel.isOperateScope(it?.adCode, it?.latLonPoint?.toSwapLatLonPoint())
                }
            } else {
                binding.tvEnd.text = it?.title
            }
        }

        // Only mode 5 reacts, where the pickup address is the trip's start and decides the service
        // area.
        mapViewModel.startPoi.observe(viewLifecycleOwner) {
            if (orderTypes == 5) {
                binding.tvStart.text = it?.title
                if (isShow && it != null) {
                    viewModel.isOperateScope(it?.adCode, it?.latLonPoint?.toSwapLatLonPoint())
                }
            }
        }

        // Success hides tvOperation and broadcasts isOperation false, failure shows it and
        // broadcasts true; that visibility is the flag read by the end and time click handlers.
        viewModel.isOperateScopeState.observe(viewLifecycleOwner) { resultState ->
            parseState(resultState, {
                binding.tvOperation.isVisible = false
                sendEvent("isOperation",false)
            }, {
                binding.tvOperation.isVisible = true
                sendEvent("isOperation",true)
            })
        }
    }

    override fun needRefreshData() {

    }

    /**
     * Checks were skipped while hidden, so showing the fragment again re-runs one against the
     * chosen airport in mode 4, else startPoint.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            isShow = false
        } else {
            isShow = true
            // In mode 4 a null startAirPoint also falls back to startPoint, so a check still runs
            // before any airport is chosen.
            val startPoint = mapViewModel.startAirPoint.takeIf { orderTypes == 4 } ?: mapViewModel.startPoint
            viewModel.isOperateScope(startPoint?.adCode, startPoint?.latLonPoint?.toSwapLatLonPoint())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed pickers leave every field and the shared state untouched.
        if (Activity.RESULT_OK != resultCode) return

        // A result without a poiInfo extra is ignored as well.
        val poiInfo = data?.getParcelableExtra<PoiInfo>("poiInfo")
        if (poiInfo != null) {
            // Missing coordinates become 0.0, so the reverse geocode below always gets a point.
            val point = LatLonPoint(
                poiInfo.latLonPoint?.latitude ?: 0.0,
                poiInfo.latLonPoint?.longitude ?: 0.0
            )
            when (requestCode) {
                201 -> {
                    endAirPoint = poiInfo
                    // In mode 4 the airport is reverse-geocoded into startAirPoi; that observer
                    // then shows its title in tvStart and the home map moves there.
                    if (orderTypes == 4) {
                        // Each airport pick observes the LiveData returned by this query and
                        // forwards whatever arrives into startAirPoi.
                        mapViewModel.queryLocationInfo(point).observe(viewLifecycleOwner) {
                            mapViewModel.updateStartAirPoi(it)
                        }
                    } else {
                        // In mode 5 the airport is the drop-off end: the home map keeps the
                        // pickup, and picking it opens the time picker at once.
                        binding.tvEnd.text = poiInfo.title
                        showTimePicker(this,3)
                    }
                }
                202 -> {
                    if (orderTypes == 4) {
                        // In mode 4 an address result is the destination, so it is stored for
                        // placeOrder and the time picker opens at once.
                        endPoint = poiInfo
                        binding.tvEnd.text = poiInfo.title
                        showTimePicker(this,3)
                    } else {
                        // In mode 5 the address is the pickup; writing it into the shared startPoi
                        // also triggers that observer, which re-runs the service-area check while
                        // the fragment is shown.
                        mapViewModel.updateStartPoi(poiInfo)
                        binding.tvStart.text = poiInfo.title
                    }
                }
            }
        }
    }
}
