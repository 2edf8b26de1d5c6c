/*
 * A bottom-sheet dialog for choosing a route's start and end places, each picked on
 * SearchAddressActivity and returned as a PoiInfo. Both buttons first read startPoi from the
 * activity-scoped MapViewModel. Only when it is present do they start the search, with request
 * code 101 for the start or 102 for the end, plus city details taken from that PoiInfo.
 * onActivityResult uses the request code to store the returned place in startPoint or endPoint and
 * to show its title. Callers read the chosen places through getStartPoint and getEndPoint once
 * results have arrived.
 */
package com.teltedor.ui.dialog

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import com.teltedor.R
import com.teltedor.common.base.dialog.BaseDialogFragment
import com.teltedor.common.utils.SoftKeyBoardUtils
import com.teltedor.databinding.DialogHitchCommonRouteBinding
import com.teltedor.ext.notFastWithAuthClick
import com.teltedor.model.domain.PoiInfo
import com.teltedor.ui.activity.SearchAddressActivity
import com.teltedor.viewmodel.MapViewModel
import org.jetbrains.anko.support.v4.startActivityForResult

class HitchCommonRouteDialog : BaseDialogFragment<DialogHitchCommonRouteBinding>() {
    /**
     * Stored by the chainable onPositive(action) builder below.
     */
    private var onPositive: ((String) -> Unit)? = null

    private var mVals: List<String>? = null

    /**
     * Stays null until setStartPoint is called or a successful 101 result carries a non-null
     * "poiInfo" extra.
     */
    private var startPoint: PoiInfo? = null

    fun getStartPoint(): PoiInfo? {
        return startPoint
    }

    fun setStartPoint(startPoint: PoiInfo?) {
        this.startPoint = startPoint
    }

    /**
     * Stays null until setEndPoint is called or a successful 102 result carries a non-null
     * "poiInfo" extra.
     */
    private var endPoint: PoiInfo? = null

    fun getEndPoint(): PoiInfo? {
        return endPoint
    }

    fun setEndPoint(endPoint: PoiInfo?) {
        this.endPoint = endPoint
    }

    companion object {

        /**
         * 创建HitchCommonRouteDialog对象
         *
         * @param params     带入的参数
         */
        fun newInstance(params: Boolean): HitchCommonRouteDialog {
            // The flag goes into the arguments bundle, which the framework restores when the
            // fragment is recreated, and initialize reads it back from there.
            return HitchCommonRouteDialog().apply {
                arguments = bundleOf("params" to params)
            }
        }
    }

    override fun gravity(): Int = Gravity.BOTTOM

    override fun dialogAnimationRes(): Int = R.style.AppTheme_BottomDialogAnimation


    /**
     * activityViewModels returns the MapViewModel owned by the host activity, so startPoi holds
     * whatever the activity and its other fragments have set.
     */
    private val mapViewModel by activityViewModels<MapViewModel>()


    override fun initialize() {
        val params = requireArguments().getBoolean("params")
        // The soft keyboard is hidden before the search screen opens so it does not stay up over
        // the new activity.
        binding.btnStart.notFastWithAuthClick {
            if (SoftKeyBoardUtils.isSoftShowing(requireActivity())) {
                SoftKeyBoardUtils.hideSoftKeyboard(requireActivity())
            }
            //判断是否定位成功
            val value = mapViewModel.startPoi.value
            // The search is given the current start's city, so with no startPoi yet a toast asks
            // the user to choose a start point instead.
            if (value != null) {
                // Request code 101 is matched in onActivityResult to fill the start. The extras
                // carry the current start's adCode under "cityCode", plus its city, title and
                // latLonPoint.
                startActivityForResult<SearchAddressActivity>(
                    101,
                    "cityCode" to value.adCode,
                    "cityName" to value.city,
                    "poiName" to value.title,
                    "point" to value.latLonPoint
                )
                // Called right after the launch, so it replaces the default transition with a
                // slide-in from the top.
                requireActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.no_anim)
            } else {
                Toast.makeText(
                    requireActivity(),
                    "请选择起点",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }


        binding.btnEnd.notFastWithAuthClick {
            if (SoftKeyBoardUtils.isSoftShowing(requireActivity())) {
                SoftKeyBoardUtils.hideSoftKeyboard(requireActivity())
            }
            //判断是否定位成功
            val value = mapViewModel.startPoi.value
            // Same startPoi check as the start button, but when it is null nothing happens and no
            // message is shown.
            if (value != null) {
                // Request code 102 is matched in onActivityResult to fill the end, and only the
                // city code and name are passed.
                startActivityForResult<SearchAddressActivity>(
                    102,
                    "cityCode" to value.cityCode,
                    "cityName" to value.city
                )
                requireActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.no_anim)
            }
        }

    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    fun onPositive(action: (String) -> Unit): HitchCommonRouteDialog {
        this.onPositive = action
        return this
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled search leaves both points and their labels unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                101 -> {
                    // The "poiInfo" key has to match the extra the search activity puts in its
                    // result. A missing extra yields null and the result is ignored.
                    val poiInfo = data?.getParcelableExtra<PoiInfo>("poiInfo")
                    if (poiInfo != null) {
                        startPoint = poiInfo
                        binding.tvStart.text = poiInfo.title
                    }
                }
                102 -> {
                    val poiInfo = data?.getParcelableExtra<PoiInfo>("poiInfo")
                    if (poiInfo != null) {
                        endPoint = poiInfo
                        binding.tvEnd.text = poiInfo.title
                    }
                }
            }


        }

    }


}
