/*
 * Lets a location user register for location fixes from a service.
 */
package com.plugin.deliverdd.lib.location.interfaces;

public interface ILocationService {
    void addLocationListener(ILocationUser user);
}
