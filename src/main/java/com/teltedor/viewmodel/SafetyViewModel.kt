/*
 * Backs the safety center: it loads its status, refreshes the cached profile and saves profile
 * changes, with the results in lazy LiveData holders.
 */
package com.teltedor.viewmodel

import androidx.lifecycle.MutableLiveData

import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.common.base.viewmodel.request
import com.teltedor.common.network.state.ResultState
import com.teltedor.model.SafeCenterInfo
import com.teltedor.model.params.UpdateUserParams
import com.teltedor.network.APP_SERVICE
import com.teltedor.utils.Caches

class SafetyViewModel : BaseViewModel() {

    /**
     * 安全中心: 紧急联系人 / 实名认证 状态
     */
    fun securityCenter() {
        request({ APP_SERVICE.securityCenter() }, safeCenterInfo)
    }

    val safeCenterInfo by lazy { MutableLiveData<ResultState<SafeCenterInfo>>() }

    /**
     * 刷新用户资料 (认证/联系人页面从 Caches 读取)
     */
    fun userInfo() {
        // Writes the fresh profile into Caches, where those pages read it. Errors are dropped and
        // the old cache stays.
        request({ APP_SERVICE.userInfo() }, { Caches.userInfo = it }, {})
    }

    fun updateUserInfo(body: UpdateUserParams) {
        request({ APP_SERVICE.updateUser(body) }, updateUserInfo)
    }

    /**
     * Shares its name with updateUserInfo(body); Kotlin keeps the property and the function apart.
     */
    val updateUserInfo by lazy { MutableLiveData<ResultState<Any?>>() }
}
