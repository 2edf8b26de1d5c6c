/*
 * An icon id and a title for one module entry.
 */
package com.teltedor.model.domain

data class ModuleInfo(val icon: Int, val title: String)
