/*
 * Pairs an order id with a collection status; both may be null.
 */
package com.teltedor.model

data class CollectionOrder(
    var orderId:String?=null,
    var collectionStatus:Int?=null,
)
