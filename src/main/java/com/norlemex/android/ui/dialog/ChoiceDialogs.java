/*
 * Shows a bottom-anchored option sheet in which each string becomes a clickable row, plus a
 * separate cancel button. Tapping a row dismisses the dialog and hands that row's text to the
 * ChoiceListener, while cancel and outside touches only dismiss. The dialog is returned already
 * showing.
 */
package com.norlemex.android.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlemex.android.swiper.R;

@SuppressLint("NewApi")
public class ChoiceDialogs {

    public static Dialog show(Context context, int width, final ChoiceListener listener, String... args) {
        // Black is used for both the option rows and the cancel button.
        int color = Color.parseColor("black");
        return show(context, width, color, color, listener, args);
    }

    public static Dialog show(Context context, int width, int color, int color2, final ChoiceListener listener, final String... args) {
        // With no options no dialog is created, so callers get null and must handle it.
        if (args.length == 0) {
            return null;
        }
        final Dialog choiceDialog = new Dialog(context, R.style.ios_dialog_Transparent_Theme);
        View viewcontent = LayoutInflater.from(context).inflate(R.layout.ios_layout_choice, null);
        LinearLayout linearContent = (LinearLayout) viewcontent.findViewById(R.id.dialogContent);
        // Layout depends on position: the first string uses the top layout and the last the bottom
        // one, with the center layout for any in between. One string gives only a top row, and two
        // give a top and a bottom.
        for (int i = 0; i < args.length; i++) {
            if (i == 0) {
                View viewTop = LayoutInflater.from(context).inflate(R.layout.ios_dialog_top_item, null);
                TextView tvTop = (TextView) viewTop.findViewById(R.id.dialog_top);
                tvTop.setText(args[0]);
                tvTop.setTextColor(color);
                tvTop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        choiceDialog.dismiss();
                        if (listener != null) {
                            listener.onChoice(args[0]);
                        }
                    }
                });
                linearContent.addView(viewTop);
            } else if (i == args.length - 1) {
                View viewBottom = LayoutInflater.from(context).inflate(R.layout.ios_dialog_bottom_item, null);
                TextView tvBottom = (TextView) viewBottom.findViewById(R.id.dialog_bottom);
                tvBottom.setText(args[args.length - 1]);
                tvBottom.setTextColor(color);
                tvBottom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        choiceDialog.dismiss();
                        if (listener != null) {
                            listener.onChoice(args[args.length - 1]);
                        }
                    }
                });
                linearContent.addView(viewBottom);
            } else {
                // Copied into a final local so each click listener reads its own row's index.
                final int index = i;
                View viewCenter = LayoutInflater.from(context).inflate(R.layout.ios_dialog_center_item, null);
                TextView tvCenter = (TextView) viewCenter.findViewById(R.id.dialog_center_item);
                tvCenter.setText(args[i]);
                tvCenter.setTextColor(color);
                tvCenter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        choiceDialog.dismiss();
                        if (listener != null) {
                            // The listener receives the text, not the index, so identical labels
                            // cannot be told apart.
                            listener.onChoice(args[index]);
                        }
                    }
                });
                linearContent.addView(viewCenter);
            }
        }

        Button cancelButton = (Button) viewcontent.findViewById(R.id.btn_cancel);
        cancelButton.setTextColor(color2);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choiceDialog.dismiss();
            }
        });
        choiceDialog.setContentView(viewcontent);
        choiceDialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = choiceDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM; //此处可以设置dialog显示的位置
        // Dialog width is 19/20 of the given width using integer division; for example, 1080 gives
        // 1026.
        lp.width = width * 19 / 20; //设置宽度
        dialogWindow.setWindowAnimations(R.style.popupAnimation);  //添加动画
        dialogWindow.setAttributes(lp);
        choiceDialog.show();
        return choiceDialog;
    }
}
