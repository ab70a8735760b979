/*
 * Plain data holder with a single public int field, subscriptionId.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class CreateSubscriptionResponseAdto {

    public int subscriptionId;

}
