// Stands in for the maker's device agent comms library (com.albenex.devAgentComms), which no
// registry serves.
package com.albenex.devAgentComms.impl;

import com.albenex.devAgent.DevAgentLogger;
import com.albenex.devAgentComms.impl.http.ContextHttpClient;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;

import pss.io.netty.bootstrap.ServerBootstrap;
import pss.io.netty.channel.Channel;
import pss.io.netty.channel.ChannelInitializer;
import pss.io.netty.channel.EventLoopGroup;
import pss.io.netty.channel.nio.NioEventLoopGroup;
import pss.io.netty.channel.socket.SocketChannel;
import pss.io.netty.channel.socket.nio.NioServerSocketChannel;
import pss.io.netty.handler.codec.LineBasedFrameDecoder;
import pss.io.netty.handler.codec.string.StringDecoder;
import pss.io.netty.handler.codec.string.StringEncoder;

/**
 * The local port device agents attach to, one line of JSON per message (see
 * {@link DcCommsServerMessageHandler}). The maker's server also relays the agents' HTTP traffic
 * through the given HTTP client or the local devagent proxy; this stand-in keeps to attach and
 * detach, so the HTTP client, executor, proxy address, header trimming and the two buffer sizes go
 * unused. The last size caps a message.
 */
public class DcCommsAsyncSocketServer {

    private final InetSocketAddress address;
    private final DevAgentLogger logger;
    private final int maxMessageSize;
    private DcCommsServerMessageHandler.AttachmentListener attachmentListener;
    private DcCommsServerInfo serverInfo;
    private EventLoopGroup group;
    private Channel channel;

    public DcCommsAsyncSocketServer(InetSocketAddress address, ContextHttpClient httpClient,
            ScheduledExecutorService executor, InetSocketAddress devagentProxyAddress, boolean trimHeaders,
            DevAgentLogger logger, int readBufferSize, int writeBufferSize, int maxMessageSize) {
        this.address = address;
        this.logger = logger;
        this.maxMessageSize = maxMessageSize;
    }

    public void setAttachmentListener(DcCommsServerMessageHandler.AttachmentListener attachmentListener) {
        this.attachmentListener = attachmentListener;
    }

    public void setDcCommsServerInfo(DcCommsServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public synchronized void start() throws InterruptedException {
        EventLoopGroup loop = new NioEventLoopGroup(1);
        try {
            channel = new ServerBootstrap()
                    .group(loop)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            ch.pipeline().addLast(
                                    new LineBasedFrameDecoder(maxMessageSize),
                                    new StringDecoder(StandardCharsets.UTF_8),
                                    new StringEncoder(StandardCharsets.UTF_8),
                                    new DcCommsServerMessageHandler(attachmentListener, serverInfo, logger));
                        }
                    })
                    .bind(address).sync().channel();
        } catch (Throwable t) {
            loop.shutdownGracefully();
            throw t;
        }
        group = loop;
        logger.info("DC comms server listening on " + address);
    }

    public synchronized void shutdown() {
        if (group != null) {
            channel.close().syncUninterruptibly();
            group.shutdownGracefully().syncUninterruptibly();
            group = null;
        }
    }
}
