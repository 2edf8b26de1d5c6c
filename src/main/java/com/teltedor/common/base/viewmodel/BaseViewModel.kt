/*
 * Base for the app's ViewModels; it can keep an owner's Lifecycle, which is given through
 * setLifecycle.
 */
package com.teltedor.common.base.viewmodel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {
    private var lifecycle: Lifecycle? = null

    fun setLifecycle(lifecycle: Lifecycle) {
        this.lifecycle = lifecycle
    }
}
