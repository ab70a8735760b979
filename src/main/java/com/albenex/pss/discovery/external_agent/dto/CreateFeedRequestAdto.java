/*
 * Plain data holder with a single public long field, minEventTimeMs.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class CreateFeedRequestAdto {

    public long minEventTimeMs;

}
