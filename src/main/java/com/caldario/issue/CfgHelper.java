/*
 * Loads assets/config.json into a JSON object on the first getConfig call and answers the typed
 * getters from it. The init data string is kept apart and is filled by whoever calls setInitData.
 * The load goes through ActManager's activity, so the first call must come after MainActivity has
 * set it.
 */
package com.caldario.issue;

import android.util.Log;

import com.caldario.and.ActManager;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's settings, read once from assets/config.json, and the init data the game hands over.
 */
public final class CfgHelper {

    private static JSONObject config = null;

    private static String initData = "";

    private CfgHelper() {
    }

    // A missing key gives "".
    public static String getConfig(String key) {
        if( config == null ) {
            // Assigned before the read so that a missing or broken file leaves an empty object:
            // config is then non-null, the file is never read again, and every key gives "".
            config = new JSONObject();
            try (InputStream in = ActManager.getActivity().getAssets().open("config.json")) {
                config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }catch (Exception e) {
                Log.e("CfgHelper", "Can not read config.json: " + e.getMessage());
            }
        }
        return config.optString(key, "");
    }

    public static String getChannelID() {
        return getConfig("cid");
    }

    public static String getAgentID() {
        return getConfig("aid");
    }

    public static String getChannelInitUrl() {
        return getConfig("init_url");
    }

    public static String getInitData() {
        return initData;
    }

    public static void setInitData(String data) {
        initData = data;
    }
}
