// Stands in for the maker's device agent comms library (com.albenex.devAgentComms), which no
// registry serves.
package com.albenex.devAgentComms.impl;

import com.albenex.devAgent.DevAgentLogger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashSet;
import java.util.Set;

import pss.io.netty.channel.ChannelHandlerContext;
import pss.io.netty.channel.SimpleChannelInboundHandler;

/**
 * One agent connection. Each line is a JSON {@link Message}: {@code {"type":"attach","did":…}}
 * is answered with the server info, {@code {"type":"detach","did":…}} with
 * {@code {"type":"detached","did":…}}. Dids still attached when the connection ends are detached.
 */
public class DcCommsServerMessageHandler extends SimpleChannelInboundHandler<String> {

    /**
     * Told of every agent that attaches or detaches.
     */
    public interface AttachmentListener {

        void deviceAttached(String did);

        void deviceDetached(String did);
    }

    static class Message {
        String type;
        String did;
        DcCommsServerInfo serverInfo;

        Message(String type, String did, DcCommsServerInfo serverInfo) {
            this.type = type;
            this.did = did;
            this.serverInfo = serverInfo;
        }
    }

    private static final Gson GSON = new Gson();

    private final AttachmentListener listener;
    private final DcCommsServerInfo serverInfo;
    private final DevAgentLogger logger;
    private final Set<String> attached = new HashSet<>();

    DcCommsServerMessageHandler(AttachmentListener listener, DcCommsServerInfo serverInfo, DevAgentLogger logger) {
        this.listener = listener;
        this.serverInfo = serverInfo;
        this.logger = logger;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String line) {
        Message message;
        try {
            message = GSON.fromJson(line, Message.class);
        } catch (JsonParseException e) {
            message = null;
        }
        if (message == null || message.did == null) {
            logger.error("Bad agent message: " + line);
            ctx.close();
        } else if ("attach".equals(message.type)) {
            logger.info("Agent attached: " + message.did);
            attached.add(message.did);
            listener.deviceAttached(message.did);
            reply(ctx, new Message("attached", message.did, serverInfo));
        } else if ("detach".equals(message.type)) {
            logger.info("Agent detached: " + message.did);
            attached.remove(message.did);
            listener.deviceDetached(message.did);
            reply(ctx, new Message("detached", message.did, null));
        } else {
            logger.error("Unknown agent message type: " + message.type);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        for (String did : attached) {
            logger.info("Agent connection closed, detaching " + did);
            listener.deviceDetached(did);
        }
        attached.clear();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error(cause, "Agent connection failed");
        ctx.close();
    }

    private void reply(ChannelHandlerContext ctx, Message message) {
        ctx.writeAndFlush(GSON.toJson(message) + "\n");
    }
}
