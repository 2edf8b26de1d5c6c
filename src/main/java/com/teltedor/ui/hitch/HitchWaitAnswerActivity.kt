/*
 * Shows a ride order that is waiting for a driver. It loads the order detail, driver list and
 * invite list from HitchViewModel and renders each result in the observers set up in observerData.
 * The activity registers as an order socket listener in initialize and removes itself in
 * onDestroy; socket event 200 triggers the same three loads as needRefreshData. Bargain info can
 * start a single countdown, and when it finishes the activity asks the view model to update the
 * order time. Most results go to callback functions that receive this activity.
 */
package com.teltedor.ui.hitch

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.view.View
import android.widget.Toast
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.base.finishToActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.utils.ActivityStack
import com.teltedor.databinding.ActivityHitchWaitAnswerBinding
import com.teltedor.ext.initToolbar
import com.teltedor.ext.stampToHour
import com.teltedor.ext.stampToMonthDay
import com.teltedor.model.CollectionOrder
import com.teltedor.socket.Message
import com.teltedor.socket.netty.MessageManager
import com.teltedor.socket.netty.OrderMessageListener
import com.teltedor.ui.activity.MainActivity
import com.teltedor.ui.adapter.HitchWaitDriverAdapter
import com.teltedor.ui.dialog.HitchNoOrderCancelDialog
import com.teltedor.ui.dialog.HitchTipDialog
import com.teltedor.ui.user.TravelOrderActivity
import com.teltedor.viewmodel.HitchViewModel
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.sdk27.coroutines.onClick

/*
 *Describe: 等待应答
 */
