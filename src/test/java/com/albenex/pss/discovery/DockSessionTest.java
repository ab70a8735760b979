package com.albenex.pss.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.dock.platform.discovery.leds.LedType;
import com.albenex.pss.dock.platform.discovery.leds.StatusLeds;
import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J6: the configured dock's session with the management server. */
class DockSessionTest {
    @TempDir
    Path dir;
    ConfiguredDock dock;

    @AfterEach
    void stop() throws Exception {
        dock.stop();
    }

    @Test
    void webSocketSessionRegistersAndTakesCommands() throws Throwable {
        dock = new ConfiguredDock(dir);
        dock.configureAndBoot(dock.vmexConfiguration("WEB_SOCKET"));
        ConfiguredDock.await(() -> dock.posted().has("status"), 20);
        assertEquals(StatusLeds.Mode.on, dock.leds.get(LedType.comms));
        JsonObject restart = dock.queue("{\"type\":\"RESTART\",\"did\":\"" + dock.dock.getDid() + "\"}");
        JsonObject response = dock.awaitResponse(restart.get("id").getAsInt(), 20);
        assertTrue(response.get("success").getAsBoolean());
        ConfiguredDock.await(() -> dock.commands().contains("reboot"), 10);
    }
}
