/*
 * One cancellation reason a user can pick, with its id.
 */
package com.teltedor.model

data class CancelReason(val id: String?, val reason: String?)
