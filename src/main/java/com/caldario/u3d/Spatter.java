/*
 * Lays a stretched full-screen image over the current activity and later takes it away. The single
 * instance remembers the one view it added, so a second show adds nothing and a delete removes
 * exactly that view.
 */
package com.caldario.u3d;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caldario.and.ActManager;
import com.caldario.issue.R;

/**
 * The launch image laid full-screen over the current activity.
 */
public final class Spatter {

    private static final Spatter instance = new Spatter();

    private ImageView splashView = null;

    private Spatter() {
    }

    public static Spatter getInstance() {
        return instance;
    }

    // A null drawable shows R.drawable.splash; a second call while one is shown adds nothing.
    public void ShowSplash(Drawable splash) {
        if( splashView != null ) {
            return;
        }
        Activity activity = ActManager.getActivity();
        splashView = new ImageView(activity);
        // FIT_XY stretches the image to fill the screen and ignores its aspect ratio.
        splashView.setScaleType(ImageView.ScaleType.FIT_XY);
        if( splash != null ) {
            splashView.setImageDrawable(splash);
        } else {
            splashView.setImageResource(R.drawable.splash);
        }
        // addContentView lays the view on top of what the activity already shows instead of
        // replacing it.
        activity.addContentView(splashView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // Callers may be on any thread, so the removal is posted to the UI thread.
    public void DeleteSplash() {
        final ImageView view = splashView;
        if( view == null ) {
            return;
        }
        // Cleared before posting, so a second DeleteSplash returns early and a new splash can be
        // shown while the old view is still waiting to be removed.
        splashView = null;
        view.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) view.getParent();
                if( parent != null ) {
                    parent.removeView(view);
                }
            }
        });
    }
}
