// Stand-in for AMap location (com.amap.api.location; the fix needs a device): each startLocation()
// delivers one AMapLocation built from the setting amap.location = "lat,lng,adCode,cityCode,city,address"
// (default: Beijing, ad code 110000).
package com.amap.api.location

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper

class AMapLocation(provider: String) : Location(provider) {
    var adCode: String? = null
    var cityCode: String? = null
    var city: String? = null
    var address: String? = null
    var errorCode = 0
}

fun interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation?)
}

private const val DEFAULT_LOCATION = "39.909187,116.397451,110000,010,北京市,北京市东城区东长安街"

internal fun settingLocation(): AMapLocation {
    val v = System.getProperty("amap.location", DEFAULT_LOCATION)!!.split(",", limit = 6)
    return AMapLocation("amap").apply {
        latitude = v[0].trim().toDouble()
        longitude = v[1].trim().toDouble()
        adCode = v.getOrNull(2)
        cityCode = v.getOrNull(3)
        city = v.getOrNull(4)
        address = v.getOrNull(5)
        time = System.currentTimeMillis()
    }
}

class AMapLocationClient(context: Context?) {
    private val handler = Handler(Looper.getMainLooper())
    private var listener: AMapLocationListener? = null

    fun setLocationListener(listener: AMapLocationListener?) { this.listener = listener }
    /**
     * Each call delivers one fix on the main thread and no location option is taken, whereas the
     * real client keeps sending fixes at its interval until stopLocation unless its option asks
     * for a single fix.
     */
    fun startLocation() { handler.post { listener?.onLocationChanged(settingLocation()) } }
    fun stopLocation() { handler.removeCallbacksAndMessages(null) }

    companion object {
        var privacyShow = false
        var privacyAgree = false
        @JvmStatic fun updatePrivacyShow(context: Context?, isContains: Boolean, isShow: Boolean) { privacyShow = isContains && isShow }
        @JvmStatic fun updatePrivacyAgree(context: Context?, isAgree: Boolean) { privacyAgree = isAgree }
    }
}
