/*
 * Base for timed device searches reporting to an OnScanReceiveListener.
 */
package com.norlemex.device;

public abstract class AbsScanDeviceUtil {

	public abstract void startDevSearch(int ms,OnScanReceiveListener listener);
	
	public abstract void stopSearch();

}
