/*
 * Wraps the list of hot routes returned for a start fence.
 */
package com.teltedor.model

data class IntercityHotRouteInfo(val fenceList: List<HotFenceInfo>?)
