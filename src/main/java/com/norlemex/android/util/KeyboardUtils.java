package com.norlemex.android.util;

import android.text.method.PasswordTransformationMethod;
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
     * Empties the field for the next try (the keyboard clears its own input each time it closes).
     */
    public static void setupEditText(EditText editText) {
        editText.setText("");
    }

    /**
     * Ties the secure keyboard to the field: the handler gets its keyboard, a touch on the field
     * shows it, and what the keyboard reports when it closes becomes the field's text (the screens
     * send the field), shown masked, before it goes to the screen's listener.
     */
    public static void bindKeyboard(final SHKeyboard keyboard, SampleHandler sampleHandler, final EditText editText, final SHKeyboard.OnTouchingLetterChangedListenerkeyboard onTouchingLetterChangedListenerkeyboard) {
        sampleHandler.setSHKeyboard(keyboard);
        keyboard.setOnTouchingLetterChangedListenerkeyboard(new SHKeyboard.OnTouchingLetterChangedListenerkeyboard() {
            @Override
            public void onTouchingLetterChangedkeyboard(String s) {
                editText.setText(s);
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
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
