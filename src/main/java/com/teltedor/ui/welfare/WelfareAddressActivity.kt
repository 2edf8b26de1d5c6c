/*
 * Loads an airport list through the view model and shows it two ways: a nearby list of airports
 * whose city name appears in the current location's city, and a full list grouped into lettered
 * sections by the first pinyin letter of each city name. A side index scrolls the full list to a
 * section. Typing in the search field rebuilds the grouped list from the airports whose city name
 * contains the text. Picking an airport from either list turns it into a PoiInfo, returns it under
 * "poiInfo" with RESULT_OK and closes the screen.
 */
package com.teltedor.ui.welfare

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
import com.teltedor.ui.adapter.WelfareAdapter
import com.teltedor.ui.adapter.WelfareNearbyAdapter
import com.teltedor.ui.adapter.provider.AirportNode
import com.teltedor.ui.adapter.provider.AirportTitleNode
import com.teltedor.utils.Pinyin4jUtil
import com.teltedor.utils.compareName
import com.teltedor.viewmodel.RewardViewModel
import com.quabenix.map.manager.LocationManager
import com.quabenix.map.toPoint
import java.util.Collections
import java.util.Locale
import org.jetbrains.anko.dip
import org.jetbrains.anko.topPadding

class WelfareAddressActivity : AppActivity<ActivityExpressAirportBinding, RewardViewModel>() {
    lateinit var layoutManager: LinearLayoutManager
    /**
     * Built lazily, so it only exists once some airport matches the located city; the click
     * handler casts data[i] to AirPortInfo, so only AirPortInfo items may be put in it.
     */
    val airportNearbyAdapter by lazy {
        WelfareNearbyAdapter().apply {
            setOnItemClickListener { _, _, i ->
                setResult(Activity.RESULT_OK, intentOf("poiInfo" to convertPoiInfo(data[i] as AirPortInfo)))
                onBackPressed()
            }
        }
    }

    /**
     * Assigned only in the list callback, which is also where the index listener and search
     * watcher that read it are registered.
     */
    lateinit var airportAdapter: WelfareAdapter

    override fun initialize(savedInstanceState: Bundle?) {
        binding.cityToolbar.topPadding = StatusBarUtils.getStatusBarHeight(this)
        binding.btnUp.notFastClick {
            onBackPressed()
        }
        binding.tvCurrentCity.text = "当前定位城市"
        // Kept as a field so index changes can scroll through scrollToPositionWithOffset.
        layoutManager = LinearLayoutManager(this)
        // Starts the load whose result arrives in the activeShareCityListInfo observer.
        viewModel.activeShareCityList()
    }

    override fun observerData() {

        viewModel.activeShareCityListInfo.observe(this) {
            // A null allAirports makes the nearby filter yield null, and the grouping helpers
            // return an empty list.
            parseState(it, { allAirports ->
                LocationManager.instance.locationData.observe(this) { data ->
                    // 获取当前定位城市的
                    val list = allAirports?.filter { airPortInfo ->
                        data.city?.contains(airPortInfo.cityName ?: "") == true
                    }
                    // Matching is substring-based, for example a located city "Shanghai City"
                    // matches cityName "Shanghai"; with no match the nearby section keeps its
                    // layout visibility.
                    if (!list.isNullOrEmpty()) {
                        binding.layoutNear.visibility = View.VISIBLE
                        airportNearbyAdapter.setList(list)
                        binding.rvNearbyAirport.setSpacing(dip(16), dip(8))
                        binding.rvNearbyAirport.adapter = airportNearbyAdapter
                    }
                    // Removing the observers after the first location keeps the nearby list from
                    // being rebuilt on later location updates.
                    LocationManager.instance.locationData.removeObservers(this)
                }
                // convertPinyin must run first because convertCities reads pinyin with !!; convert
                // is kept so an empty search restores it without recomputing.
                val convert = convertCities(convertPinyin(allAirports))
                val adapter = WelfareAdapter(convert)
                binding.rvList.layoutManager = layoutManager
                binding.rvList.adapter = adapter
                adapter.setOnAirportClickListener { _, info ->
                    setResult(Activity.RESULT_OK, intentOf("poiInfo" to convertPoiInfo(info)))
                    onBackPressed()
                }
                airportAdapter = adapter

            // Titles are taken in list order, so the index letters follow the sorted section
            // order.
            val indexs = convert.filterIsInstance<AirportTitleNode>().map { airportTitleNode ->
                airportTitleNode.title
            }

            binding.indexLayout.setIndexs(indexs.toTypedArray())
            binding.indexLayout.setSelectedIndexTextView(binding.tvToast)
            binding.indexLayout.setOnIndexChangedListener {
                // Searches the adapter's current data, which may be a filtered list missing this
                // letter.
                val index = airportAdapter.data.indexOfFirst { node ->
                    node is AirportTitleNode && node.title == it
                }
                layoutManager.scrollToPositionWithOffset(index, 0)
            }
            binding.etExpressSearchCity.addTextChangedListener(object :TextWatcher{
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    val search = s.toString()
                    // Blank text restores the full list; otherwise only airports whose cityName
                    // contains the text are regrouped, and those without a cityName are dropped.
                    if (search.isNotBlank()) {
                        airportAdapter.setList(convertCities(convertPinyin(allAirports?.filter { airportInfo ->
                            airportInfo.cityName?.contains(search) ?: false
                        }?.toMutableList())))
                    } else {
                        airportAdapter.setList(convert)
                    }

                }

                override fun afterTextChanged(s: Editable?) {

                }

            })
            })
        }

    }
    /**
     * groupBy keeps first-seen order, so sorted input gives ordered sections; for example
     * "beijing" and "baotou" both land under "B" after uppercasing with the default locale.
     */
    fun convertCities(cities: List<AirPortInfo>?): MutableList<BaseNode> {
        val list = mutableListOf<BaseNode>()
        cities?.groupBy {
            it.pinyin!!.first().toString()
        }?.forEach { map ->
            val provinces = mutableListOf<BaseNode>()
            map.value.forEach {
                provinces.add(AirportNode(null, it))
            }
            list.add(AirportTitleNode(provinces, map.key.uppercase(Locale.getDefault())))
        }
        return list
    }

    /**
     * Overwrites each item's pinyin and sorts the given list in place with compareName(),
     * returning that same list.
     */
    fun convertPinyin(list: List<AirPortInfo>?): List<AirPortInfo>? {
        list?.forEach {
            it.pinyin = Pinyin4jUtil.HanZiToPinYin(it.cityName)
        }
        list?.let { Collections.sort(it, compareName()) }
        return list
    }
    fun convertPoiInfo(info: AirPortInfo?): PoiInfo {
        val locationPoint = info?.locations?.toPoint()
        // Swaps the latitude/longitude order of the parsed location before converting it back to a
        // point.
        val swappedPoint = locationPoint?.toSwapLatLonPoint()
        // latLonPoint is set only when locations exists and both point conversions succeed. Otherwise
        // it stays null.
        val point = swappedPoint?.toPoint()
        // provinceName and title both take airportName.
        return PoiInfo(
                city = info?.cityName,
                provinceName = info?.airportName,
                title = info?.airportName,
                latLonPoint = point,
                cityCode = info?.cityCode,
                id = info?.cityId?.toInt())
    }
}
