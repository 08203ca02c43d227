package com.plugin.deliverdd.lib.geofence.interfaces;

import com.plugin.deliverdd.lib.data.geofence.GeoFence;

/**
 * Receives each geofence when it is first visited, and word when none is left unvisited.
 */
public interface IGeoFenceUser {
    void onGeoFence(GeoFence geofence);
    void onAllGeoFencesVisited();
}
