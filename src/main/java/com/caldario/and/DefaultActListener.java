/*
 * Base for ActManager's key listeners: by default every key is left unhandled.
 */
package com.caldario.and;

import android.view.KeyEvent;

/**
 * Base class of the listeners that ActManager hands activity events to.
 */
public class DefaultActListener {

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
