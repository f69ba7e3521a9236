/*
 * Keeps one process-wide activity reference and a list of key listeners. MainActivity stores
 * itself here in onCreate and forwards each key down, and other code reads getActivity to reach
 * the current screen, which is null until setActivity runs.
 */
package com.caldario.and;

import android.app.Activity;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the current activity and hands its events to the registered listeners.
 */
public final class ActManager {

    private static Activity activity = null;

    private static final List<DefaultActListener> listeners = new ArrayList<>();

    private ActManager() {
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity act) {
        activity = act;
    }

    /**
     * Duplicates, judged by equals, are ignored, so a listener registered twice is still called
     * once per key.
     */
    public static void registerListener(DefaultActListener listener) {
        if( !listeners.contains(listener) ) {
            listeners.add(listener);
        }
    }

    // Every listener hears the key; true when any of them handled it.
    public static boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        for( DefaultActListener listener : listeners ) {
            handled |= listener.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
