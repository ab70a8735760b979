package com.albenex.pss.discovery.external_agent.dto;

/**
 * A command failure: a code, a message key and the arguments for that message.
 */
public class ErrorAdto {

    public enum Code {
        FIRMWARE_UPGRADE_FAILED,
        TEST_CONNECTION_FAILED
    }

    public Code code;

    public String errorKey;

    public String[] errorArgs;

    public ErrorAdto(Code code, String errorKey, String... errorArgs) {
        this.code = code;
        this.errorKey = errorKey;
        this.errorArgs = errorArgs;
    }

}
