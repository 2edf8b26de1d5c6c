package com.quabenix.map.manager

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationListener

/**
 * The app's location: init(context) makes the AMap client once the privacy agreement is granted,
 * startLocation() starts it (a start asked for before init runs at init), and every good fix goes to
 * currLocation and locationData.
 */
class LocationManager private constructor() : AMapLocationListener {

    val locationData = MutableLiveData<AMapLocation>()

    var currLocation: AMapLocation? = null
        private set

    private var client: AMapLocationClient? = null
    private var started = false

    fun startLocation() {
        started = true
        client?.startLocation()
    }

    override fun onLocationChanged(location: AMapLocation?) {
        if (location == null || location.errorCode != 0) return
        currLocation = location
        locationData.value = location
    }

    companion object {
        @JvmField
        val instance = LocationManager()

        @JvmStatic
        fun init(context: Context) {
            instance.client = AMapLocationClient(context.applicationContext).apply {
                setLocationListener(instance)
                if (instance.started) startLocation()
            }
        }
    }
}
