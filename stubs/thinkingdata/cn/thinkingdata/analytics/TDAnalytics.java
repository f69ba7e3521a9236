/*
 * Stand-in for the ThinkingData SDK's TDAnalytics, which no registry here serves: a small working
 * replacement with only the members that TDASDK calls. It records events as JSON and flush POSTs
 * them to the server URL + "/sync". Written for this project, not the SDK's maker's code.
 */
package cn.thinkingdata.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.thinkingdata.analytics.model.TDFirstEventModel;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class TDAnalytics {

    public interface TDSendDataErrorCallback {
        void onSDKErrorCallback(int code, String msg, String ext);
    }

    private static final String TAG = "TDAnalytics";

    // Sending and NTP run here, off the caller's thread, one at a time.
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Events live only in this in-memory list, unlike the ThinkingData SDK, which stores them in a
     * local database that outlasts a restart.
     */
    private static final List<JSONObject> events = new ArrayList<>();

    private static TDConfig config = null;
    private static SharedPreferences prefs = null;
    private static JSONObject superProperties = new JSONObject();
    private static String accountId = null;
    private static String distinctId = null;
    private static long calibratedTime = 0;
    private static long calibratedAt = -1;
    private static TDSendDataErrorCallback errorCallback = null;

    private TDAnalytics() {
    }

    public static void init(Application application, String appId, String serverUrl) {
        init(TDConfig.getInstance(application, appId, serverUrl));
    }

    public static void init(TDConfig cfg) {
        config = cfg;
        prefs = cfg.context.getSharedPreferences("td_analytics", Context.MODE_PRIVATE);
    }

    public static void track(String event, JSONObject properties) {
        record("track", event, withSuperProperties(properties), null);
    }

    public static void track(TDFirstEventModel model) {
        String checkId = model.getFirstCheckId() != null ? model.getFirstCheckId() : getDeviceId();
        record("track", model.getEventName(), withSuperProperties(model.getProperties()), checkId);
    }

    public static void userSet(JSONObject properties) {
        record("user_set", null, properties, null);
    }

    public static void userSetOnce(JSONObject properties) {
        record("user_setOnce", null, properties, null);
    }

    public static void userAdd(JSONObject properties) {
        record("user_add", null, properties, null);
    }

    public static void userAppend(JSONObject properties) {
        record("user_append", null, properties, null);
    }

    public static void userUniqAppend(JSONObject properties) {
        record("user_uniq_append", null, properties, null);
    }

    public static void userUnset(String property) {
        record("user_unset", null, new JSONObject(Collections.singletonMap(property, 0)), null);
    }

    public static void userDelete() {
        record("user_del", null, null, null);
    }

    private static JSONObject withSuperProperties(JSONObject properties) {
        JSONObject merged = new JSONObject();
        merge(merged, superProperties);
        if (properties != null) {
            merge(merged, properties);
        }
        return merged;
    }

    private static void merge(JSONObject into, JSONObject from) {
        try {
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                into.put(key, from.get(key));
            }
        } catch (JSONException e) {
            Log.e(TAG, "merge: " + e.getMessage());
        }
    }

    private static synchronized void record(String type, String eventName, JSONObject properties, String firstCheckId) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        if (config.timeZone != null) {
            format.setTimeZone(config.timeZone);
        }
        long now = calibratedAt < 0 ? System.currentTimeMillis()
                : calibratedTime + SystemClock.elapsedRealtime() - calibratedAt;
        try {
            // No preset properties such as the OS or zone offset are added, unlike the SDK, which
            // adds them to each event.
            JSONObject event = new JSONObject();
            event.put("#type", type);
            event.put("#event_name", eventName);
            event.put("#time", format.format(new Date(now)));
            event.put("#distinct_id", getDistinctId());
            event.put("#account_id", accountId);
            event.put("#first_check_id", firstCheckId);
            event.put("properties", properties);
            events.add(event);
        } catch (JSONException e) {
            Log.e(TAG, "record " + type + ": " + e.getMessage());
        }
    }

    /**
     * Nothing is sent until flush is called, unlike the SDK, which also uploads on its own after
     * an interval or a number of events.
     */
    public static void flush() {
        final TDConfig cfg = config;
        final List<JSONObject> batch;
        synchronized (TDAnalytics.class) {
            if (events.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(events);
            events.clear();
        }
        worker.execute(() -> send(cfg, batch));
    }

    // Tries the server, then each backup URL; when all fail the batch is kept for the next flush.
    private static void send(TDConfig cfg, List<JSONObject> batch) {
        int code = -1;
        String msg = "";
        String url = cfg.serverUrl + "/sync";
        try {
            byte[] body = body(cfg, batch).getBytes(StandardCharsets.UTF_8);
            List<String> servers = new ArrayList<>();
            servers.add(cfg.serverUrl);
            if (cfg.backupUrlList != null) {
                servers.addAll(cfg.backupUrlList);
            }
            for (String server : servers) {
                url = server + "/sync";
                code = -1;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body);
                    }
                    code = conn.getResponseCode();
                    conn.disconnect();
                    if (code == HttpURLConnection.HTTP_OK) {
                        return;
                    }
                    msg = "HTTP " + code;
                } catch (Exception e) {
                    msg = String.valueOf(e.getMessage());
                }
            }
        } catch (Exception e) {
            msg = String.valueOf(e.getMessage());
        }
        Log.w(TAG, "flush failed: " + code + " " + msg + " " + url);
        synchronized (TDAnalytics.class) {
            events.addAll(0, batch);
        }
        if (errorCallback != null) {
            errorCallback.onSDKErrorCallback(code, msg, url);
        }
    }

    private static String body(TDConfig cfg, List<JSONObject> batch) throws Exception {
        JSONObject body = new JSONObject();
        body.put("#app_id", cfg.appId);
        JSONArray data = new JSONArray(batch);
        if (cfg.publicKey == null) {
            return body.put("data", data).toString();
        }
        // A fresh AES key encrypts the data; the RSA public key encrypts that key.
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        SecretKey key = generator.generateKey();
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, key);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(cfg.publicKey, Base64.DEFAULT))));
        body.put("pkv", cfg.pkv);
        body.put("ekey", Base64.encodeToString(rsa.doFinal(key.getEncoded()), Base64.NO_WRAP));
        byte[] payload = aes.doFinal(data.toString().getBytes(StandardCharsets.UTF_8));
        return body.put("payload", Base64.encodeToString(payload, Base64.NO_WRAP)).toString();
    }

    public static void registerErrorCallback(TDSendDataErrorCallback callback) {
        errorCallback = callback;
    }

    public static void login(String account) {
        accountId = account;
    }

    public static void logout() {
        accountId = null;
    }

    public static void setDistinctId(String id) {
        distinctId = id;
    }

    public static String getDistinctId() {
        return distinctId != null ? distinctId : getDeviceId();
    }

    // A random id made once and kept in the app's preferences.
    public static String getDeviceId() {
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public static void setSuperProperties(JSONObject properties) {
        merge(superProperties, properties);
    }

    public static void unsetSuperProperty(String property) {
        superProperties.remove(property);
    }

    public static void clearSuperProperties() {
        superProperties = new JSONObject();
    }

    // Event times follow timestamp from now on.
    public static void calibrateTime(long timestamp) {
        calibratedTime = timestamp;
        calibratedAt = SystemClock.elapsedRealtime();
    }

    public static void calibrateTimeWithNtp(String ntpServer) {
        worker.execute(() -> {
            NTPUDPClient client = new NTPUDPClient();
            client.setDefaultTimeout(5000);
            try {
                TimeInfo info = client.getTime(InetAddress.getByName(ntpServer));
                info.computeDetails();
                calibrateTime(System.currentTimeMillis() + info.getOffset());
            } catch (Exception e) {
                Log.w(TAG, "NTP " + ntpServer + ": " + e.getMessage());
            } finally {
                client.close();
            }
        });
    }

    /**
     * Only the start, end and install flags are acted on; the SDK's other auto-track types, such
     * as crash or view-screen events, record nothing here.
     */
    public static void enableAutoTrack(final int autoTrackEvents) {
        if ((autoTrackEvents & 32) != 0 && !prefs.getBoolean("installed", false)) {
            track("ta_app_install", null);
            prefs.edit().putBoolean("installed", true).apply();
        }
        Application application = (Application) config.context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if ((autoTrackEvents & 1) != 0) {
                    track("ta_app_start", null);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if ((autoTrackEvents & 2) != 0) {
                    track("ta_app_end", null);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    // The page records a track event with TDAnalytics.track(eventName, propertiesJson).
    public static final class JsBridge {
        @JavascriptInterface
        public void track(String eventName, String properties) {
            try {
                TDAnalytics.track(eventName, properties == null ? null : new JSONObject(properties));
            } catch (JSONException e) {
                Log.e(TAG, "JS track " + eventName + ": " + e.getMessage());
            }
        }
    }

    public static void setJsBridge(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(), "TDAnalytics");
    }

    public static String getLocalRegion() {
        return Locale.getDefault().getCountry();
    }
}
