/*
 * Callbacks an agent makes into the game: startup, account changes, payment results, the exit
 * request and free-form reserve messages.
 */
package com.caldario.issue;

/**
 * What the game hears from the channel. The game hands its own listener in through
 * WGChannelAgent.setEventListener.
 */
public interface WGChannelListener {

    void onInitialized(boolean ok);

    void onLogin(String data);

    void onLogout();

    void onPayCallback(boolean ok, String params);

    void onExit();

    void onReserve(String data);
}
