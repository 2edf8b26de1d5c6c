package com.teltedor.socket

/**
 * A frame of the order socket, read with Gson. event 0 is the client's auth frame, 200 an order
 * status change or notice, 300 the driver's live position (latitude, longitude, angle, pushTime).
 */
data class Message(val event: Int? = null, val body: Body? = null) {

    data class Body(
        val businessId: String? = null,
        val orderId: String? = null,
        val info: String? = null,
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        val pushTime: Long = 0,
        val angle: Float = 0f
    )
}
