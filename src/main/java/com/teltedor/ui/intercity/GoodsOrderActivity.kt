/*
 * Collects an intercity parcel order on one screen and submits it as one create-order request. The
 * order covers pickup and drop-off points with their contacts, a time window, a goods type and
 * size, and a remark. Points, contacts and goods types come back from child screens through
 * onActivityResult, which resets or refreshes the views that depend on them and asks the view
 * model for route config and prices. View-model results arrive in observerData, which opens the
 * time picker, fills the price and car type, builds the remark dialog and opens the order detail
 * on success. The shared params object is filled piecemeal by these callbacks and finished in the
 * submit handler, so a start must be chosen before an end, and a goods type before a price
 * appears.
 */
package com.teltedor.ui.intercity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import androidx.core.view.isVisible
import com.teltedor.R
import com.teltedor.app.Business
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.ext.textHideProgress
import com.teltedor.common.ext.textShowProgress
import com.teltedor.common.widget.progress.bindProgressButton
import com.teltedor.databinding.ActivityGoodsOrderBinding
import com.teltedor.ext.initToolbar
import com.teltedor.ext.stampToMonthDay
import com.teltedor.ext.toSubFirstLast
import com.teltedor.ext.toSwapLatLonPoint
import com.teltedor.model.FenceInfo
import com.teltedor.model.domain.PoiInfo
import com.teltedor.model.domain.Remarks
import com.teltedor.model.params.CarType
import com.teltedor.model.params.Contacts
import com.teltedor.model.params.IntercityGoodsCreateOrderParams
import com.teltedor.ui.activity.BrowserActivity
import com.teltedor.ui.dialog.RemarkDialog
import com.teltedor.ui.dialog.TimePickerDialog
import com.teltedor.viewmodel.IntercityViewModel
import org.jetbrains.anko.setTextColorResource
import org.jetbrains.anko.startActivityForResult
import java.util.Calendar

class GoodsOrderActivity : AppActivity<ActivityGoodsOrderBinding, IntercityViewModel>() {
    private var startPoiInfo: PoiInfo? = null
    private var endPoiInfo: PoiInfo? = null
    private var startContacts: Contacts? = null
    private var endContacts: Contacts? = null
    /**
     * Fence extras are read lazily from the launching intent on first access and stay fixed
     * afterwards. Their ids key the route-config request, and their names form the toolbar title
     * and the route shown in the fee detail.
     */
    val startFence by lazy { intent?.getParcelableExtra<FenceInfo>("startFence") }
    val endFence by lazy { intent?.getParcelableExtra<FenceInfo>("endFence") }
    /**
     * One request object is reused across submits. Car types, remark and the two pretimes are
     * written by callbacks before submit; the rest is written in the submit handler.
     */
    val params = IntercityGoodsCreateOrderParams()
    private var goodsTypes: List<Remarks>? = null
    /**
     * A value of 1 means small goods. Any other value, including null, is treated as large when
     * fees and labels are picked.
     */
    var goodsSize: Int? = null
    private var remarkDialog: RemarkDialog? = null
    /**
     * Days past today that the time picker may reach. After closing hour one day fewer is added,
     * because the window then starts tomorrow.
     */
    var timeRange = 4

