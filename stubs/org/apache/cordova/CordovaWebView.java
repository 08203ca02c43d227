// Stand-in for Apache Cordova's Android framework, the host that loads this plugin: only the
// members that the plugin and its example call.
package org.apache.cordova;

/**
 * The host's side of the bridge: it passes each plugin result to the JavaScript callback that
 * waits under callbackId.
 */
public interface CordovaWebView {
    void sendPluginResult(PluginResult result, String callbackId);
}
