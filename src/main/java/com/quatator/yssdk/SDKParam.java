package com.quatator.yssdk;

/**
 * Holds the app key this SDK reads; set it per app.
 */
public class SDKParam {
    //---Your sdk key
    public String sdkAppKey="dfdafdaf";
}
