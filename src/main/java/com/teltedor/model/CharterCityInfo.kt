/*
 * A city where charter is offered, given by code and name.
 */
package com.teltedor.model

data class CharterCityInfo(val cityCode: String?, val cityName: String?)
