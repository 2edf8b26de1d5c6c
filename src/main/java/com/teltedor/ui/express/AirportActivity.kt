/*
 * Shows an airport picker that fills its lists once the view model's airport list arrives. Each
 * airport gets a pinyin form of its city name, the list is sorted with compareName, and airports
 * are grouped under title nodes by the first letter of that pinyin. A side letter index, a search
 * box and a "nearby" section for the current location's city all work on this list. Tapping any
 * airport returns a PoiInfo under the "poiInfo" key with RESULT_OK and closes the screen.
 */
package com.teltedor.ui.express

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.entity.node.BaseNode
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.parseState
import com.teltedor.common.ext.intentOf
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.utils.StatusBarUtils
import com.teltedor.databinding.ActivityExpressAirportBinding
import com.teltedor.ext.setSpacing
import com.teltedor.ext.toSwapLatLonPoint
import com.teltedor.model.AirPortInfo
import com.teltedor.model.domain.PoiInfo
import com.teltedor.ui.adapter.AirportAdapter
import com.teltedor.ui.adapter.AirportNearbyAdapter
import com.teltedor.ui.adapter.provider.AirportNode
import com.teltedor.ui.adapter.provider.AirportTitleNode
import com.teltedor.utils.Pinyin4jUtil
import com.teltedor.utils.compareName
import com.teltedor.viewmodel.ExpressViewModel
import com.quabenix.map.manager.LocationManager
import com.quabenix.map.toPoint
import org.jetbrains.anko.dip
import org.jetbrains.anko.setTopPadding
import java.util.Collections
import java.util.Locale

/**
 * 飞机场选择
 */
class AirportActivity : AppActivity<ActivityExpressAirportBinding, ExpressViewModel>() {
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var airportAdapter: AirportAdapter
    /**
     * Lazy, so it is built only when at least one airport matches the current city.
     */
    private val airportNearbyAdapter by lazy {
        AirportNearbyAdapter().apply {
            setOnItemClickListener { _, _, position ->
                setResult(Activity.RESULT_OK, intentOf("poiInfo" to convertPoiInfo(data[position])))
                onBackPressed()
            }
        }
    }

    override fun initialize(savedInstanceState: Bundle?) {
        binding.cityToolbar.setTopPadding(StatusBarUtils.getStatusBarHeight(this))
        binding.btnUp.notFastClick {
            onBackPressed()
        }
        layoutManager = LinearLayoutManager(this)
        // The reply comes back through airPortListInfo, which observerData handles.
        viewModel.airPortList()
    }

    override fun observerData() {
        viewModel.airPortListInfo.observe(this) { state ->
            parseState(state, {
                // Keeps an airport when the location's city contains its cityName. An airport with
                // a null or empty cityName matches any location whose city is non-null, because
                // every string contains "".
                LocationManager.instance.locationData.observe(this) { locationData ->
                    it?.filter { info ->
                        locationData.city?.contains(info.cityName ?: "") == true
                    }?.let {
                        // If no airport matches, layoutNear keeps its layout visibility, so the
                        // nearby section is not shown by this code.
                        if (it.isNotEmpty()) {
                            binding.layoutNear.visibility = View.VISIBLE
                            airportNearbyAdapter.setList(it)
                            binding.rvNearbyAirport.setSpacing(dip(16), dip(8))
                            binding.rvNearbyAirport.adapter = airportNearbyAdapter
                        }
                    }
                    // All of this screen's observers on locationData are removed after the first
                    // value, so the nearby list is filled from that one location only.
                    LocationManager.instance.locationData.removeObservers(this)
                }

                // The order matters: convertPinyin sets pinyin and sorts, and convertCities then
                // reads pinyin with !!.
                val list = it.convertPinyin().convertCities()
                val adapter = AirportAdapter(list)
                binding.rvList.layoutManager = layoutManager
                binding.rvList.adapter = adapter
                adapter.setOnAirportClickListener { _, info ->
                    setResult(Activity.RESULT_OK, intentOf("poiInfo" to convertPoiInfo(info)))
                    onBackPressed()
                }
                airportAdapter = adapter
                // The index letters follow group order, for example "B", "C" when the sorted
                // pinyin starts with b then c.
                val indexData = list.filterIsInstance<AirportTitleNode>().map {
                    it.title
                }
                binding.indexLayout.setIndexs(indexData.toTypedArray())
                binding.indexLayout.setSelectedIndexTextView(binding.tvToast)
                binding.indexLayout.setOnIndexChangedListener {
                    // Searches the adapter's current data, which after a search holds only the
                    // filtered groups.
                    val index = airportAdapter.data.indexOfFirst { node ->
                        (node is AirportTitleNode) && node.title == it
                    }
                    layoutManager.scrollToPositionWithOffset(index, 0)
                }
                binding.etExpressSearchCity.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {

                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        val key = s.toString()
                        if (key.isNotBlank()) {
                            // Matches are case-sensitive on airportName. The filtered copy from
                            // the full list is re-sorted and regrouped, so matches keep their
                            // letter headings.
                            airportAdapter.setList(it?.filter { data ->
                                data.airportName?.contains(key) == true
                            }?.toMutableList().convertPinyin().convertCities())
                        } else {
                            // A blank box restores the full grouped list built above.
                            airportAdapter.setList(list)
                        }
                    }
                })
            })
        }
    }

    /**
     * 数据转字母归类
     */
    private fun List<AirPortInfo>?.convertCities(): List<BaseNode> {
        val listData = mutableListOf<BaseNode>()
        this?.let {
            // LinkedHashMap keeps groups in first-seen order, so the letter order follows the
            // sorted list.
            val rootMap = LinkedHashMap<String, MutableList<AirPortInfo>>()
            it.forEach {
                // Requires a non-null, non-empty pinyin, which convertPinyin must set first.
                val groupKey = it.pinyin!!.first().toString()
                rootMap.getOrPut(groupKey) {
                    ArrayList()
                }.add(it)
            }
            rootMap.forEach { group ->
                val listItems = mutableListOf<BaseNode>()
                group.value.forEach {
                    listItems.add(AirportNode(null, it))
                }
                // Group keys are uppercased, so "b" becomes the title "B". Each airport node gets
                // null children.
                listData.add(AirportTitleNode(listItems.toMutableList(), group.key.uppercase(Locale.getDefault())))
            }
        }
        return listData
    }

    /**
     * 城市名字符串转拼音，并排序
     */
    private fun List<AirPortInfo>?.convertPinyin(): List<AirPortInfo>? {
        this?.let {
            it.forEach { info ->
                info.pinyin = Pinyin4jUtil.HanZiToPinYin(info.cityName)
            }
            // Sorts the receiver in place, so the caller's list is reordered as well as returned.
            Collections.sort(it, compareName())
        }
        return this
    }

    /**
     * 机场信息转poi
     */
    private fun convertPoiInfo(data: AirPortInfo?): PoiInfo {
        // Parses the airport's locations, swaps latitude and longitude, and converts back to a
        // point. A null value at any step gives null.
        val latLng = data?.locations?.toPoint()?.toSwapLatLonPoint()?.toPoint()
        // airportName fills both name slots. Address-like slots are null, and cityCode comes last.
        return PoiInfo(
            null,
            data?.cityName,
            null,
            data?.airportName,
            data?.airportName,
            latLng,
            null,
            data?.cityCode
        )
    }

}
