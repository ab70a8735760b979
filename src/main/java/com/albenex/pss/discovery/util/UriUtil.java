package com.albenex.pss.discovery.util;

import java.net.URI;
import java.net.URISyntaxException;

public class UriUtil {
    public static UriBuilder createUri() {
        return new UriBuilder();
    }

    public static class UriBuilder {
        private String host;
        /**
         * -1 means no port appears in the URI.
         */
        private int port = -1;
        private String scheme = "http"; // default scheme
        private String path;

        public UriBuilder host(String host) {
            this.host = host;
            return this;
        }

        public UriBuilder port(int port) {
            this.port = port;
            return this;
        }

        public UriBuilder scheme(String scheme) {
            // Passing null restores the default http rather than clearing the scheme.
            this.scheme = scheme != null ? scheme : "http";
            return this;
        }

        public UriBuilder path(String path) {
            this.path = path;
            return this;
        }

        public URI build() throws URISyntaxException {
            // An empty path is treated like a missing one. Because a host is set, a non-empty path
            // must start with "/", or the constructor throws URISyntaxException.
            if (path == null || path.isEmpty()) {
                return new URI(scheme, null, host, port, null, null, null);
            } else {
                return new URI(scheme, null, host, port, path, null, null);
            }
        }
    }
}
