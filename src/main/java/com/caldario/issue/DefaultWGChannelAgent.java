/*
 * Answers every channel request at once through the base class's trigger methods, so the game's
 * listener gets the callbacks it expects without any channel work behind them.
 */
package com.caldario.issue;

/**
 * The agent of a build with no channel SDK behind it.
 */
public class DefaultWGChannelAgent extends WGChannelAgent {

    public DefaultWGChannelAgent() {
    }

    // Nothing to start: reports success at once.
    @Override
    public void initialize() {
        triggerInitializedEvent(true);
    }

    // No channel account: the game's own login data is reported back as it came.
    @Override
    public void login(String data) {
        triggerLoginEvent(data);
    }

    @Override
    public void logout(String data) {
        // The data is ignored; the listener only hears onLogout.
        triggerLogoutEvent();
    }

    // No payment channel: the order is reported unpaid.
    @Override
    public void pay(String order_number, String product_id, String product_name, double price) {
        triggerPayEvent(false, order_number, product_id, null);
    }
}
