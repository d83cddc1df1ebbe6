/*
 * Enables a submit button only while every bound text field holds non-blank text, every listed
 * checkbox is checked and isValid agrees. Each bound field gets a watcher that toggles its
 * optional clear button and re-runs that check on every change. Checkbox changes reach the same
 * check through onCheckedChanged.
 */
package com.norlemex.android.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextInputValidator implements CompoundButton.OnCheckedChangeListener {

    private Button submitButton;
    private List<CheckBox> checkBoxes;
    /**
     * Keys are the bound fields, and a value is null when its field has no clear button. The key
     * set is the list of fields the check walks.
     */
    private Map<TextView, View> clearButtons = new HashMap<>();

    /**
     * Applies the current state at once, so a button set after its fields are bound is still
     * disabled while a field is blank.
     */
    public void setSubmitButton(Button submitButton) {
        this.submitButton = submitButton;
        updateSubmitState();
    }

    public TextInputValidator bindInput(@NonNull TextView textView) {
        return bindInput (textView, null);
    }

    /**
     * The clear button starts hidden, and clicking it empties the field. That fires the watcher,
     * which hides the button again and rechecks the submit button. The state is only updated here
     * when a submit button is already set.
     */
    public TextInputValidator bindInput(@NonNull TextView textView, @Nullable View clearButton) {
        textView.addTextChangedListener(new ClearButtonWatcher(textView));
        if (clearButton != null) {
            clearButton.setVisibility(View.GONE);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    textView.setText(null);
                }
            });
        }
        clearButtons.put(textView, clearButton);
        if (submitButton != null) {
            updateSubmitState();
        }
        return this;
    }

    /**
     * Text is trimmed before the emptiness test, so a field holding only spaces keeps the button
     * disabled. The first blank field or unchecked box ends its loop early. With no button set,
     * the outcome is only logged.
     */
    private void updateSubmitState() {
        boolean enable_button = true;
        for (Map.Entry<TextView, View> entry: clearButtons.entrySet()) {
            TextView textView = entry.getKey();
            if (textView != null && TextUtils.isEmpty(textView.getText().toString().trim())) {
                enable_button = false;
                break;
            }
        }
        if (checkBoxes != null && checkBoxes.size() > 0) {
            for (CheckBox checkBox : checkBoxes) {
                // a missing checkbox does not block the button
                if (checkBox != null && !checkBox.isChecked()) {
                    enable_button = false;
                    break;
                }
            }
        }
        enable_button = isValid() && enable_button;
        if (submitButton != null) {
            submitButton.setEnabled(enable_button);
        } else {
            NorlemexLog.error("dev", "button = null");
        }
    }

    /**
     * Returns true, so here the decision rests on the fields and checkboxes alone. A subclass can
     * override it to add its own rule.
     */
    public boolean isValid() {
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        updateSubmitState();
    }

    private class ClearButtonWatcher implements TextWatcher {
        private TextView textView;

        public ClearButtonWatcher(TextView textView) {
            this.textView = textView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear button appears for any character, spaces included, while the submit check
            // trims. A field holding only spaces therefore shows its clear button but keeps submit
            // disabled.
            View view = clearButtons.get(textView);
            if (view != null) {
                if (s.length() > 0) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
            updateSubmitState();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
