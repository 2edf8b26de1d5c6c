/*
 * Working replacement for the order socket server (HttpConfig.SOCKET_URL), which can't be had here: a
 * Netty WebSocket server on this machine. A client authenticates with {"event":0,"accessToken":…}; the
 * token is checked against the app server replacement, and the connection then receives that user's
 * order events (200 status, 300 driver position) as the app server raises them.
 */
package stubs.server

import com.google.gson.JsonParser
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler
import io.netty.util.AttributeKey
import io.netty.util.concurrent.DefaultThreadFactory
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class SocketServer(private val userOfToken: (String?) -> String?, private val say: (String) -> Unit) {
    private val group = NioEventLoopGroup(1, DefaultThreadFactory("socket-server", true))
    private val users = ConcurrentHashMap<String, MutableSet<Channel>>()
    private val userKey = AttributeKey.valueOf<String>("user")
    private lateinit var channel: Channel
    val port get() = (channel.localAddress() as InetSocketAddress).port
    val path = "/websocket"

    fun start(port: Int = 0): SocketServer {
        channel = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
            .childHandler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(ch: SocketChannel) {
                    ch.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(65536), WebSocketServerProtocolHandler(path), Frames())
                }
            }).bind("127.0.0.1", port).sync().channel()
        return this
    }

    fun stop() {
        channel.close()
        group.shutdownGracefully()
    }

    /** Sends a message to every connection of the user. */
    fun push(userId: String, json: String) {
        users[userId].orEmpty().forEach { it.writeAndFlush(TextWebSocketFrame(json)) }
    }

    /** How many connections the user has (for tests waiting on the app's client). */
    fun connections(userId: String) = users[userId]?.size ?: 0

    private inner class Frames : SimpleChannelInboundHandler<TextWebSocketFrame>() {
        override fun channelRead0(ctx: ChannelHandlerContext, frame: TextWebSocketFrame) {
            val msg = try { JsonParser.parseString(frame.text()).asJsonObject } catch (e: Exception) { return }
            if (msg.get("event")?.asInt != 0) return
            val token = msg.get("accessToken")?.takeIf { !it.isJsonNull }?.asString
            ctx.channel().attr(userKey).getAndSet(null)?.let { users[it]?.remove(ctx.channel()) }
            val user = userOfToken(token) ?: return say("socket: refused token $token")
            ctx.channel().attr(userKey).set(user)
            users.getOrPut(user) { ConcurrentHashMap.newKeySet() }.add(ctx.channel())
            say("socket: user $user connected")
        }

        override fun channelInactive(ctx: ChannelHandlerContext) {
            ctx.channel().attr(userKey).get()?.let { users[it]?.remove(ctx.channel()) }
            super.channelInactive(ctx)
        }
    }
}
