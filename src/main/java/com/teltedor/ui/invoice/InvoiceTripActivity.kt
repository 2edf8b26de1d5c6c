/*
 * Shows the orders of one trip: it reads a trip id from the launching intent, asks the view model
 * for that trip's orders whenever data needs refreshing, and fills the list adapter once the
 * observed result parses as a success.
 */
package com.teltedor.ui.invoice

import android.os.Bundle
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.databinding.ActivityInvoiceTripBinding
import com.teltedor.ext.initToolbar
import com.teltedor.ui.adapter.InvoiceOrderAdapter
import com.teltedor.viewmodel.InvoiceViewModel

class InvoiceTripActivity : AppActivity<ActivityInvoiceTripBinding, InvoiceViewModel>() {

    /**
     * Falls back to 0 when the extra is absent, and is null only when the activity has no intent.
     */
    private val id: Int? by lazy { intent?.getIntExtra("id", 0) }
    private val adapter = InvoiceOrderAdapter(arrayListOf(), false)

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, "行程详情")


        binding.rvOrders.adapter = adapter
    }

    override fun needRefreshData() {
        viewModel.invoiceOrderByIdList(id)
    }

    override fun observerData() {
        viewModel.invoiceOrderTravelInfo.observe(this) {
            parseState(it, {
                adapter.setList(it)
            })
        }
    }
}
