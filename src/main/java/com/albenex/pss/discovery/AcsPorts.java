package com.albenex.pss.discovery;

/**
 * The local ports serving ACS; either is null when no connector serves that scheme.
 */
public record AcsPorts(Integer httpPort, Integer httpsPort) {
}
