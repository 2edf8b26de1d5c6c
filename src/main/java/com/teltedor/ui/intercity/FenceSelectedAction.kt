/*
 * Serves as a callback for a chosen FenceInfo. It opens IntercityFenceActivity from the owning
 * IntercityCityActivity, passing that fence along with the city screen's order type and start
 * extras.
 */
package com.teltedor.ui.intercity

import com.teltedor.R
import com.teltedor.model.FenceInfo
import org.jetbrains.anko.startActivity

/**
 * 选中FenceInfo对象
 */
internal class FenceSelectedAction(private val activity: IntercityCityActivity) : (FenceInfo) -> Unit {
    override fun invoke(fenceInfo: FenceInfo) {
        activity.apply {
            startActivity<IntercityFenceActivity>(
                "orderType" to orderType,
                "fenceInfo" to fenceInfo,
                "startContacts" to startContacts,
                "startFence" to startFence,
                "startPoiInfo" to startPoiInfo
            )
            // Called right after the launch so the new screen slides in from the left.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

    }
}
