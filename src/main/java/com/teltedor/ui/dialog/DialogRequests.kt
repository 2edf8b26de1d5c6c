package com.teltedor.ui.dialog

import com.teltedor.app.PassengerApp
import com.teltedor.model.params.OrderTravelParams
import com.teltedor.network.APP_SERVICE
import com.teltedor.ui.adapter.CancelReasonsAdapter

val Int.str: String get() = PassengerApp.instance.getString(this)

internal suspend fun requestCancelReasons(businessId: String?) = APP_SERVICE.cancelReasons(businessId)

internal suspend fun requestCancelOrder(businessId: String?, params: OrderTravelParams) =
    APP_SERVICE.cancelOrder(businessId, params)

internal suspend fun confirmCancel(dialog: CancelOrderDialog, businessId: String?, adapter: CancelReasonsAdapter) =
    dialog.cancelOrder(dialog.requireArguments().getString("orderId"), businessId, adapter.selectedReason?.reason)

internal suspend fun requestUserLogoff() = APP_SERVICE.userLogoff()
