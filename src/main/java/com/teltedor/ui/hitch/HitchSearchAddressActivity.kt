/*
 * Lets the user pick an address within one city and hands it on. initialize builds the list
 * adapter, takes the city from the passed start POI and asks MapViewModel for a default POI list.
 * Every result that arrives on cityPoiData is flattened by mergeList into the adapter. Typing in
 * the search box queries by keyword, and clearing it returns to the default list. Picking another
 * city in SearchCityActivity updates cityName and cityCode and reloads the list. A tapped item
 * either opens HitchPlaceOrderActivity as the end point, when join is "create", or is sent as a
 * "startPoi" event before the screen closes.
 */
package com.teltedor.ui.hitch

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import com.amap.api.services.core.PoiItem
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.ext.isNotNullAndEmpty
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.utils.SoftKeyBoardUtils
import com.teltedor.common.utils.StatusBarUtils
import com.teltedor.databinding.ActivitySearchAddressBinding
import com.teltedor.ext.sendEvent
import com.teltedor.ext.setSpacing
import com.teltedor.model.domain.PoiInfo
import com.teltedor.ui.activity.SearchCityActivity
import com.teltedor.ui.adapter.SearchAddressAdapter
import com.teltedor.viewmodel.MapViewModel
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.topPadding

/**
 * 搜索,同城
 */
class HitchSearchAddressActivity : AppActivity<ActivitySearchAddressBinding, MapViewModel>() {

    /**
     * Start point passed by the caller; its city seeds cityName and cityCode, and it is forwarded
     * as the order's start.
     */
    private val startPoi by lazy {
        intent?.getParcelableExtra<PoiInfo>("startPoi")
    }
    private val join by lazy {
        intent?.getStringExtra("join")
    }
    private val start by lazy {
        intent?.getStringExtra("start")
    }

    /**
     * Built once by initAddressAdapter and then shared with the cityPoiData observer.
     */
    private var addressAdapter: SearchAddressAdapter? = null

    /**
     * City shown in tvCity; onActivityResult replaces it when another city is picked.
     */
    private var cityName: String? = null

    /**
     * City code sent with every query; while it is null, no query is made at startup.
     */
    private var cityCode: String? = null


    override fun initialize(savedInstanceState: Bundle?) {
        initAddressAdapter()
        // Both fields start null, so on first run they fall back to the start POI's city and code.
        cityName = if (cityName.isNotNullAndEmpty()) cityName else startPoi?.city
        cityCode = if (cityCode.isNullOrEmpty()) startPoi?.cityCode else cityCode
        binding.layoutToolbar.toolbar.visibility = View.GONE
        binding.layoutInput.visibility = View.GONE
        binding.expressToolbar.visibility = View.VISIBLE
        binding.expressToolbar.topPadding = StatusBarUtils.getStatusBarHeight(this)
        binding.tvCity.text = cityName
        binding.tvCity.notFastClick {
            startActivityForResult<SearchCityActivity>(
                401,
                "cityName" to cityName
            )
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }
        SoftKeyBoardUtils.openKeyBoard(this, binding.etExpressSearchAddress)
        binding.rvAddress.adapter = addressAdapter
        // This runs before the TextWatcher is attached, so clearing the box here does not fire a
        // query.
        binding.etExpressSearchAddress.setText("")
        cityCode?.run {
            // The start POI's coordinates are sent with the default query only when the caller
            // passed "start"; otherwise the point is null.
            if (start == "start") {
                viewModel.queryCityPoiInfo(
                    this, "",
                    "120000|010000|050000|060000|070000|090000|170000", true, startPoi?.latLonPoint
                )
            } else {
                viewModel.queryCityPoiInfo(
                    this, "",
                    "120000|010000|050000|060000|070000|090000|170000", true, null
                )
            }
        }


        viewModel.cityPoiData.observe(this, Observer {
            // Each new result set replaces the whole list.
            addressAdapter?.setList(mergeList(it.pois))
        })


        binding.btnExpressDel.notFastClick {
            binding.etExpressSearchAddress.text.clear()
        }
        binding.btnUp.notFastClick {
            onBackPressed()
        }

        //文本框搜索结果
        binding.etExpressSearchAddress.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val content = s.toString()
                binding.btnExpressDel.visibility = if (!content.isBlank()) View.VISIBLE else View.GONE
                // Non-blank text searches by keyword with an empty type string; blank text repeats
                // the default type query.
                if (!content.isBlank()) {
                    viewModel.queryCityPoiInfo(
                        cityCode!!,
                        content, "", true, null
                    )
                } else {
                    viewModel.queryCityPoiInfo(
                        cityCode!!, "",
                        "120000|010000|050000|060000|070000|090000|170000", true, null
                    )
                }
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, after: Int) {}
        })

    }

    /**
     * 合并POI与名称以“门”结尾的子POI
     */
    private fun mergeList(pois: ArrayList<PoiItem>): MutableList<PoiInfo> {
        val result = mutableListOf<PoiInfo>()
        pois.forEach {
            result += PoiInfo(it.provinceName, it.cityName, "", it.title, it.snippet, it.latLonPoint, it.cityCode, it.adCode)
            // Only sub-POIs whose subName ends in 门 are kept. Each becomes its own entry with
            // itemType 2 and the parent's province, city and codes. For example, a POI with
            // sub-POIs 北门 and 停车场 yields two entries: the POI, then 北门.
            it.subPois.forEach item@{ ch ->
                if (!ch.subName.endsWith("门")) return@item
                result += PoiInfo(
                    it.provinceName,
                    it.cityName,
                    "",
                    ch.title,
                    ch.subName,
                    ch.latLonPoint,
                    it.cityCode,
                    it.adCode,
                    itemType = 2
                )
            }
        }
        return result
    }

    private fun initAddressAdapter() {
        // The guard keeps the adapter and its click listener from being created twice.
        if (addressAdapter == null) {
            val adapter = SearchAddressAdapter().apply {
                // The grid has 3 columns. View type 1 spans 3 (a full row), and any other type
                // spans 3 / 3 = 1, so three of those fit on a row.
                setGridSpanSizeLookup { gridLayoutManager, viewType, positions ->
                    if (viewType == 1) 3 else 3 / 3
                }
            }
            binding.rvAddress.layoutManager = GridLayoutManager(this, 3)
            binding.rvAddress.adapter = adapter
            binding.rvAddress.setSpacing(dip(16), dip(8))
            adapter.setOnItemClickListener { _, _, position ->
                when (join) {
                    //创建订单
                    "create" -> {
                        startActivity<HitchPlaceOrderActivity>(
                            "start" to startPoi,
                            "end" to adapter.data[position]
                        )
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
                    }
                    else -> {
                        // Any other join value posts the tapped item as a "startPoi" event and
                        // closes the screen.
                        sendEvent("startPoi", adapter.data[position])
                        onBackPressed()
                    }
                }

            }
            addressAdapter = adapter
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled city pick leaves the current city and list unchanged.
        if (resultCode != Activity.RESULT_OK) return
        cityCode = data?.getStringExtra("cityCode")
        cityName = data?.getStringExtra("cityName")
        binding.tvCity.text = cityName
        // The new city reloads the default type list; whatever text is in the search box is not
        // searched again.
        viewModel.queryCityPoiInfo(
            cityCode!!, "",
            "120000|010000|050000|060000|070000|090000|170000", true, null
        )

    }
}
