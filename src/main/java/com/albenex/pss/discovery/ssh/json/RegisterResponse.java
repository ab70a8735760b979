package com.albenex.pss.discovery.ssh.json;

/**
 * The server's answer to register. A missing interfaceVersion reads as one without RTA support.
 */
public class RegisterResponse {

    public static class InterfaceVersion {

        public boolean rtaSupported;

        public boolean isRtaSupported() {
            return rtaSupported;
        }

    }

    public InterfaceVersion interfaceVersion = new InterfaceVersion();

    public InterfaceVersion getInterfaceVersion() {
        return interfaceVersion;
    }

}
