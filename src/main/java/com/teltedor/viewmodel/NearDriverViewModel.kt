/*
 * Loads nearby drivers for the map. The success list is posted raw into nearbyDriverListInfo, and
 * a failure is ignored, leaving the last list in place.
 */
package com.teltedor.viewmodel

import androidx.lifecycle.MutableLiveData

import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.common.base.viewmodel.request
import com.teltedor.model.NearDriverInfo
import com.teltedor.network.APP_SERVICE

class NearDriverViewModel : BaseViewModel() {

    /**
     * 附近车辆, point 为 "lng,lat"
     */
    fun queryPeripheralVehicles(adCode: String?, point: String) {
        request({ APP_SERVICE.nearbyDrivers(adCode, point) }, { nearbyDriverListInfo.postValue(it) }, {})
    }

    val nearbyDriverListInfo by lazy { MutableLiveData<List<NearDriverInfo>>() }
}
