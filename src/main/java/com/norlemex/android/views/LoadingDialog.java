/*
 * A progress dialog with the many method names its callers use. Each method forwards to one
 * inherited method: show, dismiss, isShowing, setMessage, setTitle, setCancelable or
 * setOnCancelListener. Message and title setters return this, so calls chain as new
 * LoadingDialog(ctx).setLoadingText(text).showLoading().
 */
package com.norlemex.android.views;

import android.content.Context;
import android.content.DialogInterface;

/**
 * 加载对话框: the progress dialog the screens show around requests, with the names its callers use.
 */
public class LoadingDialog extends ProgressDialogBuilder {

    public LoadingDialog(Context context) {
        super(context);
    }

    public LoadingDialog showLoading() {
        show();
        return this;
    }

    /**
     * hideLoading, dismissLoading and hide all call dismiss, so the dialog is closed rather than
     * only hidden.
     */
    public void hideLoading() {
        dismiss();
    }

    public void dismissLoading() {
        dismiss();
    }

    public boolean isLoading() {
        return isShowing();
    }

    public void hide() {
        dismiss();
    }

    public LoadingDialog setLoadingText(String msg) {
        setMessage(msg);
        return this;
    }

    public LoadingDialog setLoadingMessage(String msg) {
        setMessage(msg);
        return this;
    }

    public LoadingDialog setMessageText(String msg) {
        setMessage(msg);
        return this;
    }

    public LoadingDialog updateMessage(String msg) {
        setMessage(msg);
        return this;
    }

    public LoadingDialog setNoticeText(String msg) {
        setMessage(msg);
        return this;
    }

    /**
     * Takes a string resource id rather than text.
     */
    public LoadingDialog setMessageRes(int resId) {
        setMessage(resId);
        return this;
    }

    public LoadingDialog setTitleText(String title) {
        setTitle(title);
        return this;
    }

    public LoadingDialog setDialogTitle(String title) {
        setTitle(title);
        return this;
    }

    /**
     * The three cancelable setters are the same call under different names.
     */
    public void setLoadingCancelable(boolean flag) {
        setCancelable(flag);
    }

    public void setDialogCancelable(boolean flag) {
        setCancelable(flag);
    }

    public void setCancelableByUser(boolean flag) {
        setCancelable(flag);
    }

    public void setLoadingCancelListener(DialogInterface.OnCancelListener l) {
        setOnCancelListener(l);
    }

    public void setCancelListener(DialogInterface.OnCancelListener l) {
        setOnCancelListener(l);
    }
}
