/*
 * Stand-in for the configuration class of the RTA (BAS) jar that the management server hands to
 * the dock. It reads the synced profile (a JSON object; its "name" is logged) and the users index
 * the dock writes from the synced user list (a JSON array of objects whose "r" is the user's
 * RFID), and looks users up by RFID.
 */
package com.albenex.pss.javaagent;

import com.albenex.pss.discovery.bas.BasLogic;
import com.albenex.pss.discovery.bas.DataType;
import com.albenex.pss.discovery.bas.sync.BasSyncStorageUtil;
import com.albenex.pss.discovery.bas.sync.Configuration;
import com.albenex.pss.discovery.filestore.FileStoreDriver;
import com.albenex.pss.dock.platform.discovery.util.FileSystemUtil;
import com.albenex.pss.dock.platform.util.Log;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BasConfiguration implements Configuration {
    private static final Log LOG = Log.makeLog();

    private final BasLogic logic;
    private JsonObject profile;
    /** RFID (upper case) to the start and end offsets of the user in the user list. */
    private volatile Map<String, long[]> users = Map.of();

    public BasConfiguration(BasLogic logic) {
        this.logic = logic;
    }

    @Override
    public void setDeviceInfo(Reader reader) {
        profile = JsonParser.parseReader(reader).getAsJsonObject();
        LOG.info("RTA profile loaded: %s", profileName());
    }

    @Override
    public void setDeviceInfo(Configuration other) {
        profile = ((BasConfiguration) other).profile;
        LOG.info("RTA profile updated: %s", profileName());
    }

    /**
     * Reads the users index: per line the RFID padded to 400 characters, then the start and end
     * offsets of the user, 9 characters each.
     */
    @Override
    public void usersUpdated() {
        Map<String, long[]> index = new HashMap<>();
        try (FileStoreDriver driver = logic.cipherUtil().driver();
             BufferedReader reader = new BufferedReader(new InputStreamReader(
                     driver.read(FileSystemUtil.USERS_RFID_INDEX_FILE, 0, null, false), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                index.put(line.substring(0, 400).trim(), new long[]{
                        Long.parseLong(line.substring(400, 409).trim()), Long.parseLong(line.substring(409, 418).trim())});
            }
        } catch (Exception e) {
            LOG.error(e, "Could not read the users index");
        }
        users = index;
        LOG.info("RTA users loaded: %s", index.size());
    }

    /**
     * The name of the user with this RFID, or null when there is none.
     */
    public String findUser(String rfid) {
        long[] at = users.get(rfid.toUpperCase());
        if (at == null) {
            return null;
        }
        try (FileStoreDriver driver = logic.cipherUtil().driver();
             InputStream in = driver.read(new BasSyncStorageUtil().getPath(DataType.User), at[0], at[1] - at[0], false)) {
            JsonObject user = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement name = user.get("name");
            return name != null ? name.getAsString() : rfid;
        } catch (Exception e) {
            LOG.error(e, "Could not read user %s", rfid);
            return null;
        }
    }

    private String profileName() {
        JsonElement name = profile.get("name");
        return name != null ? name.getAsString() : "(unnamed)";
    }
}
