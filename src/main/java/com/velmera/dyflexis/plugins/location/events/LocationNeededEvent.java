package com.velmera.dyflexis.plugins.location.events;

/**
 * Posted by DfsLocationPlugin when the web layer asks for the location permission; MainActivity
 * handles the request.
 */
public class LocationNeededEvent {
}
