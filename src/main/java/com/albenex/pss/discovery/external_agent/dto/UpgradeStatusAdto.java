/*
 * Builds each upgrade status through one of four static factories, all going through the private
 * constructor to set state. Only downloading fills stepKey and stepText, so every other state
 * leaves the step fields null.
 */
package com.albenex.pss.discovery.external_agent.dto;

/**
 * The dock's firmware upgrade state. While downloading, stepKey and stepText name the step and
 * stepPercent its progress.
 */
public class UpgradeStatusAdto {

    public enum State {
        idle,
        downloading,
        unavailable,
        reboot
    }

    public State state;

    public String stepKey;

    public String stepText;

    /**
     * No factory sets this, so it stays null until a caller assigns progress to a downloading
     * status.
     */
    public Integer stepPercent;

    private UpgradeStatusAdto(State state) {
        this.state = state;
    }

    public static UpgradeStatusAdto downloading(String stepKey, String stepText) {
        UpgradeStatusAdto status = new UpgradeStatusAdto(State.downloading);
        status.stepKey = stepKey;
        status.stepText = stepText;
        return status;
    }

    public static UpgradeStatusAdto idle() {
        return new UpgradeStatusAdto(State.idle);
    }

    public static UpgradeStatusAdto unavailable() {
        return new UpgradeStatusAdto(State.unavailable);
    }

    public static UpgradeStatusAdto reboot() {
        return new UpgradeStatusAdto(State.reboot);
    }

}
