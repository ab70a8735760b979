package com.albenex.pss.discovery.external_agent.websocket;

import com.albenex.pss.discovery.device.Device;
import com.albenex.pss.discovery.device.DeviceController;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceStatusChangeReason;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.discovery.external_agent.websocket.upload.ContentUpload;
import com.albenex.pss.discovery.external_agent.websocket.upload.FileUpload;
import com.albenex.pss.discovery.external_agent.websocket.upload.Upload;
import com.albenex.pss.discovery.external_agent.websocket.upload.UploadCallback;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.discovery.util.InstantToTimestampTypeAdapter;
import com.albenex.pss.dock.platform.util.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import pss.org.eclipse.jetty.websocket.api.Session;
import pss.org.eclipse.jetty.websocket.api.StatusCode;
import pss.org.eclipse.jetty.websocket.api.SuspendToken;
import pss.org.eclipse.jetty.websocket.api.WebSocketListener;
import pss.org.eclipse.jetty.websocket.api.WriteCallback;
import pss.org.eclipse.jetty.websocket.server.JettyWebSocketServlet;
import pss.org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;

/**
 * The device WebSocket (/devices/websocket): one session per docked device, the dock's side of it
 * being a {@link DeviceController}.
 *
 * <p>Protocol. Text frames carry one JSON {@link Message} each (Gson names, times in epoch ms);
 * binary frames carry file content.
 * <ul>
 * <li>Device first: {@code {"type":"HELLO","did":..,"shortId":..,"battery":{"level":..,"charging":..}}}.
 * The device counts as connected from then on, until the session closes (a normal close means it
 * was undocked).</li>
 * <li>Device, whenever its battery changes: {@code {"type":"BATTERY","battery":{..}}}.</li>
 * <li>Dock requests, each with a fresh {@code id}: {@code LIST_FILES {rescan}},
 * {@code READ_METADATA}, {@code READ_FILE {file, offset, length}} (a null length reads to the end),
 * {@code DELETE_FILE {file}}, {@code ASSIGN {metadata, advertise}}, {@code UNASSIGN}, {@code IDLE}.
 * </li>
 * <li>Device answers each request in the order received, with {@code {"type":"REPLY","id":..,
 * "success":..}} plus {@code files} for LIST_FILES and {@code size} for READ_FILE and
 * READ_METADATA. A successful READ_FILE or READ_METADATA reply is followed by binary frames of at
 * most 64 KiB holding exactly {@code size} bytes, before anything else: the file's content, or the
 * metadata as UTF-8 JSON (none when the device is unassigned).</li>
 * <li>Dock, to stop a READ_FILE transfer: {@code {"type":"CANCEL","id":<id of the read>}}, no reply;
 * the device sends no more of that file, and the dock drops the frames already on the way.</li>
 * <li>The device pings at least every 30 s; a session silent for a minute is closed.</li>
 * </ul>
 */
public class DeviceWebSocketServlet extends JettyWebSocketServlet {

