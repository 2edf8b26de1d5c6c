/*
 * Converts between server "lng,lat" strings and AMap point types, swapping the order because those
 * types take latitude first.
 */
package com.teltedor.ext

import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint

// The server writes points as "lng,lat".

private fun String.lngLat(): Pair<Double, Double> =
    split(",").let { (it.getOrNull(0)?.toDoubleOrNull() ?: 0.0) to (it.getOrNull(1)?.toDoubleOrNull() ?: 0.0) }

/**
 * A missing or non-numeric part becomes 0.0, so "abc" yields LatLng(0.0, 0.0).
 */
fun String.swapToLatLng(): LatLng = lngLat().let { (lng, lat) -> LatLng(lat, lng) }

fun String.swapToPoint(): LatLonPoint = lngLat().let { (lng, lat) -> LatLonPoint(lat, lng) }

fun LatLonPoint.toSwapLatLonPoint(): String = "$longitude,$latitude"
