/*
 * Robolectric tests of the launch path. They check that MainActivity registers itself with
 * ActManager, that the splash stays in the content frame until the agent initializes, and that the
 * back key reaches the game as one onExit without closing the activity.
 */
package com.caldario.and;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caldario.issue.HeardListener;
import com.caldario.issue.R;
import com.caldario.issue.WGChannelAgent;
import com.caldario.u3d.Spatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void launch() {
        // Spatter is one per process: drop a splash that an earlier test left on its activity.
        Spatter.getInstance().DeleteSplash();
        activity = Robolectric.setupActivity(MainActivity.class);
        // Runs the tasks posted to the main looper, such as a splash removal, before any view is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean splashShown() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for( int i = 0; i < content.getChildCount(); i++ ) {
            View child = content.getChildAt(i);
            // The splash is recognised by a drawable created from R.drawable.splash, read through
            // Robolectric's shadow, so other image views don't count.
            if( child instanceof ImageView
                    && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == R.drawable.splash ) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launchShowsSplashUntilInitialized() {
        assertSame(activity, ActManager.getActivity());
        assertTrue(splashShown());

        WGChannelAgent.getInstance().initialize();
        // DeleteSplash only posts the removal, so the looper must run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splashShown());
    }

    @Test
    public void backKeyReachesGameAsExitUnlessWebPageOpen() {
        HeardListener listener = new HeardListener();
        WGChannelAgent.getInstance().setEventListener(listener);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A down and up pair must give exactly one onExit, and isFinishing stays false because
        // onKeyDown consumes the back key.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("onExit"), listener.heard);
        assertFalse(activity.isFinishing());

        WebViewerOnGame.isopen = true;
        try {
            // With the web page open, the same key must add no further callback.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(List.of("onExit"), listener.heard);
        } finally {
            // The flag is static, so it is reset even when an assertion fails, or it would reach
            // later tests.
            WebViewerOnGame.isopen = false;
        }
    }
}
