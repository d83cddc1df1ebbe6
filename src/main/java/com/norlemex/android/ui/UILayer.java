/*
 * Wraps one Activity, and optionally one Fragment, to give it a shared screen frame and navigation
 * helpers. The setContentView variants set a chosen wrapper layout and insert the caller's layout
 * into its container. They then look up the title bar, bottom buttons and pull-to-refresh view,
 * and notify the host once after the first layout pass. Screens are started for result with
 * request code 4096 and finished with result code 1; onActivityResult reads the target class name
 * carried in the intent and either acts on it or finishes to pass it to its parent, so one result
 * can unwind several screens. The host must forward onStart and onStop: onStart runs queued tasks
 * and hooks the device indicator, and onStop unhooks it.
 */
package com.norlemex.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlemex.android.config.WebConstants;
import com.norlemex.android.connection.ConnectHandlerFactory;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.CNAPSActivity;
import com.norlemex.android.swiper.login.LoginActivity;
import com.norlemex.android.swiper.MainActivity;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.WebCreditCardActivity;
import com.norlemex.android.swiper.WebViewActivity;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionHelper;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.views.ToastDevConn;
import com.norlemex.device2.DeviceStateListener;
import com.norlemex.device2.DeviceStateListenerAdapter;
import com.galterix.android.http.Options;

import java.util.ArrayList;
import java.util.Map;

/**
 * 本类控制视图组件的创建、显示、管理等任务。
 */
public class UILayer {
    /**
     * Extra holding the canonical class name of the activity a result should unwind to; each
     * activity on the way back compares it with its own class name in onActivityResult.
     */
    public static final String EXTRA_ACTIVITY_NAME = "_extra_activity_name";
    /**
     * Extra that, when true on a result reaching its target, makes the target strip the name and
     * finish with the same intent instead of starting it.
     */
    public static final String EXTRA_START_CALLBACK = "_extra_start_callback";
    public static final String TAG = "UILayer";
    /**
     * Extra flag telling the target activity to start the intent for result and stay (true), or to
     * finish itself and start the intent plainly (false).
     */
    public static final String IS_FROM_ASSIGNED = "isFromAssigned";
    /**
     * Default vibration length in milliseconds; vibrate(0) uses it.
     */
    public static final long VIBRATOR_SHORT = 30;
    public static final long VIBRATOR_MIDDLE = 100;
    public static final long VIBRATOR_LONG = 1000;
    public static final int REQUEST_CODE_USER_BASE = 8192;
    /**
     * Request code used by startCallbackActivity; onActivityResult routes unwinding results only
     * when they arrive with this code.
     */
    public static final int REQUEST_CODE_CALLBACK = 4096;
    /**
     * Request code for the bank chooser; a result with this code and RESULT_OK is handed to
     * cnapsListener.
     */
    public static final int REQUEST_CODE_CNAPS = 16384;
    private View backButton;
    private TextView titleText;
    public TextView titleTextBack;
    private ImageView titleIndicator, titleTool;
    private TextView titleTool_tv;
    private TextView titlt_tv_finish;
    private Button primaryButton, secondaryButton;
    /**
     * Tasks queued by requireRunWhenComeBack; onStart runs them in insertion order and then clears
     * the list, so each runs once.
     */
    private ArrayList<Runnable> runnables = new ArrayList<Runnable>();
    private Handler handler;
    /**
     * Index into loadingRes for the next animation frame; it is wrapped modulo the array length
     * before use.
     */
    private int loadingResLevel;
    /**
     * Frames of the waiting animation, shown in this order; device_ind_3 appears every other
     * frame.
     */
    private int[] loadingRes;
    /**
     * Set only by enableDeviceIndicator; onStart and onStop register and unregister it with the
     * device manager when it is non-null.
     */
    private DeviceStateListener listener;
    private Object pim;

