package com.google.android.gms.analytics;

/**
 * Stand-in for the analytics service's tracker (no analytics service here): it sends nothing.
 */
public class Tracker {
}
