package com.soldania.android.audio;

import java.io.IOException;

/** The audio input held a frame that did not decode. */
public class AudioDataException extends IOException {
	public AudioDataException(String message) {
		super(message);
	}
}
