/*
 * Collects invoice details for the orders chosen on the previous screen, whose ids and fee total
 * arrive as intent extras. initialize sets up the toolbar and asks the view model for the user's
 * saved invoice data, which observerData then writes into the form. It also shows the trip count
 * and total, and wires the submit button. On submit, the required fields are checked before an
 * InvoiceParams is sent. A successful reply opens InvoiceResultActivity and closes this screen,
 * and any error is shown as a toast.
 */
package com.teltedor.ui.invoice

import android.os.Bundle
import android.widget.Toast
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.ActivityInvoiceInfoBinding
import com.teltedor.ext.initToolbar
import com.teltedor.model.params.InvoiceParams
import com.teltedor.viewmodel.InvoiceViewModel
import org.jetbrains.anko.startActivity

class InvoiceInfoActivity : AppActivity<ActivityInvoiceInfoBinding, InvoiceViewModel>() {

    /**
     * Read lazily on first use and null if the extra is absent; the same list is sent unchanged as
     * params.orderIds.
     */
    private val orderIds: ArrayList<Int>? by lazy {
        intent?.getIntegerArrayListExtra("orderIds")
    }

    /**
     * Falls back to 0f when the "acc" extra is missing, so it is null only when there is no
     * intent.
     */
    private val totalFee:Float?by lazy {
        intent?.getFloatExtra("acc",0f)
    }

    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(activity = this, title = "开具发票")
        viewModel.getUserInvoice()
        binding.tvAccumulate.text = "${orderIds?.size}个行程，共%.2f元".format(totalFee)

        binding.btnSubmit.notFastClick {
            val header = binding.etHeader.text.toString()
            val taxpayerNo = binding.etTaxpayer.text.toString()
            val recipient = binding.etRecipient.text.toString()
            val userPhone = binding.etPhone.text.toString()
            val email = binding.etEmail.text.toString()


            // The fields are checked in order and only the first empty one is reported; the
            // taxpayer number is not checked, so it may be submitted empty.
            when {
                header.isEmpty() -> Toast.makeText(this, "请填写发票抬头", Toast.LENGTH_SHORT).show()
                recipient.isEmpty() -> Toast.makeText(this, "请填写收件人", Toast.LENGTH_SHORT).show()
                userPhone.isEmpty() -> Toast.makeText(this, "请填写手机号", Toast.LENGTH_SHORT).show()
                email.isEmpty() -> Toast.makeText(this, "请填写电子邮箱", Toast.LENGTH_SHORT).show()
                else -> {
                    val params = InvoiceParams()
                    params.header = header
                    params.taxpayerNo = taxpayerNo
                    params.recipient = recipient
                    params.userPhone = userPhone
                    params.email = email
                    params.orderIds = orderIds
                    viewModel.invoice(params)
                }
            }


        }
    }

    override fun observerData() {

        // After success, finishing this activity means back navigation from the result screen
        // skips the filled-in form.
        viewModel.invoiceInfo.observe(this) { resultState ->
            parseState(resultState, { response ->
                startActivity<InvoiceResultActivity>()
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                this.finish()
            }, {
                Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
            })
        }

        // Overwrites whatever the user has typed whenever this result arrives, and a null response
        // or null field clears that input.
        viewModel.getUserInvoiceInfo.observe(this) { resultState ->
            parseState(resultState, { response ->
                binding.etHeader.setText(response?.header)
                binding.etTaxpayer.setText(response?.taxpayerNo)
                binding.etRecipient.setText(response?.recipient)
                binding.etPhone.setText(response?.userPhone)
                binding.etEmail.setText(response?.email)
            }, {
                Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
            })
        }
    }

}
