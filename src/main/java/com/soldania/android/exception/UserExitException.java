package com.soldania.android.exception;

import java.io.IOException;

/** The reader reported that the user left the command (exit) while the phone waited for it. */
public class UserExitException extends IOException {
	public UserExitException(String message) {
		super(message);
	}
}
