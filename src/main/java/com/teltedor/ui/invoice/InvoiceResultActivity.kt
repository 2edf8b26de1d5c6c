/*
 * Confirms that the invoice request was submitted, with a button that closes the screen.
 */
package com.teltedor.ui.invoice

import android.app.Activity
import android.os.Bundle
import com.teltedor.base.AppActivity
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.ActivityInvoiceResultBinding
import com.teltedor.ext.initToolbar
import com.teltedor.viewmodel.InvoiceViewModel

class InvoiceResultActivity : AppActivity<ActivityInvoiceResultBinding, InvoiceViewModel>() {


    override fun initialize(savedInstanceState: Bundle?) {
        binding.layoutToolbar.toolbar.initToolbar(activity = this, title = "开具发票", backAction = {})

        // If the view's context is not an Activity, the click does nothing.
        binding.btnBack.notFastClick { (it.context as? Activity)?.finish() }

    }
}
