package com.norlemex.android.util;

import android.widget.EditText;

import com.Lorrarix.SampleHandler;
import com.Lantavel.SHKeyboard;

/**
 * 对于旧键盘的一些处理
 */
public class KeyboardUtils {

    /**
     * Both methods have empty bodies, so calling them has no effect.
     */
    public static void setupEditText(EditText editText) {
    }

    public static void bindKeyboard(SHKeyboard keyboard, SampleHandler sampleHandler, EditText editText, SHKeyboard.OnTouchingLetterChangedListenerkeyboard onTouchingLetterChangedListenerkeyboard) {

    }
}
