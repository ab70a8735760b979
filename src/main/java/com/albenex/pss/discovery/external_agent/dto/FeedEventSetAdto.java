package com.albenex.pss.discovery.external_agent.dto;

import java.util.Map;

/**
 * One feed event: its id, the id to ask for next, and the commands keyed by subscription id.
 */
public class FeedEventSetAdto {

    public int id;

    public int nextId;

    public Map<Integer, FeedEventAdto> data;

}
