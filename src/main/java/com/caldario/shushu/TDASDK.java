/*
 * Wraps the ThinkingData analytics SDK as static helpers for a game client: setup, identity, event
 * tracking and plain pass-through calls. quickInit initializes the SDK and opens the
 * SharedPreferences store used for once-only events. It also calibrates time to the device clock,
 * logs send errors and records the open-game step. Funnel steps go through trackOnce, which sends
 * each event name at most once by persisting a flag across launches, and does nothing until
 * initTrackOnce has run. Account and user-id setup is each guarded by a static flag, so each is
 * applied once until quickLogout clears both.
 */
package com.caldario.shushu;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;

import cn.thinkingdata.analytics.TDAnalytics;
import cn.thinkingdata.analytics.TDConfig;
import cn.thinkingdata.analytics.model.TDFirstEventModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * ThinkingData Android SDK 封装，提供常用的上报方法。
 */
public final class TDASDK {
    /**
     * SharedPreferences file whose keys are event names and whose value becomes true once
     * trackOnce has sent that event.
     */
    private static final String PREFS_NAME = "tda_track_once";

    private static SharedPreferences sTrackOncePrefs;

    private TDASDK() {
    }

    // ===== SDK 初始化 =====

    public static void init(Application application, String appId, String serverUrl) {
        TDAnalytics.init(application, appId, serverUrl);
    }

    /**
     * Alternative to the URL-based init: build a config with createConfig, adjust it with the
     * config helpers below, then pass it here.
     */
    public static void init(TDConfig config) {
        TDAnalytics.init(config);
    }

    public static TDConfig createConfig(Application application, String appId, String serverUrl) {
        return TDConfig.getInstance(application, appId, serverUrl);
    }

