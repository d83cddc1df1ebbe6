package com.soldania.android.exception;

import java.io.IOException;

/** A command got no reply within its wait time. */
public class CommandTimeoutException extends IOException {
	public CommandTimeoutException(String message) {
		super(message);
	}
}
