/*
 * Queues dialogs and dialog fragments for the home screen and shows them one at a time, with the
 * queue handled on a dedicated HandlerThread. A caller enqueues an object under a name that must
 * appear in the homeDialogIndex string array. The entry then sits in a TreeSet, and each MSG_SHOW
 * polls the first element of that set. Showing happens only while MainActivity is in front with
 * the home fragment current, and the actual show call is posted to the main thread. dialogShowing
 * blocks further polling until dismissListener clears it and schedules the next MSG_SHOW 150 ms
 * later.
 */
package com.norlemex.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.norlemex.android.bean.HomeDialogClassBean;
import com.norlemex.android.bean.VipBean;
import com.norlemex.android.config.IntentKeys;
import com.norlemex.android.dialog.VipOpenDialog;
import com.norlemex.android.fragment.NorlemexHomeFragment;
import com.norlemex.android.lifecycle.ActivityStack;
import com.norlemex.android.swiper.MainActivity;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.fingerPrint.TouchSetFragment;
import com.norlemex.android.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * 描述 : 单例模式管理首页弹窗展示队列。 内部创建一个处理首页弹窗逻辑线程。
 * 用户可以调用{@link #enqueueDialog(String, Dialog)}方法放置需要展示的弹窗，调用{@link #removeDialog(String)} 移除不需要展示的弹窗。
 * <br>
 * 处理逻辑：
 * <br>
 * 1.收到ENQUEUE_DIALOG 消息,则会将需要展示的弹窗数据添加到{@link TreeSet}集合中。
 * <br>
 * 2.如果集合有数据，且当前没有弹窗在展示，则取出{@link HomeDialogClassBean}弹窗数据，在首页界面进行类型判断。
 * <br>
 * 是{@link Dialog} 类型，则使用{@link Dialog#show()} 方法。
 * <br>
 * 是{@link DialogFragment}类型，则使用{@link DialogFragment#show(android.app.FragmentManager, String)} 方法。
 */
public class DialogQueueManager {
    /**
     * Tag used for every log line of this class.
     */
    private static String logTag = DialogQueueManager.class.getSimpleName();
    /**
     * Message codes for the dispatcher: MSG_ENQUEUE adds a bean to pendingDialogs, MSG_SHOW tries
     * to show the next one, and MSG_REMOVE drops a queued bean and then schedules a show.
     */
    private final int MSG_ENQUEUE = 0;
    private final int MSG_SHOW = 1;
    private final int MSG_REMOVE = 2;
    /**
     * Volatile, so the double-checked locking in getInstance does not hand another thread a partly
     * constructed manager.
     */
    private static volatile DialogQueueManager instance;
    /**
     * Bound to the dispatcher thread's looper, so handleMessage and any Runnable posted to this
     * handler run there one at a time.
     */
    private Handler dispatchHandler;

    /**
     * Created without a comparator, so both order and duplicate detection come from
     * HomeDialogClassBean's own comparison. A bean that compares equal to one already queued is
     * not added again.
     */
    private TreeSet<HomeDialogClassBean> pendingDialogs;
    /**
     * Holds the Dialog or DialogFragment last shown. It is set on the main thread and read by
     * clearAndDismiss.
     */
    private Object currentDialog;
    /**
     * True from the moment a bean is chosen for showing until dismissListener runs. While it is
     * true, MSG_SHOW does not poll the queue.
     */
    private boolean dialogShowing;
    /**
     * Name-to-index table read once at construction. findConfig searches it to accept or reject
     * names.
     */
    private List<HomeDialogClassBean> dialogConfigs;

    private DialogQueueManager() {
        //开启一个线程用做MainActivity的 Dialog排队显示。

        HandlerThread dispatcher = new HandlerThread("Dialog_Api_Dispatcher");
        // The thread must be started before getLooper is called below, or the handler could not be
        // bound to it.
        dispatcher.start();
        pendingDialogs = new TreeSet<>();

        // Reads app resources through MainApp, so the application instance must exist before the
        // first getInstance call.
        dialogConfigs = loadDialogConfigs();

        dispatchHandler = new Handler(dispatcher.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_ENQUEUE:
                        // Runs on the dispatcher thread, like every other change to
                        // pendingDialogs, so the set is only touched from one thread.
                        pendingDialogs.add((HomeDialogClassBean) msg.obj);
                        NorlemexLog.debug(logTag, "ENQUEUE_DIALOG currentThreadID:" + Thread.currentThread().getName() +
                                " initDatas:" + pendingDialogs.toString());
                        break;
                    case MSG_SHOW:
                        // hasPendingDialogs already requires dialogShowing to be false, so the
                        // next two branches only log why nothing was shown.
                        if (hasPendingDialogs()) {
                            showNextDialog();
                        } else if (dialogShowing) {
                            NorlemexLog.debug(logTag, "当前有弹框这在显示");
                        } else if (pendingDialogs != null && pendingDialogs.size() == 0) {
                            NorlemexLog.debug(logTag, "暂时没有数据要展示");
                        }
                        break;
                    case MSG_REMOVE:
                        if (msg.obj != null) {
                            // TreeSet removal goes by the set's comparison, so whichever queued
                            // bean compares equal to the config bean from findConfig is dropped.
                            pendingDialogs.remove(msg.obj);
                            NorlemexLog.debug(logTag, "REMOVE_DIALOG：" + msg.obj.toString() + " 剩余数据： " + pendingDialogs.toString());
                        }
                        // After a removal, a show is retried 150 ms later so the next queued
                        // dialog can take its place.
                        dispatchHandler.sendEmptyMessageDelayed(MSG_SHOW, 150);
                        break;
                }
            }
        };
    }

    /**
     * Each name in the homeDialogIndex array becomes a config bean whose index is its position in
     * the array; for example, the third name gets index 2. Names absent from this array are
     * ignored by enqueueDialog and removeDialog.
     */
    private List<HomeDialogClassBean> loadDialogConfigs() {
        List<HomeDialogClassBean> homeDialogClassList = new ArrayList<>();
        String[] dialogIndex = MainApp.getInstance().getApplicationContext().getResources()
                .getStringArray(R.array.homeDialogIndex);
        for (int i = 0; i < dialogIndex.length; i++) {
            homeDialogClassList.add(new HomeDialogClassBean(dialogIndex[i], i));
        }
        NorlemexLog.debug(logTag, "init data :" + homeDialogClassList.toString());
        return homeDialogClassList;
    }

    /**
     * Lazily creates the single manager. The first call starts the dispatcher thread and reads the
     * config array.
     */
    public static DialogQueueManager getInstance() {
        if (instance == null) {
            synchronized (DialogQueueManager.class) {
                if (instance == null) {
                    instance = new DialogQueueManager();
                }
            }
        }
        return instance;
    }

    /**
     * True only when something is queued and no dialog is recorded as showing.
     */
    private boolean hasPendingDialogs() {
        return pendingDialogs != null && pendingDialogs.size() > 0 && dialogShowing ==
                false;
    }

    /**
     * Lets callers retry showing, because showNextDialog does not reschedule itself when its
     * screen checks fail. The attempt runs 150 ms later.
     */
    public void scheduleDispatch() {
        dispatchHandler.sendEmptyMessageDelayed(MSG_SHOW, 150);
    }

    public void enqueueDialog(String className, Dialog dialog) {
        addToQueue(dialog, className);
    }

    public void enqueueDialog(String className, DialogFragment fragment) {
        addToQueue(fragment, className);
    }


    /**
     * A null object, an empty name or a name that findConfig does not know is dropped without
     * notice. The queued bean carries the name, the config index and the object to show.
     * MSG_ENQUEUE is sent before MSG_SHOW on the same looper, so the bean is already in the set
     * when the show check runs.
     */
    private void addToQueue(Object object, String className) {
        if (object != null && !TextUtils.isEmpty(className)) {
            HomeDialogClassBean homeDialogClassBean = findConfig(className);
            if (homeDialogClassBean != null) {
                HomeDialogClassBean newClassBean = new HomeDialogClassBean(className, homeDialogClassBean.index, object);
                Message msg = dispatchHandler.obtainMessage();
                msg.what = MSG_ENQUEUE;
                msg.obj = newClassBean;
                dispatchHandler.sendMessage(msg);
                dispatchHandler.sendEmptyMessage(MSG_SHOW);
            }
        }
    }

    /**
     * Linear search by exact name. It returns the first matching config bean, or null for an empty
     * name or when nothing matches.
     */
    private HomeDialogClassBean findConfig(String className) {
        HomeDialogClassBean targetClass = null;
        if (!TextUtils.isEmpty(className) && dialogConfigs != null) {
            if (dialogConfigs != null) {
                for (HomeDialogClassBean dialogClassBean : dialogConfigs) {
                    if (className.equals(dialogClassBean.name)) {
                        targetClass = dialogClassBean;
                        break;
                    }
                }
            }
        }

        return targetClass;
    }

    /**
     * Shows a dialog only while MainActivity is in front and its current fragment is
     * NorlemexHomeFragment. In any other case the queue is left unchanged.
     */
    private void showNextDialog() {
        // Apart from the branch that clears the queue, a failed check below polls nothing and
        // posts no MSG_SHOW. A later enqueue, removal, dismissal or scheduleDispatch is then
        // needed to try again.
        BaseActivity basePager = ActivityStack.getInstance().getCurrentPageUi();
        if (basePager != null) {
            final Activity activity = basePager.activity;
            if (activity != null) {
                String activityClassName = activity.getClass().getSimpleName();
                // 过滤掉 非 MainActivity中的弹窗显示
                if (MainActivity.class.getSimpleName().equals(activityClassName)) {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        Fragment currentFragment = ((MainActivity) activity).getCurrentFragment();
                        if (NorlemexHomeFragment.class.getSimpleName().equals(currentFragment.getClass().getSimpleName())) {
                            // The bean is taken off the queue here, before the VIP check and the
                            // null check, so an entry skipped by either check is gone for good.
                            HomeDialogClassBean homeDialogClassBean = pendingDialogs.pollFirst();
                            NorlemexLog.debug(logTag, "poll data:" + homeDialogClassBean.toString() + "and left data：" + pendingDialogs.toString());
                            final Object content = homeDialogClassBean.object;
                            if (content != null) {
                                // 无会员数据或会员已开通时，不展示 vip 弹窗
                                if (VipOpenDialog.class.getSimpleName().equals(content.getClass().getSimpleName())) {
                                    Object o = MainApp.getInstance().getCurrentUser().get(IntentKeys.pivKey);
                                    if (o != null) {
                                        VipBean vipBean = (VipBean) o;
                                        if ("open".equals(vipBean.leaguerStatus)) {
                                            // leaguerStatus is "open": the already polled VIP
                                            // entry is discarded. Any pending MSG_SHOW is replaced
                                            // by a single one 150 ms later, so the next entry gets
                                            // its turn.
                                            dialogShowing = false;
                                            dispatchHandler.removeMessages(MSG_SHOW);
                                            dispatchHandler.sendEmptyMessageDelayed(MSG_SHOW, 150);
                                            return;
                                        }
                                    } else {
                                        // No VIP data for the current user leads to the same skip
                                        // as an open membership.
                                        dialogShowing = false;
                                        dispatchHandler.removeMessages(MSG_SHOW);
                                        dispatchHandler.sendEmptyMessageDelayed(MSG_SHOW, 150);
                                        return;
                                    }
                                }
                                // Set on the dispatcher thread before the show is posted to the
                                // main thread, so a MSG_SHOW handled in the meantime does not poll
                                // a second entry.
                                dialogShowing = true;
                                NorlemexLog.debug(logTag, homeDialogClassBean.toString() + " 正在展示");
                                AppUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (content instanceof Dialog) {
                                            Dialog dialog = (Dialog) content;
                                            // The listener is attached before show, so dismissing
                                            // the dialog resets dialogShowing and triggers the
                                            // next MSG_SHOW.
                                            dialog.setOnDismissListener(dismissListener);
                                            dialog.show();
                                            currentDialog = dialog;
                                        } else if (content instanceof DialogFragment) {
                                            DialogFragment fragment = (DialogFragment) content;
                                            // The fragment's class name serves as the transaction
                                            // tag. Only a TouchSetFragment is handed
                                            // dismissListener below, and the queue moves on only
                                            // after dismissListener runs.
                                            fragment.show(activity.getFragmentManager(), fragment.getClass().getName());
                                            if (TouchSetFragment.class.getSimpleName().equals(fragment.getClass().getSimpleName())) {
                                                ((TouchSetFragment) fragment).setDismissListener(dismissListener);
                                            }
                                            currentDialog = fragment;
                                        }

                                    }
                                });
                            } else {
                                NorlemexLog.debug(logTag, homeDialogClassBean.toString() + "数据丢失，开始显示下一个数据");
                                // A bean without an object is dropped, and the next show is tried
                                // after 150 ms.
                                dialogShowing = false;
                                dispatchHandler.removeMessages(MSG_SHOW);
                                dispatchHandler.sendEmptyMessageDelayed(MSG_SHOW, 150);
                            }
                        }
                    }
                } else {
                    //当前弹窗不在首页。则取消恒展示首页的弹窗
                    if (basePager.getUiLayer() == null) {
                        if (pendingDialogs != null) {
                            // Pending MSG_SHOW messages are removed as well, so nothing more is
                            // shown until a new enqueue or scheduleDispatch.
                            pendingDialogs.clear();
                        }
                        dispatchHandler.removeMessages(MSG_SHOW);
                    }
                }
            }
        }
    }

    /**
     * Only names known to findConfig are removed. The message is placed at the front of the looper
     * queue, so it is handled ahead of messages already waiting there.
     */
    public void removeDialog(String className) {
        HomeDialogClassBean targetClass = findConfig(className);
        if (targetClass != null) {
            Message msg = dispatchHandler.obtainMessage();
            msg.what = MSG_REMOVE;
            msg.obj = targetClass;
            dispatchHandler.sendMessageAtFrontOfQueue(msg);
        }
    }

    /**
     * Runs when the shown Dialog or a TouchSetFragment is dismissed. Removing pending MSG_SHOW
     * messages first collapses them into a single show 150 ms later.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            dialogShowing = false;
            currentDialog = null;
            //dialog消失，则说明上一次展示的内容已经被处理。再次等待150ms 后展示下一个弹窗。
            dispatchHandler.removeMessages(MSG_SHOW);
            dispatchHandler.sendEmptyMessageDelayed(MSG_SHOW, 150);
        }
    };


    /**
     * 清空首页弹窗队列排期，并关闭正在展示的弹窗。
     */
    public void clearAndDismiss() {
        // Removing MSG_ENQUEUE also drops beans that were sent but not yet added, along with any
        // waiting show attempts.
        if (dispatchHandler != null) {
            dispatchHandler.removeMessages(MSG_ENQUEUE);
            dispatchHandler.removeMessages(MSG_SHOW);
        }
        if (pendingDialogs != null) {
            // The clear is posted rather than done here, so pendingDialogs is still changed only
            // on the dispatcher thread. Posting at the front makes it run ahead of anything
            // already waiting.
            dispatchHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    pendingDialogs.clear();
                }
            });
        }
        // Only the dialog recorded as showing is dismissed. Queued ones are cleared above on the dispatcher thread.
        if (dialogShowing && currentDialog != null) {
            // Dismissing a Dialog fires dismissListener, which resets dialogShowing and schedules
            // another show.
            if (currentDialog instanceof Dialog) {
                ((Dialog) currentDialog).dismiss();
            }
            if (currentDialog instanceof DialogFragment) {
                ((DialogFragment) currentDialog).dismiss();
            }
        }

    }


}