    /**
     * Must run before any trackOnce or trackGameStep call, otherwise those calls return without
     * tracking anything.
     */
    public static void initTrackOnce(Context context) {
        sTrackOncePrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public interface OnSendErrorCallback {
        void onError(int code, String msg, String ext);
    }

    /**
     * Process-wide flags that make setupUserAccount apply each identity only once; quickLogout
     * resets both.
     */
    private static boolean sUserIdSet;
    private static boolean sAccountIdSet;

    /**
     * account_id must not be null because isEmpty is called on it directly, but user_id may be
     * null. An account of "" or "0" counts as absent. For appId "100" and account "42", the login
     * id is "100_42". Later calls with different ids are ignored until quickLogout. If setting
     * user_id fails, its flag stays false, so the next call retries.
     */
    public static void setupUserAccount(String appId, String account_id, String user_id) {
        boolean hasAccount = !account_id.isEmpty() && !"0".equals(account_id);
        boolean hasUser = user_id != null && !user_id.isEmpty();
        if (!sAccountIdSet && hasAccount) {
            TDASDK.login(appId + "_" + account_id);
            sAccountIdSet = true;
        }
        if (!sUserIdSet && hasUser) {
            try {
                JSONObject props = new JSONObject();
                props.put("user_id", user_id);
                setSuperProperties(props);
                sUserIdSet = true;
            } catch (Exception e) {
                Log.d("TDASDK", "set user_id failed: " + e.getMessage());
            }
        }
    }

    /**
     * The application context is cast to Application, so it must be one. initTrackOnce has to come
     * before trackGameStep, or the open-game step would be silently skipped.
     */
    public static void quickInit(Context context, String appId, String serverUrl) {
        init((Application) context.getApplicationContext(), appId, serverUrl);
        initTrackOnce(context);
        TDASDK.calibrateTime(System.currentTimeMillis());
        TDASDK.registerErrorCallback(new OnSendErrorCallback() {
            @Override
            public void onError(int code, String msg, String ext) {
                Log.d("TDASDK", "ThinkingData 上报失败: code=" + code + " msg=" + msg + " ext=" + ext);
            }
        });
        trackGameStep(STEP_OPEN_GAME);
    }

    /**
     * Clears login identity and the user_id super property, and re-arms both setup flags. The
     * trackOnce store is left intact, so steps already sent stay suppressed.
     */
    public static void quickLogout() {
        TDAnalytics.logout();
        TDASDK.unsetSuperProperty("user_id");
        sUserIdSet = false;
        sAccountIdSet = false;
    }

    public static void setJsBridge(WebView webView) {
        TDAnalytics.setJsBridge(webView);
    }

    // ===== 上报事件 =====

    public static void track(String event, JSONObject properties) {
        // Sends the event first, then logs it; a null properties object is logged as "null".
        TDAnalytics.track(event, properties);
        Log.d("ThinkingData 上报事件", event + " " + (properties != null ? properties.toString() : "null"));
    }

    public static void trackFirstEvent(String event, JSONObject properties) {
        TDAnalytics.track(new TDFirstEventModel(event, properties));
    }

    /**
     * Same as the two-argument form, but sets an explicit first-check id on the model instead of
     * leaving it unset.
     */
    public static void trackFirstEvent(String event, JSONObject properties, String firstCheckID) {
        TDFirstEventModel model = new TDFirstEventModel(event, properties);
        model.setFirstCheckId(firstCheckID);
        TDAnalytics.track(model);
    }

    /**
     * Returns without sending when the store is not yet open or the name is already recorded. The
     * flag is written only after the track call and persists across launches and logouts, so a
     * name is never sent twice from the same store.
     */
    public static void trackOnce(String eventName, JSONObject properties) {
        if (sTrackOncePrefs == null) return;
        if (sTrackOncePrefs.getBoolean(eventName, false)) return;
        TDAnalytics.track(eventName, properties);
        sTrackOncePrefs.edit().putBoolean(eventName, true).apply();
    }

    /**
     * Parses a comma-separated list of key:value pairs, trimming keys and values. Entries without
     * exactly one colon are dropped, so values cannot contain ':' or ','. For example,
     * "event_string_type:step_change_prof,prof:3,sex:2" tracks step_change_prof with profession_id
     * "3" and sex "2". Any other event type goes through trackGameStep and is sent only once,
     * whereas step_change_prof is sent on every call.
     */
    public static void trackGameEvent(String raw) {
        if (raw == null || raw.isEmpty()) return;

        Map<String, String> params = new HashMap<>();
        String[] entries = raw.split(",");
        for (String entry : entries) {
            String[] kv = entry.split(":");
            if (kv.length == 2) {
                params.put(kv[0].trim(), kv[1].trim());
            }
        }

        String eventType = params.get("event_string_type");
        if (eventType == null || eventType.isEmpty()) return;

        if (STEP_CHANGE_PROF.equals(eventType)) {
            JSONObject props = new JSONObject();
            try {
                String prof = params.get("prof");
                String sex = params.get("sex");
                // If either prof or sex is missing or empty, both fall back to "1".
                if (prof != null && !prof.isEmpty() && sex != null && !sex.isEmpty()) {
                    props.put("profession_id", prof);
                    props.put("sex", sex);
                } else {
                    props.put("profession_id", "1");
                    props.put("sex", "1");
                }
            } catch (Exception ignored) {}
            track(eventType, props);
        } else {
            trackGameStep(eventType);
        }
    }

    // ===== 游戏流程步骤 =====

    public static final String STEP_OPEN_GAME = "step_open_game";
    /**
     * Step names double as event names and as trackOnce keys. Renaming one makes devices that
     * already sent the old name send the new one again.
     */
    public static final String STEP_MANIFEST_UNZIP = "step_manifest_unzip";
    public static final String STEP_SDK_INIT_END = "step_sdk_init_end";
    public static final String STEP_CLOSE_ANNOUNCEMENT = "step_close_announcement";
    public static final String STEP_SDK_VERIFICATION_COMPLETED = "step_sdk_verification_completed";
    public static final String STEP_SHOW_SDK_LOGIN = "step_show_sdk_login";
    public static final String STEP_CLIENT_VERIFICATION_COMPLETED = "step_client_verification_completed";
    public static final String STEP_REQUEST_REMOTE_MANIFEST = "step_request_remote_manifest";
    public static final String STEP_SHOW_LOGIN = "step_show_login";
    public static final String STEP_CONNECT_LOGIN_SERVER = "step_connect_login_server";
    public static final String STEP_UPGRADE = "step_upgrade";
    public static final String STEP_REQUEST_REMOTE_LUA_MANIFEST = "step_request_remote_lua_manifest";
    public static final String STEP_LUA_MANIFEST_UNZIP = "step_lua_manifest_unzip";
    public static final String STEP_UPDATE_ASSET_BUNDLE = "step_update_asset_bundle";
    public static final String STEP_UPDATE_ASSET_BUNDLE_COMPLETE = "step_update_asset_bundle_complete";
    public static final String STEP_GAME_LOADING_BEGIN = "step_game_loading_begin";
    public static final String STEP_REQUIRE_START = "step_require_start";
    public static final String STEP_REQUIRE_END = "step_require_end";
    public static final String STEP_GAME_LOADING_END = "step_game_loading_end";
    public static final String STEP_BEGIN_SELECT_SERVER = "step_begin_select_server";
    public static final String STEP_SEND_ROLE_REQUEST = "step_send_role_request";
    public static final String STEP_SELECT_SERVER_END = "step_select_server_end";
    public static final String STEP_SEND_CREATE_ROLE = "step_send_create_role";
    public static final String STEP_CREATE_ROLE_ACK = "step_create_role_ack";
    public static final String STEP_CREATE_ROLE_CG_END = "step_create_role_cg_end";
    public static final String STEP_CHANGE_PROF = "step_change_prof";
    public static final String STEP_GAME_CUSTOMIZED_FACE = "step_game_customized_face";
    public static final String STEP_CLICK_START_GAME = "step_click_start_game";
    public static final String STEP_GAME_BEGIN = "step_game_begin";
    public static final String STEP_CHANGE_SCENE_BEGIN = "step_change_scene_begin";
    public static final String STEP_ENTER_SCENE_SUC = "step_enter_scene_suc";

    /**
     * The log line is written even when trackOnce skipped the event, so the log alone does not
     * prove it was sent.
     */
    public static void trackGameStep(String stepType) {
        trackOnce(stepType, null);
        Log.d("ThinkingData 上报事件", stepType);
    }

    // ===== 基础方法转发 =====

    public static void flush() {
        TDAnalytics.flush();
    }

    public static void login(String accountId) {
        TDAnalytics.login(accountId);
    }

    public static void logout() {
        TDAnalytics.logout();
    }

    public static void setDistinctId(String distinctId) {
        TDAnalytics.setDistinctId(distinctId);
    }

    public static String getDeviceId() {
        return TDAnalytics.getDeviceId();
    }

    public static String getDistinctId() {
        return TDAnalytics.getDistinctId();
    }

    public static void enableAutoTrack(int events) {
        TDAnalytics.enableAutoTrack(events);
    }

    public static void setSuperProperties(JSONObject properties) {
        TDAnalytics.setSuperProperties(properties);
    }

    public static void unsetSuperProperty(String property) {
        TDAnalytics.unsetSuperProperty(property);
    }

    public static void clearSuperProperties() {
        TDAnalytics.clearSuperProperties();
    }

    public static void userSet(JSONObject properties) {
        TDAnalytics.userSet(properties);
    }

    public static void userSetOnce(JSONObject properties) {
        TDAnalytics.userSetOnce(properties);
    }

    public static void userAdd(JSONObject properties) {
        TDAnalytics.userAdd(properties);
    }

    public static void userAppend(JSONObject properties) {
        TDAnalytics.userAppend(properties);
    }

    public static void userUniqAppend(JSONObject properties) {
        TDAnalytics.userUniqAppend(properties);
    }

    public static void userUnset(String property) {
        TDAnalytics.userUnset(property);
    }

    public static void userDelete() {
        TDAnalytics.userDelete();
    }

    public static void setDefaultTimeZone(TDConfig config, TimeZone zone) {
        config.setDefaultTimeZone(zone);
    }

    public static void calibrateTime(long timestamp) {
        TDAnalytics.calibrateTime(timestamp);
    }

    public static void calibrateTimeWithNtp(String ntpServer) {
        TDAnalytics.calibrateTimeWithNtp(ntpServer);
    }

    public static void enableEncrypt(TDConfig config, int pkv, String publicKey) {
        config.enableEncrypt(pkv, publicKey);
    }

    public static void setBackupUrls(TDConfig config, List<String> backupUrls) {
        // Stores the given list reference on the config field without copying it.
        config.backupUrlList = backupUrls;
    }

    public static void enableDNSService(TDConfig config, List<TDConfig.TDDNSService> services) {
        config.enableDNSService(services);
    }

    public static void disableRConfig(TDConfig config) {
        // Sets the flag field directly on the supplied config.
        config.disableRConfig = true;
    }

    public static String getLocalRegion() {
        return TDAnalytics.getLocalRegion();
    }

    /**
     * Adapts the SDK's error callback to this class's interface. Codes, messages and extras pass
     * through unchanged.
     */
    public static void registerErrorCallback(final OnSendErrorCallback callback) {
        TDAnalytics.registerErrorCallback(new TDAnalytics.TDSendDataErrorCallback() {
            @Override
            public void onSDKErrorCallback(int code, String msg, String ext) {
                callback.onError(code, msg, ext);
            }
        });
    }

    // ===== AutoTrack 常量 =====

    public static final int AUTO_TRACK_APP_START = 1;
    /**
     * The values are distinct powers of two, so they can be combined with OR for enableAutoTrack;
     * for example, 1|32 gives 33.
     */
    public static final int AUTO_TRACK_APP_END = 2;
    public static final int AUTO_TRACK_APP_INSTALL = 32;

}
