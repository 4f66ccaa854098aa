/*
 * Checked error whose fixed message the web layer receives.
 */
package com.velmera.dyflexis.plugins.location.exceptions;

public class LocationServiceDisabledException extends Exception {
    public LocationServiceDisabledException() {
        super("Location services are disabled");
    }
}
