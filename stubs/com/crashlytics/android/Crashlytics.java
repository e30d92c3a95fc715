package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit of the crash reporting service, which no registry serves:
 * it only stands where Fabric.with takes it.
 */
public class Crashlytics {
}
