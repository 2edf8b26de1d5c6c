/*
 * Shows a bottom-anchored dialog that lists HeadImgInfo entries from its arguments in a
 * HeadImgAdapter and reports the tapped entry's code, as a string, through the onPositive
 * callback. The list travels in the fragment arguments, and the callback is held in a field set by
 * newInstance. initialize reads both once the view binding exists.
 */
package com.teltedor.ui.dialog

import android.annotation.SuppressLint
import android.view.Gravity
import androidx.core.os.bundleOf
import com.teltedor.R
import com.teltedor.common.base.dialog.BaseDialogFragment
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.DialogHeadImgBinding
import com.teltedor.model.HeadImgInfo
import com.teltedor.ui.adapter.HeadImgAdapter

class HeadImgDialog : BaseDialogFragment<DialogHeadImgBinding>() {


    companion object {

        /**
         * The callback is attached through onPositive before the arguments are set, so the
         * returned instance carries both.
         */
        fun newInstance(params: MutableList<HeadImgInfo>, onPositive: (data: String) -> Unit): HeadImgDialog {
            val args = bundleOf("params" to params)
            val fragment = HeadImgDialog().onPositive(onPositive)
            fragment.arguments = args
            return fragment
        }
    }

    private var onPositive: ((data:String) -> Unit)? = null

    var headImgAdapter: HeadImgAdapter? = null

    @SuppressLint("ResourceType")
    override fun initialize() {
        val dataList =
            requireArguments().getParcelableArrayList<HeadImgInfo>("params")
        headImgAdapter = HeadImgAdapter(dataList).apply {
            binding.rlImg.adapter = this
            // A tap here does not close the dialog, because only ivDismiss calls dismiss.
            setOnItemClickListener { _, _, position ->
                onPositive?.invoke(data[position].code.toString())
            }
        }
        binding.ivDismiss.notFastClick { dismiss() }
    }

    fun onPositive(action: (data:String) -> Unit): HeadImgDialog {
        this.onPositive = action
        return this
    }


    override fun dialogAnimationRes(): Int {
        return R.style.AppTheme_BottomDialogAnimation
    }

    override fun gravity(): Int {
        return Gravity.BOTTOM
    }
}
