/*
 * Keeps a list of Cordova callback contexts keyed by string, so that an event name registered once
 * can later be looked up to deliver results. There is at most one entry per key, because adding an
 * existing key replaces its context in place.
 */
package com.plugin.deliverdd.lib.cordova;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;

public class CordovaCallbackHandler {
    private ArrayList<CallbackItem> _callbackListeners;

    public  CordovaCallbackHandler()
    {
        _callbackListeners = new ArrayList<>();
    }

    public void addCallback(String identifier, CallbackContext context)
    {
        for (int i = 0; i < _callbackListeners.size(); i++) {
            CallbackItem item  = _callbackListeners.get(i);
            // The null-safe comparison lets a null identifier be stored and matched like any other
            // key.
            if (item.identifier == null ? identifier == null : item.identifier.equals(identifier))
            {
                item.context = context;
                return;
            }
        }

        _callbackListeners.add(new CallbackItem(identifier, context));
    }

    public CallbackContext getContext(String identifier)
    {
        for (CallbackItem item : _callbackListeners) {
            if (item.identifier == null ? identifier == null : item.identifier.equals(identifier))
            {
                return item.context;
            }
        }
        // Callers get null when nothing is registered under the key, and they must check for it
        // before sending.
        return null;
    }
}
