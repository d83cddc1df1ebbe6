/*
 * Holds one reader-on-phone audio profile as plain fields. The audio tuning values are public
 * strings that callers set directly, while baud rate, SDK choice and driver class names are
 * private and set through setters. Because it is Serializable, an instance can be written out with
 * standard Java object serialization.
 */
package com.cylalix.audio.manager.model;

import java.io.Serializable;

/**
 * Audio parameters of one reader model (PN) on one phone, and the driver classes that use them.
 */
public class DeviceConfig implements Serializable {
	public String deviceType;
	public String factory;
	public String model;
	/**
	 * Every tuning value is kept as text, and nothing here checks its format or range.
	 */
	public String MinAmplitude;
	public String PCMBuffer;
	public String SampleRate;
	public String ResponseDelayFir;
	public String Timeout;
	public String PlayDelay;
	public String InitTrackArgs;
	public String _support_3675_only;
	public String MaxAmplitude;
	public String ResponseDelay;
	public String ResponsePreLength;
	public String PreLength;
	public String EndLength;
	public String immediate;
	private int baudrate;
	private boolean defaultSDK;
	private String targetClass;
	private String configClass;
	private String mobileConfigClass;

	public String getDeviceType() {
		return deviceType;
	}

	public void setBaudrate(int baudrate) {
		this.baudrate = baudrate;
	}

	public boolean isDefaultSDK() {
		return defaultSDK;
	}

	public void setDefaultSDK(boolean defaultSDK) {
		this.defaultSDK = defaultSDK;
	}

	public void setTargetClass(String targetClass) {
		this.targetClass = targetClass;
	}

	public void setConfigClass(String configClass) {
		this.configClass = configClass;
	}

	public void setMobileConfigClass(String mobileConfigClass) {
		this.mobileConfigClass = mobileConfigClass;
	}

	/**
	 * Only identity, baud rate, SDK flag and target class are printed; the audio tuning fields and
	 * the two config class names are left out.
	 */
	@Override
	public String toString() {
		return "DeviceConfig[deviceType=" + deviceType + ", factory=" + factory + ", model=" + model
				+ ", baudrate=" + baudrate + ", defaultSDK=" + defaultSDK + ", targetClass=" + targetClass + "]";
	}
}
