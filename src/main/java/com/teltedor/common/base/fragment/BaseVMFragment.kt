/*
 * Adds a ViewModel to the binding base: injectViewModel, run from onViewCreated before initialize,
 * resolves the class with getGenericClazz at index 1, gets it from a fragment-scoped provider and
 * hands it the lifecycle.
 */
package com.teltedor.common.base.fragment

import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.teltedor.common.base.getGenericClazz
import com.teltedor.common.base.viewmodel.BaseViewModel

abstract class BaseVMFragment<VB : ViewBinding, VM : BaseViewModel> : BaseVBFragment<VB>() {

    lateinit var viewModel: VM
    val isVMInitialized: Boolean get() = this::viewModel.isInitialized

    override fun injectViewModel() {
        val vmClass: Class<VM> = getGenericClazz(this, 1)
        viewModel = ViewModelProvider(this).get(vmClass)
        viewModel.setLifecycle(lifecycle)
    }
}
