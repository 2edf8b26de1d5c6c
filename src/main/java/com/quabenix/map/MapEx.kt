package com.quabenix.map

import android.content.res.AssetManager
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import java.io.File

/**
 * AMap search error code as a message for a toast.
 */
fun Int.aMapErrorCode(): String = when (this) {
    1000 -> "请求成功"
    1802, 1804, 1806 -> "网络连接异常，请检查网络后重试"
    1901, 1902 -> "请求参数错误"
    3000, 3001, 3002, 3003 -> "起点、终点附近没有可规划的道路"
    else -> "路线查询失败（$this）"
}

/**
 * Metres as a distance text: under 1 km in metres ("800m"), else in km with one decimal ("1.2km").
 */
fun Float.convertHitchToKilometre(): String =
    if (this < 1000f) "${toInt()}m" else String.format("%.1fkm", this / 1000f)

/**
 * Copies the asset [name] into [dir] under the same name.
 */
fun AssetManager.copyToSDCard(name: String, dir: File) {
    dir.mkdirs()
    open(name).use { input -> File(dir, name).outputStream().use { input.copyTo(it) } }
}

fun LatLonPoint.toLatLng() = LatLng(latitude, longitude)

fun LatLng.toPoint() = LatLonPoint(latitude, longitude)

/**
 * "lat,lng" as a LatLng; (0, 0) when it doesn't parse (empty, or "null,null").
 */
fun String.toLatLng(): LatLng {
    val p = split(",").map { it.trim().toDoubleOrNull() }
    return LatLng(p.getOrNull(0) ?: 0.0, p.getOrNull(1) ?: 0.0)
}

/**
 * "lat,lng" as a LatLonPoint; (0, 0) when it doesn't parse.
 */
fun String.toPoint() = toLatLng().toPoint()
