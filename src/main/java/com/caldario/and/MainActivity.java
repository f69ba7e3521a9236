/*
 * Registers itself with ActManager, asks the channel agent for the launch image, and sends key
 * presses through ActManager's listeners before the platform's own handling.
 */
package com.caldario.and;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.caldario.issue.WGChannelAgent;

/**
 * The launcher activity: creates the channel agent and shows the launch image until the channel
 * is initialized.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, because CfgHelper and Spatter look the activity up through ActManager.
        ActManager.setActivity(this);
        WGChannelAgent.getInstance().ShowSplash();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = ActManager.onKeyDown(keyCode, event);
        // 返回键不直接关闭，由游戏收到 onExit 后决定
        if( handled || keyCode == KeyEvent.KEYCODE_BACK ) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