@SuppressLint("SetTextI18n")
class HitchWaitAnswerActivity : AppActivity<ActivityHitchWaitAnswerBinding, HitchViewModel>(),
    OrderMessageListener {


    /**
     * Read lazily from the "orderId" extra. It may be null and is passed unchanged to every view
     * model call and every started screen.
     */
    private val orderId by lazy {
        intent?.getStringExtra("orderId")
    }


    /**
     * Reused for every collect request; orderId and collectionStatus are overwritten on each click
     * before sending.
     */
    private val params = CollectionOrder()
    /**
     * Set by the order detail observer. When both city names match, only the locations are stored;
     * otherwise each value is "city·location".
     */
    var startCity = ""
    var endCity = ""

    /**
     * Holds the latest bargainStatus as text. A missing status becomes the string "null", because
     * Kotlin's toString on null returns that.
     */
    var bargainStatus = ""

    /**
     * Stays null until initialize calls hitchWaitDriverAdapter().
     */
    var hitchWaitDriverAdapter: HitchWaitDriverAdapter? = null

    /**
     * Created on the first "添加" click and then reused for later clicks.
     */
    var hitchTipDialog: HitchTipDialog? = null


    override fun initialize(savedInstanceState: Bundle?) {
        // Must be paired with removeOrderListener in onDestroy, or the manager keeps delivering
        // messages to a destroyed screen.
        MessageManager.getInstance().addOrderListener(this)

        // If TravelOrderActivity is not on the ActivityStack, back finishes to MainActivity;
        // otherwise it is a normal back press.
        binding.layoutToolbar.toolbar.initToolbar(
            this, "",
            android.R.color.transparent
        ) { if (ActivityStack.getInstance().findActivity(TravelOrderActivity::class.java) == null) finishToActivity(MainActivity::class.java) else onBackPressed() }

        // System back follows the same rule as the toolbar, so both exits lead to the same place.
        setOnBackEvent {
            if (ActivityStack.getInstance().findActivity(TravelOrderActivity::class.java) == null) finishToActivity(MainActivity::class.java) else onBackPressed()
        }

        // Flips the order info panel. The arrow icon is chosen after the flip, so it matches the
        // new visibility.
        binding.tvOrder.onClick {
            binding.layoutOrderInfo.visibility = if (binding.layoutOrderInfo.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            binding.ivMore.setImageResource(if (binding.layoutOrderInfo.visibility == View.VISIBLE) R.mipmap.ic_elv_top else R.mipmap.ic_elv_down)

        }

        hitchWaitDriverAdapter()


        // Pull-to-refresh reloads only the driver list. Load-more is off, so the list changes only
        // through refresh, needRefreshData or socket event 200.
        binding.refreshLayout.apply {
            setEnableRefresh(true)
            setEnableLoadMore(false)
            setEnableAutoLoadMore(false)
            setOnRefreshListener {
                viewModel.hitchDriverOrderList(orderId)
            }
        }


        binding.btnShare.notFastClick {
            viewModel.shareOrderSeekDriver(orderId)
        }

        // The positive action goes to cancelOrderCallback, and the cancel result arrives through
        // hitchCancelOrderInfo.
        binding.btnCancel.notFastClick {
            HitchNoOrderCancelDialog.newInstance(false)
                .onPositive(cancelOrderCallback(this))
                .show(supportFragmentManager)
        }

        binding.btnRecord.notFastClick {
            startActivity<HitchInvitationRecordActivity>("orderId" to orderId)
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

    }

    /**
     * Each of the three requests reports back to its own observer in observerData.
     */
    override fun needRefreshData() {
        viewModel.hitchOrderDetail(orderId)
        viewModel.hitchDriverOrderList(orderId)
        viewModel.hitchSelectInviteList(orderId)
    }

    /**
     * Non-null only while a countdown runs. onFinish and onDestroy reset it to null.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Builds a timer only when none is running; later bargain updates while one is running keep
     * the first deadline instead of restarting it.
     */
    fun countDown(time: Int?) {
        if (countDownTimer == null) {
            // One extra second is added. With time 90 the timer runs 91000 ms, so the first tick,
            // just under 91000 ms, shows 01:30.
            val timer = ((time ?: 0) * 1000 + 1000).toLong()

            countDownTimer = object : CountDownTimer(timer, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    binding.tvTime.run {
                        // The remaining milliseconds are shown as whole minutes and seconds.
                        val time = java.lang.String.format(
                            "%02d:%02d", millisUntilFinished / 60000, millisUntilFinished / 1000 % 60
                        )
                        text = "还剩" + time + "分钟"

                    }

                }

                // The field is cleared first so a later bargain update can start a new countdown.
                // The updateOrderTime result goes to updateOrderTimeCallback.
                override fun onFinish() {
                    countDownTimer = null
                    viewModel.updateOrderTime(orderId)
                }
            }.start()
        }
    }

    override fun observerData() {


        viewModel.hitchOrderDetailInfo.observe(this) { state ->
            parseState(state, { _state ->
                binding.btnBargain.notFastClick(bargainCallback(this))

                val city1 = _state?.order?.startCityName
                val city2 = _state?.order?.endCityName
                // Example: start city A and end city B give startCity "A·<startLocation>"; if both
                // cities are A, only the locations are kept.
                if (city1 == city2) {
                    startCity = _state?.order?.startLocation.toString()
                    endCity = _state?.order?.endLocation.toString()
                } else {
                    startCity = "$city1·${_state?.order?.startLocation}"
                    endCity = "$city2·${_state?.order?.endLocation}"
                }

                binding.tvStart.text = _state?.order?.startLocation
                binding.tvEnd.text = _state?.order?.endLocation

                binding.tvStart.text = "$city1·${_state?.order?.startLocation}"
                binding.tvEnd.text = "$city2·${_state?.order?.endLocation}"

                val orderType = if (_state?.order?.orderType == 1) "拼车" else "包车"

                // A thankFee of 0 shows "添加"; any other amount, or a null fee, shows "已添加". The
                // click handler below branches on this text.
                binding.btnAddMoney.text = if (_state?.order?.thankFee?.toDouble() == 0.0) "添加" else "已添加"


                // The fee is truncated to whole yuan, so 5.8 is shown as 5, and Html.fromHtml
                // renders the amount in red.
                binding.tvThankFee.text = Html.fromHtml(
                    "提升车主接单概率,已添加<font color='red'>${_state?.order?.thankFee?.toDouble()?.toInt()}</font>元"
                )

                binding.btnAddMoney.notFastClick {
                    if (binding.btnAddMoney.text == "添加") {
                        if (hitchTipDialog == null) {
                            hitchTipDialog = HitchTipDialog.newInstance()
                        }
                        // The dialog is shown first, and then its positive action is set to
                        // addMoneyCallback on every click.
                        hitchTipDialog?.show(supportFragmentManager)
                        hitchTipDialog?.onPositive(addMoneyCallback(this))

                    } else {
                        Toast.makeText(this,"已添加${_state?.order?.thankFee?.toDouble()?.toInt()}元", Toast.LENGTH_SHORT).show()
                    }
                }


                // Missing pretimes fall back to 0L before formatting, so the text is always built.
                val startTime = (_state?.order?.startPretime ?: 0L).stampToMonthDay()
                val endTime = (_state?.order?.endPretime ?: 0L).stampToHour()

                binding.tvAppointment.text = "您可以在[${"$startTime-${endTime}"}]查看预约情况"

                binding.tvInfo.text = "${startTime}-${endTime}    ${_state?.order?.passengerNum} 人, $orderType"

                // Remarks are shown only when present. Nothing here hides the view again after a
                // later load.
                if (_state?.order?.remark != null) {
                    binding.tvRemarks.visibility = View.VISIBLE
                    binding.tvRemarks.text = _state?.order?.remark
                }

                // Status 1 shows the coloured collect icon; any other value shows the grey one.
                if (_state?.order?.collectionStatus == 1) {
                    collectionDrawable(R.mipmap.ic_hitch_collect)
                } else {
                    collectionDrawable(R.mipmap.ic_hitch_collect_gray)
                }


                // Status 200 opens the pay screen (it goes on to the travel screen once paid), 500
                // the travel screen; this screen stays on the stack.
                when (_state?.order?.orderStatus) {
                    200 -> {
                        startActivity<HitchPayActivity>("orderId" to _state?.order?.id)
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                    }

                    500 -> {
                        startActivity<HitchTravelActivity>("orderId" to _state?.order?.id)
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                    }
                }

                // This toggle uses the _state from the last detail load. Status 1 sends 2 and
                // anything else sends 1; the result goes to hitchedCollectionCallback.
                binding.btnCollect.notFastClick {
                    if (_state?.order?.collectionStatus == 1) {
                        params.orderId = orderId
                        params.collectionStatus = 2
                        viewModel.hitchCollectionOrder(params)
                    } else {
                        params.orderId = orderId
                        params.collectionStatus = 1
                        viewModel.hitchCollectionOrder(params)
                    }
                }

            })

        }

        viewModel.getIfBargainInfo.observe(this) { state ->
            parseState(state, { _state ->

                if ((_state?.secondTime ?: 0) > 0) {
                    // A countdown starts only for a positive secondTime, and countDown itself
                    // ignores the call while a timer runs.
                    countDown(_state?.secondTime)
                }

                binding.tvBargainInfo.text = "当前车费${_state?.surplusEstimate}元，已砍${_state?.sumBargainMoney}元"

                bargainStatus = _state?.bargainStatus.toString()

                // Status 1 hides the timer, 2 shows it and sets the empty view, and 3 or 4 hide it
                // again. Any other value leaves the views unchanged.
                when (_state?.bargainStatus) {

                    1 -> {
                        binding.tvTime.visibility = View.GONE
                    }
                    2 -> {
                        binding.tvTime.visibility = View.VISIBLE
                        binding.tvBargain.text = "砍价中"
                        hitchWaitDriverAdapter?.setEmptyView(R.layout.item_empty)
                    }

                    3, 4 -> {
                        binding.tvTime.visibility = View.GONE
                        binding.tvBargain.text = "砍价完成"
                    }

                }

            })
        }

        viewModel.updateOrderTimeInfo.observe(this) { state ->
            parseState(state, updateOrderTimeCallback(this))

        }

        // The driver list has both a success callback and an error callback.
        viewModel.hitchDriverOrderListInfo.observe(this) { state ->
            parseState(state, driverOrderListCallback(this), driverOrderListErrorCallback(this))
        }

        viewModel.hitchedCollectionOrderInfo.observe(this) { state ->
            parseState(state, hitchedCollectionCallback(this))
        }

        viewModel.hitchCancelOrderInfo.observe(this) { state ->
            parseState(state, hitchCancelOrderCallback())
        }

        viewModel.shareOrderSeekDriverInfo.observe(this) { state ->
            parseState(state, shareOrderCallback(this))
        }

        viewModel.hitchAddOrderThankFeeInfo.observe(this) { state ->
            parseState(state, thankFeeCallback(this))
        }

        viewModel.hitchSelectInviteListInfo.observe(this) { state ->
            parseState(state, { _state ->
                val list = _state?.inviteList
                val beList = _state?.beInviteList
                // Both lists are required to be non-null here. Example: 2 invites and 3 received
                // invites give "邀请记录（5）".
                binding.btnRecord.text = "邀请记录（${list!!.size + beList!!.size}）"
            })
        }
    }

    fun collectionDrawable(resId: Int) {
        // Places the icon in the top drawable slot, above the label.
        binding.tvCollect.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0)
    }


    private fun hitchWaitDriverAdapter() {
        // Starts empty; the list callbacks fill it later.
        val adapter = HitchWaitDriverAdapter(mutableListOf())
        binding.rvWait.adapter = adapter

        // The clicked row supplies driverOrderId and inviteStatus to HitchInviteActivity, together
        // with this screen's orderId.
        adapter.setOnItemClickListener { _, _, position ->
            startActivity<HitchInviteActivity>(
                "orderId" to orderId,
                "driverOrderId" to adapter.data[position].driverOrderId,
                "inviteStatus" to adapter.data[position].inviteStatus
            )
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
        hitchWaitDriverAdapter = adapter
    }

    override fun onMessageReceived(msg: Message?) {
        // Only socket event 200 is handled, by reloading the same three sets of data as
        // needRefreshData; other events are ignored. This event code is separate from the order's
        // orderStatus 200.
        when (msg?.event) {

            200 -> {
                viewModel.hitchOrderDetail(orderId)
                viewModel.hitchDriverOrderList(orderId)
                viewModel.hitchSelectInviteList(orderId)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is removed and the timer cancelled so no later message, tick or finish
        // reaches this destroyed activity's binding or view model.
        MessageManager.getInstance().removeOrderListener(this)

        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
    }

}