    /**
     * Set through chooseFragment; when non-null, launches go through the fragment so that the
     * fragment receives results.
     */
    public Fragment fragment;
    /**
     * Found by initSwipRefreshView; null when the current layout has no pull_refresh_view.
     */
    private SwipeRefreshLayout swipe;
    private ViewGroup passwordView, nonPasswordView;

    private View base_title;

    /**
     * Keeps the host activity and builds the Handler that animates the title indicator; a
     * no-argument Handler binds to the creating thread's Looper, normally the main thread.
     */
    @SuppressLint("HandlerLeak")
    UILayer(Activity act) {
        activity = act;
        loadingRes = new int[]{
                R.drawable.device_ind_1, R.drawable.device_ind_3,
                R.drawable.device_ind_2, R.drawable.device_ind_3,
        };
        handler = new Handler() {
            public void handleMessage(Message msg) {
                // Message 1 starts the animation, and 4 shows one frame and reschedules itself 200
                // ms later. Messages 0 and 2 stop the animation and show a fixed icon.
                switch (msg.what) {
                    case 1:
                        // 仅在动画尚未运行时启动
                        if (hasMessages(4)) break;
                    case 4:
                        sendEmptyMessageDelayed(4, 200);
                        // Wraps the index before reading it: after four frames the level is 4, 4 %
                        // 4 = 0, so the cycle restarts at device_ind_1.
                        loadingResLevel %= loadingRes.length;
                        titleIndicator.setImageResource(loadingRes[loadingResLevel]);
                        loadingResLevel++;
                        break;
                    case 0:
                        // Removing pending frame messages ends the loop; otherwise the next frame
                        // would overwrite the static icon.
                        removeMessages(4);
                        titleIndicator.setImageResource(R.drawable.device_ind_0);
                        break;
                    case 2:
                        removeMessages(4);
                        titleIndicator.setImageResource(R.drawable.device_ind_4);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Must be called before inflateFragmentView, which throws when no fragment is set.
     */
    void chooseFragment(android.support.v4.app.Fragment frag) {
        fragment = frag;
    }

    /**
     * Host activity; every lookup, launch and system-service call here goes through it.
     */
    public Activity activity;

    /**
     * Sets the base frame, inflates layoutResID into its container and then wires the frame's
     * views; the view getters below are usable only after this or one of its sibling variants.
     */
    public void setContentView(int layoutResID) {
        // Tells an IActivity host that its layout is supplied through this layer.
        if (activity instanceof IActivity) {
            ((IActivity) activity).setCustomedLayout(true);
        }

        activity.setContentView(R.layout.activity_uibase);
        ViewGroup vg = (ViewGroup) activity.findViewById(R.id.container);

        // 将当前layoutResID作为子布局，添加到Activity的container中
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a non-null parent attaches the child directly to the container.
        inflater.inflate(layoutResID, vg);

        initAllViewForActivity(vg);
    }

    /**
     * Same steps as setContentView, with a frame wrapper that holds bottom buttons.
     */
    public void setContentViewFrameWithBottomButton(int layoutResID) {
        if (activity instanceof IActivity) {
            ((IActivity) activity).setCustomedLayout(true);
        }

        activity.setContentView(R.layout.activity_uibase_frame_with_bottombtn);
        ViewGroup vg = (ViewGroup) activity.findViewById(R.id.container);

        // 将当前layoutResID作为子布局，添加到Activity的container中
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResID, vg);

        initAllViewForActivity(vg);
    }

    /**
     * Same steps with a scrolling wrapper and bottom buttons.
     */
    public void setContentViewScrollWithBottomButton(int layoutResID) {
        if (activity instanceof IActivity) {
            ((IActivity) activity).setCustomedLayout(true);
        }

        activity.setContentView(R.layout.activity_uibase_scroll_with_bottombtn);
        ViewGroup vg = (ViewGroup) activity.findViewById(R.id.container);

        // 将当前layoutResID作为子布局，添加到Activity的container中
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResID, vg);

        initAllViewForActivity(vg);
    }

    /**
     * Same steps with a scrolling pull-to-refresh wrapper and bottom buttons; initSwipRefreshView
     * then finds the refresh view in it.
     */
    public void setContentViewScrollPullRefreshWithBottomButton(int layoutResID) {
        if (activity instanceof IActivity) {
            ((IActivity) activity).setCustomedLayout(true);
        }

        activity.setContentView(R.layout.activity_uibase_scroll_pull_refresh_with_bottombtn);
        ViewGroup vg = (ViewGroup) activity.findViewById(R.id.container);

        // 将当前layoutResID作为子布局，添加到Activity的container中
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResID, vg);

        initAllViewForActivity(vg);
    }

    /**
     * Same steps with a scrolling pull-to-refresh wrapper and no bottom buttons.
     */
    public void setContentViewScrollPullRefresh(int layoutResID) {
        if (activity instanceof IActivity) {
            ((IActivity) activity).setCustomedLayout(true);
        }

        activity.setContentView(R.layout.activity_uibase_scroll_pull_refresh);
        ViewGroup vg = (ViewGroup) activity.findViewById(R.id.container);

        // 将当前layoutResID作为子布局，添加到Activity的container中
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResID, vg);

        initAllViewForActivity(vg);
    }