    override fun initialize(savedInstanceState: Bundle?) {
        startPoiInfo = intent?.getParcelableExtra("startPoiInfo")
        endPoiInfo = intent?.getParcelableExtra("endPoiInfo")
        startContacts = intent?.getParcelableExtra("startContacts")
        endContacts = intent?.getParcelableExtra("endContacts")
        // No time is set yet, so the intercityRouteConfigInfo observer opens the time picker as
        // soon as this config arrives.
        viewModel.intercityPersonRouteConfig(startFence?.id, endFence?.id)
        binding.layoutToolbar.toolbar.initToolbar(
            this,
            "${startFence?.fenceName} - ${endFence?.fenceName}"
        ) {}
        setOnBackEvent {}
        binding.tvStart.text = "${startPoiInfo?.city}·${startPoiInfo?.title}"
        binding.tvEnd.text = "${endPoiInfo?.city}·${endPoiInfo?.title}"
        binding.tvStartContact.text =
            "${startContacts?.contactsName}  ${startContacts?.contactsPhone}"
        binding.tvEndContact.text =
            "${endContacts?.contactsName}  ${endContacts?.contactsPhone}"
        binding.btnStart.notFastClick {
            // START_REQUEST_CODE brings the chosen point and contacts back to onActivityResult.
            // orderType 2 and isCreate are passed to the fence screen as flags.
            startActivityForResult<IntercityFenceActivity>(
                START_REQUEST_CODE,
                "createPoiInfo" to startPoiInfo,
                "fenceInfo" to startFence,
                "orderType" to 2,
                "isCreate" to true
            )
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
        binding.btnEnd.notFastClick {
            // The end screen receives startPoiInfo as an extra, so it is refused until a start is
            // set.
            if (startPoiInfo == null) {
                Toast.makeText(this, "请先选择起点", Toast.LENGTH_SHORT).show()
                return@notFastClick
            }
            startActivityForResult<IntercityFenceActivity>(
                END_REQUEST_CODE,
                "createPoiInfo" to endPoiInfo,
                "fenceInfo" to endFence,
                "startPoiInfo" to startPoiInfo,
                "orderType" to 2,
                "isCreate" to true
            )
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
        binding.tvGoodsTime.notFastClick {
            selectTime()
        }
        binding.tvGoodsType.notFastClick {
            // Reopening the type screen passes back the last returned selection, so checks
            // persist. Before the first result it falls back to the list loaded in lazyLoadData,
            // which may still be null.
            val bigGoodsTypes = if (goodsTypes == null) viewModel.goodsTypesInfo.value else goodsTypes
            startActivityForResult<GoodsTypeActivity>(
                GOODS_TYPES_REQUEST_CODE,
                "goodsTypes" to bigGoodsTypes,
                "goodsSize" to goodsSize
            )
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
        binding.tvRemark.notFastClick(){
            // The dialog exists only after goodsRemarkInfo has emitted; before that the click does
            // nothing.
            remarkDialog?.show(supportFragmentManager)
        }
        bindProgressButton(binding.btnNext)
        binding.btnNext.notFastClick {
            // The time stays empty until the second picker confirms. The type field keeps its
            // placeholder until a goods-type result replaces it. Together these checks block
            // submitting until both are chosen.
            if (binding.tvGoodsTime.text.isEmpty()) {
                Toast.makeText(this, "请选择寄件时间", Toast.LENGTH_SHORT).show()
                return@notFastClick
            }
            if (binding.tvGoodsType.text == "请选择") {
                Toast.makeText(this, "请选择寄件类型", Toast.LENGTH_SHORT).show()
                return@notFastClick
            }
            // The progress started here is cleared in the intercityCreateOrderInfo observer on
            // both success and error.
            binding.btnNext.textShowProgress()
            val orderContacts = mutableListOf<Contacts?>()
            // Contacts are tagged in place on the held objects, 1 for pickup and 2 for drop-off. A
            // null contact is still added as a null entry.
            startContacts?.contactsType = 1
            orderContacts.add(startContacts)
            endContacts?.contactsType = 2
            orderContacts.add(endContacts)
            params.run {
                routeId = viewModel.routeId
                this.orderContacts = orderContacts
                goodsNum = goodsSize
                // Only checked type names are kept. The list's bracketed toString form, such as
                // "[A, B]", is passed through toSubFirstLast.
                goodsType = goodsTypes?.filter {
                    it.isChecked
                }?.map {
                    it.name
                }.toString().toSubFirstLast()
                // Cities are sent as area codes, while locations use the point titles.
                startCity = startPoiInfo?.adCode
                endCity = endPoiInfo?.adCode
                //起始点转换
                startPoint = startPoiInfo?.latLonPoint?.toSwapLatLonPoint()
                endPoint = endPoiInfo?.latLonPoint?.toSwapLatLonPoint()
                startLocation = startPoiInfo?.title
                endLocation = endPoiInfo?.title
            }
            viewModel.intercityGoodsCreateOrder(params)
        }
    }

    /**
     * Loads two lists. The goods-type list is the fallback for the type screen, and the common
     * remarks build the remark dialog.
     */
    override fun lazyLoadData() {
        //拼车跨城寄件可选车型
        viewModel.intercityGoodsType()
        //打车跨城寄件常用备注
        viewModel.intercityGoodsRemarks()
    }

    override fun observerData() {
        // Fires on every route config, including the refresh after a new end point, but opens the
        // picker only while no time window has been chosen.
        viewModel.intercityRouteConfigInfo.observe(this) {
            if (binding.tvGoodsTime.text.isEmpty()) {
                selectTime()
            }
        }
        viewModel.intercityCarListInfo.observe(this) {
            parseState(it, onSuccess = { list ->
                if (!list.isNullOrEmpty()) {
                    // Only the first car in the list is used. With goodsSize 1 the small-goods fee
                    // is shown and its deduct fee sent; otherwise the large-goods pair is used.
                    val oldPrice =
                        if (goodsSize == 1) list[0].smallGoodsFee else list[0].bigGoodsFee
                    val leftOverPrice =
                        if (goodsSize == 1) list[0].deductSmallGoodsFee else list[0].deductBigGoodsFee
                    val carType = CarType(list[0].carTypeId, leftOverPrice)
                    // Replacing the set keeps exactly one car type in the request. It carries the
                    // deducted fee, not the displayed one.
                    params.carTypes = mutableSetOf(carType)

                    binding.tvFuturePrices.text = "一口价${oldPrice}元"
                    // Each emission re-registers the click, so the fee detail always reflects the
                    // latest prices. The page gets fee and oldPrice both set to the displayed
                    // price, plus the deducted fee, route name and business id.
                    binding.tvFuturePrices.notFastClick {
                        // 跳转h5
                        val url = String.format(
                            "https://h5.app.example/#/pages/expensedetails/estimate?fee=%s&route=%s&tenantId=3&businessId=%s&deductFee=%s&oldPrice=%s",
                            oldPrice,
                            "${startFence?.fenceName} - ${endFence?.fenceName}",
                            Business.INTERCITY,
                            leftOverPrice,
                            oldPrice
                        )
                        BrowserActivity.open(this, url, "费用明细")
                    }
                }
            })
        }
        viewModel.goodsRemarkInfo.observe(this){
            if (remarkDialog==null){
                // The dialog is built once from the first remark list; later emissions only
                // re-register its callback.
                remarkDialog = RemarkDialog.newInstance(it)
            }
            remarkDialog?.onGranted {
                // A non-empty remark is stored and shown in black. An empty one clears
                // params.remark and restores the grey placeholder.
                if (it.isNotNullAndEmpty()){
                    params.remark=it
                    binding.tvRemark.setTextColorResource(R.color.textBlack)
                    binding.tvRemark.text=params.remark
                }else{
                    params.remark=""
                    binding.tvRemark.setTextColor(Color.parseColor("#999999"))
                    binding.tvRemark.text="请选择"
                }
            }

        }
        viewModel.intercityCreateOrderInfo.observe(this) { state ->
            parseState(state, onSuccess = {
                OrderDetailActivity.start(this, Business.INTERCITY, it)
            }, onError = {
                errorDeal(this, message = it.errorMsg)
            })
            // Runs after either branch, so the button leaves its progress state whenever a result
            // arrives.
            binding.btnNext.textHideProgress()
        }
    }

    /**
     * 选取时间
     */
    private fun selectTime() {
        // Builds the bounds of a two-step picker from the view model's opening hour, closing hour
        // and minute step. Example with opening 8, closing 22, interval 30 and timeRange 4: at
        // 10:00 on day D the first picker spans D to D+4 with times 08:00 to 21:30. At 23:00 it
        // spans D+1 00:00 to D+3 with the same times.
        val startOperationTime = viewModel.startOperationTime
        val endOperationTime = viewModel.endOperationTime
        val interval = viewModel.interval
        // The hour is read once, so the after-closing checks use the hour the picker opened.
        val currentHour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        //最早的出发时间 判断当前是否可以约今天
        val earliestStartDate = Calendar.getInstance().apply {
            //当前时间大于等于营业结束时间了 那么只能明天
            if (currentHour >= endOperationTime) {
                // Past closing, the earliest date moves to midnight of the next day, so today
                // cannot be picked.
                add(Calendar.DAY_OF_MONTH, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
        }
        //最晚的出发时间
        val latestTime = Calendar.getInstance().apply {
            // Before closing, timeRange days are added to now. After closing, the date is first
            // reset to midnight and one day fewer is added.
            val daysAhead = if (currentHour >= endOperationTime) {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                timeRange - 1
            } else {
                timeRange
            }
            add(Calendar.DAY_OF_MONTH, daysAhead)
            set(Calendar.HOUR_OF_DAY, endOperationTime)
        }
        //最早选取的开始时间 当天营业开始时间
        val startTime = Calendar.getInstance().apply {
            set(Calendar.YEAR, earliestStartDate[Calendar.YEAR])
            set(Calendar.MONTH, earliestStartDate[Calendar.MONTH])
            set(Calendar.DAY_OF_MONTH, earliestStartDate[Calendar.DAY_OF_MONTH])
            //设置小时
            set(Calendar.HOUR_OF_DAY, startOperationTime)
            //设置分针
            set(Calendar.MINUTE, 0)
        }
        //返回的结束时间 当天结束营业的上一个小时
        val endTime = Calendar.getInstance().apply {
            set(Calendar.YEAR, latestTime[Calendar.YEAR])
            set(Calendar.MONTH, latestTime[Calendar.MONTH])
            set(Calendar.DAY_OF_MONTH, latestTime[Calendar.DAY_OF_MONTH])
            //设置小时
            set(Calendar.HOUR_OF_DAY, endOperationTime - 1)
            //设置分针
            set(Calendar.MINUTE, 60 - interval)
        }
        println("嘎PersonOrderActivity.interval:${interval}")
        println("嘎PersonOrderActivity.currentHour:${currentHour}")
        println("嘎PersonOrderActivity.startOperationTime:${startOperationTime}")
        println("嘎PersonOrderActivity.endOperationTime:${endOperationTime}")
        println("嘎PersonOrderActivity.earliestStartDate:${String.format("%tF %<tT", earliestStartDate.time)}")
        println("嘎PersonOrderActivity.latestTime:${String.format("%tF %<tT", latestTime.time)}")
        println("嘎PersonOrderActivity.startTime:${String.format("%tF %<tT", startTime.time)}")
        println("嘎PersonOrderActivity.endTime:${String.format("%tF %<tT", endTime.time)}")
        // endTime serves as both the last date and the last time of day. Minutes step by interval,
        // and 60 - interval is the last step before the closing hour: 21:30 for interval 30 and
        // closing 22.
        TimePickerDialog.Builder()
            .setTitle("最早出发时间")
            .setHint("如赶飞机、赶火车，建议提前2小时")
            .setMinutesInterval(interval)
            .setStartDate(earliestStartDate)
            .setEndDate(endTime)
            .setStartTime(startTime)
            .setEndTime(endTime)
            .setPositiveButton(getString(android.R.string.ok)) { start ->
                // The picker already starts at tomorrow after closing, so start is the chosen day.
                val startDay = start.timeInMillis.stampToMonthDay()
                println("start = [${startDay}]")
                //最早时间
                val startHour = start[Calendar.HOUR_OF_DAY]
                // The second picker opens one step after the chosen start: start 09:30 with
                // interval 30 gives 10:00. A minute sum past 59 rolls into the next hour through
                // Calendar's lenient fields. It stays on the chosen day and ends at the same
                // closing slot as the first picker.
                val startMinute = start[Calendar.MINUTE]
                TimePickerDialog.Builder()
                    .setTitle("最晚出发时间")
                    .setHint("")
                    .setMinutesInterval(interval)
                    .setStartDate((start.clone() as Calendar).apply {
                        set(Calendar.MINUTE, interval)
                    })
                    .setEndDate((start.clone() as Calendar).apply {
                        set(Calendar.HOUR_OF_DAY, 23)
                        set(Calendar.MINUTE, 59)
                        set(Calendar.SECOND, 59)
                        set(Calendar.MILLISECOND, 999)
                    })
                    .setStartTime((start.clone() as Calendar).apply {
                        set(Calendar.HOUR_OF_DAY, startHour)
                        set(Calendar.MINUTE, startMinute + interval)
                    })
                    .setEndTime((start.clone() as Calendar).apply {
                        set(Calendar.HOUR_OF_DAY, endTime[Calendar.HOUR_OF_DAY])
                        set(Calendar.MINUTE, endTime[Calendar.MINUTE])
                    })
                    .setPositiveButton(getString(android.R.string.ok)) { end ->
                        params.startPretime = start.timeInMillis
                        // Both bounds are saved only on the second confirm, so cancelling that
                        // picker keeps the previous window. The text is the start day plus two
                        // 24-hour times, such as 09:30-11:00.
                        params.endPretime = end.timeInMillis
                        binding.tvGoodsTime.text =
                            "$startDay ${String.format("%tR", start)}-${String.format("%tR", end)}"
                    }
                    .show(supportFragmentManager)
            }
            .show(supportFragmentManager)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled child screen changes nothing.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            START_REQUEST_CODE -> {
                startPoiInfo = data?.getParcelableExtra("poiInfo")
                startContacts = data?.getParcelableExtra("contacts")
                // The end depended on the old start, so it is dropped and must be picked again.
                // The chosen time and goods type are kept.
                endPoiInfo = null
                endContacts = null
                binding.tvStart.text = "${startPoiInfo?.city}·${startPoiInfo?.title}"
                binding.tvStartContact.text =
                    "${startContacts?.contactsName}  ${startContacts?.contactsPhone}"
                // A new start clears the end and hides it, the options and the price. The price
                // shows again only after a goods-type result.
                binding.tvEnd.text = ""
                binding.tvEndContact.isVisible = false
                binding.layoutOtherConfig.isVisible = false
                binding.tvFuturePrices.isVisible = false
            }
            END_REQUEST_CODE -> {
                endPoiInfo = data?.getParcelableExtra("poiInfo")
                endContacts = data?.getParcelableExtra("contacts")
                binding.tvEnd.text = "${endPoiInfo?.city}·${endPoiInfo?.title}"
                binding.tvEndContact.isVisible = true
                binding.tvEndContact.text =
                    "${endContacts?.contactsName}  ${endContacts?.contactsPhone}"
                binding.layoutOtherConfig.isVisible = true
                // Route config is requested again for the fences; the observer reopens the time
                // picker only if no time was chosen.
                viewModel.intercityPersonRouteConfig(startFence?.id, endFence?.id)
            }
            GOODS_TYPES_REQUEST_CODE -> {
                goodsTypes = data?.getParcelableArrayListExtra("goodsTypes")
                // A missing size extra defaults to 1, which is small goods.
                goodsSize = data?.getIntExtra("goodsSize", 1)
                binding.tvFuturePrices.isVisible = true
                val types = goodsTypes?.filter {
                    it.isChecked
                }?.map {
                    it.name
                }
                val size = when (goodsSize) {
                    1 -> "小件"
                    else -> "大件"
                }
                // Example: with size 2 and "A" and "B" checked, the large label shows, followed by
                // " - " and the names after toSubFirstLast. With nothing checked, only the size
                // label shows.
                val remark = if (!types.isNullOrEmpty()) " - " + types.toString().toSubFirstLast()
                else
                    ""
                binding.tvGoodsType.setTextColorResource(R.color.textBlack)
                binding.tvGoodsType.text = size + remark
                val startLatLonPoint = startPoiInfo?.latLonPoint?.toSwapLatLonPoint()
                val endLatLonPoint = endPoiInfo?.latLonPoint?.toSwapLatLonPoint()
                // The price is requested only after a goods type is chosen. It uses the swapped
                // coordinates and the view model's routeId.
                viewModel.intercityGoodsFuturePrices(
                    startLatLonPoint,
                    endLatLonPoint,
                    viewModel.routeId
                )
            }
        }
    }

    companion object {
        /**
         * These request codes tell the three child-screen results apart in onActivityResult.
         */
        const val START_REQUEST_CODE = 204
        const val END_REQUEST_CODE = 205
        const val GOODS_TYPES_REQUEST_CODE = 206
    }

}
