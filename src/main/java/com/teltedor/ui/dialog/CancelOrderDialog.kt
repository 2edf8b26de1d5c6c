/*
 * Lets the user pick a reason and cancel an order in a bottom dialog. initContentView fetches the
 * reasons for the business on the IO dispatcher, fills the list, and enables the yes button only
 * when the request succeeds. cancelOrder sends the cancellation with the app's current address and
 * location, then reports the outcome through the callback given to setOnCancelOrder. The order id
 * and business id come from the arguments that newInstance writes.
 */
package com.teltedor.ui.dialog

import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.teltedor.R
import com.teltedor.app.appViewModel
import com.teltedor.model.params.OrderTravelParams
import com.teltedor.ui.adapter.CancelReasonsAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * CancelOrderDialog.kt
 * 取消订单弹框
 */
class CancelOrderDialog : BaseBottomDialog() {

    private lateinit var rvReasons: RecyclerView
    private var showConfirmButton = false

    override fun isShowConfirmButton(): Boolean = showConfirmButton

    fun setShowConfirmButton(isShowConfirmButton: Boolean) {
        showConfirmButton = isShowConfirmButton
    }

    /**
     * The string is resolved on the first getTitle call and reused after that.
     */
    private val titleDelegate = lazy { R.string.ride_cancel_reason.str }

    override fun getTitle(): String {
        return titleDelegate.value
    }

    override fun bindContentView(): Int {
        return R.layout.dialog_cancel_order
    }

    override fun initContentView(view: View) {
        // The lookup goes through the fragment's own view, not the parameter, so that view must
        // already exist; a null view fails the cast.
        rvReasons = this.view?.findViewById<View>(R.id.rv_reasons) as RecyclerView

        val businessId = requireArguments().getString("businessId")

        // The coroutine runs only while the lifecycle is at least CREATED. The request moves to
        // the IO dispatcher, and the result is handled back on the main thread.
        lifecycleScope.launchWhenCreated {
            val response = withContext(Dispatchers.IO) {
                requestCancelReasons(businessId)
            }

            // On failure nothing is shown, and this code does not enable the yes button.
            if (response.isSuccess()) {
                val cancelReasonAdapter = CancelReasonsAdapter()
                rvReasons.adapter = cancelReasonAdapter
                cancelReasonAdapter.setList(response.data)

                (this@CancelOrderDialog.view?.findViewById<View>(R.id.btn_yes) as Button).apply {
                    isEnabled = true
                }.onClick {
                    confirmCancel(this@CancelOrderDialog, businessId, cancelReasonAdapter)
                }
            }
        }

        (this.view?.findViewById<View>(R.id.btn_no) as Button).onClick {
            dismiss()
        }
    }

    /**
     * Defaults to a no-op so that cancelOrder can call it without a null check.
     */
    private var onCancelOrder: (Boolean) -> Unit = {}

    fun setOnCancelOrder(action: (Boolean) -> Unit): CancelOrderDialog {
        onCancelOrder = action
        return this
    }

    override fun onConfirmButtonClick() {
    }

    internal suspend fun cancelOrder(id: String?, businessId: String?, reason: String?) {
        val response = withContext(Dispatchers.IO) {
            requestCancelOrder(
                businessId, OrderTravelParams(
                    id,
                    appViewModel.paramsAddress,
                    appViewModel.paramsLocation,
                    reason
                )
            )
        }

        // On success it reports true and closes. On failure it shows the server message if there
        // is one, reports false and leaves the dialog open.
        if (response.isSuccess()) {
            onCancelOrder(true)
            dismiss()
        } else {
            response.msg?.let {
                Toast.makeText(requireActivity(), it, Toast.LENGTH_SHORT).show()
            }

            onCancelOrder(false)
        }
    }

    companion object {
        fun newInstance(id: String?, businessId: String): CancelOrderDialog {
            return CancelOrderDialog().apply {
                arguments = bundleOf("orderId" to id, "businessId" to businessId)
            }
        }
    }

}
