/*
 * Shows a searchable list of map points of interest for a city and returns the one the user taps
 * to the calling screen. The city, an optional starting point and a display mode come from the
 * launching intent. Every lookup goes through MapViewModel.queryCityPoiInfo, and results come back
 * through cityPoiData, where mergeList flattens each POI and its gate sub-POIs into one list for
 * the adapter. A city picker can be opened to replace the city, which triggers a fresh query.
 */
package com.teltedor.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.Observer
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.teltedor.R
import com.teltedor.base.AppActivity
import com.teltedor.common.ext.intentOf
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.utils.SoftKeyBoardUtils
import com.teltedor.common.utils.StatusBarUtils
import com.teltedor.databinding.ActivitySearchAddressBinding
import com.teltedor.ext.initToolbar
import com.teltedor.ext.setSpacing
import com.teltedor.model.domain.PoiInfo
import com.teltedor.ui.adapter.SearchAddressAdapter
import com.teltedor.viewmodel.MapViewModel
import androidx.recyclerview.widget.GridLayoutManager
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.topPadding

class SearchAddressActivity : AppActivity<ActivitySearchAddressBinding, MapViewModel>() {

    /**
     * Starts from the intent extra or a default, and is replaced by the city picker's result in
     * onActivityResult.
     */
    private var cityCode:String? = null
    private var cityName:String? = null
    private var poiName:String = ""
    /**
     * Only the first query in initialize passes this point; every later query passes null.
     */
    private var point:LatLonPoint? = null
    private var addressAdapter: SearchAddressAdapter? = null
    /**
     * initAddressAdapter runs first so the RecyclerView already has its layout manager and click
     * handling before results arrive.
     */
    override fun initialize(savedInstanceState: Bundle?) {
     initAddressAdapter()
        // Missing extras fall back to defaults, so cityName is empty only when the caller passes
        // an empty string.
        cityCode = intent.getStringExtra("cityCode") ?: "110000"
        cityName = intent.getStringExtra("cityName") ?: "北京市"
        poiName = intent.getStringExtra("poiName") ?: ""
        point = intent.getParcelableExtra<LatLonPoint>("point")

        // An empty city name selects the plain toolbar with etSearchAddress; otherwise the city
        // toolbar with etExpressSearchAddress is shown.
        if(cityName.isNullOrEmpty()){
            binding.layoutToolbar.toolbar.initToolbar(this,"搜索地址")
            SoftKeyBoardUtils.openKeyBoard(this, binding.etSearchAddress)
        }else{
            binding.layoutToolbar.toolbar.visibility = View.GONE
            binding.layoutInput.visibility = View.GONE
            binding.expressToolbar.visibility = View.VISIBLE
            binding.expressToolbar.topPadding = StatusBarUtils.getStatusBarHeight(this)
            binding.tvCity.text = cityName
            binding.tvCity.notFastClick {
                // The picked city comes back through onActivityResult.
                startActivityForResult<SearchCityActivity>(401, "cityName" to cityName)
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
            }
            SoftKeyBoardUtils.openKeyBoard(this, binding.etExpressSearchAddress)
        }

        binding.rvAddress.adapter = addressAdapter
        // The text watcher is not attached yet, so clearing here starts no query.
        binding.etSearchAddress.setText("")
        // The first load searches with an empty keyword and this category filter, near the
        // intent's point.
        viewModel.queryCityPoiInfo(cityCode!!,"","120000|010000|050000|060000|070000|090000|170000",true,point)
        viewModel.cityPoiData.observe(this, Observer {
            // Each emission replaces the whole list rather than appending to it.
            addressAdapter?.setList(mergeList(it.pois))
        })

        binding.btnDel.notFastClick {
            binding.etSearchAddress.text.clear()
        }
        binding.btnExpressDel.notFastClick {
            binding.etExpressSearchAddress.text.clear()
        }
        binding.btnUp.notFastClick {
            onBackPressed()
        }
        // Uses the same empty-name test as above, so the watched field is the visible one.
        val editText  = if(cityName!!.isEmpty()) binding.etSearchAddress else binding.etExpressSearchAddress


        editText.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                val search = s.toString()
               // The clear button shown or hidden is the one next to the watched field.
               val delView = if(cityName!!.isEmpty()) binding.btnDel else binding.btnExpressDel
                delView.visibility = if (search.isBlank()) View.GONE else View.VISIBLE
                // Non-blank text runs a keyword search without the category filter; blank text
                // goes back to the filtered list.
                if(!search.isBlank()) {
                    viewModel.queryCityPoiInfo(cityCode!!, search, "", true, null)
                } else {
                    viewModel.queryCityPoiInfo(
                        cityCode!!,
                        "",
                        "120000|010000|050000|060000|070000|090000|170000",
                        true,
                        null
                    )
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

    }

    private fun mergeList(poiItems: ArrayList<PoiItem>):List<PoiInfo>{
        val items = arrayListOf<PoiInfo>()
        poiItems.forEach {
            // The final 1 marks a main POI, which the span lookup gives a full row. For example, a
            // POI with two sub-POIs, only one ending in "门", adds two items.
            items.add( PoiInfo(it.provinceName,it.cityName,"",it.title,it.snippet,it.latLonPoint,it.cityCode,it.adCode,null,null,1))
            // Only sub-POIs that are gates are listed below their main POI
            it.subPois.forEach { sub->
                if(sub.subName.endsWith("门")) {
                    items.add(
                        PoiInfo(
                            it.provinceName,
                            it.cityName,
                            "",
                            sub.title,
                            sub.subName,
                            sub.latLonPoint,
                            it.cityCode,
                            it.adCode,
                            null,
                            null,
                            2
                        )
                    )
                }
            }
        }
        return items
    }

    private fun initAddressAdapter(){
        // Guards against wiring the adapter twice.
        if(addressAdapter == null) {
            addressAdapter = SearchAddressAdapter().apply {
                // Main POIs fill the whole row, all other items take one column
                setGridSpanSizeLookup { _, viewType, _ -> 3 / if (viewType != 1) 3 else 1 }
            }
            // With three columns, up to three gate items can share one row under their main POI.
            binding.rvAddress.layoutManager = GridLayoutManager(this, 3)
            binding.rvAddress.adapter = addressAdapter
            binding.rvAddress.setSpacing(dip(16),dip(8))
            addressAdapter?.setOnItemClickListener { _, _, position ->
               setResult(Activity.RESULT_OK, intentOf("poiInfo" to addressAdapter?.getItem(position)))
               onBackPressed()
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker leaves the current city and list unchanged.
        if(resultCode != Activity.RESULT_OK) return
        cityCode = data?.getStringExtra("cityCode")
        cityName = data?.getStringExtra("cityName")
        binding.tvCity.text = cityName
        // Reloads the filtered list for the new city with an empty keyword and no point, whatever
        // text is in the field.
        viewModel.queryCityPoiInfo(cityCode!!, "", "120000|010000|050000|060000|070000|090000|170000", true, null)

    }
}
