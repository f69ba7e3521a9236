/*
 * Acts as the game in tests: callbacks are appended to heard in call order, so a test compares the
 * whole list with List.of; nothing clears it, so each test needs its own instance.
 */
package com.caldario.issue;

import java.util.ArrayList;
import java.util.List;

/** The game's part in tests: records each callback as "name payload". */
public class HeardListener implements WGChannelListener {

    public final List<String> heard = new ArrayList<>();

    public void onInitialized(boolean ok) { heard.add("onInitialized " + ok); }
    public void onLogin(String data) { heard.add("onLogin " + data); }
    public void onLogout() { heard.add("onLogout"); }
    /**
     * For example a failed pay gives onPayCallback false {"y_sOID":"o1","y_productID":"p1"}.
     */
    public void onPayCallback(boolean ok, String params) { heard.add("onPayCallback " + ok + " " + params); }
    public void onExit() { heard.add("onExit"); }
    public void onReserve(String data) { heard.add("onReserve " + data); }
}
