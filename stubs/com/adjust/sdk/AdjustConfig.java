// Stand-in for the Adjust SDK's configuration (the served 5.0.1 lacks
// Adjust.setExternalDeviceIdInDelay).
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final String appToken;
    final String environment;
    LogLevel logLevel;

    /**
     * The context is ignored and the token and environment go unchecked here, unlike the Adjust
     * SDK, which keeps the context and rejects invalid values.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel level) {
        logLevel = level;
    }
}
