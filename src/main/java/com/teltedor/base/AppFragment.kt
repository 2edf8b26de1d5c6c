package com.teltedor.base

import androidx.viewbinding.ViewBinding
import com.teltedor.common.base.fragment.BaseVMFragment
import com.teltedor.common.base.viewmodel.BaseViewModel

/**
 * 项目中的顶层 Fragment 基类
 * 泛型一：ViewBinding
 * 泛型二：ViewModel
 */
abstract class AppFragment<VB : ViewBinding, VM : BaseViewModel> : BaseVMFragment<VB, VM>()
