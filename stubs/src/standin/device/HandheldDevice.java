/*
 * Stand-in for a docked handheld device: connects to the dock's device WebSocket and speaks the
 * protocol described in DeviceWebSocketServlet. It serves the regular files of a folder (list,
 * read from an offset, delete), keeps the assignment metadata it is given in memory, and reports
 * a battery that charges 5 % a minute from 50 %. Closing it (Ctrl-C) undocks it.
 *
 * Usage: HandheldDevice <dock ws URL, e.g. ws://localhost:8080/devices/websocket> <did> <folder>
 */
package standin.device;

import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.discovery.external_agent.websocket.DeviceWebSocketServlet;
import com.albenex.pss.discovery.external_agent.websocket.DeviceWebSocketServlet.Message;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.dock.platform.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import pss.org.eclipse.jetty.websocket.api.Session;
import pss.org.eclipse.jetty.websocket.api.StatusCode;
import pss.org.eclipse.jetty.websocket.api.WebSocketListener;
import pss.org.eclipse.jetty.websocket.client.WebSocketClient;

public class HandheldDevice implements WebSocketListener {

    private static final Log LOG = Log.makeLog();
    private static final int CHUNK = 32 * 1024;

    private final String did;
    private final Path folder;
    /** Requests are answered one at a time, in order, on this thread; so are pings and battery. */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final BatteryStatus battery = new BatteryStatus();
    private ExternalAgentDeviceMetadataAdto metadata;
    private volatile int cancelledRead;
    private final CountDownLatch closed = new CountDownLatch(1);
    private Session session;

    public HandheldDevice(String did, Path folder) {
        this.did = did;
        this.folder = folder;
        battery.level = 50;
        battery.charging = true;
    }

    public static void main(String[] args) throws Exception {
        WebSocketClient client = new WebSocketClient();
        client.start();
        HandheldDevice device = new HandheldDevice(args[1], Paths.get(args[2]));
        Session session = client.connect(device, URI.create(args[0])).get();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            session.close();
            try {
                device.closed.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        device.closed.await();
        client.stop();
    }

    @Override
    public void onWebSocketConnect(Session session) {
        this.session = session;
        Message hello = new Message("HELLO");
        hello.did = did;
        hello.shortId = did.substring(Math.max(0, did.length() - 4));
        hello.battery = battery;
        send(hello);
        worker.scheduleAtFixedRate(this::ping, 20, 20, TimeUnit.SECONDS);
        worker.scheduleAtFixedRate(this::charge, 1, 1, TimeUnit.MINUTES);
        LOG.info("Docked as %s, serving %s", did, folder);
    }

    @Override
    public void onWebSocketText(String text) {
        Message request = DeviceWebSocketServlet.GSON.fromJson(text, Message.class);
        if ("CANCEL".equals(request.type)) {
            cancelledRead = request.id;
        } else {
            worker.execute(() -> answer(request));
        }
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        LOG.info("Undocked: %s %s", statusCode, reason);
        worker.shutdownNow();
        closed.countDown();
    }

    private void answer(Message request) {
        Message reply = new Message("REPLY");
        reply.id = request.id;
        reply.success = true;
        LOG.info("%s %s", request.type, request.file == null ? "" : request.file);
        try {
            switch (request.type) {
                case "LIST_FILES":
                    reply.files = listFiles();
                    break;
                case "READ_METADATA":
                    byte[] json = metadata == null ? new byte[0]
                            : DeviceWebSocketServlet.GSON.toJson(metadata).getBytes(StandardCharsets.UTF_8);
                    reply.size = json.length;
                    send(reply);
                    if (json.length > 0) {
                        session.getRemote().sendBytes(ByteBuffer.wrap(json));
                    }
                    return;
                case "READ_FILE":
                    readFile(request, reply);
                    return;
                case "DELETE_FILE":
                    reply.success = Files.deleteIfExists(folder.resolve(request.file));
                    break;
                case "ASSIGN":
                    metadata = request.metadata;
                    break;
                case "UNASSIGN":
                    metadata = null;
                    break;
                case "IDLE":
                    break;
                default:
                    reply.success = false;
                    break;
            }
        } catch (IOException e) {
            LOG.warn("%s failed: %s", request.type, e);
            reply.success = false;
        }
        send(reply);
    }

    private List<ExternalAgentFileAdto> listFiles() throws IOException {
        List<ExternalAgentFileAdto> files = new ArrayList<>();
        try (Stream<Path> paths = Files.list(folder)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (Files.isRegularFile(path)) {
                    ExternalAgentFileAdto file = new ExternalAgentFileAdto();
                    file.name = path.getFileName().toString();
                    file.size = Files.size(path);
                    file.modified = Files.getLastModifiedTime(path).toInstant();
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * Sends the reply with the size, then that many bytes, unless the dock cancels the read. The
     * dock waits for every byte announced, so a read that fails on the way closes the session.
     */
    private void readFile(Message request, Message reply) throws IOException {
        Path path = folder.resolve(request.file);
        if (!Files.isRegularFile(path)) {
            reply.success = false;
            send(reply);
            return;
        }
        long remaining = Math.max(0, Files.size(path) - request.offset);
        reply.size = request.length == null ? remaining : Math.min(request.length, remaining);
        send(reply);
        if (reply.size == 0) {
            return;
        }
        try (InputStream in = Files.newInputStream(path)) {
            in.skipNBytes(request.offset);
            byte[] buffer = new byte[CHUNK];
            for (long left = reply.size; left > 0 && cancelledRead != request.id; ) {
                int n = in.readNBytes(buffer, 0, (int) Math.min(CHUNK, left));
                session.getRemote().sendBytes(ByteBuffer.wrap(buffer, 0, n));
                left -= n;
            }
        } catch (IOException e) {
            LOG.warn("Reading %s failed: %s", path, e);
            session.close(StatusCode.SERVER_ERROR, "read failed");
        }
    }

    private void charge() {
        if (battery.charging) {
            battery.level = Math.min(100, battery.level + 5);
            battery.charging = battery.level < 100;
            Message message = new Message("BATTERY");
            message.battery = battery;
            send(message);
        }
    }

    private void ping() {
        try {
            session.getRemote().sendPing(ByteBuffer.allocate(0));
        } catch (IOException e) {
            LOG.warn("Ping failed: %s", e);
        }
    }

    private void send(Message message) {
        try {
            session.getRemote().sendString(DeviceWebSocketServlet.GSON.toJson(message));
        } catch (IOException e) {
            LOG.warn("Send failed: %s", e);
        }
    }
}
