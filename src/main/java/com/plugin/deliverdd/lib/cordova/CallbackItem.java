/*
 * Pairs a string key with a Cordova callback context, so a later event can find where to send its
 * results.
 */
package com.plugin.deliverdd.lib.cordova;

import org.apache.cordova.CallbackContext;

public class CallbackItem {
    public String identifier;
    public CallbackContext context;

    public CallbackItem(String identifier, CallbackContext context) {
        this.context = context;
        this.identifier = identifier;
    }
}
