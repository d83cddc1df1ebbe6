/*
 * A KeyboardView that shows the number layout from an XML resource and acts as its own action
 * listener. onKey turns each key press into a call on an optional OnNumberKeyListener: code -5
 * becomes onDelete, and any other code becomes onInput with that code as a one-character string.
 * Key presses are dropped while no listener is set, and the press, release, text and swipe
 * callbacks do nothing.
 */
package com.norlemex.android.views;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.norlemex.android.swiper.R;

public class XNumberKeyboardView extends KeyboardView implements
		KeyboardView.OnKeyboardActionListener {

	private OnNumberKeyListener listener;

	public XNumberKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public XNumberKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		Keyboard keyboard = new Keyboard(context, R.xml.keyboard_number);
		this.setKeyboard(keyboard);
		this.setEnabled(true);
		// Disables the pop-up preview shown above a pressed key.
		this.setPreviewEnabled(false);
		this.setOnKeyboardActionListener(this);
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		// -5 is the delete key code
		if (primaryCode == -5) {
			if (listener != null) {
				listener.onDelete();
			}
		} else {
			if (listener != null) {
				// The key code is taken as a character, e.g. 49 gives "1".
				listener.onInput(Character.toString((char) primaryCode));
			}
		}
	}

	@Override
	public void onPress(int primaryCode) {

	}

	@Override
	public void onRelease(int primaryCode) {
	}

	@Override
	public void onText(CharSequence text) {

	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeUp() {
	}

	/**
	 * Replaces any earlier listener; passing null stops all callbacks.
	 */
	public void setIOnKeyboardListener(OnNumberKeyListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the View visibility constant (VISIBLE, INVISIBLE or GONE), not a boolean.
	 */
	public int getKeyboardVisible() {
		return getVisibility();
	}

	public interface OnNumberKeyListener {
		void onDelete();

		void onInput(String str);
	}

}
