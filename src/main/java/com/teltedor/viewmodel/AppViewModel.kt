package com.teltedor.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.amap.api.location.AMapLocation
import com.amap.api.maps.model.LatLng
import com.quabenix.map.manager.LocationManager
import com.teltedor.model.AppMenuInfo

/**
 * App-wide state; everything about the current position is read from the last location fix.
 */
class AppViewModel : ViewModel() {

    val appMenuInfo by lazy { MutableLiveData<List<AppMenuInfo>>() }

    val myLocation: AMapLocation? get() = LocationManager.instance.locationData.value

    val myLocationLatLng: LatLng? get() = myLocation?.let { LatLng(it.latitude, it.longitude) }

    val myCityCode: String? get() = myLocation?.adCode

    val paramsAddress: String? get() = myLocation?.address

    /** The position as the server takes it: "lng,lat". */
    val paramsLocation: String? get() = myLocation?.let { "${it.longitude},${it.latitude}" }
}
