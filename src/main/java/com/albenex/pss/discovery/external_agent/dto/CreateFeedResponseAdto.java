/*
 * Plain data holder with a single public String field, feedId.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class CreateFeedResponseAdto {

    public String feedId;

}
