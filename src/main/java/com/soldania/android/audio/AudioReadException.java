package com.soldania.android.audio;

import java.io.IOException;

/** The audio input could not be read. */
public class AudioReadException extends IOException {
	public AudioReadException(String message) {
		super(message);
	}
}
