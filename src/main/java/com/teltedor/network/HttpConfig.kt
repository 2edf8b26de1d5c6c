/*
 * Holds the server base URLs and the result codes that the network layer compares with response
 * bodies.
 */
package com.teltedor.network

object HttpConfig {
    private const val DEV = false
    private const val API_TEST = "http://192.168.0.175:8088/"
    private const val API_OFFICIAL_AUTH = "https://cloud.carshare.example:8080/auth/"
    private const val API_OFFICIAL_APP = "https://cloud.carshare.example:8080/app/"
    const val BASE_H5_URL = "https://cloud.carshare.example/#/pages/"
    private const val SOCKET_OFFICIAL = "wss://cloud.carshare.example:8080/websocket"
    // Settings (system properties) point these at another server; the defaults are the values above.
    val BASE_URL_APP: String = System.getProperty("app.base.url.app", API_OFFICIAL_APP)
    /**
     * These are read once, when the object first loads, so later property changes do not reach
     * them.
     */
    val BASE_URL_AUTH: String = System.getProperty("app.base.url.auth", API_OFFICIAL_AUTH)
    val SOCKET_URL: String = System.getProperty("app.socket.url", SOCKET_OFFICIAL)
    /**
     * These are compared with the code field of response bodies, as in ApiResponse.isSuccess and
     * the token check in NetworkService, not with HTTP statuses.
     */
    const val FAILURE = 400
    const val SUCCESS = 200
    const val TOKEN_EXPIRED = 401
    const val REFRESH_TOKEN_FAILURE = 403
}
