package com.teltedor.ext

import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import com.jeremyliao.liveeventbus.LiveEventBus
import com.teltedor.R
import com.teltedor.app.PassengerApp
import com.teltedor.common.network.state.ResultState
import com.teltedor.network.APP_SERVICE
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

fun <T> resultData(): MutableLiveData<ResultState<T>> = MutableLiveData()

/** The string [res] with the app name put in its placeholder. */
fun appNameFormat(@StringRes res: Int): String =
    PassengerApp.instance.run { getString(res).format(getString(R.string.app_name)) }

fun sendEvent(key: String, value: Any?) {
    LiveEventBus.get<Any?>(key).post(value)
}

/** 客服电话: calls back on the main thread with (true, phone) or (false, error text). */
@JvmName("serviceTelPhoneOf")
fun serviceTelPhone(routeId: String? = null, cb: (Boolean, String?) -> Unit) {
    MainScope().launch {
        try {
            val response = APP_SERVICE.serviceTelPhone(routeId)
            if (response.isSuccess()) cb(true, response.data) else cb(false, response.msg)
        } catch (e: Exception) {
            cb(false, null)
        }
    }
}

fun String?.serviceTelPhone(cb: (Boolean, String?) -> Unit) = serviceTelPhone(this, cb)
