/*
 * Pairs a verification failure reason with its message as two strings.
 */
package com.albenex.pss.discovery.external_agent;

public record VerificationFailureReason (String reason, String message) {
}
