/*
 * Public-field pair of a text line and a long duration.
 */
package com.norlemex.cnepayinterfacelib;

public class DisplayLineBean {
	public String text;
	public long duration;
}
