// Stand-in for Google Analytics' Tracker, which no registry reached here serves: it sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
    Tracker() {
    }

    /**
     * Does nothing, unlike the real one, which reports crashes.
     */
    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }
}
