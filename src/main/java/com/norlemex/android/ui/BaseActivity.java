/*
 * Gives each UILayer operation several extra public names and adds a little state of its own.
 * Nearly every method forwards to one UILayer call, so aliases in a group behave the same; the
 * groups cover content views, title-bar widgets, toasts, signing off, starting screens, web pages,
 * bank choice and exit transitions. Its own state is the pending bank callback plus an input-lock
 * deadline and the last click time, both on the uptime clock. The setContentView family briefly
 * lets a UILayerHost host accept a content view and shuts that window again even when inflation
 * throws.
 */
package com.norlemex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.util.Session2;

import java.util.HashMap;

/**
 * The UI layer of a screen: UILayer under the names the screens call it by. Each host
 * (UIBaseActivity, UIBaseFragmentActivity) creates one; fragments reach it through their host.
 */
public class BaseActivity extends UILayer {

    /**
     * Same object as hostActivity; both come from the constructor argument.
     */
    public Context context;
    public Activity hostActivity;
    /**
     * Set by attachFragment; stays null for a layer used by an activity alone.
     */
    public Fragment hostFragment;
    public boolean showingDialog;
    public boolean updateDialogShown;

    /**
     * Uptime deadline written by lockInput and compared by isBusy; 0 at start, so input is
     * unlocked until the first lock.
     */
    private long lockedUntil;
    /**
     * Uptime of the previous isFastClick call, shared by every widget that asks; 0 at start, so
     * the first call counts as fast only within half a second of boot.
     */
    private long lastClickTime;
    /**
     * Only the most recent callback is kept; a result from an earlier picker still lands here
     * because the listener reads this field when the result arrives.
     */
    private BankSelectCallback bankSelectCallback;

    /**
     * Hands the activity to UILayer first, then records it under both public names.
     */
    public BaseActivity(Activity activity) {
        super(activity);
        this.context = activity;
        this.hostActivity = activity;
    }

    // ---------------------------------------------------------------- host lifecycle

    public void handleStart() {
        onStart();
    }

    public void handleStop() {
        onStop();
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return onActivityResult(requestCode, resultCode, data);
    }

    public void attachFragment(Fragment fragment) {
        // Binds UILayer to the fragment before recording it in hostFragment.
        chooseFragment(fragment);
        hostFragment = fragment;
    }

    public View createView(int resId, ViewGroup container, Bundle savedInstanceState) {
        return inflateFragmentView(resId, container, savedInstanceState);
    }

    /**
     * Only the exit transition: the activity is not finished here, unlike handleBack.
     */
    public void onBackPressed() {
        quitAnimation();
    }

    /** OK on the "log in again" dialog of HttpRequest. */
    public void onDialogConfirmed() {
        // Signs off exactly as logout and the other session exits do.
        signoff();
    }

    public Context asContext() {
        return activity;
    }

    public BaseActivity getUiLayer() {
        return this;
    }

    // ---------------------------------------------------------------- content

