/*
 * Connects Cordova to the plugin's work. initialize builds one CordovaProvider from the
 * CordovaInterface, execute hands each action name with its arguments and callback to that
 * provider, and onDestroy passes the teardown on. The provider only exists once initialize has
 * run, so Cordova must call initialize before execute or onDestroy.
 */
package com.plugin.deliverdd;

import com.plugin.deliverdd.lib.cordova.CordovaProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

/**
 * The class Cordova loads for the "Deliverdd" feature. Each action goes to the CordovaProvider
 * method of the same name.
 */
public class DeliverddPlugin extends CordovaPlugin {

    /**
     * Null until initialize runs; one provider serves every later action.
     */
    private CordovaProvider _cordovaProvider;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The base class stores cordova and webView here, so this runs before the provider is
        // built.
        super.initialize(cordova, webView);
        _cordovaProvider = new CordovaProvider(cordova);
    }

    /**
     * Returns false for an action that CordovaProvider does not offer.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Only addGeoFence, removeGeoFence, openPDF, start, getRouteData and getLocations receive
        // the JSON arguments; the others get only the callback. Any result reaches JavaScript
        // later through the callback, not through the return value.
        switch (action) {
            case "addGeoFence": _cordovaProvider.addGeoFence(args, callbackContext); break;
            case "removeGeoFence": _cordovaProvider.removeGeoFence(args, callbackContext); break;
            case "onError": _cordovaProvider.onError(callbackContext); break;
            case "onGeoFence": _cordovaProvider.onGeoFence(callbackContext); break;
            case "onCalorieUpdate": _cordovaProvider.onCalorieUpdate(callbackContext); break;
            case "onDistanceUpdate": _cordovaProvider.onDistanceUpdate(callbackContext); break;
            case "onAllGeoFencesVisited": _cordovaProvider.onAllGeoFencesVisited(callbackContext); break;
            case "openPDF": _cordovaProvider.openPDF(args, callbackContext); break;
            case "initialize": _cordovaProvider.initialize(callbackContext); break;
            case "hasPermission": _cordovaProvider.hasPermission(callbackContext); break;
            case "requestPermission": _cordovaProvider.requestPermission(callbackContext); break;
            case "getVersion": _cordovaProvider.getVersion(callbackContext); break;
            case "start": _cordovaProvider.start(args, callbackContext); break;
            case "pause": _cordovaProvider.pause(callbackContext); break;
            case "resume": _cordovaProvider.resume(callbackContext); break;
            case "finish": _cordovaProvider.finish(callbackContext); break;
            case "getRouteData": _cordovaProvider.getRouteData(args, callbackContext); break;
            case "getLastRoute": _cordovaProvider.getLastRoute(callbackContext); break;
            case "getLocations": _cordovaProvider.getLocations(args, callbackContext); break;
            // Cordova answers an unhandled action with an invalid-action error to the caller.
            default: return false;
        }
        // True only says the action was dispatched, not that it succeeded.
        return true;
    }

    @Override
    public void onDestroy() {
        // Depends on initialize having created the provider.
        _cordovaProvider.onDestroy();
    }
}
