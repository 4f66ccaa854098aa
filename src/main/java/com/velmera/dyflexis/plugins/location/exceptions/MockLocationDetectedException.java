/*
 * Checked error whose fixed message the web layer receives.
 */
package com.velmera.dyflexis.plugins.location.exceptions;

public class MockLocationDetectedException extends Exception {
    public MockLocationDetectedException() {
        super("Location comes from a mock provider");
    }
}
