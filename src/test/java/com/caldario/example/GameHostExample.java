/*
 * Acts as the game against the app and prints each result instead of asserting. It starts
 * MainActivity, checks the splash before and after initialize, and sends login, pay, logout,
 * reserve and client events through the agent. It then presses back and prints what the listener
 * heard. Last, it sends one analytics event through TDASDK to the url in td.url.
 */
package com.caldario.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.caldario.and.MainActivity;
import com.caldario.issue.HeardListener;
import com.caldario.issue.WGChannelAgent;
import com.caldario.shushu.TDASDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's part against the app: mvn -q test -Dtest=GameHostExample -Dtd.app=... -Dtd.url=...
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {

    @Test
    public void play() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        WGChannelAgent agent = WGChannelAgent.getInstance();
        HeardListener listener = new HeardListener();
        agent.setEventListener(listener);
        System.out.println("channel " + agent.getChannelID() + ", agent " + agent.getAgentID()
                + ", init url '" + agent.getInitUrl() + "', out log " + agent.getOutLog());

        // The activity has no content of its own: what the content frame holds is the splash.
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("splash shown: " + (content.getChildCount() > 0));
        agent.initialize();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("splash shown after initialize: " + (content.getChildCount() > 0));
        agent.login("{\"uid\":\"player1\"}");
        agent.pay("order-1", "gem_60", "60 gems", 6.0);
        agent.logout("");
        // The first reserve stores server-list as init data, shown by the last println; the second
        // comes back as onReserve with y_status false.
        agent.reserve("{\"y_type\":\"y_initCallback\",\"data\":\"server-list\"}");
        agent.reserve("{\"y_type\":\"y_isBindPhone\"}");
        agent.triggerClientEvent("login", "ok");
        // Only the key down is sent; onExit should then be the last line heard, and finishing
        // prints false because MainActivity consumes the back key.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println(String.join("\n", listener.heard));
        System.out.println("init data " + agent.getInitData() + ", finishing " + activity.isFinishing());

        String appId = System.getProperty("td.app", "demo");
        // The default url matches stubs/TDReceiver started as java stubs/TDReceiver.java 8100,
        // which prints every batch it receives.
        String url = System.getProperty("td.url", "http://127.0.0.1:8100");
        TDASDK.quickInit(activity, appId, url);
        TDASDK.registerErrorCallback((code, msg, ext) -> System.out.println("send failed: " + code + " " + msg));
        // With the default app id the events carry #account_id demo_42 and user_id player1, the
        // pattern TDASDKTest checks.
        TDASDK.setupUserAccount(appId, "42", "player1");
        TDASDK.trackGameEvent("event_string_type:step_change_prof, prof:3, sex:2");
        TDASDK.flush();
        // The batch is sent off the main thread: give it time before the run ends.
        Thread.sleep(2000);
        System.out.println("analytics flushed to " + url);
    }
}