    /**
     * Inflates a fragment layout without attaching it, because the fragment's container attaches
     * the returned view. It looks up the refresh view inside that view and tells a UIBaseFragment
     * once, after its first layout.
     */
    View inflateFragmentView(int resId, ViewGroup container, Bundle savedInstanceState) {
        if (fragment == null) {
            throw new IllegalStateException("当前layout并没有关联fragment");
        }
        View view = fragment.getLayoutInflater(savedInstanceState).inflate(resId, container, false);
        initSwipRefreshView(view);
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the callback one-shot; otherwise later layout
                // passes would call onFragmentFirstLayout again.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (fragment != null && fragment instanceof UIBaseFragment) {
                    ((UIBaseFragment) fragment).onFragmentFirstLayout();
                }
            }
        });
        return view;
    }

    /**
     * 请求Activity在回到前台时执行相对应的任务
     *
     * @param runnable
     */
    public void requireRunWhenComeBack(Runnable runnable) {
        // The task is not run now; it waits for the next onStart.
        runnables.add(runnable);
    }

    /**
     * These getters make their view visible before returning it, so one call is enough to show
     * that part of the frame; they use the views found when the content was set.
     */
    public Button getPrimaryBtn() {
        primaryButton.setVisibility(View.VISIBLE);
        return primaryButton;
    }

    public Button getSecondaryBtn() {
        secondaryButton.setVisibility(View.VISIBLE);
        return secondaryButton;
    }

    public View getBackBtn() {
        backButton.setVisibility(View.VISIBLE);
        return backButton;
    }

    public TextView getTitle() {
        titleText.setVisibility(View.VISIBLE);
        return titleText;
    }

    /**
     * Read from the application object, cast to MainApp.
     */
    public String getSessionId() {
        return ((MainApp) activity.getApplication()).getSessionId();
    }

    public TextView getBackBtnTextView() {
        return titleTextBack;
    }

    public TextView getTitleFinishtextview() {
        titlt_tv_finish.setVisibility(View.VISIBLE);
        return titlt_tv_finish;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipe;

    }

    /**
     * Returns true when no login session exists, after showing the timeout message and signing
     * off; callers should stop their work on true.
     */
    public boolean isSessionEmpty() {
        Session2 session = getLoginSession();
        if (session == null) {
            this.toast(R.string.login_timeout);
            this.signoff();
        }
        return session == null;
    }

    /**
     * Picks the handler message from the device manager's state: 22 starts the animation, 40 shows
     * device_ind_4, and any other state shows device_ind_0.
     */
    private void updateIndicatorUI() {
        if (MainApp.getDeviceManager().isCurrentStateOf(22)) {
            handler.sendEmptyMessage(1);
        } else if (MainApp.getDeviceManager().isCurrentStateOf(40)) {
            handler.sendEmptyMessage(2);
        } else {
            handler.sendEmptyMessage(0);
        }
    }

    /***
     * 类似付款main页面，展示底部没有返回按钮
     */
    public void enableDeviceIndicator() {
        // getBackBtn makes the back view visible and it is then hidden again, so the device icon
        // takes its place.
        getBackBtn().setVisibility(View.GONE);
        View device = activity.findViewById(R.id.title_action_device);
        device.setVisibility(View.VISIBLE);
        device.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The connection screen opens only when a login session exists; otherwise a
                // message is shown.
                if (getLoginSession() != null) {
                    ConnectHandlerFactory.startWithActivity(activity);
                } else {
                    toast("您已经掉线，请重新登录");
                }
            }
        });

        // Only onWaitingCardSuccess is overridden, so the icon refreshes on that event and on each
        // onStart.
        listener = new DeviceStateListenerAdapter() {

            @Override
            public void onWaitingCardSuccess(int newState) {
                NorlemexLog.info(TAG, "onChangeState");
                updateIndicatorUI();
            }
        };
    }

    /**
     * Hides the device icon only; the back button stays as it is.
     */
    public void hideDeviceIndicator() {
        activity.findViewById(R.id.title_action_device).setVisibility(
                View.GONE);
    }

    private OnCNAPSResultListener cnapsListener;

    /**
     * Keeps a single listener, so a later call replaces the earlier one before any result arrives.
     */
    public void chooseBank(OnCNAPSResultListener cnapsResultListener) {
        this.cnapsListener = cnapsResultListener;
        Intent intent = new Intent(activity, CNAPSActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CNAPS);
    }

    /**
     * Same as chooseBank, but passes key to the chooser as the "key" extra.
     */
    public void chooseBank_jsf(OnCNAPSResultListener cnapsResultListener, String key) {
        this.cnapsListener = cnapsResultListener;
        Intent intent = new Intent(activity, CNAPSActivity.class);
        intent.putExtra("key", key);
        startActivityForResult(intent, REQUEST_CODE_CNAPS);
    }

    public void startWebviewActivity(String title, String prameter) {
        // Opens the fixed showHtml.action path under HttpRequest.baseUrl with prameter passed
        // through and no session required.
        startWebviewActivity(title, HttpRequest.baseUrl + "/showHtml.action", "html", prameter, false);
    }

    public void startWebviewActivity(String title, String url, String name,
                                     String prameter, boolean isNeedSession) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("name", name);
        intent.putExtra("prameter", prameter);
        intent.putExtra("isNeedSession", isNeedSession);
        // Starting through startCallbackActivity lets a result that unwinds from the web screen
        // pass through this host.
        startCallbackActivity(intent);
    }

    public void startWebviewActivityForAd(String title, String url) {
        startWebviewActivity(title, url, "", "", false);
    }

    /**
     * Hands title, URL, params, options and title type to WebCreditCardActivity through a
     * SessionManager session rather than through intent extras.
     */
    public void startCreditCardWebViewActivity(String title, String url, Map<String, Object> params,
                                               Options options, int webViewTitleType, @Nullable final Class cls) {
        Intent intent = new Intent(activity, WebCreditCardActivity.class);
        Session2 session = SessionManager.newSession(
                "WebCreditCardActivity", 3000);
        session.put(WebConstants.titleKey, title);
        session.put(WebConstants.urlKey, url);
        session.put(WebConstants.paramsKey, params);
        session.put(WebConstants.optionsKey, options);
        session.put(WebConstants.titleTypeKey, webViewTitleType);
        // With cls set, this activity finishes and the intent travels back to cls, which then acts
        // on it; without cls the web screen starts from here.
        if (cls != null) {
            startResponseActivityFromAssignedActivity(intent, cls);
        } else {
            startCallbackActivity(intent);
        }
    }

    /**
     * Passes title, URL and the optional script through a session named "WebViewActivity" instead
     * of intent extras.
     */
    @Deprecated
    public void startWebviewActivity(String title, String url, String javascript) {
        Session2 session = SessionManager.newSession("WebViewActivity", 3000);
        session.put("title", title);
        session.put("url", url);
        if (javascript != null) {
            session.put("js", javascript);
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        startCallbackActivity(intent);
    }

    /**
     * Like the other getters, makes the tool view visible before returning it.
     */
    public ImageView getToolView() {
        titleTool.setVisibility(View.VISIBLE);
        return titleTool;
    }

    public TextView getToolTextView() {
        titleTool_tv.setVisibility(View.VISIBLE);
        return titleTool_tv;
    }

    // 隐藏键盘
    public void hideInputMethod() {
        // Nothing happens when no view has focus, because the window token comes from the focused
        // view.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 2);
        }
    }

    // 立即显示键盘
    public void showInputMethod() {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(focus, 0);
        }
    }

    /**
     * Does nothing while the activity is already finishing, so a second call during teardown
     * neither logs out nor navigates twice.
     */
    public void signoff() {
        if (!activity.isFinishing()) {
            SessionHelper.logout((MainApp) activity.getApplicationContext());

            Intent intent = new Intent(activity, LoginActivity.class);
            // On MainActivity itself, the login screen starts directly. Elsewhere the login intent
            // is sent back through the result chain, addressed to MainActivity.
            if (activity.getClass() == MainActivity.class) {
                activity.finish();
                startActivity(intent);
            } else {
                startResponseActivityFromAssignedActivity(intent, MainActivity.class);
            }
        }
    }

    /**
     * Returns null when external storage is not mounted.
     */
    public String getSDPath() {
        String sdcard_path = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdcard_path = Environment.getExternalStorageDirectory().toString();
        }
        return sdcard_path;
    }

    public Session2 getLoginSession() {
        return ((MainApp) activity.getApplicationContext()).getLoginSession();
    }

    public void setTitle(CharSequence title) {
        titleText.setText(title);
        if (fragment != null) {
        }
    }

    /**
     * Variant that takes a string resource.
     */
    public void setTitle(int resid) {
        titleText.setText(resid);
    }

    /**
     * Slide pair for going back; overridePendingTransition applies to the start or finish call
     * just before it.
     */
    public void quitAnimation() {
        activity.overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_right);
    }

    /**
     * Forward slide pair, applied by each start method here.
     */
    public void enterAnimation() {
        activity.overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);
    }

    public void quitReverseAnimation() {
        activity.overridePendingTransition(R.anim.slide_in_right_reverse,
                R.anim.slide_out_left_reverse);
    }

    /**
     * When a fragment is chosen, the host starts through it so the fragment owns the launch;
     * enterAnimation follows either way.
     */
    public void startActivity(Intent intent) {
        if ((activity instanceof FragmentActivity) && fragment != null) {
            fragment.startActivity(intent);
        } else {
            activity.startActivity(intent);
        }
        enterAnimation();
    }

    /**
     * Always launches from the activity, so the result reaches the activity and not the fragment.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
        enterAnimation();
    }

    /**
     * Launches with request code 4096 so onActivityResult can route an unwinding result, and
     * passes the current title as "backBtnText". The intent needs an explicit component for the
     * log line.
     */
    public void startCallbackActivity(Intent intent) {
        NorlemexLog.info(TAG, activity.getClass().getSimpleName() + " => "
                + intent.getComponent().getClassName());
        if ((activity instanceof FragmentActivity) && fragment != null) {
            // getTitle also makes the title visible.
            intent.putExtra("backBtnText", getTitle().getText()
                    .toString());
            NorlemexLog.info("xsw", "TITLE：  " + getTitle().getText().toString());
            fragment.startActivityForResult(intent, REQUEST_CODE_CALLBACK);
        } else {
            intent.putExtra("backBtnText", getTitle().getText()
                    .toString());
            NorlemexLog.info("xsw", "TITLE：  " + getTitle().getText().toString());
            activity.startActivityForResult(intent, REQUEST_CODE_CALLBACK);
        }
        enterAnimation();
    }

    /**
     * Result code 1 equals Activity.RESULT_FIRST_USER; onActivityResult treats it, not RESULT_OK
     * (-1), as an unwinding result.
     */
    public void startResponseActivity(Intent intent) {
        NorlemexLog.info(TAG, "startResponseActivity：   intent is null： " + (intent == null));
        activity.setResult(1, intent);
        activity.finish();
    }

    /**
     * Defaults isFromAssigned to false, so the target finishes itself and starts the intent.
     */
    public void startResponseActivityFromAssignedActivity(Intent intent, Class<? extends Activity> clazz) {
        startResponseActivityFromAssignedActivity(intent, clazz, false);
    }

    /**
     * Finishes this activity with result 1 and addresses the intent to clazz; each parent started
     * through startCallbackActivity checks the address. Example: A starts B and B starts C, then C
     * calls this with A.class. B sees a different name and forwards with this same call, and A
     * matches and acts on the intent.
     */
    public void startResponseActivityFromAssignedActivity(Intent intent, Class<? extends Activity> clazz,
                                                          boolean isFromAssigned) {
        activity.setResult(1, intent);

        intent.putExtra(EXTRA_ACTIVITY_NAME, clazz.getCanonicalName());
        intent.putExtra(IS_FROM_ASSIGNED, isFromAssigned);
        activity.finish();
    }

    /**
     * One Toast is reused, so a new message replaces the text of the last one instead of creating
     * another.
     */
    private Toast lastToast;

    public void toast(String content) {
        if (lastToast == null) {
            lastToast = Toast.makeText(activity.getApplicationContext(), content,
                    Toast.LENGTH_SHORT);
        } else {
            lastToast.setText(content);
        }
        lastToast.show();
    }

    public void toast(int resId) {
        if (lastToast == null) {
            lastToast = Toast.makeText(activity.getApplicationContext(), resId,
                    Toast.LENGTH_SHORT);
        } else {
            lastToast.setText(resId);
        }
        lastToast.show();
    }

    /**
     * Installs R.layout.title as the window's custom title and looks up the title-bar views;
     * titleText starts with the activity's own title.
     */
    private void initCustomTitle() {
        activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title);

        base_title = activity.findViewById(R.id.base_title);

        titleText = (TextView) activity.findViewById(R.id.title_text);
        titleText.setText(activity.getTitle());
        backButton = activity.findViewById(R.id.title_action_back);
        titleTextBack = (TextView) activity.findViewById(R.id.title_text_back);
        titleIndicator = (ImageView) activity
                .findViewById(R.id.title_device_ind);
        titleTool = (ImageView) activity.findViewById(R.id.title_action_tool);
        titleTool_tv = (TextView) activity.findViewById(R.id.title_action_tool_tv);
        titlt_tv_finish = (TextView) activity.findViewById(R.id.title_text_finish);
    }

    public View getBaseTitle() {
        return base_title;
    }

    /**
     * Finds the bottom buttons in the current wrapper layout for getPrimaryBtn and
     * getSecondaryBtn.
     */
    private void initBottomButton() {
        primaryButton = (Button) activity.findViewById(R.id.primary_submit);
        secondaryButton = (Button) activity.findViewById(R.id.secondary_submit);
    }

    /**
     * 简单的初始化，如果有具体需求，另写方法
     *
     * @param vg
     */
    private void initAllViewForActivity(final ViewGroup vg) {
        // The lookups need the wrapper layout that the caller has already set.
        initCustomTitle();
        initBottomButton();

        // Null makes the refresh-view lookup search the activity's whole view tree.
        initSwipRefreshView(null);

        vg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // One-shot, as in inflateFragmentView, so the host gets a single first-layout
                // call.
                vg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (activity != null && activity instanceof IActivity) {
                    ((IActivity) activity).onActivityFirstLayout();
                }
                // The UIBase* hosts take the first layout as onLayerReady.
                if (activity instanceof UILayerHost) {
                    ((UILayerHost) activity).onLayerReady();
                }
            }
        });
    }

    /**
     * Searches in view when one is given (fragment layouts), otherwise in the activity; the colour
     * scheme is set only when a refresh view is found.
     */
    private void initSwipRefreshView(View view) {
        if (view != null) {
            swipe = (SwipeRefreshLayout) view.findViewById(R.id.pull_refresh_view);
        } else {
            swipe = (SwipeRefreshLayout) activity.findViewById(R.id.pull_refresh_view);
        }

        if (swipe != null) {
            swipe.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                    R.color.holo_orange_light, R.color.holo_red_light);
        }
    }

    /**
     * 处理回调Activity和银行选择页面的返回结果，已处理时返回true
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {


        // isFromAssigned stays false when no data came back.
        boolean isFromAssigned = false;
        if (data != null) {
            isFromAssigned = data.getBooleanExtra(IS_FROM_ASSIGNED, false);
        }

        // A failure inside, such as a class name unknown to Class.forName, ends in the catch,
        // which launches data through startCallbackActivity and still reports the result as
        // handled.
        try {


            NorlemexLog.info(TAG, "onActivityResult ------ Intent data is null： " + (data == null)
                    + "  requestCode:" + requestCode + "   resultCode:" +
                    resultCode + "  isFromAssigned:" + isFromAssigned);


            //requestCode为4096
            if (requestCode == REQUEST_CODE_CALLBACK && resultCode == 1
                    && data != null) {
                // A null name means the result is not addressed to an activity; data itself is
                // then launched as a callback at the end of this branch.
                String activityName = data.getStringExtra(EXTRA_ACTIVITY_NAME);

                if (activityName != null) {
                    NorlemexLog.info(TAG, "UILayer的 onActivityResult 方法执行了，并且activityName不为空");

                    Class<? extends Activity> clazz = (Class<? extends Activity>) Class.forName(activityName);
                    // This host is the target when its canonical class name equals the carried
                    // name.
                    if (activity.getClass().getCanonicalName().equals(activityName)) {
                        NorlemexLog.info(TAG, "onActivityResult 找到目标activityName");

                        if (data.getBooleanExtra(EXTRA_START_CALLBACK, false)) {
                            // Removing the name keeps the parent from treating the result as still
                            // addressed; the intent then goes back up with result 1.
                            data.removeExtra(EXTRA_ACTIVITY_NAME);
                            startResponseActivity(data);
                            return true;
                        }

                        // When true, the intent is started for result from here and this activity
                        // stays; when false, this activity finishes and the new screen replaces
                        // it.
                        if (isFromAssigned) {
                            NorlemexLog.info(TAG, "UILayer的 onActivityResult 方法执行了，isFromAssigned=true");
                            startCallbackActivity(data);
                        } else {
                            activity.finish();


                            startActivity(data);
                        }

                    } else {
                        NorlemexLog.info(TAG, "onActivityResult 未找到目标activityName，继续抛给上一层处理");
                        // Not the target: finish and forward the same intent and flag one level
                        // up.
                        startResponseActivityFromAssignedActivity(data, clazz, isFromAssigned);
                    }
                    return true;
                }
                startCallbackActivity(data);
                return true;
            } else if (requestCode == REQUEST_CODE_CNAPS && resultCode == Activity.RESULT_OK) {
                NorlemexLog.info(TAG, "data:" + data);
                // Only an array of exactly two strings, code then name, reaches the listener;
                // anything else falls through to return false.
                if (data != null) {
                    String[] extra = data.getStringArrayExtra("extra");
                    if (extra != null && extra.length == 2 && cnapsListener != null) {
                        NorlemexLog.info(TAG, "info:" + extra[0] + "  " + extra[1]);
                        NorlemexLog.info(TAG, "extra:" + extra[0] + "  " + extra[1]);
                        cnapsListener.onCNAPSResult(extra[0], extra[1]);
                        return true;
                    }
                }
            }

            // Reached for other request codes, other result codes or a bank result without a
            // usable payload, so the host can handle these itself.
            NorlemexLog.error(TAG, "onActivityResult 返回 false");
            return false;

        } catch (Exception e) {
            startCallbackActivity(data);
        }
        return true;
    }

    /**
     * Queued tasks run before the device listener is hooked; clearing after the loop makes each
     * task run once.
     */
    void onStart() {
        for (Runnable runnable : runnables) {
            runnable.run();
        }
        runnables.clear();

        // Registering and refreshing together shows the current device state without waiting for
        // the next event.
        if (listener != null) {
            MainApp.getDeviceManager().registerListener(listener);
            updateIndicatorUI();
        }
    }

    /**
     * Unregisters the device listener and sends message 0, which stops the animation and shows the
     * idle icon while the activity is stopped.
     */
    void onStop() {
        if (listener != null) {
            MainApp.getDeviceManager().unregisterListener(listener);
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Receives the bank chosen in CNAPSActivity as code and name, taken from the two-string
     * "extra" array.
     */
    public interface OnCNAPSResultListener {
        public void onCNAPSResult(String code, String name);
    }

    /**
     * The bank chosen on the CNAPS page, name first.
     */
    public interface BankSelectCallback {
        void onBankSelected(String name, String no);
    }

    /**
     * A time of 0 means the short default: vibrate(0) lasts 30 ms and vibrate(VIBRATOR_LONG) lasts
     * 1000 ms.
     */
    public void vibrate(long time) {
        long duration = time == 0 ? VIBRATOR_SHORT : time;

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(duration);
    }

    /**
     * 淡出隐藏密码输入视图，并启用NonPasswordView
     */
    public void hidePasswordDialog() {
        // Does nothing unless pim is set, and passwordView and nonPasswordView must be set as
        // well.
        if (pim != null) {
            // Clearing any running animation first keeps an earlier one from overlapping this
            // fade.
            passwordView.clearAnimation();
            Animation anim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view is hidden only at the end, so the fade stays visible for its 300
                    // ms.
                    passwordView.setVisibility(View.GONE);
                }
            });
            anim.setDuration(300);
            passwordView.startAnimation(anim);

            // Re-enabled at once, not after the fade ends.
            nonPasswordView.setEnabled(true);
        }
    }

    /**
     * Delegates to ToastDevConn; nothing here tracks the connection state.
     */
    public void showConnectDialog() {
        ToastDevConn.showDevConnected();
    }

    public void showDisconnectDialog() {
        ToastDevConn.showDevDisconn();
    }

    /**
     * 给BackBtnTextView添加左侧的图片
     *
     * @param mContext
     * @param tv
     * @param imgid
     */
    public void setBackBtnTextViewLeftImg(Context mContext, TextView tv, int imgid) {
        // setBounds is required because setCompoundDrawables draws with the drawable's own bounds;
        // here they are its minimum width and height.
        Drawable nav_up = mContext.getResources().getDrawable(
                imgid);
        nav_up.setBounds(0, 0, nav_up.getMinimumWidth(),
                nav_up.getMinimumHeight());
        tv.setCompoundDrawables(nav_up, null, null, null);
    }
}
