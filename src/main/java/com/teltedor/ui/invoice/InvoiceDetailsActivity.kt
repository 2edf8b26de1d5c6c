/*
 * Shows one past invoice passed as the "info" extra and opens its trip list from a button. The
 * invoice values are written as field hints. The numeric status becomes a label, and the button
 * refuses to open trips for a voided invoice.
 */
package com.teltedor.ui.invoice

import android.os.Bundle
import android.widget.Toast
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.ActivityInvoiceDetailsBinding
import com.teltedor.ext.initToolbar
import com.teltedor.model.InvoiceHistoryInfo
import com.teltedor.viewmodel.InvoiceViewModel
import org.jetbrains.anko.startActivity

class InvoiceDetailsActivity : AppActivity<ActivityInvoiceDetailsBinding, InvoiceViewModel>() {

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(this, "行程详情")

        // When the extra is missing this is null. The fields then stay blank, but the button is
        // still wired.
        val info: InvoiceHistoryInfo? = intent?.getParcelableExtra("info")
        info?.let {
            // The values are set as hints, not text, so they show as placeholders.
            binding.etHeader.hint = it.header //发票抬头
            binding.etTaxpayer.hint = it.taxpayerNo //纳税人识别号
            binding.etRecipient.hint = it.recipient //收件人
            binding.etPhone.hint = it.userPhone
            binding.etEmail.hint = it.email
            binding.etAddress.hint = it.recipientAddr //收件人地址
            binding.etContent.hint = it.content //发票内容

            // Only status codes 1, 2 and 3 have labels, and any other value, including null,
            // leaves the label empty.
            binding.tvState.text = when (it.status) {
                1-> "开票中"
                2-> "已开票"
                3-> "已作废"
                else -> ""
            }
            // For example, 3 trips and a fee of 45.5 give "3个行程，发票金额45.5元".
            binding.tvInfo.text = String.format("%s个行程，发票金额%s元", it.invoiceOrdernum, it.invoiceFee)
        }

        binding.btnOrder.notFastClick {
            // Status 3 is the voided state labelled above. A null info skips this branch and
            // launches the trip list with a null id.
            if (info?.status == 3) {
                Toast.makeText(this, "发票已作废，无法查看行程", Toast.LENGTH_SHORT).show()
            } else {
                startActivity<InvoiceTripActivity>(
                    "id" to info?.id
                )
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
            }
        }
    }
}
