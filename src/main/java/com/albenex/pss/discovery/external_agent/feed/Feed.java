package com.albenex.pss.discovery.external_agent.feed;

import com.albenex.pss.discovery.external_agent.dto.FeedEventAdto;

import java.util.function.Consumer;

/**
 * A push feed of server events. Once set up it reports its id, and events for each subscription go
 * to that subscription's handler.
 */
public interface Feed {

    void setup(String serverUrl);

    /**
     * Null until the server has created the feed.
     */
    String getId();

    void addSubscription(int subscriptionId, Consumer<FeedEventAdto> handler);

}
