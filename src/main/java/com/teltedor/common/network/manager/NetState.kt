/*
 * A network state event; isSuccess defaults to true.
 */
package com.teltedor.common.network.manager

data class NetState(val isSuccess: Boolean = true)
