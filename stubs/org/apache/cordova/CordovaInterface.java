// Stand-in for Apache Cordova's Android framework, the host that loads this plugin: only the
// members that the plugin and its example call.
package org.apache.cordova;

import android.app.Activity;

/**
 * What the host hands a plugin: the activity that shows the app.
 */
public interface CordovaInterface {
    Activity getActivity();
}
