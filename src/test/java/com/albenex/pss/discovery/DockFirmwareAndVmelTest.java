/*
 * Tests a configured dock's firmware upgrades against a local server. Each upgrade test packs an
 * image with ImagePacker into the server's firmware folder and starts the upgrade, either with a
 * queued UPGRADE_FIRMWARE command or with a VMEL change request that carries the image URL. It
 * then waits for the install command to appear in the dock's command log and compares the written
 * files byte for byte with the packed parts. The last test boots in VMEL mode and checks that
 * server health drives the comms LED and that /emapi/open answers from the device configuration.
 * Each test builds its own ConfiguredDock in a fresh temporary directory, and the shared hook
 * stops it.
 */
package com.albenex.pss.discovery;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.discovery.device.img.DeviceImageType;
import com.albenex.pss.discovery.device.img.ImageType;
import com.albenex.pss.dock.platform.discovery.leds.LedType;
import com.albenex.pss.dock.platform.discovery.leds.StatusLeds;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.firmware.ImagePacker;
import standin.firmware.ImagePacker.SubImage;

/** J8 UPGRADE_FIRMWARE in both upgrade schemes, J4 the upgrade from a VMEL URL, J14 VMEL mode. */
class DockFirmwareAndVmelTest {
    /**
     * Written to etc/pss/hardware by the dock-platform tests, and listed as the only revision of
     * the image the controller test expects to be refused.
     */
    private static final String DOCK_PLATFORM_HW = "e082_revA";

    @TempDir
    Path dir;
    ConfiguredDock dock;

    /**
     * Each test assigns dock itself, so this hook ends whichever dock that test built.
     */
    @AfterEach
    void stop() throws Exception {
        dock.stop();
    }

    @Test
    void dockControllerImageIsFetchedWithProgressAndApplied() throws Throwable {
        dock = new ConfiguredDock(dir);
        dock.connect();

        // This image targets DOCK_PLATFORM_HW, which this test never writes to etc/pss/hardware,
        // and the dock must answer with success false and the FIRMWARE_UPGRADE_FAILED code.
        image("img-other", DeviceImageType.dock_controller, DOCK_PLATFORM_HW, part(ImageType.filesystem, "", 1000));
        JsonObject failed = dock.awaitResponse(upgrade("img-other"), 20);
        assertFalse(failed.get("success").getAsBoolean());
        assertEquals("FIRMWARE_UPGRADE_FAILED", failed.getAsJsonObject("error").get("code").getAsString());

        // The second image lists e048_rev3 and is accepted; its packed bytes are kept to compare
        // with what the dock stores.
        byte[] image = image("img-dc", DeviceImageType.dock_controller, "e048_rev3", part(ImageType.filesystem, "", 3_000_000));
        upgrade("img-dc");
        // Once the dock logs /sbin/upgrade-init.sh, the stored pss-dock.img must equal the whole
        // packed image, header included, not just its filesystem part.
        ConfiguredDock.await(() -> dock.commands().contains("/sbin/upgrade-init.sh"), 20);
        assertArrayEquals(image, Files.readAllBytes(dock.root.resolve("data/firmware/pss-dock.img")));
        // Download progress must have been posted under the upgradeFetchImage step during the
        // fetch.
        assertTrue(upgradeStatusPosted("upgradeFetchImage"));
    }

    @Test
    void dockPlatformPartsAreFetchedWithProgressAndApplied() throws Throwable {
        dock = new ConfiguredDock(dir);
        // Written before connect so that the dock's hardware revision matches the single revision
        // the smart_dock image lists.
        Files.writeString(dock.root.resolve("etc/pss/hardware"), DOCK_PLATFORM_HW);
        dock.connect();

        List<SubImage> parts = dockPlatformParts();
        image("img-dp", DeviceImageType.smart_dock, DOCK_PLATFORM_HW, parts.toArray(SubImage[]::new));
        upgrade("img-dp");
        // In this scheme each part is stored as its own file under dp-upgrade/<image id>, and the
        // apply script is called with that folder.
        Path upgradeDir = dock.root.resolve("data/firmware/dp-upgrade/img-dp");
        ConfiguredDock.await(() -> dock.commands().contains("pss-cfg-sysupdate.sh --apply " + upgradeDir), 20);
        assertParts(upgradeDir, parts);
        // This scheme reports its download progress under the upgradeFetchUsr step.
        assertTrue(upgradeStatusPosted("upgradeFetchUsr"));
    }

