// Working replacement for AMap search's core (com.amap.api.services.core; AMap's servers can't be had):
// points, POI items and the POI data file the searches read: <amap.data>/pois.json (setting amap.data,
// default stubs/data/amap, relative to the working directory).
package com.amap.api.services.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONArray
import java.io.File
import kotlin.math.*

object ServiceSettings {
    var privacyShow = false
    var privacyAgree = false
    @JvmStatic fun updatePrivacyShow(context: Context?, isContains: Boolean, isShow: Boolean) { privacyShow = isContains && isShow }
    @JvmStatic fun updatePrivacyAgree(context: Context?, isAgree: Boolean) { privacyAgree = isAgree }
}

class AMapException(val errorMessage: String, val errorCode: Int) : Exception(errorMessage)

@Parcelize
data class LatLonPoint(var latitude: Double, var longitude: Double) : Parcelable {
    override fun toString() = "$latitude,$longitude"
}

/** Great-circle distance in metres. */
internal fun LatLonPoint.distanceTo(o: LatLonPoint): Double {
    val dLat = Math.toRadians(o.latitude - latitude)
    val dLng = Math.toRadians(o.longitude - longitude)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(latitude)) * cos(Math.toRadians(o.latitude)) * sin(dLng / 2).pow(2)
    return 2 * 6371000.0 * asin(sqrt(a))
}

class SubPoiItem(val title: String?, val subName: String, val latLonPoint: LatLonPoint?)

class PoiItem(
    val title: String?,
    val snippet: String?,
    val latLonPoint: LatLonPoint?,
    val typeCode: String,
    val provinceName: String?,
    val cityName: String?,
    val cityCode: String?,
    val adCode: String?,
    val adName: String?,
    val subPois: List<SubPoiItem>,
) {
    override fun toString() = title.orEmpty()
}

internal object PoiData {
    /**
     * Read on the first search that needs it, since the searches here work only from this file
     * rather than AMap's servers; a missing or malformed file makes that search throw the IO or
     * JSON error, and because a failed lazy value is not kept, a later search reads the file
     * again.
     */
    val pois: List<PoiItem> by lazy {
        val cities = JSONArray(File(System.getProperty("amap.data", "stubs/data/amap"), "pois.json").readText())
        (0 until cities.length()).flatMap { c ->
            val city = cities.getJSONObject(c)
            val list = city.getJSONArray("pois")
            (0 until list.length()).map { i ->
                val p = list.getJSONObject(i)
                val subs = p.optJSONArray("subPois") ?: JSONArray()
                PoiItem(
                    p.getString("title"), p.getString("address"), LatLonPoint(p.getDouble("lat"), p.getDouble("lng")),
                    p.getString("type"), city.getString("province"), city.getString("city"), city.getString("cityCode"),
                    p.getString("adCode"), p.getString("adName"),
                    (0 until subs.length()).map { s ->
                        val sub = subs.getJSONObject(s)
                        SubPoiItem(sub.getString("title"), sub.getString("subName"), LatLonPoint(sub.getDouble("lat"), sub.getDouble("lng")))
                    },
                )
            }
        }
    }

    /** A city given as ad code (110000, 330100), city code (010) or name matches its POIs. */
    fun inCity(p: PoiItem, city: String) =
        city == p.cityCode || city == p.adCode || city == p.cityName || city.trimEnd('0').let { it.length >= 2 && p.adCode.orEmpty().startsWith(it) }
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

internal fun postMain(block: () -> Unit) { mainHandler.post(block) }
