/*
 * Lists the user's coupons. The adapter starts with an empty list and an empty-state layout, and
 * then WalletViewModel.getUserCoupons is called; the observer fills the adapter with the loaded
 * data.
 */
package com.teltedor.ui.wallet

import android.os.Bundle
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.databinding.ActivityCouponBinding
import com.teltedor.ext.initToolbar
import com.teltedor.ui.adapter.CouponAdapter
import com.teltedor.viewmodel.WalletViewModel
import java.util.ArrayList

class CouponActivity : AppActivity<ActivityCouponBinding, WalletViewModel>() {

    private var couponAdapter: CouponAdapter? = null

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, "优惠券")
        initCouponList()
        viewModel.getUserCoupons()
    }

    private fun initCouponList() {
        // Starting empty makes the empty-state layout show until the data arrives.
        couponAdapter = CouponAdapter(ArrayList())
        binding.rvCoupons.adapter = couponAdapter
        couponAdapter?.setEmptyView(R.layout.item_empty_all)
        couponAdapter?.setOnItemChildClickListener { _, _, _ -> }
    }

    override fun observerData() {
        viewModel.getUserCoupons.observe(this) {
            // Only a success handler is passed, and each successful result replaces the whole
            // list.
            parseState(it, { list -> couponAdapter?.setList(list) })
        }
    }

}
