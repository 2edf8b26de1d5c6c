package com.teltedor.app

import com.teltedor.viewmodel.AppViewModel

val appViewModel: AppViewModel get() = PassengerApp.appViewModelInstance

/** Runs the handler for the business type [businessId] (the codes of [Business]). */
fun business(
    businessId: String?,
    hitch: () -> Unit,
    intercity: () -> Unit,
    taxi: () -> Unit,
    express: () -> Unit,
    chartered: () -> Unit
) {
    when (businessId) {
        Business.HITCH -> hitch()
        Business.INTERCITY -> intercity()
        Business.TAXI -> taxi()
        Business.EXPRESS -> express()
        Business.CHARTERED -> chartered()
    }
}
