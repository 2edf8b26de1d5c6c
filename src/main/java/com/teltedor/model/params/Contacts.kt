package com.teltedor.model.params

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 寄件联系人: contactsType 1 寄件人 2 收件人
 */
@Parcelize
data class Contacts(
    var contactsName: String? = null,
    var contactsPhone: String? = null,
    var contactsType: Int? = null
) : Parcelable