    @Test
    void vmelChangeRequestDownloadsExtractsAndApplies() throws Throwable {
        dock = new ConfiguredDock(dir);
        Files.writeString(dock.root.resolve("etc/pss/hardware"), DOCK_PLATFORM_HW);
        dock.configureAndBoot(vmelConfiguration());

        List<SubImage> parts = dockPlatformParts();
        image("img-vmel", DeviceImageType.smart_dock, DOCK_PLATFORM_HW, parts.toArray(SubImage[]::new));
        // The change request names this dock's serial and points straight at the image on the
        // local server, so no UPGRADE_FIRMWARE command is queued; the POST only has to answer 200.
        JsonObject change = new JsonObject();
        change.addProperty("serial", dock.dock.getSerialNumber());
        change.addProperty("action", "upgrade");
        JsonObject upgrade = new JsonObject();
        upgrade.addProperty("version", "3.0.0");
        upgrade.addProperty("URL", "http://localhost:" + dock.serverPort + "/firmware/img-vmel");
        change.add("upgrade", upgrade);
        assertEquals(200, dock.send("POST", "/dock_platform_change_request", change.toString()).statusCode());

        // The folder is named img-vmel, the image id that is also the last segment of the URL.
        Path upgradeDir = dock.root.resolve("data/firmware/dp-upgrade/img-vmel");
        ConfiguredDock.await(() -> dock.commands().contains("pss-cfg-sysupdate.sh --apply " + upgradeDir), 20);
        assertParts(upgradeDir, parts);
    }

    @Test
    void vmelHealthDrivesConnectedLedAndEmapiOpenAnswersFromDeviceConfig() throws Throwable {
        dock = new ConfiguredDock(dir);
        dock.configureAndBoot(vmelConfiguration());
        // In VMEL mode the comms LED turns on once the configured VMEL server, here the local test
        // server, is reachable.
        ConfiguredDock.await(() -> dock.leds.get(LedType.comms) == StatusLeds.Mode.on, 10);

        // DEV-1 is registered with an interface address; /emapi/open must answer that address, the
        // dev agent proxy port and the device VMEL settings, and an unknown DID such as DEV-9 gets
        // 400.
        assertEquals(200, dock.send("PUT", "/update",
                "{\"devices\":[{\"did\":\"DEV-1\",\"type\":\"pss\",\"mode\":\"discovered\",\"interfaceIpAddress\":\"192.168.7.1\"}]}").statusCode());
        HttpResponse<String> open = dock.send("POST", "/emapi/open", "{\"did\":\"DEV-1\"}");
        assertEquals(200, open.statusCode());
        JsonObject answer = JsonParser.parseString(open.body()).getAsJsonObject();
        assertEquals("192.168.7.1", answer.get("connectHost").getAsString());
        assertEquals(IntelligentChargerBaseImpl.DEVAGENT_HTTP_PROXY_PORT, answer.get("connectPort").getAsInt());
        assertEquals("vmel1.example", answer.get("server_primary_url").getAsString());
        assertEquals("S1", answer.get("station_id").getAsString());
        assertEquals(400, dock.send("POST", "/emapi/open", "{\"did\":\"DEV-9\"}").statusCode());

        // With the server gone, the comms LED must leave the on state.
        dock.server.stop();
        ConfiguredDock.await(() -> dock.leds.get(LedType.comms) != StatusLeds.Mode.on, 10);
    }

