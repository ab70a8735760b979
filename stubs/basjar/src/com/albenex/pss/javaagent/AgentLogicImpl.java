/*
 * Stand-in for the agent logic of the RTA (BAS) jar that the management server hands to the dock;
 * the dock loads it by name once the jar is synced. It logs activation and deactivation, reports
 * ready once the jar, profile and users are in place, answers RFID scans from the synced users
 * while active, and posts its event log to the server when it hands back.
 */
package com.albenex.pss.javaagent;

import com.albenex.pss.discovery.bas.BasLogic;
import com.albenex.pss.discovery.bas.Events;
import com.albenex.pss.discovery.bas.JavaAgentController;
import com.albenex.pss.discovery.bas.Logic;
import com.albenex.pss.discovery.external_agent.ExternalAgentLogic;
import com.albenex.pss.dock.platform.discovery.util.Watchdog;
import com.albenex.pss.dock.platform.util.Log;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;

public class AgentLogicImpl implements Logic {
    private static final Log LOG = Log.makeLog();

    private final BasLogic basLogic;
    private final ExternalAgentLogic agentLogic;
    private final JavaAgentController controller;
    private final Events events = new Events();
    private volatile boolean active;

    public AgentLogicImpl(BasLogic basLogic, ExternalAgentLogic agentLogic, Watchdog watchdog,
            JavaAgentController controller, int port, String additionalResources) {
        this.basLogic = basLogic;
        this.agentLogic = agentLogic;
        this.controller = controller;
        LOG.info("RTA agent logic for %s, port %s", controller.getDockControllerId(), port);
    }

    @Override
    public void start() {
        if (isReady()) {
            LOG.info("RTA ready");
            controller.notifyReady();
        } else {
            LOG.info("RTA waiting for its profile and users");
        }
    }

    @Override
    public void shutdown() {
        if (active) {
            deactivate();
        }
        LOG.info("RTA agent logic stopped");
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isReady() {
        return basLogic.isJarAndConfigReady();
    }

    @Override
    public synchronized void activate() {
        active = true;
        LOG.info("RTA activated");
        record("activated", null);
        agentLogic.getBasStatusListener().basActivated();
    }

    @Override
    public synchronized void deactivate() {
        active = false;
        LOG.info("RTA deactivated");
        record("deactivated", null);
        agentLogic.getBasStatusListener().basDeactivated();
        if (agentLogic.getBasClient().uploadEvents(events)) {
            events.events.clear();
        }
    }

    /**
     * A tag of a synced user succeeds, any other tag fails.
     */
    @Override
    public synchronized void touchAssignScan(String input, TouchAssignInitiator touchAssignInitiator) {
        BasConfiguration config = (BasConfiguration) basLogic.getConfig();
        String user = active && config != null ? config.findUser(input) : null;
        if (user == null) {
            LOG.info("RTA: tag %s refused", input);
            touchAssignInitiator.notifyFailed();
        } else {
            LOG.info("RTA: tag %s accepted for %s", input, user);
            touchAssignInitiator.notifySucceeded();
        }
        record("scan", input + (user == null ? " refused" : " accepted for " + user));
    }

    private void record(String type, String detail) {
        events.events.add(new Events.Event(System.currentTimeMillis(), type, detail));
    }
}
