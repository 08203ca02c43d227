/*
 * Checks each location fix against the route's geofences. The constructor loads the stored fences
 * and registers with the location service, so every later fix runs through onLocation. There each
 * unvisited fence that contains the fix is flagged, saved through the provider and passed to every
 * listener. When a fix completes the set, the listeners are also told that all fences are visited.
 * The fence list is shared by adding, removing, clearing and visiting, and is not synchronized.
 */
package com.plugin.deliverdd.lib.geofence;

import android.location.Location;
import android.util.Log;

import com.plugin.deliverdd.lib.data.geofence.GeoFence;
import com.plugin.deliverdd.lib.data.geofence.GeoFenceProvider;
import com.plugin.deliverdd.lib.geofence.interfaces.IGeoFenceUser;
import com.plugin.deliverdd.lib.location.interfaces.ILocationService;
import com.plugin.deliverdd.lib.location.interfaces.ILocationUser;

import java.util.ArrayList;

/**
 * Keeps the route's geofences and marks each one visited on the first fix inside it.
 */
public class GeoFenceService implements ILocationUser {

    /**
     * Storage for fences, written on add and on each visit.
     */
    private final GeoFenceProvider _geoFenceDbProvider;
    /**
     * Checked in insertion order on every fix.
     */
    private final ArrayList<GeoFence> _geoFences;
    /**
     * Notified in registration order.
     */
    private final ArrayList<IGeoFenceUser> _geoFenceUsers = new ArrayList<>();

    /**
     * Starts from the stored fences, so a route continued after a restart keeps them.
     */
    public GeoFenceService(ILocationService locationService, GeoFenceProvider geoFenceDbProvider) {
        this._geoFenceDbProvider = geoFenceDbProvider;
        this._geoFences = geoFenceDbProvider.all();
        locationService.addLocationListener(this);
    }

    public void addGeoFence(GeoFence geoFence) {
        // Stored as well, so the constructor can load it again after a restart.
        this._geoFences.add(geoFence);
        this._geoFenceDbProvider.add(geoFence);
    }

    public void removeGeoFence(int id) {
        // Walks from the end so that removing at i leaves the indices still to be checked
        // unchanged. Every fence with the id is removed, duplicates included.
        for (int i = this._geoFences.size() - 1; i >= 0; i--) {
            if (this._geoFences.get(i).Identifier == id) {
                this._geoFences.remove(i);
            }
        }
    }

    /**
     * A listener already registered, or none, is not added.
     */
    public void addGeoFenceListener(IGeoFenceUser user) {
        if (user != null && !this._geoFenceUsers.contains(user)) {
            this._geoFenceUsers.add(user);
        }
    }

    public void clear() {
        this._geoFences.clear();
    }

    /**
     * Reports every fence visited by this fix, then whether none is left unvisited.
     */
    public void onLocation(Location location, boolean isMoving) {
        // visitedNow records whether this fix visited anything; allVisited stays true only if
        // every fence is visited after this fix.
        boolean visitedNow = false;
        boolean allVisited = true;

        for (GeoFence geoFence : this._geoFences) {
            // The Visited check means a fence is reported at most once, even when later fixes also
            // fall inside it.
            if (!geoFence.Visited && geoFence.inRadius(location)) {
                Log.i(this.getClass().getName(), "GeoFence visited: " + geoFence.Identifier);
                geoFence.Visited = true;
                visitedNow = true;
                this._geoFenceDbProvider.update(geoFence);
                for (IGeoFenceUser user : this._geoFenceUsers) {
                    user.onGeoFence(geoFence);
                }
            }
            // Counts fences visited on earlier fixes too. With no fences, allVisited stays true,
            // but visitedNow stays false, so nothing is sent.
            allVisited &= geoFence.Visited;
        }

        // Requiring a visit on this very fix sends all-visited once, on the fix that completes the
        // set. Example: fences 1 and 2. A fix in 1 gives visitedNow true and allVisited false; a
        // later fix in 2 makes both true and fires; further fixes give visitedNow false.
        if (visitedNow && allVisited) {
            for (IGeoFenceUser user : this._geoFenceUsers) {
                user.onAllGeoFencesVisited();
            }
        }
    }
}