    private static final Log LOG = Log.makeLog();

    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Instant.class, new InstantToTimestampTypeAdapter())
            .create();

    private final DeviceManager deviceManager;
    private final ScheduledExecutorService executor;

    public DeviceWebSocketServlet(DeviceManager deviceManager, ScheduledExecutorService executor) {
        this.deviceManager = deviceManager;
        this.executor = executor;
    }

    @Override
    protected void configure(JettyWebSocketServletFactory factory) {
        factory.setIdleTimeout(Duration.ofMinutes(1));
        factory.setMaxTextMessageSize(1024 * 1024);
        factory.setCreator((request, response) -> new DeviceSession());
    }

    /**
     * One message of the protocol, either way; the type says which other fields are set.
     */
    public static class Message {
        public String type;
        public int id;
        public String did;
        public String shortId;
        public BatteryStatus battery;
        public boolean success;
        public List<ExternalAgentFileAdto> files;
        public ExternalAgentDeviceMetadataAdto metadata;
        public boolean rescan;
        public String file;
        public long offset;
        public Long length;
        public long size;
        public boolean advertise;

        public Message() {
        }

        public Message(String type) {
            this.type = type;
        }
    }

    private class DeviceSession implements DeviceController, WebSocketListener {

        /** Reply handlers by request id; they pass the outcome on to the executor. */
        private final Map<Integer, Consumer<Message>> pending = new HashMap<>();
        private int lastId;
        private boolean closed;
        private Session session;
        private Device device;
        private volatile BatteryStatus battery;
        /** The READ_FILE or READ_METADATA transfer that binary frames go to; null drops them. */
        private Upload upload;

        @Override
        public void onWebSocketConnect(Session session) {
            this.session = session;
        }

        @Override
        public void onWebSocketText(String text) {
            Message message = GSON.fromJson(text, Message.class);
            switch (message.type) {
                case "HELLO":
                    device = new Device(Device.DeviceType.handheld, message.did, message.shortId, false);
                    battery = message.battery;
                    deviceManager.deviceConnected(this);
                    break;
                case "BATTERY":
                    battery = message.battery;
                    if (device != null) {
                        deviceManager.chargeStatusUpdated(this);
                    }
                    break;
                case "REPLY":
                    Consumer<Message> handler;
                    synchronized (this) {
                        handler = pending.remove(message.id);
                    }
                    if (handler != null) {
                        handler.accept(message);
                    }
                    break;
                default:
                    LOG.warn("Unknown message from device %s: %s", getDid(), message.type);
                    break;
            }
        }

        /**
         * Reading stops until the request has sent the bytes, so a slow upload slows the device.
         */
        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int len) {
            Upload current;
            synchronized (this) {
                current = upload;
            }
            if (current == null) {
                return;
            }
            SuspendToken reading = session.suspend();
            current.offer(ByteBuffer.wrap(payload, offset, len), new UploadCallback() {
                @Override
                public void succeeded() {
                    reading.resume();
                }

                @Override
                public void failed(Throwable cause) {
                    reading.resume();
                }
            });
            synchronized (this) {
                if (current.isComplete() && upload == current) {
                    upload = null;
                }
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            List<Consumer<Message>> unanswered;
            Upload current;
            synchronized (this) {
                closed = true;
                unanswered = new ArrayList<>(pending.values());
                pending.clear();
                current = upload;
                upload = null;
            }
            // A metadata read cut short is dropped: its reader is never answered.
            if (current instanceof ContentUpload content) {
                content.cancel();
            }
            unanswered.forEach(handler -> handler.accept(new Message()));
            if (device != null) {
                deviceManager.deviceDisconnected(this, statusCode == StatusCode.NORMAL
                        ? ExternalAgentDeviceStatusChangeReason.UNDOCKED
                        : statusCode == StatusCode.SHUTDOWN
                                ? ExternalAgentDeviceStatusChangeReason.SHUTDOWN
                                : ExternalAgentDeviceStatusChangeReason.CONNECTION_LOST);
            }
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            LOG.warn("Device %s session error: %s", getDid(), cause);
        }

        /**
         * A request on a closed session is answered at once as failed.
         */
        private void request(Message message, Consumer<Message> onReply) {
            synchronized (this) {
                if (!closed) {
                    message.id = ++lastId;
                    pending.put(message.id, onReply);
                }
            }
            if (message.id == 0) {
                onReply.accept(new Message());
            } else {
                session.getRemote().sendString(GSON.toJson(message), WriteCallback.NOOP);
            }
        }

        /**
         * Runs the given answer on the executor, as failed or succeeded.
         */
        private void answer(Message reply, OnComplete onComplete, OnError onError) {
            executor.execute(() -> {
                if (reply.success) {
                    onComplete.onComplete();
                } else if (onError != null) {
                    onError.onError();
                }
            });
        }

        @Override
        public Device getDevice() {
            return device;
        }

        @Override
        public String getDid() {
            return device == null ? null : device.getDid();
        }

        @Override
        public BatteryStatus getBatteryStatus() {
            return battery;
        }

        @Override
        public void listFiles(boolean rescan, Consumer<List<ExternalAgentFileAdto>> onFiles) {
            Message message = new Message("LIST_FILES");
            message.rescan = rescan;
            request(message, reply -> executor.execute(() -> onFiles.accept(reply.success ? reply.files : List.of())));
        }

        @Override
        public void readMetadata(Consumer<ExternalAgentDeviceMetadataAdto> onMetadata) {
            request(new Message("READ_METADATA"), reply -> {
                if (!reply.success) {
                    executor.execute(() -> onMetadata.accept(null));
                    return;
                }
                FileUpload content = new FileUpload(executor, reply.size);
                content.onComplete(json -> executor.execute(
                        () -> onMetadata.accept(GSON.fromJson(json, ExternalAgentDeviceMetadataAdto.class))));
                synchronized (this) {
                    if (!content.isComplete()) {
                        upload = content;
                    }
                }
                if (content.isComplete()) {
                    content.close();
                }
            });
        }

        @Override
        public void getFile(String file, long offset, Long length, OnUploadStarted onUploadStarted, OnError onError) {
            Message message = new Message("READ_FILE");
            message.file = file;
            message.offset = offset;
            message.length = length;
            request(message, reply -> {
                if (!reply.success) {
                    executor.execute(onError::onError);
                    return;
                }
                ContentUpload content = new ContentUpload(reply.size);
                content.onCancel(() -> cancel(content, reply.id));
                synchronized (this) {
                    if (!content.isComplete()) {
                        upload = content;
                    }
                }
                executor.execute(() -> onUploadStarted.onUploadStarted(content));
            });
        }

        /**
         * Asks the device to stop sending a transfer that is still running.
         */
        private void cancel(ContentUpload content, int readId) {
            synchronized (this) {
                if (upload != content) {
                    return;
                }
                upload = null;
            }
            Message message = new Message("CANCEL");
            message.id = readId;
            session.getRemote().sendString(GSON.toJson(message), WriteCallback.NOOP);
        }

        @Override
        public void deleteFile(String file, OnComplete onComplete, OnError onError) {
            Message message = new Message("DELETE_FILE");
            message.file = file;
            request(message, reply -> answer(reply, onComplete, onError));
        }

        @Override
        public void assign(ExternalAgentDeviceMetadataAdto metadata, boolean advertise, OnComplete onComplete, OnError onError) {
            Message message = new Message("ASSIGN");
            message.metadata = metadata;
            message.advertise = advertise;
            request(message, reply -> answer(reply, onComplete, onError));
        }

        @Override
        public void unassign(OnComplete onComplete, OnError onError) {
            request(new Message("UNASSIGN"), reply -> answer(reply, onComplete, onError));
        }

        @Override
        public void idle(OnComplete onComplete) {
            request(new Message("IDLE"), reply -> answer(reply, onComplete, null));
        }
    }
}
