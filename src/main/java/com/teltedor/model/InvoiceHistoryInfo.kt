/*
 * Holds one invoice history record; createTime and header are non-null, while the other text
 * fields may be null.
 */
package com.teltedor.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class InvoiceHistoryInfo(

        val content: String?,
        val taxpayerNo: String?,
        val invoiceOrdernum: String?,
        val invoiceFee: String?,
        val recipientAddr: String?,
        val email: String?,
        val recipient: String?,
        val createTime: String,
        val header: String,
        val paperNum: String?,
        val userPhone: String?,
        val status: Int,
        val id: Int) : Parcelable
