// Stand-in for the Adjust SDK's log levels (the served 5.0.1 lacks
// Adjust.setExternalDeviceIdInDelay).
package com.adjust.sdk;

public enum LogLevel { VERBOSE, ERROR }
