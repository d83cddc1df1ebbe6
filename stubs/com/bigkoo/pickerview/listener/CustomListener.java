// Stand-in for Android-PickerView's CustomListener (the library is an AAR not served here): lets
// the caller bind the views of its own picker layout.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
