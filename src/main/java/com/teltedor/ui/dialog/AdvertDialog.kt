/*
 * Shows a centered banner carousel of adverts passed through the fragment arguments. Tapping a
 * page opens its link in BrowserActivity, and the close icon dismisses the dialog.
 */
package com.teltedor.ui.dialog

import android.view.Gravity
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.core.os.bundleOf
import com.teltedor.common.base.dialog.BaseDialogFragment
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.databinding.DialogAdvertBinding
import com.teltedor.model.AdvertList
import com.teltedor.ui.activity.BrowserActivity

class AdvertDialog : BaseDialogFragment<DialogAdvertBinding>() {
    companion object {
        fun newInstance(advertList: List<AdvertList>):AdvertDialog {
            return AdvertDialog().apply {
                // Reuses the key name couponsList, which initialize must read back unchanged.
                arguments = bundleOf(Pair("couponsList", advertList))
            }
        }
    }

    override fun initialize() {
        dialog?.setCanceledOnTouchOutside(false)
        val advertList = requireArguments().getParcelableArrayList<AdvertList>("couponsList")
        // Elvis binds tighter than the comparison, so a null, empty or one-item list hides the
        // indicator, while a list of two items shows it.
        binding.indicator.visibility = if (advertList?.size?:0 <= 1) GONE else VISIBLE
        binding.banner
            .setAdapter(AdvertBannerAdapter(advertList))
            .setOnBannerListener { _, position ->
                if (advertList?.get(position)?.linkAddress.isNotNullAndEmpty()) {
                    BrowserActivity.open(requireActivity(), advertList?.get(position)?.linkAddress.toString())
                }
            }.setIndicator(binding.indicator, false)
        binding.ivClose.notFastClick {
            dismiss()
        }
    }



    override fun gravity() = Gravity.CENTER

    /**
     * Releases the banner's resources together with the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        binding.banner.destroy()
    }
}
