/*
 * Stand-in for the ThinkingData SDK's TDConfig, which no registry here serves: the settings of one
 * app id, holding only what TDASDK sets. Written for this project, not the SDK's maker's code.
 */
package cn.thinkingdata.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class TDConfig {

    // DNS-over-HTTPS and the remote config can't be had here: their settings are only kept.
    public enum TDDNSService {
    }

    public List<String> backupUrlList = new ArrayList<>();

    public boolean disableRConfig = false;

    final Context context;
    final String appId;
    final String serverUrl;
    TimeZone timeZone = null;
    int pkv = 0;
    String publicKey = null;
    List<TDDNSService> dnsServices = null;

    private TDConfig(Context context, String appId, String serverUrl) {
        this.context = context;
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    /**
     * Each call builds a new object here, whereas the SDK returns the instance it already holds
     * for that app id.
     */
    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        return new TDConfig(context, appId, serverUrl);
    }

    // Event times are written in this zone; the device's when none is set.
    public TDConfig setDefaultTimeZone(TimeZone zone) {
        this.timeZone = zone;
        return this;
    }

    // From then on flush sends each batch encrypted with this Base64 RSA public key.
    public void enableEncrypt(int pkv, String publicKey) {
        // This stub only stores the two values; nothing here encrypts anything.
        this.pkv = pkv;
        this.publicKey = publicKey;
    }

    public void enableDNSService(List<TDDNSService> services) {
        this.dnsServices = services;
    }
}
