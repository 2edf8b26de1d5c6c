/*
 * Holds one order's route, fee and invoice details; isChecked is the only mutable field and
 * defaults to false.
 */
package com.teltedor.model

data class InvoiceInfo(val endCityName: String?, val orderType: String?, val payFee: Float, val startLocation: String?, val startPretime: Long?, val id: Int, val endLocation: String?, val startCityName: String?, val header: String?, val taxpayerNo: String?, val recipient: String?, val userPhone: String?, val email: String?, var isChecked: Boolean = false)
