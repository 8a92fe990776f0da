/*
 * Callbacks through which the SDK hands string results, mostly JSON, to its caller.
 */
package com.quatator.yssdk;

public interface ISDKListener {
	public void onInstallReferrer(String InstallReferrerData);
	public void onAdsResult(String AdResultData);
	
	public void onActionResult(String ActionResultData);
	
}
