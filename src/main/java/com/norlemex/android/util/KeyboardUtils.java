package com.norlemex.android.util;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.Lorrarix.SampleHandler;
import com.Lantavel.SHKeyboard;
import com.mitenex.softkey.lib.ShaHaiSoftkey;

/**
 * 对于旧键盘的一些处理
 */
public class KeyboardUtils {

    /**
     * setupEditText has an empty body, so calling it has no effect.
     */
    public static void setupEditText(EditText editText) {
    }

    /**
     * Ties the secure keyboard to the field: the handler gets its keyboard, a touch on the field
     * shows it, and what the keyboard reports when it closes becomes the field's text (the screens
     * send the field) before it goes to the screen's listener.
     */
    public static void bindKeyboard(final SHKeyboard keyboard, SampleHandler sampleHandler, final EditText editText, final SHKeyboard.OnTouchingLetterChangedListenerkeyboard onTouchingLetterChangedListenerkeyboard) {
        sampleHandler.setSHKeyboard(keyboard);
        keyboard.setOnTouchingLetterChangedListenerkeyboard(new SHKeyboard.OnTouchingLetterChangedListenerkeyboard() {
            @Override
            public void onTouchingLetterChangedkeyboard(String s) {
                editText.setText(s);
                onTouchingLetterChangedListenerkeyboard.onTouchingLetterChangedkeyboard(s);
            }
        });
        keyboard.setSHKeyboardStyle(1, 20, ShaHaiSoftkey.getNowTimeGMT(), true, 1, true, true, false, false, false, false,
                "", SHKeyboard.KB_LOW, false, false, false, false);
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && !keyboard.isShowing()) {
                    keyboard.SHshow(editText, true, null);
                }
                return true;
            }
        });
    }
}
