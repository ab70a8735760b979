/*
 * Carries one command as an int id, a CommandType and a flat set of optional payload fields;
 * nothing here ties fields to types, so unset fields stay null or zero. The enum's annotation
 * names its unrecognised constant.
 */
package com.albenex.pss.discovery.external_agent.dto;

import com.albenex.pss.discovery.DockControllerConfiguration;
import com.albenex.pss.discovery.external_agent.DockControllerBasConfiguration;
import com.albenex.pss.discovery.util.json.JsonEnumUnrecognisedDefault;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.rfid.adto.RfidState;

public class ExternalAgentCommandAdto {

    @JsonEnumUnrecognisedDefault("unrecognised")
    public enum CommandType {

        unrecognised,
        UPLOAD,
        DELETE_FILE,
        ASSIGN,
        UNASSIGN,
        DEVICE_IDLE,
        UPDATE_RFID_STATE,
        UPGRADE_FIRMWARE,
        RESTART,
        UPLOAD_LOGS,
        RATE_LIMIT,
        SET_DC_CONFIG,
        SET_RFID_CONFIG,
        SET_DC_BAS_CONFIG,
        DC_DISABLE_BAS,
        SET_DC_SETTINGS,
        GENERATE_CERTIFICATE,
        VMA_ENROLL,
        CONNECTION_INFO_UPDATED,
        TEST_CONNECTION

    }

    public int id;

    /**
     * Null when the JSON has no type field, because the field has no default.
     */
    public CommandType type;

    public String did;

    public String file;

    public String url;

    /**
     * Boxed so that an absent offset stays null instead of reading as zero.
     */
    public Long offset;

    public ExternalAgentDeviceMetadataAdto metadata;

    /**
     * Boxed Boolean, so null (not sent) stays distinct from an explicit false; downloaded works
     * the same way.
     */
    public Boolean touchAssigning;

    public Boolean downloaded;

    public RfidState rfidState;

    public String upgradeImageId;

    public RateLimitAdto rate;

    public DockControllerConfiguration dcConfig;

    public RfidReaderConfigAdto rfidConfig;

    public DockControllerBasConfiguration dcBasConfig;

    public DockControllerSettingsAdto dcSettings;

    public GenerateKeySpecAdto keySpec;

    public GenerateCertificatePurpose purpose;

    public String pem;

}
