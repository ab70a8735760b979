/*
 * Accepts local TCP connections on the platform's USB device manager port and turns each one into
 * an RFID reader controller. Netty splits the input into ASCII lines; each connection's handler
 * creates its controller from the first line and then feeds it every later line. Closing a
 * connection, or calling shutdown, tells that controller its reader is gone. start and shutdown
 * are synchronised on the server, and shutdown only has work to do after start.
 */
package com.albenex.pss.discovery.external_agent.rfid;

import com.albenex.pss.dock.platform.discovery.fs.PlatformUtil;
import com.albenex.pss.dock.platform.util.Log;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;

import pss.io.netty.bootstrap.ServerBootstrap;
import pss.io.netty.channel.ChannelFuture;
import pss.io.netty.channel.ChannelHandlerContext;
import pss.io.netty.channel.ChannelInitializer;
import pss.io.netty.channel.EventLoopGroup;
import pss.io.netty.channel.SimpleChannelInboundHandler;
import pss.io.netty.channel.nio.NioEventLoopGroup;
import pss.io.netty.channel.socket.SocketChannel;
import pss.io.netty.channel.socket.nio.NioServerSocketChannel;
import pss.io.netty.handler.codec.LineBasedFrameDecoder;
import pss.io.netty.handler.codec.string.StringDecoder;
import pss.io.netty.handler.codec.string.StringEncoder;

/**
 * Local port for the dock's USB device manager, which opens one connection per reader. Its first
 * line names the reader type ("TWN3" or "TWN4"); each later line is one reply from the reader.
 * What the reader's controller writes goes to the reader unchanged.
 */
public class UsbDeviceServer {

    private static final Log LOG = Log.makeLog();

    /**
     * A longer line makes the decoder raise TooLongFrameException, which exceptionCaught logs
     * before closing that connection.
     */
    private static final int MAX_LINE_LENGTH = 1024;

    private final ScheduledExecutorService executor;
    private final RfidReaderControllerListener listener;
    /**
     * Set by start and cleared by shutdown; null means there is nothing to stop.
     */
    private EventLoopGroup group;

    public UsbDeviceServer(ScheduledExecutorService executor, RfidReaderControllerListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * A failure to listen is logged; the dock then runs without readers.
     */
    public synchronized void start() {
        int port = PlatformUtil.getUsbDeviceManagerPort();
        // One thread serves both accepting and all reader connections, so handlers for different
        // readers never run at the same time.
        group = new NioEventLoopGroup(1);
        // Binding to the loopback address admits only local processes. awaitUninterruptibly blocks
        // start until the bind has succeeded or failed.
        ChannelFuture bound = new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Inbound bytes pass the line decoder, then the ASCII decoder, and reach
                        // ReaderHandler; strings a controller writes are encoded back to ASCII.
                        ch.pipeline().addLast(
                                new LineBasedFrameDecoder(MAX_LINE_LENGTH),
                                new StringDecoder(StandardCharsets.US_ASCII),
                                new StringEncoder(StandardCharsets.US_ASCII),
                                new ReaderHandler());
                    }
                })
                .bind(InetAddress.getLoopbackAddress(), port)
                .awaitUninterruptibly();
        if (bound.isSuccess()) {
            LOG.info("USB device server listening on port %d", port);
        } else {
            // After a failed bind the group stays set, so shutdown still releases its thread.
            LOG.error(bound.cause(), "USB device server cannot listen on port %d", port);
        }
    }

    /**
     * Closes the port and every reader connection, so each controller sees its reader go.
     */
    public synchronized void shutdown() {
        if (group != null) {
            // Waiting here lets the loop close every reader channel, firing channelInactive on
            // each handler.
            group.shutdownGracefully().syncUninterruptibly();
            group = null;
        }
    }

    /**
     * initChannel makes a new handler per connection, so controller belongs to that one reader.
     */
    private class ReaderHandler extends SimpleChannelInboundHandler<String> {

        private AbstractRfidReaderController controller;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String line) {
            if (controller != null) {
                controller.messageReceived(line);
                return;
            }
            // The first line picks the controller. For example, "TWN4 " trims to "TWN4" and gets a
            // TWN4 controller that also receives the executor; any other text closes the
            // connection.
            switch (line.trim()) {
                case "TWN3":
                    controller = new TWN3RfidReaderController(listener, ctx.channel());
                    break;
                case "TWN4":
                    controller = new TWN4RfidReaderController(listener, ctx.channel(), executor);
                    break;
                default:
                    LOG.warn("Unknown RFID reader type: %s", line);
                    ctx.close();
                    return;
            }
            LOG.info("RFID reader %s connected from %s", line.trim(), ctx.channel().remoteAddress());
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            // A connection that closes before a valid first line has no controller, so no
            // disconnect is reported.
            if (controller != null) {
                LOG.info("RFID reader disconnected");
                controller.deviceDisconnected();
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LOG.error(cause, "RFID reader connection failed");
            // Closing fires channelInactive, which reports the reader gone if it had a controller.
            ctx.close();
        }
    }
}
