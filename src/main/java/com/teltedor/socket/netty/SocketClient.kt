/*
 * Runs the order socket as one process-wide Netty WebSocket client whose lifecycle SocketService
 * drives. init builds a bootstrap on a single-thread daemon event loop; connect clones it for each
 * attempt and builds a pipeline of optional TLS, HTTP codec, handshake handler and FrameHandler.
 * FrameHandler sends the auth frame once the handshake completes and passes each parsed text frame
 * to MessageManager. The running flag, shared by connect, disconnect and reconnect, decides
 * whether a failed connect or a closed channel schedules another attempt on the same event loop.
 */
package com.teltedor.socket.netty

import android.content.Context
import com.google.gson.Gson
import com.teltedor.network.HttpConfig
import com.teltedor.socket.Message
import com.teltedor.utils.Caches
import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.http.DefaultHttpHeaders
import io.netty.handler.codec.http.HttpClientCodec
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler
import io.netty.handler.codec.http.websocketx.WebSocketVersion
import io.netty.handler.ssl.SslContextBuilder
import io.netty.util.concurrent.DefaultThreadFactory
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * The order socket: a WebSocket client (Netty) on HttpConfig.SOCKET_URL. After the handshake it
 * sends the auth frame {"event":0,"accessToken":…}; text frames are read into Message and handed
 * to MessageManager. While connected is wanted, a lost connection is made again after 5 s.
 */
class SocketClient private constructor() {
    private val gson = Gson()
    private var bootstrap: Bootstrap? = null
    private var channel: Channel? = null
    /**
     * Written by disconnect on the caller's thread and read on the event loop thread when a retry
     * fires, hence volatile.
     */
    @Volatile
    private var running = false

    @Synchronized
    fun connect() {
        running = true
        // Returns without connecting until init has built the bootstrap.
        val b = bootstrap ?: return
        // An open channel means a connect already ran, so repeated onStartCommand calls do not
        // open a second socket.
        if (channel?.isOpen == true) return
        val uri = URI(HttpConfig.SOCKET_URL)
        val ssl = uri.scheme == "wss"
        val port = if (uri.port > 0) uri.port else if (ssl) 443 else 80
        // The clone keeps the shared group and channel type but gets a fresh initializer for each
        // attempt; the channel is stored before the connect completes.
        channel = b.clone().handler(object : ChannelInitializer<SocketChannel>() {
            override fun initChannel(ch: SocketChannel) {
                // TLS goes first in the pipeline so the HTTP codec works on decrypted bytes.
                if (ssl) ch.pipeline().addLast(SslContextBuilder.forClient().build().newHandler(ch.alloc(), uri.host, port))
                ch.pipeline().addLast(
                    HttpClientCodec(),
                    HttpObjectAggregator(65536),
                    WebSocketClientProtocolHandler(
                        WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, null, true, DefaultHttpHeaders())
                    ),
                    FrameHandler()
                )
            }
        }).connect(uri.host, port).addListener { if (!it.isSuccess) reconnect() }.channel()
    }

    @Synchronized
    fun disconnect() {
        running = false
        channel?.close()
        channel = null
    }

    fun sendText(text: String) {
        channel?.writeAndFlush(TextWebSocketFrame(text))
    }

    private fun reconnect() {
        // Checks running twice, once when scheduling and again after 5 s, so a disconnect during
        // the wait cancels the retry.
        if (running) bootstrap?.config()?.group()?.schedule({ if (running) connect() }, 5, TimeUnit.SECONDS)
    }

    private inner class FrameHandler : SimpleChannelInboundHandler<TextWebSocketFrame>() {
        override fun userEventTriggered(ctx: ChannelHandlerContext, evt: Any) {
            if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
                // The auth frame is written only after HANDSHAKE_COMPLETE, since WebSocket frames
                // cannot be sent before the upgrade; it reads Caches.accessToken at that moment.
                ctx.writeAndFlush(TextWebSocketFrame(gson.toJson(mapOf("event" to 0, "accessToken" to Caches.accessToken))))
            }
            super.userEventTriggered(ctx, evt)
        }

        override fun channelRead0(ctx: ChannelHandlerContext, frame: TextWebSocketFrame) {
            try {
                // A frame that fails to parse is logged and dropped; the channel stays open.
                MessageManager.instance.dispatch(gson.fromJson(frame.text(), Message::class.java))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun channelInactive(ctx: ChannelHandlerContext) {
            // Fires after any close, including one from exceptionCaught; after disconnect, running
            // is false, so no retry is scheduled.
            super.channelInactive(ctx)
            reconnect()
        }

        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            cause.printStackTrace()
            ctx.close()
        }
    }

    companion object {
        @JvmField
        val instance = SocketClient()

        /**
         * Prepares the client once per process; it connects when SocketService starts.
         */
        fun init(context: Context) {
            if (instance.bootstrap == null) {
                instance.bootstrap = Bootstrap()
                    .group(NioEventLoopGroup(1, DefaultThreadFactory("socket-client", true)))
                    .channel(NioSocketChannel::class.java)
            }
        }
    }
}
