/*
 * Lets the user pick a city, either from a list grouped by initial letter or by typing part of its
 * name, and returns the choice to the calling screen. initialize reads the bundled city.json once.
 * That single list feeds both convertCities, which builds the title and city nodes for
 * CityListAdapter, and the text watcher's filter for SearchCityAdapter. Both click paths end in
 * setResult, which sends back cityName and cityCode and closes the screen.
 */
package com.teltedor.ui.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.entity.node.BaseNode
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.teltedor.base.AppActivity
import com.teltedor.common.base.viewmodel.BaseViewModel
import com.teltedor.common.ext.notFastClick
import com.teltedor.common.utils.StatusBarUtils
import com.teltedor.databinding.ActivitySearchCityBinding
import com.teltedor.model.domain.RouteCity
import com.teltedor.ui.adapter.CityListAdapter
import com.teltedor.ui.adapter.SearchCityAdapter
import com.teltedor.ui.adapter.provider.CityNode
import com.teltedor.ui.adapter.provider.TitleNode
import java.util.Locale
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.topPadding

class SearchCityActivity : AppActivity<ActivitySearchCityBinding, BaseViewModel>() {

    override fun initialize(savedInstanceState: Bundle?) {
        // Pads the toolbar by the status bar height so its content sits below the bar.
        binding.cityToolbar.topPadding = StatusBarUtils.getStatusBarHeight(this)
        binding.btnUp.notFastClick {
            onBackPressed()
        }

        binding.tvCurrentCity.text = "定位城市：$cityName"

        binding.tvCurrentCity.notFastClick {
            // Tapping the current city closes the screen without setting a result, so the caller
            // gets the default cancelled result.
            finish()
        }
        val gson = Gson()
        // use closes the reader after parsing, and the TypeToken keeps the element type so Gson
        // builds RouteCity objects.
        val cities = assets.open("city.json").reader(Charsets.UTF_8).use {
            gson.fromJson<ArrayList<RouteCity>>(it, object : TypeToken<ArrayList<RouteCity>>() {}.type)
        }

        // If Gson returns null, for example on an empty file, the !! throws here.
        val list = convertCities(cities!!)

        val manager = LinearLayoutManager(this)
        val adapter = CityListAdapter(list)
        binding.rvList.layoutManager = manager
        binding.rvList.adapter = adapter
        adapter.setOnCityClickListener { cityNode, i ->
            setResult(cityNode.cityName,cityNode.cityCode)
        }
        citiesAdapter = adapter

        // With 21 or more items the side index is shown; with 20 or fewer it is hidden.
        if (adapter.data.size > 20) {
            binding.indexLayout.visibility = View.VISIBLE
            // Letters follow the order of the title nodes, which is the order in which initials
            // first appear in city.json.
            binding.indexLayout.setIndexs(
                list.filterIsInstance<TitleNode>().map { it.title }.toTypedArray()
            )

            binding.indexLayout.setSelectedIndexTextView(binding.tvToast)
            binding.indexLayout.setOnIndexChangedListener { s ->
                val indexOfFirst =
                    citiesAdapter.data.indexOfFirst { ((it is TitleNode) && it.title == s) }
                // An offset of 0 pins that header to the top of the list.
                manager.scrollToPositionWithOffset(indexOfFirst, 0)
            }
        } else {
            binding.indexLayout.visibility = View.GONE
        }

        val searchListAdapter = SearchCityAdapter()

        binding.rvSearchResult.adapter = searchListAdapter
        searchListAdapter.setOnItemClickListener { adapter, view, position ->
            val item = searchListAdapter.data[position]
            setResult(item.city,item.cityCode)
        }
        binding.etExpressSearchCity.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val txt = s.toString()
                // Non-blank text swaps the grouped list for search results. The match is a
                // case-sensitive substring check on the city name only.
                if(txt.isNotBlank()){
                    binding.flCityList.visibility = View.GONE
                    binding.rvSearchResult.visibility = View.VISIBLE
                    val searchCity = cities.filter {
                        it.city?.contains(txt) == true
                    }
                    searchListAdapter.setList(searchCity)
                }else{
                    binding.flCityList.visibility = View.VISIBLE
                    binding.rvSearchResult.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
    }

    /**
     * 按拼音首字母分组，转换为列表节点
     */
    private fun convertCities(list: ArrayList<RouteCity>): List<BaseNode> {
        val cityData = mutableListOf<BaseNode>()
        // groupBy keeps keys in first-seen order. A city whose pinYin is null or empty makes this
        // throw. For example, "beijing" gives the key "b".
        val groupMap = list.groupBy { city ->
            city.pinYin!!.first().toString()
        }
        groupMap.forEach { (initial, cities) ->
            val list = mutableListOf<BaseNode>()
            cities.forEach { city ->
                list.add(CityNode(null, city))
            }
            // The key is uppercased for the header, so "b" is titled "B".
            cityData.add(TitleNode(list.toMutableList(), initial.uppercase(Locale.getDefault())))
        }
        return cityData
    }

    /**
     * Assigned in initialize before the index listener that reads it can fire.
     */
    private lateinit var citiesAdapter: CityListAdapter

    private val cityName by lazy {
        intent?.getStringExtra("cityName")
    }

    private fun setResult(city: String?,cityCode:String?) {
        // The intent carries the extras cityName and cityCode, which the caller reads from its
        // result.
        setResult(
            RESULT_OK,
            AnkoInternals.createIntent(
                this,
                String::class.java,
                arrayOf("cityName" to city, "cityCode" to cityCode)
            )
        )
        // The result is set first so it is delivered when the screen finishes.
        this@SearchCityActivity.finish()
    }
}
