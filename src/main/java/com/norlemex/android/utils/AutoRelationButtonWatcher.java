/*
 * Enables one Button only while every registered EditText holds non-blank text, every registered
 * CheckBox is checked and specialCheck returns true. Text changes, check changes and setButton all
 * call relationButton, which rescans every registration and sets the button's enabled state. Each
 * EditText may have a clear view that empties it, shown while the field has text. Until setButton
 * is called, rechecks only log that the button is null.
 */
package com.norlemex.android.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Description： 自动关联Button的状态 当Button和多个CheckBox关联时:Button变灰色 当Button和多个EditText关联时:Button变灰色
 * 当Button和CheckBox,EditText关联时:Button灰色
 */
public class AutoRelationButtonWatcher implements CompoundButton.OnCheckedChangeListener {

    // 记录EditText对应的清空的Button
    private Map<EditText, View> editTextMap = new HashMap<EditText, View>();
    /**
     * Created on the first addCheckBox; while it is null or empty, the check boxes count as all
     * checked.
     */
    private List<CheckBox> checkBoxes;
    private Button button;

    public void setButton(Button button) {
        this.button = button;
        relationButton();
    }

    public AutoRelationButtonWatcher addCheckBox(CheckBox checkBox) {
        if (checkBoxes == null) {
            checkBoxes = new ArrayList<CheckBox>();
        }
        // Adding the same box again is ignored; on first add, this watcher replaces the box's
        // existing checked-change listener.
        if (!checkBoxes.contains(checkBox)) {
            checkBox.setOnCheckedChangeListener(this);
            checkBoxes.add(checkBox);
        }
        return this;
    }

    public AutoRelationButtonWatcher addGroup(@NonNull final EditText editText) {
        return addGroup(editText, null);
    }

    public AutoRelationButtonWatcher addGroup(@NonNull final EditText editText, @Nullable View delView) {
        // Registering the same EditText twice adds a second watcher, and the map keeps the last
        // delView.
        editText.addTextChangedListener(new MyWatch(editText));
        if (delView != null) {
            // Starts hidden whatever the current text is; it appears only after the next text
            // change.
            delView.setVisibility(View.GONE);
            delView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting null text fires onTextChanged with empty text, which hides this view
                    // and disables the button.
                    editText.setText(null);
                }
            });
        }
        // The map's keys are the fields relationButton checks; HashMap order does not matter since
        // every field must be filled.
        editTextMap.put(editText, delView);

        return this;
    }

    private class MyWatch implements TextWatcher {

        private EditText editText;

        public MyWatch(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 根据文本头清空按钮的显示或隐藏
            View delView = editTextMap.get(editText);
            if (delView != null) {
                // Visibility follows the raw length, so whitespace-only text shows the clear view
                // although relationButton treats it as empty.
                if (s.length() > 0) {
                    delView.setVisibility(View.VISIBLE);
                } else {
                    delView.setVisibility(View.GONE);
                }
            }
            relationButton();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private void relationButton() {
        boolean isAllFill = true;
        // 判断所有的 editText
        Set<Map.Entry<EditText, View>> entrySet = editTextMap.entrySet();
        for (Map.Entry<EditText, View> entry : entrySet) {
            EditText editText = entry.getKey();

            if (editText != null) {

                String text = editText.getText().toString();
                // Trimmed, so "   " counts as empty; the loop stops at the first empty field.
                if (TextUtils.isEmpty(text.trim())) {
                    isAllFill = false;
                    break;
                }
            }
        }

        // 判断所有checkbox
        boolean isAllChecked = true;
        // This loop has no break, so every box is read even after one is found unchecked.
        if (checkBoxes != null && checkBoxes.size() > 0) {
            for (CheckBox checkBox : checkBoxes) {
                boolean isChecked = false;
                if (checkBox != null) {
                    isChecked = checkBox.isChecked();
                }
                if (!isChecked) {
                    isAllChecked = false;
                }

            }
        }

        boolean flag=specialCheck();
        // Without a button, the result is only logged.
        if (button != null) {
            button.setEnabled(isAllFill && isAllChecked && flag);
        } else {
            Logger.e("tzy", "button = null");
        }
    }

    /**
     * 如需要做其他特殊判断 请覆盖此方法
     */
    public boolean specialCheck () {
        // Runs on every recheck, together with the field and check box tests; a subclass returns
        // false to keep the button disabled.
        return true;
    }

    /**
     * Registered by addCheckBox on each box, so every check change triggers a full recheck.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        relationButton();
    }

}
