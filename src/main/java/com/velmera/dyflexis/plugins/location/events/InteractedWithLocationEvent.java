package com.velmera.dyflexis.plugins.location.events;

/**
 * Posted by MainActivity once the user has answered the location permission request.
 */
public class InteractedWithLocationEvent {
}
