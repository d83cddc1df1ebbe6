package com.landicorp.file;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings the test screens keep, in their own preferences file.
 */
public class TestPreference {
    private final SharedPreferences preferences;

    public TestPreference(Context context) {
        preferences = context.getSharedPreferences("landi_test", Context.MODE_PRIVATE);
    }
}
