// Stand-in for Android-PickerView's IPickerViewData (the library is an AAR not served here): the
// text a picker shows for an item.
package com.bigkoo.pickerview.model;

public interface IPickerViewData {
    String getPickerViewText();
}
