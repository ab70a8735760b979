/*
 * An on/off rate limit with an optional limit in kilobits.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class RateLimitAdto {

    public boolean enable;

    public Long kilobits;

}
