/*
 * Shows an order's invitation records in two tabs that share one RecyclerView: invitations
 * received and invitations sent. needRefreshData asks HitchViewModel for the list by orderId, and
 * the observer updates both tab titles and passes each list to its adapter. Received rows can be
 * rejected after a confirmation dialog, which reloads the list, or accepted; sent rows open
 * HitchInviteActivity. The activity registers as an order message listener in initialize and
 * unregisters in onDestroy, and socket events either open HitchTravelActivity or reload the list.
 */
package com.teltedor.ui.hitch

import android.os.Bundle

import androidx.core.view.isVisible

import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.ActivityInvitationRecordBinding
import com.teltedor.ext.initToolbar
import com.teltedor.model.OrderListInfo
import com.teltedor.model.TbOrderInvite
import com.teltedor.socket.Message
import com.teltedor.socket.netty.MessageManager
import com.teltedor.socket.netty.OrderMessageListener
import com.teltedor.ui.adapter.HitchInvitationReceivedAdapter
import com.teltedor.ui.adapter.HitchInvitationRecordAdapter
import com.teltedor.ui.dialog.HitchCancelDialog
import com.teltedor.viewmodel.HitchViewModel

import org.jetbrains.anko.setTextColorResource
import org.jetbrains.anko.startActivity

class HitchInvitationRecordActivity : AppActivity<ActivityInvitationRecordBinding, HitchViewModel>(),OrderMessageListener {
    /**
     * Read lazily from the "orderId" intent extra and null when absent; this same value goes into
     * every list request and every reject request.
     */
    val orderId by lazy { intent?.getStringExtra("orderId")
    }

    /**
     * Holds sent invitations while forAdapter holds received ones; both stay null until the first
     * list result arrives.
     */
    private var forMeAdapter: HitchInvitationRecordAdapter? = null
    private var forAdapter: HitchInvitationReceivedAdapter? = null

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, "邀请记录", android.R.color.transparent)
        MessageManager.getInstance().addOrderListener(this)
        // Tab switch: highlights the tapped title, shows its underline, hides the other, and swaps
        // the shared RecyclerView's adapter, so each tab keeps its own loaded rows.
        binding.tvFor.notFastClick {
            binding.tvFor.setTextColorResource(R.color.themeColor)
            binding.tvForMe.setTextColorResource(R.color.textBlack)
            binding.lineFor.isVisible = true
            binding.lineForMe.isVisible = false
            binding.rvReceived.adapter = forAdapter
        }
        binding.tvForMe.notFastClick {
            binding.tvForMe.setTextColorResource(R.color.themeColor)
            binding.tvFor.setTextColorResource(R.color.textBlack)
            binding.lineForMe.isVisible = true
            binding.lineFor.isVisible = false
            binding.rvReceived.adapter = forMeAdapter
        }
    }

    override fun needRefreshData() {
        viewModel.hitchSelectInviteList(orderId)
    }

    override fun observerData() {
        viewModel.hitchSelectInviteListInfo.observe(this) {
            parseState(it, {
                binding.tvFor.text = "收到的邀请(${it?.beInviteList?.size})"
                binding.tvForMe.text = "我邀请的(${it?.inviteList?.size})"
                receivedAdapter(it?.beInviteList)
                inviteRecordAdapter(it?.inviteList)
            })
        }
        // A successful reject refetches the whole list instead of editing rows locally; the
        // failure branch does nothing.
        viewModel.hitchRejectInviteInfo.observe(this) {
            parseState(it, {
                viewModel.hitchSelectInviteList(orderId)
            }, {
            })
        }
    }


    /**
     * 收到邀请列表
     */
    fun receivedAdapter(beInviteList: List<OrderListInfo>?) {

        // The first call builds the adapter with its click handlers and attaches it, so the
        // received tab is what shows first; later calls only replace its data through setList.
        if (forAdapter == null) {
            forAdapter = HitchInvitationReceivedAdapter(beInviteList).apply {
                this.setOnItemChildClickListener { _, view, position ->
                    when (view.id) {
                        R.id.btn_refuse -> {
                            HitchCancelDialog.newInstance()
                                .onPositive {
                                    // Runs only on the dialog's positive action, sending the
                                    // order, inviteStatus "2" and the tapped row's inviteId.
                                    viewModel.hitchRejectInvite(
                                        TbOrderInvite(
                                            orderId = orderId,
                                            inviteStatus = "2",
                                            id = data[position].inviteId
                                        )
                                    )
                                }.show(supportFragmentManager)
                        }
                        R.id.btn_accept -> {
                            viewModel.hitchAcceptInvite(

                                TbOrderInvite().apply {
                                    this.id=data[position].inviteId
                                }
                            )
                            // Clearing earlier observers first keeps each accept tap from adding
                            // another observer that would move rows again on later results.
                            viewModel.hitchAcceptInviteInfo.removeObservers(this@HitchInvitationRecordActivity)
                            viewModel.hitchAcceptInviteInfo.observe(this@HitchInvitationRecordActivity){
                                parseState(it, {
                                    // Move the accepted invitation to the top of the list
                                    val accepted = data[position]
                                    // For example, accepting position 2 in [a, b, c] gives [c, a,
                                    // b].
                                    removeAt(position)
                                    addData(0, accepted)
                                },{
                                })
                            }
                        }
                    }
                }
            }
            binding.rvReceived.adapter = forAdapter
        } else {
            forAdapter!!.setList(beInviteList)
        }
    }

    /**
     * 邀请司机列表
     */
    fun inviteRecordAdapter(inviteList: List<OrderListInfo>?) {
        // Unlike the received adapter, this one is not attached here; it is shown only when its
        // tab is tapped.
        if (forMeAdapter == null) {
            forMeAdapter = HitchInvitationRecordAdapter(inviteList).apply {
                // Any child click on a row opens HitchInviteActivity with that row's orderId,
                // driverOrderId and inviteStatus.
                this.setOnItemChildClickListener { _, _, position ->
                    startActivity<HitchInviteActivity>(
                        "orderId" to data[position].orderId,
                        "driverOrderId" to data[position].driverOrderId,
                        "inviteStatus" to data[position].inviteStatus
                    )
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                }
            }
        } else {
            forMeAdapter!!.setList(inviteList)
        }
    }

    override fun onMessageReceived(msg: Message?) {
        // Only event code 200 is handled; other events and null messages are ignored.
        when (msg?.event) {
            200 -> {
                // A body info equal to this fixed text opens HitchTravelActivity for the message's
                // orderId; any other 200 message just reloads the invitation list.
                if (msg.body?.info=="已有司机接受邀请"){
                    startActivity<HitchTravelActivity>("orderId" to msg.body?.orderId.toString())
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                }else{
                    viewModel.hitchSelectInviteList(orderId)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops MessageManager from calling back into this destroyed activity.
        MessageManager.getInstance().removeOrderListener(this)

    }
}
