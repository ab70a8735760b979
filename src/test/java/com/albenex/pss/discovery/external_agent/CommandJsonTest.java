/*
 * Checks that the Gson from ExternalAgentPollingClient reads agent commands leniently: an unknown
 * type becomes unrecognised with its id kept, a known type maps normally, and an explicit null
 * stays null.
 */
package com.albenex.pss.discovery.external_agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.albenex.pss.discovery.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentCommandAdto.CommandType;
import com.albenex.pss.discovery.external_agent.dto.FeedEventSetAdto;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommandJsonTest {

    @Test
    void unknownCommandTypeReadsAsUnrecognised() {
        // The client is built with nulls only to reach createGson; nothing else of it is used.
        var gson = new ExternalAgentPollingClient(null, null, null, null, null, "http://localhost:9080", false,
                AgentConfiguration.AgentFeedStrategy.LONG_POLL, null).createGson();
        FeedEventSetAdto events = gson.fromJson("{\"id\":1,\"nextId\":2,\"data\":{\"5\":{\"agentCommands\":["
                + "{\"id\":9,\"type\":\"NOT_YET_INVENTED\"},{\"id\":10,\"type\":\"RESTART\"},{\"id\":11,\"type\":null}]}}}",
                FeedEventSetAdto.class);
        // The data map is read with the integer key 5, parsed from the JSON object key "5".
        List<ExternalAgentCommandAdto> commands = events.data.get(5).agentCommands;
        assertEquals(CommandType.unrecognised, commands.get(0).type);
        assertEquals(9, commands.get(0).id);
        assertEquals(CommandType.RESTART, commands.get(1).type);
        assertNull(commands.get(2).type);
    }
}
