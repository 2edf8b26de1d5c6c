/*
 * Creates the ViewModel in the injectViewModel hook, so viewModel is ready before initialize.
 * getGenericClazz(this, 1) chooses its class, and the ViewModel receives this activity's
 * lifecycle.
 */
package com.teltedor.common.base.activity

import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.teltedor.common.base.getGenericClazz
import com.teltedor.common.base.viewmodel.BaseViewModel

abstract class BaseVMActivity<VB : ViewBinding, VM : BaseViewModel> : BaseVBActivity<VB>() {

    lateinit var viewModel : VM

    fun isVMInitialized() : Boolean = ::viewModel.isInitialized

    override fun injectViewModel() {
        viewModel = ViewModelProvider(this).get(getGenericClazz(this,1))
        viewModel.setLifecycle(lifecycle)
    }


}
