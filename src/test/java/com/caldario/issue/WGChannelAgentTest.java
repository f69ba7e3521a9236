/*
 * Tests the agent singleton as MainActivity leaves it: the agent class and settings the shipped
 * config gives, the callbacks of the default agent, how reserve dispatches on y_type, and how a
 * client event comes back.
 */
package com.caldario.issue;

import static org.junit.Assert.assertEquals;

import com.caldario.and.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WGChannelAgentTest {

    private final HeardListener listener = new HeardListener();
    private WGChannelAgent agent;

    @Before
    public void launch() {
        // Launching the activity sets ActManager's activity, which the config load reads.
        Robolectric.setupActivity(MainActivity.class);
        agent = WGChannelAgent.getInstance();
        // JUnit makes a new test object, and so a new listener, for each test; binding it here
        // keeps callbacks from earlier tests out of heard.
        agent.setEventListener(listener);
    }

    @Test
    public void shippedConfigGivesDefaultAgentAndSettings() {
        assertEquals(DefaultWGChannelAgent.class, agent.getClass());
        assertEquals("0", agent.getChannelID());
        assertEquals("0", agent.getAgentID());
        assertEquals("", agent.getInitUrl());
        assertEquals("0", agent.getOutLog());
    }

    @Test
    public void defaultAgentReportsToListener() throws Exception {
        agent.initialize();
        agent.login("{\"uid\":\"u1\"}");
        agent.logout("");
        agent.pay("o1", "p1", "gems", 6.0);
        assertEquals(List.of("onInitialized true", "onLogin {\"uid\":\"u1\"}", "onLogout",
                "onPayCallback false {\"y_sOID\":\"o1\",\"y_productID\":\"p1\"}"), listener.heard);
    }

    @Test
    public void reserveDispatchesByType() throws Exception {
        agent.reserve("{\"y_type\":\"y_initCallback\",\"data\":\"d1\"}");
        assertEquals("d1", agent.getInitData());
        agent.reserve("{\"y_type\":\"y_isBindPhone\"}");
        assertEquals(List.of("onReserve {\"y_type\":\"y_isBindPhone\",\"y_status\":false}"), listener.heard);

        final List<String> unhandled = new ArrayList<>();
        // A second default agent whose reserveCallback records each message that the dispatch does
        // not handle itself.
        WGChannelAgent channel = new DefaultWGChannelAgent() {
            @Override
            public void reserveCallback(String data) {
                unhandled.add(data);
            }
        };
        // A y_initCallback with no data field, an unknown type and text that isn't JSON all reach
        // reserveCallback unchanged.
        List<String> messages = List.of("{\"y_type\":\"y_initCallback\"}", "{\"y_type\":\"y_other\"}", "not json");
        for( String message : messages ) {
            channel.reserve(message);
        }
        assertEquals(messages, unhandled);
    }

    @Test
    public void clientEventReachesReserve() {
        agent.triggerClientEvent("login", "ok");
        assertEquals(List.of("onReserve {\"login\":\"ok\"}"), listener.heard);
    }
}
