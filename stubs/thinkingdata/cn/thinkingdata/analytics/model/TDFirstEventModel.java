/*
 * Stand-in for the ThinkingData SDK's TDFirstEventModel, which no registry here serves: an event
 * sent with a "#first_check_id". Written for this project, not the SDK's maker's code.
 */
package cn.thinkingdata.analytics.model;

import org.json.JSONObject;

public class TDFirstEventModel {

    private final String eventName;
    private final JSONObject properties;
    private String firstCheckId = null;

    public TDFirstEventModel(String event, JSONObject properties) {
        this.eventName = event;
        this.properties = properties;
    }

    public void setFirstCheckId(String firstCheckId) {
        this.firstCheckId = firstCheckId;
    }

    public String getEventName() {
        return eventName;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public String getFirstCheckId() {
        return firstCheckId;
    }
}
