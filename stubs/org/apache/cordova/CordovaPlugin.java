// Stand-in for Apache Cordova's Android framework, the host that loads this plugin: only the
// members that the plugin and its example call.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of a plugin: the host initializes it once, then hands it each action that JavaScript sends
 * with cordova.exec.
 */
public class CordovaPlugin {
    public CordovaInterface cordova;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
    }

    /**
     * Returns false when the action is unknown; the host then reports it to JavaScript.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onDestroy() {
    }
}
