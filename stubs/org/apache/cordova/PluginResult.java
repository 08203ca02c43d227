// Stand-in for Apache Cordova's Android framework, the host that loads this plugin: only the
// members that the plugin and its example call.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One answer to a JavaScript callback. The message is kept as the text JavaScript receives.
 */
public class PluginResult {
    public enum Status { OK, ERROR }

    private final Status status;
    private final String message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, (String) null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * JavaScript receives the number.
     */
    public PluginResult(Status status, float number) {
        this(status, Float.toString(number));
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, message.toString());
    }

    public PluginResult(Status status, JSONArray message) {
        this(status, message.toString());
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * True keeps the JavaScript callback registered, so that it can receive later results.
     */
    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }
}
