/*
 * Lists the orders that can be invoiced and lets the user toggle rows to build a selection. Each
 * toggle recomputes the selected ids and their fee sum and shows them in the summary text. The
 * next button passes these to InvoiceInfoActivity as the "orderIds" and "acc" extras.
 * needRefreshData reloads the list and clears the selection, and observerData puts the loaded
 * orders into the adapter. The toolbar menu opens the invoice history.
 */
package com.teltedor.ui.invoice

import android.os.Bundle
import android.widget.Toast
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.ActivityInvoiceOrderBinding
import com.teltedor.ext.initMenuToolbar
import com.teltedor.model.InvoiceInfo
import com.teltedor.ui.adapter.InvoiceOrderAdapter
import com.teltedor.viewmodel.InvoiceViewModel
import org.jetbrains.anko.startActivity

class InvoiceOrderActivity : AppActivity<ActivityInvoiceOrderBinding, InvoiceViewModel>() {

    /**
     * Stays null until the first toggle and after each refresh; after unchecking every row it
     * becomes an empty list.
     */
    private var orderIds: ArrayList<Int>? = null
    private var totalFee:Float? = null
    private val invoiceOrderAdapter by lazy {
        InvoiceOrderAdapter(arrayListOf()).apply {
            // The flag is flipped on the shared item object, so filterOrders sees the change when
            // it rescans the adapter's data.
            setOnItemClickListener { _, _, position ->
                val info = data[position]
                info.isChecked = !info.isChecked
                notifyItemChanged(position)
                filterOrders(data)
            }
        }
    }

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initMenuToolbar(activity = this, title = "开发票", menuTitle = "发票历史") {

            startActivity<InvoiceHistoryActivity>()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

        binding.rvOrders.adapter = invoiceOrderAdapter
        binding.btnNext.notFastClick {

            // Blocks both a null selection (nothing toggled yet) and an empty one (all rows
            // unchecked again).
            if (orderIds.isNullOrEmpty()) {
                Toast.makeText(this, "请选择发票", Toast.LENGTH_SHORT).show()
            } else {
                startActivity<InvoiceInfoActivity>("orderIds" to orderIds, "acc" to totalFee)
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
            }
        }
    }

    override fun needRefreshData() {
        viewModel.invoiceOrderList()
        // The selection is reset with the summary text.
        orderIds = null
        totalFee = null
        binding.tvAccumulate.text = "0个行程，共0.00元"
    }

    override fun observerData() {

        viewModel.invoiceOrderListInfo.observe(this) { resultState ->
            parseState(resultState, {
                invoiceOrderAdapter.setList(it)
            })
        }
    }




    /**
     * Rebuilt from scratch on every toggle. E.g. two checked rows with payFee 12.5 and 7.25 give
     * totalFee 19.75 and "2个行程，共19.75元".
     */
    private fun filterOrders(data: MutableList<InvoiceInfo>) {
        val list = data.filter { it.isChecked }
        // Copied into an ArrayList because InvoiceInfoActivity reads it back with
        // getIntegerArrayListExtra.
        orderIds = ArrayList(list.map { it.id })
        totalFee = list.fold(0f) { sum, info -> sum + info.payFee }
        binding.tvAccumulate.text  = "${list.size}个行程，共%.2f元".format(totalFee)
    }
}
