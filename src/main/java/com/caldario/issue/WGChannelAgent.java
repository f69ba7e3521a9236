/*
 * Provides one process-wide channel agent, created on first use by loading the class named in the
 * "cname" config value. If that name is empty or the class fails to load, it falls back to
 * DefaultWGChannelAgent. Subclasses implement initialize, login, logout and pay, and report
 * outcomes through the protected trigger methods. Those methods forward to a single
 * WGChannelListener once setEventListener has supplied one; events fired before that are dropped.
 * The reserve method takes JSON requests keyed by "y_type" and sends known types to overridable
 * hooks and anything else to reserveCallback. The agent registers itself with ActManager, which is
 * how back-key presses reach onKeyDown.
 */
package com.caldario.issue;

import android.util.Log;
import android.view.KeyEvent;

import com.caldario.and.ActManager;
import com.caldario.and.DefaultActListener;
import com.caldario.and.WebViewerOnGame;
import com.caldario.u3d.Spatter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WGChannelAgent extends DefaultActListener {

    private static WGChannelAgent instance = null;

    private WGChannelListener eventListener = null;

    /**
     * Any exception from the config lookup, class loading, instantiation or cast is logged and
     * replaced by the default agent, so the returned agent is never null. Registration with
     * ActManager happens only on the call that creates the instance.
     */
    public static WGChannelAgent getInstance() {
        if( instance == null ) {
            try {
                String agent_class = CfgHelper.getConfig("cname");
                // An empty name skips reflection. The named class needs a public no-argument
                // constructor and must extend this class, otherwise the exception goes to the
                // catch and the default agent is used.
                if( agent_class.length() > 0 ) {
                    Class<?> org_cls = Class.forName(agent_class);
                    if( org_cls != null ) {
                        Log.i("WGChannelAgent", "Create the WGChannelAgent:" + agent_class);
                        instance = (WGChannelAgent) org_cls.newInstance();
                    }
                }
            }catch (Exception e) {
                Log.e("WGChannelAgent", e.getMessage());
            }
            if( instance == null ) {
                Log.i("WGChannelAgent", "Can not find the agent_class, create the default.");
                instance = new DefaultWGChannelAgent();
            }
            ActManager.registerListener(instance);
        }
        return instance;
    }

    public final String getChannelID() {
        return CfgHelper.getChannelID();
    }

    public final String getAgentID() {
        return CfgHelper.getAgentID();
    }

    public String getInitUrl() {
        return CfgHelper.getChannelInitUrl();
    }

    public String getInitData() {
        return CfgHelper.getInitData();
    }

    /**
     * Subclasses should answer "true" or "false"; for any other string, reserve sends no
     * y_isBindPhone reply at all.
     */
    public String isBindPhone() {
        return "false";
    }

    public void bindPhone() {}

    public void customerService(){}

    public void customerService(String data){}

    public void gameCommunity(String data){}

    /**
     * An "lg" value that is null or empty becomes "0"; any other value is returned unchanged.
     */
    public String getOutLog() {
        String lg_status = CfgHelper.getConfig("lg");
        if( lg_status != null && !lg_status.equals("") ) {
            return lg_status;
        }
        return "0";
    }

    public abstract void initialize();

    public abstract void login(String data);
    public void loginCallback(String data){}
    public abstract void logout(String data);
    public abstract void pay(String order_number, String product_id, String product_name, double price);

    /**
     * By default this only notifies the listener; subclasses can override it, for example to show
     * a channel exit dialog first.
     */
    public void onExit() {
        this.triggerExitEvent();
    }

    // 返回键在游戏内网页未打开时触发退出
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The result is always false, whether or not exit was triggered. Exit fires only while the
        // in-game web page is closed.
        if( keyCode == KeyEvent.KEYCODE_BACK && !WebViewerOnGame.isopen ) {
            onExit();
        }
        return false;
    }

    public void reportCreateRole(String data) {}
    public void reportCustomEvent(String name, int value) {}
    public void reportEnterZone(String data) {}
    public void reportLevelUp(String data) {}
    public void reportLoginRole(String data) {}
    public void reportLogoutRole(String data) {}

    /**
     * Input without "y_type" is ignored. Malformed JSON, or a known type missing the "data" field
     * that getString needs, throws JSONException and goes to reserveCallback with the raw string.
     * For example, {"y_type":"y_onKef","data":"x"} calls customerService() and then
     * customerService("x"). {"y_type":"y_loginCallback"} with no data ends in reserveCallback.
     */
    public final void reserve(String data) {
        try {
            JSONObject json_data = new JSONObject(data);
            if( json_data.has("y_type") ) {
                String y_type = json_data.getString("y_type");
                switch(y_type) {
                    case "y_initCallback":
                        CfgHelper.setInitData(json_data.getString("data"));
                        break;
                    case "y_loginCallback":
                        loginCallback(json_data.getString("data"));
                        break;
                    case "y_onKef":
                        customerService();
                        if (json_data.has("data")) customerService(json_data.getString("data"));
                        break;
                    case "y_onBindPhone":
                        bindPhone();
                        break;
                    case "y_isBindPhone":
                        String status = isBindPhone();
                        // If a subclass returns "true", the listener receives
                        // {"y_type":"y_isBindPhone","y_status":true}.
                        if (status.equals("false") || status.equals("true")) {
                            triggerReserveIsBindPhone(!status.equals("false"));
                        }
                        break;
                    default:
                        reserveCallback(data);
                        break;
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
            this.reserveCallback(data);
        }
    }

    public void reserveCallback(String data) {}

    public void setEventListener(WGChannelListener listener) {
        this.eventListener = listener;
    }

    /**
     * The pair becomes a one-key object, so ("a","b") is sent as {"a":"b"} through the listener's
     * onReserve.
     */
    public void triggerClientEvent(String event_type, String params) {
        JSONObject data = new JSONObject();
        try {
            data.put(event_type, params);
            this.triggerReserveEvent(data.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected final void triggerExitEvent() {
        if( this.eventListener != null ) {
            this.eventListener.onExit();
        }
    }

    /**
     * The splash is removed even when no listener is set or initialization failed.
     */
    protected final void triggerInitializedEvent(boolean ok) {
        if( this.eventListener != null ) {
            this.eventListener.onInitialized(ok);
        }
        DeleteSplash(); // 删除启动图
    }

    protected final void triggerLoginEvent(String data) {
        // A null login payload is dropped, as is any call made before a listener exists.
        if( data != null && this.eventListener != null ) {
            this.eventListener.onLogin(data);
        }
    }

    protected final void triggerLogoutEvent() {
        if( this.eventListener != null ) {
            this.eventListener.onLogout();
        }
    }

    /**
     * A supplied params object is changed in place. y_sOID and y_productID are written into it and
     * replace any existing keys with those names. With no listener set, nothing is merged or sent.
     */
    protected final void triggerPayEvent(boolean ok, String order_no, String product_id, JSONObject params) {
        if( this.eventListener != null ) {
            if( params == null ) {
                params = new JSONObject();
            }
            try {
                params.put("y_sOID", order_no);
                params.put("y_productID", product_id);
            }catch (JSONException e) {
                e.printStackTrace();
            }
            this.eventListener.onPayCallback(ok, params.toString());
        }
    }

    protected final void triggerReserveEvent(String data) {
        if( data != null && this.eventListener != null ) {
            this.eventListener.onReserve(data);
        }
    }
    public void triggerReserveIsBindPhone(boolean status) {
        JSONObject json = new JSONObject();
        try {
            json.put("y_type", "y_isBindPhone");
            json.put("y_status", status);
            this.triggerReserveEvent(json.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void triggerReserveBindPhoneResult(boolean status) {
        JSONObject json = new JSONObject();
        try {
            json.put("y_type", "y_onBindPhone");
            json.put("y_status", status);
            this.triggerReserveEvent(json.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //展示启动图
    public final void ShowSplash() {
        // Showing the splash is posted to the UI thread, which requires ActManager to hold an
        // activity. DeleteSplash, by contrast, runs on the caller's thread.
        ActManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Spatter.getInstance().ShowSplash(null);
            }
        });
    }
    //删除启动图
    public final void DeleteSplash() {
        Spatter.getInstance().DeleteSplash();
    }

}
