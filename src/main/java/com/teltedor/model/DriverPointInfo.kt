/*
 * Holds one point as non-null longitude and latitude values.
 */
package com.teltedor.model

data class DriverPointInfo (
    val lng : Double,
    val lat : Double
)
