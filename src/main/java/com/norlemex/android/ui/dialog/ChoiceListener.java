/*
 * Receives the label text of the option chosen in ChoiceDialogs.
 */
package com.norlemex.android.ui.dialog;

public interface ChoiceListener {

    void onChoice(String text);
}
