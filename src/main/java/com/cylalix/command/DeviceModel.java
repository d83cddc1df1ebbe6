package com.cylalix.command;

/**
 * Reader models that CommandFactory has a command table for.
 */
public enum DeviceModel {
	Empty,
	TY_71142,
	TY_71143,
}
