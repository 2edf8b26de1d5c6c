/*
 * Shows a bargain order's details and keeps them current. Both a data refresh and the refresh
 * button call bargainDetails(orderId), and the result fills a progress bar, the totals, the
 * history list, the rule text and the share button's state. When the result reports remaining
 * seconds, a one-second countdown shows minutes and seconds. When it finishes, it asks the view
 * model to update the order time, and UpdateOrderTimeSuccess handles that result. The timer is
 * cancelled in onDestroy.
 */
package com.teltedor.ui.hitch

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.ActivityHitchBargainBinding
import com.teltedor.ui.adapter.BargainListAdapter
import com.teltedor.viewmodel.HitchViewModel

class HitchBargainActivity : AppActivity<ActivityHitchBargainBinding,HitchViewModel>() {

    /**
     * Null means no countdown is running; countDown checks this, while onFinish and onDestroy set
     * it back.
     */
    private var countDownTimer : CountDownTimer? = null

    //订单id
    private val orderId by lazy { intent?.getStringExtra("orderId") }



    override fun initialize(savedInstanceState: Bundle?) {
        binding.ivBack.notFastClick {

            onBackPressed()
        }

        binding.btnRefresh.notFastClick {

            viewModel.bargainDetails(orderId)
        }


    }

    override fun needRefreshData() {

        viewModel.bargainDetails(orderId)

    }



    /**
     * A null time counts as 0, giving a 1000 ms timer; for example, time 90 gives 91000 ms, so the
     * first tick shows 01:31.
     */
    private fun countDown(time:Int?){
        // A timer is built only when none is running, so a later refresh with a new secondTime
        // does not restart a running one.
        if (countDownTimer == null) {
            countDownTimer =
                object : CountDownTimer(((time ?: 0) * 1000 + 1000).toLong(), 1000) {
                    // Minutes are not capped at 59: 3723000 ms left gives 3723000/60000 = 62 and
                    // 3723 % 60 = 3, shown as 62:03.
                    override fun onTick(millisUntilFinished: Long) {
                        "距离砍价结束还有${String.format("%02d:%02d", millisUntilFinished / 60000, millisUntilFinished / 1000 % 60)}".apply {

                            binding.tvTime.text = this
                        }
                    }

                    override fun onFinish() {
                        // Cleared before the update request, so a later details result with
                        // secondTime above zero can start a fresh countdown.
                        countDownTimer = null
                        viewModel.updateOrderTime(orderId)
                    }
                }

            countDownTimer?.start()
        }
    }

    private val bargainListAdapter : BargainListAdapter by lazy { BargainListAdapter() }

    override fun observerData() {
        viewModel.bargainDetailsInfo.observe(this) {

            // The second lambda handles the success value, and bargainDetailsError handles
            // failures; a null or non-positive secondTime starts no countdown.
            parseState(it, {
                //判断开启倒计时
                if (it?.secondTime ?: 0 > 0){

                    countDown(it?.secondTime)
                }

                // Money is scaled by 100 to fit the integer ProgressBar, so maxMoney 12.5 gives
                // max 1250, and null values count as 0.
                binding.pgProgress.max = ((it?.maxMoney?:0.0)*100).toInt()
                binding.pgProgress.progress = ((it?.sumBargainMoney?:0.0)*100).toInt()

                binding.tvBargainmoney.text = "已砍${it?.sumBargainMoney?:0}元"
                binding.tvMaxmoney.text = "本单最高可砍${it?.maxMoney}元"

                val bargainHistoryList = it?.bargainHistoryList
                if (!bargainHistoryList.isNullOrEmpty()){

                    bargainListAdapter.setList(bargainHistoryList)
                    // The adapter is attached only for a non-empty history; an empty or null list
                    // hides the section and leaves earlier items in the adapter.
                    binding.rvList.adapter = bargainListAdapter
                    binding.llList.visibility = View.VISIBLE
                }else{

                    binding.llList.visibility = View.GONE
                }

                binding.tvRule.text = it?.activeRule

                //砍价按钮
                when {
                    // Statuses 3 and 4 hide the time label and disable sharing; any other status,
                    // including null, enables sharing and leaves the label's visibility as it was.
                    it?.bargainStatus == 3 -> {
                        binding.tvTime.visibility = View.INVISIBLE
                        binding.btnShare.text = "已砍成"
                        binding.btnShare.isEnabled = false
                    }
                    it?.bargainStatus == 4 -> {
                        binding.tvTime.visibility = View.INVISIBLE
                        binding.btnShare.text = "活动已结束"
                        binding.btnShare.isEnabled = false
                    }
                    else -> {
                        binding.btnShare.text = "分享好友"
                        binding.btnShare.isEnabled = true
                    }
                }

                //分享点击
                binding.btnShare.notFastClick(bargainShareClick(it,this))

            },bargainDetailsError(this))

        }


        // This result comes from the update request made when the countdown finishes.
        viewModel.updateOrderTimeInfo.observe(this){
            parseState(it,UpdateOrderTimeSuccess(this))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling keeps ticks and onFinish from running once the activity is destroyed.
        countDownTimer?.cancel()
        countDownTimer = null
    }
}
