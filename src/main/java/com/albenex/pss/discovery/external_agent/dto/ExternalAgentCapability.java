/*
 * Lists capability names, with unrecognised first; under Gson's default enum handling the constant
 * names are the serialised identifiers, so renaming one changes the wire value.
 */
package com.albenex.pss.discovery.external_agent.dto;

public enum ExternalAgentCapability {

    unrecognised, device_configuration, upload_file, delete_file, upload_idle, save_object, assign, rfid, firmware_upgrade,
    restart, upload_logs, factory_reset, rate_limit, configure_dc, upload_absolute_url, ws_stream, rec_ctl, set_rfid_config,
    ble_pairing_db, file_signing, generate_certificate, client_certificate, upload_file_push, fips, get_state_capture,
    bas_dc, web_rtc, ratf, dc_settings, vma_enroll, test_connection,

}
