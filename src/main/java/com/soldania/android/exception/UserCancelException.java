package com.soldania.android.exception;

import java.io.IOException;

/** The user (or the app) stopped the command while it waited for the reader. */
public class UserCancelException extends IOException {
	public UserCancelException(String message) {
		super(message);
	}
}
