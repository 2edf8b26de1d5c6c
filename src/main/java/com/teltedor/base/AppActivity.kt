/*
 * Base activity for ViewBinding plus ViewModel screens. On the Back key, it runs a callback
 * registered through setOnBackEvent if there is one. Otherwise it falls back to onBackPressed,
 * which finishes with right-slide animations.
 */
package com.teltedor.base

import android.view.KeyEvent
import android.widget.Toast
import androidx.viewbinding.ViewBinding
import com.teltedor.R
import com.teltedor.common.base.activity.BaseVMActivity
import com.teltedor.common.base.viewmodel.BaseViewModel

/**
 * 项目中的顶层 Activity 基类
 * 泛型一：ViewBinding
 * 泛型二：ViewModel
 *
 */
abstract class AppActivity<VB : ViewBinding, VM : BaseViewModel> :
    BaseVMActivity<VB, VM>() {

    private var onBackEvent: (() -> Unit)? = null

    /**
     * 返回事件
     */
    fun setOnBackEvent(action: () -> Unit) {
        this.onBackEvent = action;
    }


    override fun onBackPressed() {
        super.onBackPressed()
        finishAnim()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        // Back is always consumed here with false, so super.onKeyDown never sees it, whichever
        // path runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (null == onBackEvent) {
                onBackPressed()
            } else {
                onBackEvent?.invoke()
            }
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * 退出动画
     */
    fun finishAnim() {
        // This is called after super.onBackPressed, so the transition applies to the finish that
        // just started.
        overridePendingTransition(
            R.anim.slide_in_right,
            R.anim.slide_out_right
        )
    }

    fun showMessage(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Left empty, so subclasses load nothing lazily unless they override it.
     */
    override fun lazyLoadData() {
    }
}
