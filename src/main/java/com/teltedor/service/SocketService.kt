package com.teltedor.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.teltedor.socket.netty.SocketClient

/**
 * Keeps the order socket connected while a user is logged in: started after login (and at launch
 * when a token is cached), stopped on logout and token expiry.
 */
class SocketService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        SocketClient.instance.connect()
        return START_STICKY
    }

    override fun onDestroy() {
        SocketClient.instance.disconnect()
        super.onDestroy()
    }
}
