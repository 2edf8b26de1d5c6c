package com.teltedor.socket.netty

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.teltedor.socket.Message
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Hands each socket message to the order listeners on the main thread. Several screens never
 * remove themselves, so a listener that is a destroyed activity or fragment is dropped here.
 */
class MessageManager {
    private val listeners = CopyOnWriteArraySet<OrderMessageListener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun addOrderListener(listener: OrderMessageListener) {
        listeners.add(listener)
    }

    fun removeOrderListener(listener: OrderMessageListener) {
        listeners.remove(listener)
    }

    fun dispatch(msg: Message?) {
        mainHandler.post {
            listeners.forEach {
                if ((it as? LifecycleOwner)?.lifecycle?.currentState == Lifecycle.State.DESTROYED) {
                    listeners.remove(it)
                } else {
                    it.onMessageReceived(msg)
                }
            }
        }
    }

    companion object {
        @JvmField
        val instance = MessageManager()

        fun getInstance() = instance
    }
}