    /** A VMEL configuration: the stand-in server as the VMEL server, no agent configuration. */
    private JsonObject vmelConfiguration() {
        JsonObject vmel = new JsonObject();
        vmel.addProperty("apiHost", "localhost");
        vmel.addProperty("apiPort", dock.serverPort);
        vmel.addProperty("apiSsl", false);
        JsonObject device = new JsonObject();
        // These device values are what /emapi/open hands back in the last test;
        // dockVmelConfiguration is where the dock itself connects.
        device.addProperty("server_url_type", "https");
        device.addProperty("server_primary_url", "vmel1.example");
        device.addProperty("server_port", 8443);
        device.addProperty("station_id", "S1");
        JsonObject config = new JsonObject();
        config.add("dockVmelConfiguration", vmel);
        config.add("deviceVmelConfiguration", device);
        config.addProperty("networkType", "DHCP");
        config.addProperty("shortId", "DOCK2");
        return config;
    }

    /** Packs an image into the server's firmware folder under its id; answers its bytes. */
    private byte[] image(String id, DeviceImageType type, String hwRev, SubImage... parts) throws Exception {
        // Packed as version 2.0.0 for one hardware revision; the file name is the image id, which
        // the upgrade commands and the VMEL URL refer to.
        byte[] image = ImagePacker.pack(type, id, "2.0.0", List.of(hwRev), List.of(parts));
        Files.write(dock.data.resolve("firmware").resolve(id), image);
        return image;
    }

    private static SubImage part(ImageType type, String tag, int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes each part's content repeatable and different for different
        // sizes. For example, the 40 000-byte kernel and the 5 000-byte verity part get different
        // bytes, so a swapped file fails the byte comparison.
        new Random(size).nextBytes(data);
        return new SubImage(type, tag, data);
    }

    /** The parts the dock_platform scheme fetches for the stand-in dock's cpu and arch. */
    private List<SubImage> dockPlatformParts() {
        // The kernel is tagged with the dock's upgrade cpu, and the two filesystem parts with
        // usr-data- and usr-verity- plus its arch; assertParts expects each one on disk under that
        // tag.
        String cpu = dock.dock.getUpgradeCpu();
        String arch = dock.dock.getUpgradeArch();
        return List.of(part(ImageType.kernel, cpu, 40_000), part(ImageType.filesystem, "usr-data-" + arch, 1_000_000),
                part(ImageType.filesystem, "usr-verity-" + arch, 5_000));
    }

    private static void assertParts(Path dir, List<SubImage> parts) throws Exception {
        for (SubImage part : parts) {
            // Each part is expected in a file named type-tag, for example "kernel-" plus the cpu
            // for the kernel part.
            assertArrayEquals(part.data(), Files.readAllBytes(dir.resolve(part.type() + "-" + part.tag())));
        }
    }

    private int upgrade(String imageId) throws Exception {
        // Answers the queue id of the command, which awaitResponse takes to find the dock's reply.
        return dock.queue("{\"type\":\"UPGRADE_FIRMWARE\",\"did\":\"" + dock.dock.getDid() + "\",\"upgradeImageId\":\""
                + imageId + "\"}").get("id").getAsInt();
    }

    /** Whether a status with download progress for that step was posted. */
    private boolean upgradeStatusPosted(String stepKey) throws Exception {
        // Scans every posted status; a missing or JSON null dockStatuses counts as an empty list.
        for (JsonElement status : dock.posted().getAsJsonArray("status")) {
            JsonElement docks = status.getAsJsonObject().get("dockStatuses");
            for (JsonElement d : docks == null || docks.isJsonNull() ? List.<JsonElement>of() : docks.getAsJsonArray()) {
                JsonObject upgrade = d.getAsJsonObject().getAsJsonObject("upgradeStatus");
                // A match needs state downloading, the given step key and a stepPercent field; the
                // first match ends the search.
                if (upgrade != null && "downloading".equals(upgrade.get("state").getAsString())
                        && stepKey.equals(upgrade.get("stepKey").getAsString()) && upgrade.has("stepPercent")) {
                    return true;
                }
            }
        }
        return false;
    }
}
