/*
 * Single success flag for a connection test; the no-argument constructor leaves it false.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class TestConnectionResponseAdto {

    public TestConnectionResponseAdto() {

    }

    public TestConnectionResponseAdto(boolean success) {
        this.success = success;
    }

    public boolean success;

}
