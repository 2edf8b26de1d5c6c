/*
 * Wraps the invoice endpoints of APP_SERVICE for the invoice screens. Each public method hands one
 * service call to request, together with the MutableLiveData that screens observe for its
 * ResultState. The holders are created lazily on first read and kept for the ViewModel's life, so
 * a repeated call passes the same holder again.
 */
package com.teltedor.viewmodel

import androidx.lifecycle.MutableLiveData

import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.common.base.viewmodel.request
import com.teltedor.common.network.state.ResultState
import com.teltedor.model.InvoiceHistoryInfo
import com.teltedor.model.InvoiceInfo
import com.teltedor.model.params.InvoiceParams
import com.teltedor.network.APP_SERVICE

class InvoiceViewModel : BaseViewModel() {

    /**
     * 可开票行程
     */
    fun invoiceOrderList() {
        request({ APP_SERVICE.invoiceOrderList() }, invoiceOrderListInfo)
    }

    val invoiceOrderListInfo by lazy { MutableLiveData<ResultState<List<InvoiceInfo>>>() }

    /**
     * 上次的发票抬头
     */
    fun getUserInvoice() {
        request({ APP_SERVICE.getUserInvoice() }, getUserInvoiceInfo)
    }

    /**
     * The payload type is nullable, so observers have to handle a Success that holds null.
     */
    val getUserInvoiceInfo by lazy { MutableLiveData<ResultState<InvoiceInfo?>>() }

    /**
     * 开发票
     */
    fun invoice(body: InvoiceParams) {
        request({ APP_SERVICE.invoice(body) }, invoiceInfo)
    }

    /**
     * The answer is typed Any?, so observers can rely only on the state itself, not on its
     * content.
     */
    val invoiceInfo by lazy { MutableLiveData<ResultState<Any?>>() }

    /**
     * 开票历史
     */
    fun invoiceHistory() {
        request({ APP_SERVICE.invoiceHistory() }, invoiceHistoryInfo)
    }

    val invoiceHistoryInfo by lazy { MutableLiveData<ResultState<List<InvoiceHistoryInfo>>>() }

    /**
     * 发票包含的行程
     */
    fun invoiceOrderByIdList(id: Int?) {
        // id is forwarded as given, null included.
        request({ APP_SERVICE.invoiceOrderByIdList(id) }, invoiceOrderTravelInfo)
    }

    /**
     * Shares the InvoiceInfo list type with invoiceOrderListInfo but is a separate holder, so the
     * two lists never overwrite each other.
     */
    val invoiceOrderTravelInfo by lazy { MutableLiveData<ResultState<List<InvoiceInfo>>>() }
}
