/*
 * Callback that MessageManager calls on the main thread for each socket message.
 */
package com.teltedor.socket.netty

import com.teltedor.socket.Message

interface OrderMessageListener {
    fun onMessageReceived(msg: Message?)
}
