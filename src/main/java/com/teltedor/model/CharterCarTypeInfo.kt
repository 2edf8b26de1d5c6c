/*
 * A charter car type choice; the id is a String here.
 */
package com.teltedor.model

data class CharterCarTypeInfo(val carTypeId: String?, val carTypeName: String?)
