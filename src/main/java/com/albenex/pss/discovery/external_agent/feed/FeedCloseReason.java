/*
 * Enumerates the five reasons a feed's connection can close.
 */
package com.albenex.pss.discovery.external_agent.feed;

public enum FeedCloseReason {

    INITIAL_CONNECTION_FAILED,
    CONNECTION_CLOSED,
    CONNECTION_IDLE,
    BAD_EVENT_DATA,
    SESSION_EXPIRED

}
