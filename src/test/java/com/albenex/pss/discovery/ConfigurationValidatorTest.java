/*
 * Checks ConfigurationValidator against dock configurations built in memory, with no server or
 * files involved. The helper vmex fills only the agent part, pointing at localhost port 9080 over
 * plain HTTP with the long-poll feed. Each test then adds or removes parts and asserts what
 * isValid answers. The BAS overload also takes an AtomicReference the validator may write a state
 * into, so the tests check both when that reference is set and when it stays null.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.bas.DockControllerBasState;
import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.DockControllerBasConfiguration;
import com.albenex.pss.discovery.util.StaticNetworkOptions;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigurationValidatorTest {

    /**
     * Key and secret may be null, which models a configuration posted without its secrets.
     */
    private static DockControllerConfiguration vmex(String key, String secret) {
        DockControllerConfiguration config = new DockControllerConfiguration();
        config.agentConfiguration = new AgentConfiguration("localhost", 9080, false, key, secret, null,
                AgentConfiguration.AgentFeedStrategy.LONG_POLL);
        return config;
    }

    @Test
    void newConfigWithoutSecretsIsValidOnlyAfterMergeWithExisting() {
        DockControllerConfiguration existing = vmex("abc", "123");
        existing.setPemEncodedVmaCa("PEM");
        DockControllerConfiguration incoming = vmex(null, null);
        // With no key, secret or CA, the incoming configuration must be rejected before the merge.
        assertFalse(ConfigurationValidator.isValid(incoming));

        // The merge must fill in the missing key and CA from the existing configuration, as the
        // asserts below check.
        incoming.mergeWithExistingConfig(existing);

        assertTrue(ConfigurationValidator.isValid(incoming));
        assertEquals("abc", incoming.getAgentConfiguration().getApiKey());
        assertEquals("PEM", incoming.getPemEncodedVmaCa());
    }

    @Test
    void missingOrIncompleteConfigIsInvalid() {
        assertFalse(ConfigurationValidator.isValid(null));
        assertFalse(ConfigurationValidator.isValid(new DockControllerConfiguration()));
        DockControllerConfiguration config = vmex("abc", "123");
        // A complete agent part is not enough: a static network with empty StaticNetworkOptions
        // must still be rejected.
        config.networkType = DockControllerConfiguration.STATIC_NETWORK;
        config.staticNetworkOptions = new StaticNetworkOptions();
        assertFalse(ConfigurationValidator.isValid(config));
    }

    @Test
    void basConfigOutsideVersionLimitsIsIncompatible() {
        AtomicReference<DockControllerBasState> state = new AtomicReference<>();
        // Both version values at 1.0.0 pass and leave the state untouched.
        assertTrue(ConfigurationValidator.isValid(state, new DockControllerBasConfiguration("k", "s", null, "1.0.0", "1.0.0"), "api"));
        assertNull(state.get());

        // A null key fails without marking the state Incompatible, even though the version here is
        // 0.1.0.
        assertFalse(ConfigurationValidator.isValid(state, new DockControllerBasConfiguration(null, "s", null, "0.1.0", null), "api"));
        assertNull(state.get());

        // With the key present, 0.9.0 in the fourth argument fails and sets Incompatible, unlike
        // the missing-key case above.
        assertFalse(ConfigurationValidator.isValid(state, new DockControllerBasConfiguration("k", "s", null, "0.9.0", null), "api"));
        assertEquals(DockControllerBasState.Incompatible, state.get());

        // Cleared, so the next assert proves the bootstrap case sets Incompatible itself.
        state.set(null);
        assertFalse(ConfigurationValidator.isValid(state, new DockControllerBasConfiguration("k", "s", null, null, "99.0.0"), "bootstrap"));
        assertEquals(DockControllerBasState.Incompatible, state.get());
    }

    @Test
    void expiredBootstrapConfigIsInvalid() {
        // Expiry is one second in the past.
        DockControllerBasConfiguration expired = new DockControllerBasConfiguration("k", "s", Instant.now().minusSeconds(1), null, null);
        // The state reference may be null here. The same expired values fail for BOOTSTRAP but
        // pass for API.
        assertFalse(ConfigurationValidator.isValid(null, expired, DockControllerBasConfiguration.BOOTSTRAP));
        assertTrue(ConfigurationValidator.isValid(null, expired, DockControllerBasConfiguration.API));
    }

}
