/*
 * A selectable label whose isChecked flag toggles in place.
 */
package com.teltedor.model.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Remarks(val name: String, var isChecked: Boolean = false) : Parcelable
