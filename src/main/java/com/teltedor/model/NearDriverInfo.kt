/*
 * Holds a driver's coordinates, angle and distance; only uploadTime is mutable.
 */
package com.teltedor.model

data class NearDriverInfo(val distance: String?, val lng: Double, val angle: Float,val id : Int, val lat: Double, var uploadTime:Long)
