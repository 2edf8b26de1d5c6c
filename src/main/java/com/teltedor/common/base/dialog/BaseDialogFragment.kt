/*
 * Base dialog fragment that inflates its ViewBinding by reflection in onCreateView. onViewCreated
 * then applies the window animation and calls initialize. onStart sizes and positions the dialog
 * window from the overridable dialogWidth, dialogHeight, dimAmount and gravity hooks.
 * show(FragmentManager) displays the dialog under fragmentTag.
 */
package com.teltedor.common.base.dialog

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.annotation.StyleRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class BaseDialogFragment<VB: ViewBinding> : DialogFragment() {
    lateinit var binding: VB
    fun isBindingInitialized() = ::binding.isInitialized

    /**
     * Taken from the runtime class, so each subclass gets its own simple name as its default tag.
     */
    var fragmentTag: String = this::class.java.simpleName

    val DEFAULT_DIMAMOUNT = 0.5f
    val onKeyListener: DialogInterface.OnKeyListener? = null

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(0))
            val layoutParams: WindowManager.LayoutParams = window.attributes
            // A positive value is used as a pixel size; anything else becomes MATCH_PARENT. For
            // example, returning WRAP_CONTENT (-2) here still gives MATCH_PARENT width. Height
            // falls back to WRAP_CONTENT in the same way.
            if (dialogWidth() > 0) {
                layoutParams.width = dialogWidth()
            } else {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            }
            if (dialogHeight() > 0) {
                layoutParams.height = dialogHeight()
            } else {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            layoutParams.dimAmount = dimAmount()
            layoutParams.gravity = gravity()
            window.attributes = layoutParams
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A window feature must be requested before any content is set on the dialog, so this
        // happens before the view is returned.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setCanceledOnTouchOutside(isCancelableOutside())
        // 通过反射调用 ViewBinding 的静态 inflate 方法创建实例
        try {
            val type: Type? = this::class.java.genericSuperclass
            // Throws ClassCastException when the superclass is not parameterized. The
            // three-argument inflate is called with attachToParent false, so the root is returned
            // unattached for DialogFragment to place.
            val entityClass: Class<*> = (type as ParameterizedType).actualTypeArguments[0] as Class<*>
            val method = entityClass.getMethod("inflate",LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
            val returnObj = method.invoke(null,layoutInflater,container,false)
            binding = returnObj as VB
        }catch (e: java.lang.Exception){
            e.printStackTrace()
            // Without a binding the view can't be built, so the real cause is passed on.
            throw e
        }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.run {
            // 0 means no custom animation; only a positive style resource is applied.
            if (dialogAnimationRes() > 0) setWindowAnimations(
                dialogAnimationRes()
            )
        }
        if (onKeyListener != null) {
            dialog?.setOnKeyListener(onKeyListener)
        }
        initialize()
    }

    fun show(fragmentManager : FragmentManager) {
        try {
            show(fragmentManager, fragmentTag)
        } catch (e: Exception) {
        }
    }


    open fun dimAmount(): Float {
        // 0 leaves the content behind the dialog undimmed, and 1 makes it fully dark.
        return DEFAULT_DIMAMOUNT
    }

    open fun gravity(): Int {
        return Gravity.CENTER
    }

    @StyleRes
    open fun dialogAnimationRes(): Int {
        return 0
    }

    open fun dialogWidth(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }

    open fun dialogHeight(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }


    open fun isCancelableOutside() = true

    abstract fun initialize()

}