    private void allowContentView(boolean allowed) {
        // A no-op unless the host implements UILayerHost, in which case the host is told whether a
        // content view may be set now.
        if (activity instanceof UILayerHost) {
            ((UILayerHost) activity).setContentViewAllowed(allowed);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Opens the host's window for this one call and closes it in finally, so an inflation
        // error still leaves the host refusing content views; the four overrides below repeat this
        // around their own UILayer layouts.
        allowContentView(true);
        try {
            super.setContentView(layoutResID);
        } finally {
            allowContentView(false);
        }
    }

    @Override
    public void setContentViewFrameWithBottomButton(int layoutResID) {
        allowContentView(true);
        try {
            super.setContentViewFrameWithBottomButton(layoutResID);
        } finally {
            allowContentView(false);
        }
    }

    @Override
    public void setContentViewScrollWithBottomButton(int layoutResID) {
        allowContentView(true);
        try {
            super.setContentViewScrollWithBottomButton(layoutResID);
        } finally {
            allowContentView(false);
        }
    }

    @Override
    public void setContentViewScrollPullRefreshWithBottomButton(int layoutResID) {
        allowContentView(true);
        try {
            super.setContentViewScrollPullRefreshWithBottomButton(layoutResID);
        } finally {
            allowContentView(false);
        }
    }

    @Override
    public void setContentViewScrollPullRefresh(int layoutResID) {
        allowContentView(true);
        try {
            super.setContentViewScrollPullRefresh(layoutResID);
        } finally {
            allowContentView(false);
        }
    }

    /**
     * Each alias from here to inflateLayout is a plain setContentView, so it too runs inside the
     * host's window.
     */
    public void setContentLayout(int res) {
        setContentView(res);
    }

    public void setLayout(int res) {
        setContentView(res);
    }

    public void setLayoutRes(int res) {
        setContentView(res);
    }

    public void setLayoutResource(int res) {
        setContentView(res);
    }

    public void setSimpleLayout(int res) {
        setContentView(res);
    }

    public void setPlainContentLayout(int res) {
        setContentView(res);
    }

    public void setTitleBarContentLayout(int res) {
        setContentView(res);
    }

    public void setupView(int res) {
        setContentView(res);
    }

    public void inflateLayout(int res) {
        setContentView(res);
    }

    /**
     * WithSubmit, WithButton, WithButtons and setActionContentLayout use the frame layout with a
     * bottom button; WithButtonAndBack, WithSubmitButton and setFormLayout use the scrolling one
     * instead.
     */
    public void setContentLayoutWithSubmit(int res) {
        setContentViewFrameWithBottomButton(res);
    }

    public void setContentLayoutWithButton(int res) {
        setContentViewFrameWithBottomButton(res);
    }

    public void setContentLayoutWithButtons(int res) {
        setContentViewFrameWithBottomButton(res);
    }

    public void setContentLayoutWithButtonAndBack(int res) {
        setContentViewScrollWithBottomButton(res);
    }

    public void setContentWithSubmitButton(int res) {
        setContentViewScrollWithBottomButton(res);
    }

    public void setFormLayout(int res) {
        setContentViewScrollWithBottomButton(res);
    }

    public void setActionContentLayout(int res) {
        setContentViewFrameWithBottomButton(res);
    }

    /**
     * Both refresh aliases give the pull-to-refresh scroll layout without a bottom button.
     */
    public void setContentWithRefresh(int res) {
        setContentViewScrollPullRefresh(res);
    }

    public void setRefreshableLayout(int res) {
        setContentViewScrollPullRefresh(res);
    }

    // ---------------------------------------------------------------- title and bars

    public void setTitleText(CharSequence title) {
        setTitle(title);
    }

    public void setTitleText(int resId) {
        setTitle(resId);
    }

    public void setTitleRes(int resId) {
        setTitle(resId);
    }

    public void initTitleBar(String title) {
        setTitle(title);
    }

    public void initTitleBar() {
        // Only fetches the title view and drops it; no text is set, so callers follow with
        // setTitle.
        getTitle();
    }

    public TextView getTitleView() {
        return getTitle();
    }

    /**
     * These getters cast to whatever type the caller asks for without checking, so a wrong type
     * surfaces as ClassCastException where the result is assigned. Back, left and close all return
     * the same back button.
     */
    public <T extends View> T getBackButton() {
        return (T) getBackBtn();
    }

    public <T extends View> T getBackView() {
        return (T) getBackBtn();
    }

    public <T extends View> T getLeftButton() {
        return (T) getBackBtn();
    }

    public <T extends View> T getCloseButton() {
        return (T) getBackBtn();
    }

    /**
     * Right button and right text view are the tool text; the getters from getRightView to
     * getTitleActionImage return the tool icon instead.
     */
    public <T extends View> T getRightButton() {
        return (T) getToolTextView();
    }

    public <T extends View> T getRightTextView() {
        return (T) getToolTextView();
    }

    public <T extends View> T getRightView() {
        return (T) getToolView();
    }

    /** The title bar's tool icon (title_action_tool). */
    public <T extends View> T getActionTool() {
        return (T) getToolView();
    }

    public <T extends View> T getRightImageView() {
        return (T) getToolView();
    }

    public <T extends View> T getRightIcon() {
        return (T) getToolView();
    }

    public <T extends View> T getTitleRightImageView() {
        return (T) getToolView();
    }

    public <T extends View> T getTitleActionView() {
        return (T) getToolView();
    }

    public <T extends View> T getTitleActionImage() {
        return (T) getToolView();
    }

    /**
     * Five names for the primary bottom button; the secondary button has two below.
     */
    public <T extends View> T getActionButton() {
        return (T) getPrimaryBtn();
    }

    public <T extends View> T getPrimaryButton() {
        return (T) getPrimaryBtn();
    }

    public <T extends View> T getSubmitButton() {
        return (T) getPrimaryBtn();
    }

    public <T extends View> T getBottomButton() {
        return (T) getPrimaryBtn();
    }

    public <T extends View> T getBuyButton() {
        return (T) getPrimaryBtn();
    }

    public <T extends View> T getSecondaryButton() {
        return (T) getSecondaryBtn();
    }

    public <T extends View> T getRedeemButton() {
        return (T) getSecondaryBtn();
    }

    /**
     * All four return the swipe-refresh layout itself, getListView and getContentView included,
     * never a view inside it.
     */
    public <T extends View> T getRefreshLayout() {
        return (T) getSwipeRefreshLayout();
    }

    public <T extends View> T getListView() {
        return (T) getSwipeRefreshLayout();
    }

    public <T extends View> T getContentView() {
        return (T) getSwipeRefreshLayout();
    }

    public <T extends View> T getBodyView() {
        return (T) getSwipeRefreshLayout();
    }

    public View getPopupAnchor() {
        return getBaseTitle();
    }

    // ---------------------------------------------------------------- messages

    public void showToast(String content) {
        // Every show method here is a toast except the two-argument showAlert, showError and the
        // one-argument showAlert included.
        toast(content);
    }

    public void showToast(int resId) {
        toast(resId);
    }

    public void showToastRes(int resId) {
        toast(resId);
    }

    public void showMessage(String content) {
        toast(content);
    }

    public void showMessage(int resId) {
        toast(resId);
    }

    public void showError(String content) {
        toast(content);
    }

    public void showAlert(String content) {
        toast(content);
    }

    public void showAlert(String title, String content) {
        // A real dialog; OK has no listener, so it only dismisses.
        new android.app.AlertDialog.Builder(activity).setTitle(title).setMessage(content)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showStatus(String content) {
        toast(content);
    }

    // ---------------------------------------------------------------- session

    public Session2 getSession() {
        return getLoginSession();
    }

    public Session2 getUserSession() {
        return getLoginSession();
    }

    public boolean isSessionExpired() {
        // True only when UILayer has no login session, asked afresh on each call.
        return getLoginSession() == null;
    }

    public void logout() {
        // Each method from here to handleSessionLost calls signoff and nothing else.
        signoff();
    }

    public void redirectToLogin() {
        signoff();
    }

    public void handleNoSession() {
        signoff();
    }

    public void backToLogin() {
        signoff();
    }

    public void toLogin() {
        signoff();
    }

    public void returnToLogin() {
        signoff();
    }

    public void gotoLogin() {
        signoff();
    }

    public void goToLogin() {
        signoff();
    }

    public void relogin() {
        signoff();
    }

    public void clearLoginState() {
        signoff();
    }

    public void onSessionInvalid() {
        signoff();
    }

    public void onSessionLost() {
        signoff();
    }

    public void handleSessionTimeout() {
        signoff();
    }

    public void handleSessionExpired() {
        signoff();
    }

    public void handleSessionLost() {
        signoff();
    }

    // ---------------------------------------------------------------- starting screens

    public void openActivity(Intent intent) {
        // Screen starts split two ways: names forwarding to startCallbackActivity hand a result
        // back through the callback chain, while navigateTo(Intent), startIntent, switchPage,
        // startActivityPage, startNewActivity, startWithAnimation and switchToActivity use plain
        // startActivity.
        startCallbackActivity(intent);
    }

    /** Started for a result: the pages it opens hand their outcome back through the callback chain. */
    public void startPage(Intent intent) {
        startCallbackActivity(intent);
    }

    public void launchActivity(Intent intent) {
        startCallbackActivity(intent);
    }

    public void navigateTo(Intent intent) {
        startActivity(intent);
    }

    public void launch(Intent intent) {
        startCallbackActivity(intent);
    }

    public void openPage(Intent intent) {
        startCallbackActivity(intent);
    }

    public void startIntent(Intent intent) {
        startActivity(intent);
    }

    public void switchPage(Intent intent) {
        startActivity(intent);
    }

    public void startActivityPage(Intent intent) {
        startActivity(intent);
    }

    public void startNextActivity(Intent intent) {
        startCallbackActivity(intent);
    }

    public void startNewActivity(Intent intent) {
        startActivity(intent);
    }

    public void startWithAnimation(Intent intent) {
        startActivity(intent);
    }

    public void switchToActivity(Intent intent) {
        startActivity(intent);
    }

    public void startActivityForResult(Intent intent) {
        // The one-argument form uses the callback chain; the request-code forms below call the
        // inherited two-argument startActivityForResult instead.
        startCallbackActivity(intent);
    }

    public void startForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public void startPageForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public void launchForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /** Without a request code: started so that its result comes back through the callback chain. */
    public void startForResult(Intent intent) {
        startCallbackActivity(intent);
    }

    public void startPageForResult(Intent intent) {
        startCallbackActivity(intent);
    }

    public void navigateTo(Intent intent, Class<? extends Activity> clazz) {
        // Unlike the one-argument navigateTo, this goes to
        // startResponseActivityFromAssignedActivity with the target class; the five names below do
        // the same.
        startResponseActivityFromAssignedActivity(intent, clazz);
    }

    public void startWithCallback(Intent intent, Class<? extends Activity> clazz) {
        startResponseActivityFromAssignedActivity(intent, clazz);
    }

    public void startActivityWithCallback(Intent intent, Class<? extends Activity> clazz) {
        startResponseActivityFromAssignedActivity(intent, clazz);
    }

    public void returnTo(Intent intent, Class<? extends Activity> clazz) {
        startResponseActivityFromAssignedActivity(intent, clazz);
    }

    public void startPageTo(Intent intent, Class<? extends Activity> clazz) {
        startResponseActivityFromAssignedActivity(intent, clazz);
    }

    public void startAndFinishUntil(Intent intent, Class<? extends Activity> clazz) {
        startResponseActivityFromAssignedActivity(intent, clazz);
    }

    public void navigateClearTo(Intent intent, Class<? extends Activity> clazz, boolean isFromAssigned) {
        // The only alias that passes isFromAssigned through to the three-argument form.
        startResponseActivityFromAssignedActivity(intent, clazz, isFromAssigned);
    }

    public void finishWithResult(Intent intent) {
        // Forwards to startResponseActivity; this class finishes nothing here itself.
        startResponseActivity(intent);
    }

    public void startAndFinish(Intent intent) {
        // Starts first, then finishes; the finish plays no quitAnimation, unlike exit.
        startActivity(intent);
        activity.finish();
    }

    public void startActivityAndFinish(Intent intent) {
        startAndFinish(intent);
    }

    public void startPageAndFinish(Intent intent) {
        startAndFinish(intent);
    }

    public void startPageReplace(Intent intent) {
        startAndFinish(intent);
    }

    // ---------------------------------------------------------------- web pages

    /** A page of the server's HTML (showHtml.action?html=page) in the web screen. */
    public void openWebPage(String title, String page) {
        // page goes to UILayer's two-argument startWebviewActivity as given.
        startWebviewActivity(title, page);
    }

    public void openWebPage(String title, String page, String javascript) {
        // Builds the URL here: page help gives baseUrl + "/showHtml.action?html=help". page is
        // appended as is, so it must already be a valid query value.
        startWebviewActivity(title, HttpRequest.baseUrl + "/showHtml.action?html=" + page, javascript);
    }

    /**
     * url in the screen cls; keyValues are request parameters given as key, value, key, value...
     */
    public void openWebPage(String url, String title, boolean needSession, boolean post, Class<? extends Activity> cls,
                            String... keyValues) {
        // The screen cls receives the extras title, url, isNeedSession, method (POST or GET) and
        // params.
        Intent intent = new Intent(activity, cls);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("isNeedSession", needSession);
        intent.putExtra("method", post ? "POST" : "GET");
        HashMap<String, String> params = new HashMap<>();
        // Pairs are taken two at a time while both exist: ("a", "1", "b") gives {a=1}, dropping
        // the lone key, and a repeated key keeps its last value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // HashMap is Serializable, so the whole map travels as one extra.
        intent.putExtra("params", params);
        startCallbackActivity(intent);
    }

    public void openWebView(String url, String title, boolean needSession, boolean post, Class<? extends Activity> cls,
                            String... keyValues) {
        openWebPage(url, title, needSession, post, cls, keyValues);
    }

    public void showWebPage(String title, String page) {
        // The prefix check is case-sensitive: a page starting with https: opens directly with no
        // javascript, while HTTPS: or a bare name such as help goes through openWebPage(title,
        // page). A null page throws NullPointerException.
        if (page.startsWith("http:") || page.startsWith("https:")) {
            startWebviewActivity(title, page, null);
        } else {
            openWebPage(title, page);
        }
    }

    public void showHtmlPage(String title, String page) {
        openWebPage(title, page);
    }

    public void openHelpPage(String title, String page) {
        openWebPage(title, page);
    }

    public void openHtml(String title, String page) {
        openWebPage(title, page);
    }

    // ---------------------------------------------------------------- bank choice

    private void chooseBankFor(BankSelectCallback callback, String key) {
        // Stored before the picker opens so the listener finds it when the result returns.
        bankSelectCallback = callback;
        OnCNAPSResultListener listener = new OnCNAPSResultListener() {
            @Override
            public void onCNAPSResult(String name, String code) {
                // UILayer passes the picker's extra as given: name first, then the branch code.
                if (bankSelectCallback != null) {
                    bankSelectCallback.onBankSelected(name, code);
                }
            }
        };
        // A null key uses chooseBank; any other key, the empty string included, goes to
        // chooseBank_jsf.
        if (key == null) {
            chooseBank(listener);
        } else {
            chooseBank_jsf(listener, key);
        }
    }

    public void selectBank(BankSelectCallback callback, String key) {
        // key may be null, which makes this the same as showBankSelect.
        chooseBankFor(callback, key);
    }

    public void showBankSelect(BankSelectCallback callback) {
        chooseBankFor(callback, null);
    }

    public void openBankSelect(BankSelectCallback callback) {
        chooseBankFor(callback, null);
    }

    // ---------------------------------------------------------------- leaving

    private void finishWithAnimation() {
        // Finishes first, then plays the exit transition; every name from exit to dismissLayer,
        // and handleBack, comes here.
        activity.finish();
        quitAnimation();
    }

    public void applyBackTransition() {
        // These names, down to resetState, only play the exit transition and leave the activity
        // running.
        quitAnimation();
    }

    public void playBackTransition() {
        quitAnimation();
    }

    public void playExitTransition() {
        quitAnimation();
    }

    public void playExitAnimation() {
        quitAnimation();
    }

    public void applyExitAnimation() {
        quitAnimation();
    }

    public void afterFinish() {
        quitAnimation();
    }

    public void afterBackPressed() {
        quitAnimation();
    }

    public void onPageLeave() {
        quitAnimation();
    }

    public void resetState() {
        quitAnimation();
    }

    public void exit() {
        finishWithAnimation();
    }

    public void finishWithTransition() {
        finishWithAnimation();
    }

    public void finishPage() {
        finishWithAnimation();
    }

    public void finishLayer() {
        finishWithAnimation();
    }

    public void finishCurrent() {
        finishWithAnimation();
    }

    public void finishFlow() {
        finishWithAnimation();
    }

    public void closeLayer() {
        finishWithAnimation();
    }

    public void closePage() {
        finishWithAnimation();
    }

    public void dismissLayer() {
        finishWithAnimation();
    }

    /** Screens call this once they have finished (from finish/onBackPressed): the exit transition only. */
    public void release() {
        quitAnimation();
    }

    public void onPageFinish() {
        quitAnimation();
    }

    public void handleBack() {
        finishWithAnimation();
    }

    // ---------------------------------------------------------------- keyboard, storage, state

    public void hideKeyboard() {
        hideInputMethod();
    }

    public void hideSoftInput() {
        hideInputMethod();
    }

    public void showSoftKeyboard() {
        showInputMethod();
    }

    public String getStoragePath() {
        return getSDPath();
    }

    public String getSdcardPath() {
        return getSDPath();
    }

    public String getSdCardPath() {
        return getSDPath();
    }

    public void setOnResume(Runnable runnable) {
        // Both aliases only hand the runnable to requireRunWhenComeBack.
        requireRunWhenComeBack(runnable);
    }

    public void setReturnCallback(Runnable runnable) {
        requireRunWhenComeBack(runnable);
    }

    /** Ignore input for the given time. */
    public void lockInput(long millis) {
        // A later call replaces the deadline, so it can shorten a lock; 0 or a negative millis
        // leaves input unlocked. Example: at uptime 10000, lockInput(300) keeps isBusy true until
        // 10300.
        lockedUntil = SystemClock.uptimeMillis() + millis;
    }

    public boolean isBusy() {
        // Uptime stops during deep sleep, so a lock counts only awake time.
        return SystemClock.uptimeMillis() < lockedUntil;
    }

    public boolean isClosed() {
        // True as soon as finishing starts, before destruction.
        return activity.isFinishing() || activity.isDestroyed();
    }

    /** True for a second click within half a second. */
    public boolean isFastClick() {
        // Updated on every call, fast or not: calls at 1000, 1400 and 1800 ms give false, true,
        // true, so a steady run of clicks under 500 ms apart stays fast.
        long now = SystemClock.uptimeMillis();
        boolean fast = now - lastClickTime < 500;
        lastClickTime = now;
        return fast;
    }

    public boolean isNetworkUnavailable() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as unavailable.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }

    public MainApp getApp() {
        // The application object must be a MainApp, or the cast throws ClassCastException.
        return (MainApp) activity.getApplication();
    }
}
