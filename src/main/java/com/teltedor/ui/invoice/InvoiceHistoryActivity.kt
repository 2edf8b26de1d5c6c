/*
 * Lists the user's invoice history and routes clicks on each entry. needRefreshData requests the
 * history, and observerData loads each result into the lazy adapter. A click on the item root
 * opens the invoice details. A click on the tv_order child opens the invoice's trips, unless the
 * invoice is voided.
 */
package com.teltedor.ui.invoice

import android.os.Bundle
import android.widget.Toast
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.databinding.ActivityInvoiceHistoryBinding
import com.teltedor.ext.initToolbar
import com.teltedor.ui.adapter.InvoiceHistoryAdapter
import com.teltedor.viewmodel.InvoiceViewModel
import org.jetbrains.anko.startActivity

class InvoiceHistoryActivity : AppActivity<ActivityInvoiceHistoryBinding, InvoiceViewModel>() {

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, "开票历史")
    }

    override fun needRefreshData() {
        viewModel.invoiceHistory()
    }

    override fun observerData() {
        viewModel.invoiceHistoryInfo.observe(this) {
            parseState(it, { list ->
                invoiceHistoryAdapter.setList(list)
                binding.invoiceHistoryRv.adapter = invoiceHistoryAdapter
            })
        }
    }

    private val invoiceHistoryAdapter: InvoiceHistoryAdapter by lazy {
        InvoiceHistoryAdapter(arrayListOf()).also {
            // Clicks are told apart by the clicked child's id. Children other than tv_order and
            // item_root do nothing.
            it.setOnItemChildClickListener { _, view, position ->
                if (view.id == R.id.tv_order) {
                    // Status 3 means voided, the same rule InvoiceDetailsActivity applies before
                    // opening trips.
                    if (it.data[position].status == 3) {
                        Toast.makeText(this, "发票已作废，无法查看行程", Toast.LENGTH_SHORT).show()
                    } else {
                        startActivity<InvoiceTripActivity>(
                            "id" to it.data[position].id
                        )
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                    }
                } else if (view.id == R.id.item_root) {
                    // The whole record is passed under "info", the key InvoiceDetailsActivity
                    // reads as a parcelable.
                    startActivity<InvoiceDetailsActivity>(
                        "info" to it.data[position]
                    )
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                }
            }
        }
    }
}
