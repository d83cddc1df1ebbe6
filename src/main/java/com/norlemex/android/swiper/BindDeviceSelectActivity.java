/*
 * Lets the user find and connect a card reader, then sends the connected device's data to one of
 * three server endpoints: first activation and binding, device replacement, or terminal rebinding.
 * onCreate builds deviceDemos from three parallel config lists and trims it by mode. stateListener
 * is registered in onStart and unregistered in onStop; it receives appComponent callbacks, updates
 * foundDevices, connectedDevice and targetDevice, and redraws the buttons and list. On a
 * successful connection, onConnectDevSuccess checks swiperTerminalMode first, then replaceMode,
 * and otherwise activates. currentRequest holds the latest HTTP request so it can be cancelled,
 * and onDestroy restores the previous device config when a replacement did not succeed.
 */
package com.norlemex.android.swiper;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlemex.android.bean.DeviceDemonstrationBean;
import com.norlemex.android.dialog.ActivateDialog;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.LogUtil;
import com.norlemex.android.util.MposConfigLoader;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.util.StateChecker;
import com.norlemex.android.connection.ConnectHandlerFactory;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.config.DeviceType;
import com.norlemex.device.DevInfo;
import com.norlemex.device2.DeviceStateListener;
import com.norlemex.device2.DeviceStateListenerAdapter;
import com.network.http.client.HttpClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * description:设备选择页面
 */
public class BindDeviceSelectActivity extends UIBaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * startSearch switches to the search layout by showing rootView, searchLayout and
     * connectButton and making submitButton invisible; resetBindView switches back to the idle
     * layout.
     */
    private View rootView, searchLayout, progressView;
    private Button submitButton, connectButton;
    private ImageView searchButton;
    private TextView attentionText;
    private ListView deviceListView;

    /**
     * 设备信息列表的Adapter
     */
    private DeviceAdapter deviceAdapter;

    /**
     * 已经找到的设备
     */
    private List<DevInfo> foundDevices = new ArrayList<>();

    /**
     * 已连接设备
     */
    private DevInfo connectedDevice;

    /**
     * 是否更换设备
     */
    private boolean replaceMode;

    /**
     * 是否替换设备成功
     */
    private boolean replaceSucceeded;

    /**
     * 是否正在搜索
     */
    private boolean searching;

    /**
     * 设备是否已插入
     */
    private boolean devicePlugged;

    /**
     * 设备是否已连接
     */
    private boolean deviceConnected;


    /**
     * Shown non-cancelable while the change and terminal requests run; its cancel listener is this
     * activity's onCancel, which cancels currentRequest.
     */
    private LoadingDialog loadingDialog;

    private Handler handler = new Handler();

    /**
     * Holds the most recent request from any of the three request methods; onItemClick and
     * onCancel cancel it through this field.
     */
    private HttpRequest currentRequest;

    /**
     * ksn, macAddress and deviceType are copied from the connected device in onConnectDevSuccess,
     * because activateWithCode reads these fields rather than parameters; a later retry with an
     * activation code reuses the same values.
     */
    private String ksn;

    private String macAddress;

    private int deviceType;

    /**
     * 当前配置的核对工具
     */
    private StateChecker bindHelper;

    /**
     * 待连接的目标设备
     */
    private DevInfo targetDevice;

    /**
     * 设备类型
     */
    private boolean isMobileDevice;

    /**
     * 设备类型
     */
    private Integer[] devTypes;
    /**
     * 设备名称
     */
    private String[] manualTypes;
    /**
     * 设备名称过滤前缀
     */
    private String[] filterPrefixes;

    /**
     * Holds one entry per configured device type. Trimming happens in onCreate by mode, onCreate
     * reads entry 0 to set isMobileDevice, and onFindDevice passes the list to
     * AppUtils.matchDeviceType to filter scan results.
     */
    private ArrayList<DeviceDemonstrationBean> deviceDemos = new ArrayList<DeviceDemonstrationBean>();

    /**
     * 通讯设备换绑渠道
     */
    private boolean swiperTerminalMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tables must be loaded before buildDeviceDemos pairs them by index, and deviceDemos
        // must be built before the mode-based trimming further down.
        loadDeviceTables();
        buildDeviceDemos();
        layer.setContentView(R.layout.activity_bind_device_select);
        submitButton = (Button) findViewById(R.id.primary_submit);
        submitButton.setText("连接设备");
        submitButton.setOnClickListener(this);

        layer.setTitle("选择设备");
        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelBinding();
            }
        });

        Session2 session = SessionManager.getSession("ReplaceDevTipsActivity");
        if (session != null) {
            replaceMode = session.getBoolean("isReplace");
        }

        // In terminal-rebind mode for a merchant already flagged isMobileMerchant, the config for
        // the stored deviceType is reset, both flags are cleared, and the connect handler is
        // stopped before a new search begins.
        if (getIntent().getBooleanExtra("swiperTerminal", false)) {
            swiperTerminalMode = true;
            Session2 mobileSession = layer.getSession();
            if (mobileSession != null) {
                if (mobileSession.getBoolean("isMobileMerchant", false)) {
                    DeviceType config = DeviceType.fromType(mobileSession.getInt("deviceType", 0));
                    if (config != null) {
                        config.reset();
                        config.setFirstFlag(false);
                        config.setSecondFlag(false);
                    }
                    ConnectHandlerFactory.stop();
                }
            }
        }

        // The old device's type chooses which types are listed. When its config reports isBtDev,
        // or the type is 0, entry 0 is dropped; otherwise only entry 0 is kept. With configured
        // types [A, B, C], the first case lists B and C and the second lists only A.
        if (replaceMode) {
            // 用户点击了更换设备
            int type = session.getInt("type", 0);

            // If fromType or isBtDev throws, or a nonzero type has no config, isMobileDevice stays
            // false and the list is cut to entry 0.
            try {
                DeviceType config = DeviceType.fromType(type);
                if (config != null) {
                    isMobileDevice = config.isBtDev();
                } else if (type == 0) {
                    LogUtil.info("DeviceBind", "重新绑定 之前的设备是未知设备。。。");
                    isMobileDevice = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isMobileDevice) {
                removeDefaultDevice();
            } else {
                removeExtraDevices();
            }
        } else {
            // For a new binding, entry 0 is removed first and isMobileDevice is then read from the
            // new entry 0, which is the second configured type. This needs deviceDemos to still
            // hold at least one entry, because get(0) throws on an empty list.
            removeDefaultDevice();
            isMobileDevice = DeviceType.fromType(deviceDemos.get(0).getDevType()).isBtDev();
        }

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setOnCancelListener(this);

        rootView = findViewById(R.id.rl_view);
        searchLayout = findViewById(R.id.ll_register_search);
        progressView = findViewById(R.id.pb_connectdevice);
        deviceListView = (ListView) findViewById(R.id.listview_register_search);
        attentionText = (TextView) findViewById(R.id.bind_device_attention_tv);
        searchButton = (ImageView) findViewById(R.id.iv_search_device);
        searchButton.setOnClickListener(this);
        connectButton = (Button) findViewById(R.id.btn_connect);
        connectButton.setOnClickListener(this);
        deviceAdapter = new DeviceAdapter();
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(this);
        // This message is set once here and is shared by both the change request and the terminal
        // request.
        loadingDialog.setMessage("正在验证刷卡器...");
        // This second loading dialog is handed to StateChecker and is dismissed after each
        // activation response.
        titleBar = new LoadingDialog(this);

        // onClick starts a search only when this helper's checkLocationReady returns true.
        bindHelper = new StateChecker(layer, this, titleBar);
    }

    /**
     * Copies the three config lists into arrays. buildDeviceDemos treats them as parallel, so
     * index i of each array describes the same device.
     */
    private void loadDeviceTables() {
        List<Integer> types = MposConfigLoader.getDeviceTypes(this);
        devTypes = new Integer[types.size()];
        types.toArray(devTypes);
        // The three arrays are logged so that a length mismatch, which makes buildDeviceDemos skip
        // building, can be traced.
        LogUtil.error("BindDeviceActivity", Arrays.toString(devTypes));
        List<String> manualTypesLoad = MposConfigLoader.getManualTypes(this);
        manualTypes = new String[manualTypesLoad.size()];
        manualTypesLoad.toArray(manualTypes);
        LogUtil.error("BindDeviceActivity", Arrays.toString(manualTypes));
        List<String> filterPrefixesLoad = MposConfigLoader.getFilterPrefixes(this);
        filterPrefixes = new String[filterPrefixesLoad.size()];
        filterPrefixesLoad.toArray(filterPrefixes);
        LogUtil.error("BindDeviceActivity", Arrays.toString(filterPrefixes));
    }

    /**
     * Builds one bean per index i from devTypes[i], manualTypes[i] and filterPrefixes[i]. If the
     * lengths differ it logs and returns, leaving deviceDemos empty on a first call. Clearing
     * first means repeated calls do not duplicate entries.
     */
    private void buildDeviceDemos() {
        // 三个数组的长度必须相同
        if (devTypes.length != manualTypes.length || devTypes.length != filterPrefixes.length) {
            LogUtil.error("BindDeviceActivity", "设备显示信息初始化失败，资源对应异常");
            return;
        }
        if (deviceDemos.size() > 0)
            deviceDemos.clear();
        for (int i = 0; i < devTypes.length; i++) {
            DeviceDemonstrationBean demo = new DeviceDemonstrationBean();
            demo.setDevType(devTypes[i]);
            demo.setManualType(manualTypes[i]);
            demo.setFilterPrefix(filterPrefixes[i]);
            deviceDemos.add(demo);
        }
        LogUtil.debug("BindDeviceActivity", deviceDemos.toString());
    }

    @Override
    public void onLayerReady() {
        super.onLayerReady();
    }


    /**
     * 只保留第一个设备类型
     */
    private void removeExtraDevices() {
        // The size check means trimming only runs on an untrimmed list, so a second call removes
        // nothing. The loop counts down to index 1; for size 3 it removes index 2, then index 1,
        // leaving only entry 0.
        if (deviceDemos.size() == devTypes.length) {
            for (int i = deviceDemos.size() - 1; i > 0; i--) {
                deviceDemos.remove(i);
            }
        }
    }

    /**
     * 去除第一个设备类型
     */
    private void removeDefaultDevice() {
        // Uses the same size guard, so entry 0 is removed at most once.
        if (deviceDemos.size() == devTypes.length) {
            deviceDemos.remove(0);
        }
    }

    /**
     * 刷新当前Button状态
     */
    private void refreshButtons() {
        // Sets the connect button from the device state, using the states named by the listener's
        // own comments: 1 ready, 2 searching, 4 connecting, 8 connected, 16 disconnecting. In
        // state 1 connectedDevice is cleared so no row keeps a tick.
        if (appComponent.isCurrentStateOf(1)) {
            connectedDevice = null;
            connectButton.setEnabled(true);
            connectButton.setText("取消");
        } else if (appComponent.isCurrentStateOf(4)) {
            connectButton.setText("取消连接");
            connectButton.setEnabled(true);
        } else if (appComponent.isCurrentStateOf(16)) {
            connectButton.setText("设备断开中...");
            connectButton.setEnabled(false);
        } else if (appComponent.isCurrentStateOf(8)) {
            if (!replaceMode && deviceConnected) {
                connectButton.setText("取消");
                connectButton.setEnabled(true);
            } else {
                connectButton.setText("取消");
                connectButton.setEnabled(true);
            }
        } else if (appComponent.isCurrentStateOf(2)) {
            connectButton.setText("取消搜索");
            connectButton.setEnabled(true);
            progressView.setVisibility(View.VISIBLE);
        }
        // The progress bar is visible only in state 2: that branch shows it and every other state
        // hides it here.
        if (!appComponent.isCurrentStateOf(2)) {
            progressView.setVisibility(View.GONE);
        }
        // Rows draw their spinner and tick from the current state, so the list is redrawn after
        // every button update.
        deviceAdapter.notifyDataSetChanged();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The search icon and the submit button share one path, which runs only after the
            // location check passes.
            case R.id.iv_search_device:
            case R.id.primary_submit:// 提交
                if (bindHelper.checkLocationReady()) {
                    startSearch();
                }
                break;
            case R.id.btn_connect:
                // 连接部分
                if (appComponent.isCurrentStateOf(8) || appComponent.isCurrentStateOf(4)) {// 已经连接 或者 连接中的取消
                    LogUtil.debug("DeviceConnect", "disconnect");
                    disconnectDevice();
                } else if (appComponent.isCurrentStateOf(2)) {
                    LogUtil.debug("DeviceConnect", "stopSearchDevice");
                    appComponent.stopSearchDevice();
                } else if (appComponent.isCurrentStateOf(1)) { // 准备 取消
                    LogUtil.debug("DeviceConnect", "onBack");
                    resetBindView();
                }
                break;
            default:
                break;
        }
    }

    //取消绑定操作
    private void resetBindView() {
        // Also clears searching, so the next onBackPressed leaves the screen instead of only
        // resetting the device.
        disconnectDevice();
        searchLayout.setVisibility(View.GONE);
        connectButton.setVisibility(View.GONE);
        submitButton.setVisibility(View.VISIBLE);
        rootView.setVisibility(View.GONE);
        searching = false;
    }

    /**
     * 点击取消
     */
    private void cancelBinding() {
        // Forcing the label to "取消" makes onBackPressed's label check pass, so the title-bar back
        // button closes the screen in one press even during a search.
        if (!connectButton.getText().equals("取消")) {
            connectButton.setText("取消");
        }
        onBackPressed();
    }

    /**
     * 开始搜索设备
     */
    private void startSearch() {
        // For devices where isMobileDevice is set, the search layout is shown and searching is set
        // first. A scan only starts when the state is 1.
        if (isMobileDevice) {
            searching = true;

            // 显示搜索的布局
            searchLayout.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.INVISIBLE);
            rootView.setVisibility(View.VISIBLE);
            if (!searching) {
                if (appComponent.isCurrentStateOf(1)) {
                    startSearchDevice();
                } else {
                    layer.showToast("稍等片刻...");
                }
            } else {
                if (appComponent.isCurrentStateOf(1)) {
                    startSearchDevice();
                }
            }
        } else {
            // For other devices a scan needs devicePlugged, which onDevPlugged sets and
            // onLoseConnect clears. Without it the user is asked to plug the device in when the
            // state is 1, or to wait otherwise.
            if (devicePlugged) {
                if (appComponent.isCurrentStateOf(1)) {
                    appComponent.searchDevice(30000);
                }
            } else {
                if (appComponent.isCurrentStateOf(1)) {
                    layer.showToast("请插入设备...");
                } else {
                    layer.showToast("稍等片刻...");
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        LogUtil.debug("BindDeviceActivity", "onBackPressed()");
        // During a search, the first back press stops and disconnects; if the label was not "取消"
        // it becomes "取消" and the press ends there. For example, a label of "取消搜索" needs two
        // presses to leave, while cancelBinding needs only one.
        if (searching) {
            resetSwiper();
            if (!connectButton.getText().equals("取消")) {
                connectButton.setText("取消");
                return;
            }
        }
        super.onBackPressed();
        layer.finishLayer();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {      //点击列表
        LogUtil.info("BindDeviceActivity", "onItemClick:" + id + "   position:" + position);
        // getItemId returns the position, so id is a valid index into foundDevices.
        final DevInfo targetDevInfo = foundDevices.get((int) id);
        LogUtil.info("BindDeviceActivity", "targetDevInfo:" + targetDevInfo.getName());
        LogUtil.info("BindDeviceActivity", "targetDevInfo:" + targetDevInfo.getKsn());
        LogUtil.info("BindDeviceActivity", "targetDevInfo:" + targetDevInfo.getType());
        // Tapping the device that is already connected, in state 8, re-sends the terminal request
        // in terminal mode and the change request otherwise. Tapping any other device starts a new
        // connection instead.
        if (targetDevInfo.equals(connectedDevice)) {
            if (appComponent.isCurrentStateOf(8)) {
                if (swiperTerminalMode) {
                    requestTerminalBind(targetDevInfo);
                } else {
                    requestDeviceChange(targetDevInfo);// 更换设备
                }
            }
        } else {
            // A pending request for the previous device is cancelled so its callback does not act
            // after switching.
            if (currentRequest != null) {
                currentRequest.cancel();
            }
            LogUtil.debug("DeviceScan", "BindDeviceActivity  待连接设备类型：" + targetDevInfo.getType());
            // The type is switched before connectDevice so the connection uses the selected
            // device's type. targetDevice is set so the adapter greys the other rows.
            appComponent.changeDeviceType(targetDevInfo.getType());
            appComponent.connectDevice(targetDevInfo); // 连接目标设备
            targetDevice = targetDevInfo;
            LogUtil.debug("DeviceScan", "BindDeviceActivity  待连接设备：" + targetDevice.getName());
        }
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Only acts when a request exists; refreshButtons then restores the button to match the
        // state.
        if (currentRequest != null) {
            currentRequest.cancel();
            refreshButtons();
        }
    }

    /**
     * 开始搜索设备
     */
    private void startSearchDevice() {
        // Clears the old results before scanning. The button stays disabled until a state change
        // reaches refreshButtons, which enables it in state 2.
        foundDevices.clear();
        appComponent.searchDevice(30000);
        connectButton.setEnabled(false);
        connectButton.setText("取消搜索");
    }

    /**
     * 停止搜索并断开设备
     */
    private void resetSwiper() {
        // Runs the same three calls in the same order as disconnectDevice: stop scanning,
        // disconnect, then interrupt.
        appComponent.stopSearchDevice();
        appComponent.disconnect();
        appComponent.interrupt();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering before refreshButtons lets state changes during the visible lifetime reach
        // the UI, and the refresh syncs the buttons with whatever state was reached while the
        // screen was stopped.
        appComponent.registerListener(stateListener);
        refreshButtons();
    }

    @Override
    protected void onStop() {
        super.onStop();
        appComponent.unregisterListener(stateListener);//取消注册
        if (!replaceMode) {//更换设备时 不断开设备
            disconnectDevice();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only in terminal-rebind mode does returning to the screen drop a connection left in
        // state 4 or 8.
        if (appComponent.isCurrentStateOf(8) || appComponent.isCurrentStateOf(4)) {// 已经连接 或者 连接中的取消
            LogUtil.debug("DeviceConnect", "disconnect");
            if (swiperTerminalMode) {
                disconnectDevice();
            }
        }
    }

    /**
     * 首次激活设备，不使用激活码
     */
    private void activateDevice() {
        // Type "0" means no activation code; the empty code is never sent, because
        // activateWithCode adds activeCode only for type "1".
        activateWithCode("0", "");
    }


    /**
     * 断开连接设备
     */
    private void disconnectDevice() {
        LogUtil.info("DeviceBind", "断开设备  disconnDevice");
        appComponent.stopSearchDevice();
        appComponent.disconnect();// 断开连接
        appComponent.interrupt();
    }


    /**
     * 发送更换设备请求
     */
    private void requestDeviceChange(final DevInfo device) {
        // Resetting replaceSucceeded means onDestroy restores the old device config unless this
        // request succeeds.
        LogUtil.info("BindDeviceActivity", "doRequest");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        replaceSucceeded = false;

        currentRequest = new HttpRequest("/swiperChange.action", true);
        currentRequest.addParam("ksnNo", device.getKsn());
        currentRequest.addParam("model", MposConfigLoader.getModelByDeviceType(this, device.getType()));
        currentRequest.addParam("macAddress", device.getMacAddress());// 蓝牙MAC地址。
        currentRequest.setCancelable2(false);
        currentRequest.setTag(this);

        currentRequest.execute(new HttpClient.ResponseCallback<ApiResponse>() {

            @Override
            public void onSuccess(int notifyType, ApiResponse response,
                          Object... args) {
                loadingDialog.dismiss();
                connectButton.setEnabled(true);
                // On success, the device is disconnected and the connect handler destroyed before
                // the success screen opens. The new device's ksn, MAC address and type are handed
                // over in the "BindDeviceActivity" session.
                if (response.success) {
                    disconnectDevice();
                    ConnectHandlerFactory.destroy();
                    Session2 session = SessionManager.createSession("BindDeviceActivity", 3000L);
                    session.setAttribute("ksn", device.getKsn());
                    session.setAttribute("macAddress", device.getMacAddress());
                    session.setAttribute("currentType", Integer.valueOf(device.getType()));
                    layer.startActivity(new Intent(BindDeviceSelectActivity.this, ReplaceDevSuccessActivity.class));
                    // Set after the success screen is started, so onDestroy skips
                    // restoreAfterFailedReplace.
                    replaceSucceeded = true;
                } else {
                    // A server-side rejection keeps the connection, so tapping the connected row
                    // in state 8 sends the request again.
                    layer.showToast(response.respMsg);
                }
            }

            @Override
            public void onFailure(int notifyType, String tipMessage,
                          int errorCode, Object... args) {
                connectButton.setEnabled(true);
                loadingDialog.dismiss();
                layer.showToast(tipMessage);
            }
        });
    }

    /**
     * 发送刷卡器绑定、换绑请求
     *
     * @param device
     */
    private void requestTerminalBind(final DevInfo device) {
        // Works like requestDeviceChange but targets the terminal endpoint and also marks the
        // login session as isMobileMerchant on success.
        LogUtil.info("BindDeviceActivity", "开始   swiperTerminal");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        replaceSucceeded = false;
        currentRequest = new HttpRequest("/swiperTerminal.action", true);
        currentRequest.addParam("ksnNo", device.getKsn());
        currentRequest.addParam("model", MposConfigLoader.getModelByDeviceType(this, device.getType()));
        currentRequest.addParam("macAddress", device.getMacAddress());// 蓝牙MAC地址。
        currentRequest.setCancelable2(false);
        currentRequest.setTag(this);

        currentRequest.execute(new HttpClient.ResponseCallback<ApiResponse>() {

            @Override
            public void onSuccess(int notifyType, ApiResponse response,
                          Object... args) {

                loadingDialog.dismiss();
                connectButton.setEnabled(true);
                if (response.success) {
                    disconnectDevice();
                    ConnectHandlerFactory.destroy();
                    Session2 session = SessionManager.createSession("BindDeviceActivity", 3000L);
                    session.setAttribute("ksn", device.getKsn());
                    session.setAttribute("macAddress", device.getMacAddress());
                    session.setAttribute("currentType", Integer.valueOf(device.getType()));
                    Session2 loginSession = layer.getSession();
                    if (loginSession != null) {
                        loginSession.setAttribute("isMobileMerchant", Boolean.valueOf(true));
                    }
                    layer.startActivity(new Intent(BindDeviceSelectActivity.this, ReplaceDevSuccessActivity.class));
                    replaceSucceeded = true;
                } else {
                    layer.showToast(response.respMsg);
                }
            }

            @Override
            public void onFailure(int notifyType, String tipMessage,
                          int errorCode, Object... args) {
                connectButton.setEnabled(true);
                loadingDialog.dismiss();
                layer.showToast(tipMessage);
            }
        });
    }

    /**
     * 更换设备失败时恢复原设备配置
     */
    private void restoreAfterFailedReplace() {
        // Reads the previously stored deviceType and ksnNo from the layer session, re-applies them
        // to that type's config with both flags set, and restarts the connect handler. An unknown
        // type logs the user out, and a null session does nothing.
        LogUtil.info("BindDeviceActivity", "replaceFail");
        int type;
        String ksnNo;
        Session2 session = layer.getSession();
        if (session != null) {
            type = session.getInt("deviceType", 0);
            ksnNo = session.getString("ksnNo");
            LogUtil.info("BindDeviceActivity", "onstart type:" + type);
            DeviceType config = DeviceType.fromType(type);
            LogUtil.info("BindDeviceActivity", "config:" + config);
            if (config != null) {
                config.setKsn(ksnNo);
                config.setFirstFlag(true);
                config.setSecondFlag(true);
                ConnectHandlerFactory.startWithActivity(this);
            } else {
                layer.logout();
                layer.showToast("登录超时...");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs only when a replacement was attempted and never succeeded, so the previously bound
        // device becomes active again.
        if (replaceMode && !replaceSucceeded) {
            restoreAfterFailedReplace();
        }
    }

    /**
     * 激活设备
     *
     * @param active_type
     * @param activeCodeStr
     */
    public void activateWithCode(final String active_type, String activeCodeStr) {
        // Returns early while the layer is busy. A code given with type "1" must pass
        // AppUtils.isValidCheckCode before anything is sent.
        if (layer.isBusy()) {
            return;
        }
        if (active_type.equals("1") && !AppUtils.isValidCheckCode(activeCodeStr)) {
            layer.showToast("十六位激活码输入有误，请检查");
            return;
        }
        // The activation dialog's buttons are disabled while the request runs and re-enabled in
        // both callbacks.
        setDialogCancelable(false);
        currentRequest = new HttpRequest("/activeAndBindEquip.action", true);
        currentRequest.setCancelable2(false);
        currentRequest.addParam("isUseActiveCode", active_type);
        if (active_type.equals("1")) {
            currentRequest.addParam("activeCode", activeCodeStr);
        }
        currentRequest.addParam("product", "zft");
        // These values come from the fields set in onConnectDevSuccess, so activation must follow
        // a successful connection.
        currentRequest.addParam("ksnNo", ksn);
        LogUtil.info("BindDeviceActivity", "http mac:" + macAddress);
        currentRequest.addParam("macAddress", macAddress);

        currentRequest.addParam("model", MposConfigLoader.getModelByDeviceType(this, deviceType));
        currentRequest.setTag(this);

        currentRequest.execute(new HttpClient.ResponseCallback<ApiResponse>() {

            @Override
            public void onSuccess(int notifyType, ApiResponse response, Object... args) {
                // On success, the merchant is flagged, the success screen opens, the code dialog
                // closes, and resetBindView disconnects the device.
                if (response.success) {
                    Session2 session = layer.getSession();

                    if (session != null) {
                        session.setAttribute("isMobileMerchant", Boolean.valueOf(true));
                    }
                    Intent intent = new Intent(BindDeviceSelectActivity.this,
                            BindDeviceSuccessActivity.class);
                    layer.startActivity(intent);
                    dismissActiveCodeDialog();
                    resetBindView();
                } else {

                    LogUtil.info("BindDeviceActivity", "错误信息:" + response.respMsg + "  " + response.respCode);
                    // 需要激活码时弹出激活码输入框
                    if (response.respCode.equals("ACTIVECODE_IS_NOT_NULL")) {
                        activeCodeDialog = new ActivateDialog(BindDeviceSelectActivity.this);
                        activeCodeDialog.setCallback(activeCodeListener);
                        activeCodeDialog.show();
                    } else {
                        Intent intent = new Intent(BindDeviceSelectActivity.this,
                                BindDeviceSuccessActivity.class);
                        intent.putExtra("_extra_start_error", response.respMsg);
                        layer.startActivity(intent);
                        dismissActiveCodeDialog();
                        resetBindView();
                    }
                }
                // Dismissed after either branch, so the loading dialog closes whatever the server
                // answered.
                titleBar.dismiss();
                setDialogCancelable(true);
            }

            @Override
            public void onFailure(int notifyType, String errMsg, int errCode, Object... args) {
                setDialogCancelable(true);
                dismissActiveCodeDialog();
                layer.showToast(errMsg);
                titleBar.dismiss();
            }
        });
    }

    /**
     * Stays null until the server first asks for a code; dismissActiveCodeDialog and
     * setDialogCancelable check for null.
     */
    private ActivateDialog activeCodeDialog;


    /**
     * Confirm retries activation with the entered code; cancel resets the layout, which also
     * disconnects the device.
     */
    private ActivateDialog.ActivateCallback activeCodeListener = new ActivateDialog.ActivateCallback() {
        @Override
        public void onConfirm(String activeCode) {
            LogUtil.info("BindDeviceActivity", "code:" + activeCode);
            activateWithCode("1", activeCode);
        }

        @Override
        public void onCancel() {
            LogUtil.info("BindDeviceActivity", "onCancel");
            resetBindView();
        }
    };


    /**
     * Reads foundDevices directly, so any code that replaces or reorders that list must call
     * notifyDataSetChanged.
     */
    private class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return foundDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return foundDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Using the position as the id is what lets onItemClick index foundDevices with id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // New rows are inflated once and store their child views in a ViewHolder tag; recycled
            // rows reuse that tag.
            if (convertView == null) {
                convertView = View.inflate(BindDeviceSelectActivity.this,
                        R.layout.item_connect_list, null);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.connect_device_name);
                viewHolder.tickView = (ImageView) convertView.findViewById(R.id.connected_tick);
                viewHolder.spinnerView = (ProgressBar) convertView.findViewById(R.id.pb_conntect_item);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            DevInfo devInfo = foundDevices.get(position);
            String devName = devInfo.getName();
            // Devices with a null or empty name are shown as "未知设备".
            if (devName == null || devName.length() == 0) {
                devName = "未知设备";
            }
            if (targetDevice != null) {
                LogUtil.debug("BindDeviceActivity", "targetDevInfo = " + targetDevice.getName());
            } else {
                LogUtil.debug("BindDeviceActivity", "targetDevInfo = null");
            }
            // Once a target is chosen, only its row uses the dark colour and the others are
            // greyed; with no target, every row is dark.
            if (targetDevice != null) {
                if (devInfo.equals(targetDevice)) {
                    viewHolder.nameView.setTextColor(getResources().getColorStateList(R.color._332d2d));
                } else {
                    viewHolder.nameView.setTextColor(getResources().getColorStateList(R.color._999999));
                }
            } else {
                viewHolder.nameView.setTextColor(getResources().getColorStateList(R.color._332d2d));
            }

            viewHolder.nameView.setText(devName);
            // For the connected device's row, the spinner shows in states 4 and 16, the tick shows
            // in state 8, and neither shows in any other state.
            if (devInfo.equals(connectedDevice)) {
                if (appComponent.isCurrentStateOf(4)) {
                    viewHolder.spinnerView.setVisibility(View.VISIBLE);
                    viewHolder.tickView.setVisibility(View.GONE);
                } else if (appComponent.isCurrentStateOf(8)) {
                    viewHolder.spinnerView.setVisibility(View.GONE);
                    viewHolder.tickView.setVisibility(View.VISIBLE);
                } else if (appComponent.isCurrentStateOf(16)) {
                    viewHolder.spinnerView.setVisibility(View.VISIBLE);
                    viewHolder.tickView.setVisibility(View.GONE);
                } else {
                    viewHolder.spinnerView.setVisibility(View.GONE);
                    viewHolder.tickView.setVisibility(View.GONE);
                }
            } else if (devInfo.equals(targetDevice)) {
                if (appComponent.isCurrentStateOf(16)) {
                    viewHolder.spinnerView.setVisibility(View.GONE);
                    viewHolder.tickView.setVisibility(View.GONE);
                } else {
                    viewHolder.spinnerView.setVisibility(View.GONE);
                    viewHolder.tickView.setVisibility(View.GONE);
                }
            } else {
                viewHolder.spinnerView.setVisibility(View.GONE);
                viewHolder.tickView.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Caches a row's name, tick and spinner views so getView avoids repeated findViewById calls.
     */
    private static class ViewHolder {
        public TextView nameView;
        public ImageView tickView;
        public ProgressBar spinnerView;
    }


    private void dismissActiveCodeDialog() {
        if (activeCodeDialog != null) {
            activeCodeDialog.dismiss();
        }
    }

    private void setDialogCancelable(boolean cancelable) {
        if (activeCodeDialog != null) {
            // The cancelable flag switches the dialog's buttons on or off while a request is in
            // flight.
            activeCodeDialog.setButtonsClickable(cancelable);
        }
    }

    /**
     * 设备状态检测监听器
     */
    private DeviceStateListenerAdapter stateListener = new DeviceStateListenerAdapter() {
        @Override
        public void onChangeState(int oldState, int newState) {
            LogUtil.debug("BindDeviceActivity", "onChangeState   oldState:" + DeviceStateListener.DeviceStateText.describeState(oldState) + "    newState:" + DeviceStateListener.DeviceStateText.describeState(newState));
            // deviceConnected is set here on the 4 to 8 transition, and refreshButtons reads it in
            // state 8.
            if (oldState == 4 && newState == 8) {//连接中到已连接
                deviceConnected = true;
            }
            refreshButtons();
            LogUtil.info("BindDeviceActivity", DeviceStateListener.DeviceStateText.describeState(newState));
            // When a disconnect finishes, the target is cleared and the screen returns to the idle
            // layout.
            if (oldState == 16 && newState == 1) {// 断开中变为准备
                targetDevice = null;
                deviceAdapter.notifyDataSetChanged();
                resetBindView();
            }
        }

        @Override
        public void onFindDevice(Map<String, DevInfo> devInfos) {   //搜索到设备
            LogUtil.info("BindDeviceActivity", "onFindDevice");
            // A null map leaves the current list untouched.
            if (devInfos == null) {
                return;
            }
            // When isMobileDevice is false, the first device found is connected at once and the
            // method returns; foundDevices then holds the unfiltered list and no redraw is
            // requested.
            foundDevices = new ArrayList<>(devInfos.values());
            List<DevInfo> newBlueTooth = new ArrayList<>();
            for (DevInfo info : foundDevices) {
                if (isMobileDevice) {
                    String btName = info.getName();
                    LogUtil.debug("DeviceScan", "onFindDevice 应用层获得的蓝牙名为:" + btName + "设备类型：" + info.getType());
                    // Devices with a null name are skipped; the rest are kept only if
                    // AppUtils.matchDeviceType accepts them against deviceDemos. For example,
                    // three results with one null name and one match leave a single row.
                    if (btName == null) {
                        continue;
                    } else {
                        if (AppUtils.matchDeviceType(info, deviceDemos)) {
                            newBlueTooth.add(info);
                        }
                    }
                } else {
                    appComponent.connectDevice(info);
                    return;
                }
            }
            Log.e("BindDeviceActivity", "onFindDevice: " + newBlueTooth.toString());
            foundDevices = newBlueTooth;
            deviceAdapter.notifyDataSetChanged();
        }

        @Override
        public void onConnecting(DevInfo devInfo) {   //连接中
            // Removing before inserting at index 0 keeps a single copy, under equals, of the
            // device being connected at the top of the list.
            connectedDevice = devInfo;
            foundDevices.remove(connectedDevice);
            foundDevices.add(0, connectedDevice);
            deviceAdapter.notifyDataSetChanged();
        }

        @Override
        public void onConnectDevSuccess(DevInfo devInfo) {          //连接上
            LogUtil.debug("DeviceScan", "onConnectDevSuccess devInfo:" + devInfo.toString());
            // Terminal mode is checked before replaceMode, so when both are set only the terminal
            // request is sent.
            if (swiperTerminalMode) {
                LogUtil.info("DeviceBind", "开始重新绑定设----备");
                requestTerminalBind(devInfo);
            } else if (replaceMode) {
                LogUtil.info("DeviceBind", "开始替换设----备");
                requestDeviceChange(devInfo);
            } else {
                LogUtil.info("DeviceBind", "开始第一次激活设----备");
                // The fields are set before activateDevice because activateWithCode reads them and
                // a later code retry needs them.
                ksn = devInfo.getKsn();
                macAddress = devInfo.getMacAddress();
                deviceType = devInfo.getType();
                activateDevice();
            }
            deviceAdapter.notifyDataSetChanged();
        }

        @Override
        public void onConnectDevFail(DevInfo devInfo) {
            layer.showToast("设备连接失败");
            // Clearing the target returns all rows to the dark colour.
            targetDevice = null;
            deviceAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoseConnect() {    //连接丢失
            LogUtil.info("BindDeviceActivity", "连接丢失...");
            // For devices where isMobileDevice is false, losing the connection clears
            // devicePlugged, so startSearch asks for the device to be plugged in again.
            if (!isMobileDevice) {
                layer.showToast("设备未插入...");
                if (devicePlugged) {
                    devicePlugged = false;
                }
            }
            targetDevice = null;
            deviceAdapter.notifyDataSetChanged();
        }

        @Override
        public void onDevPlugged() { //设备插入
            LogUtil.info("BindDeviceActivity", "设备插入...");
            // Enables the connect button and records the plug, which startSearch's branch for
            // non-mobile devices needs before it scans.
            connectButton.setEnabled(true);
            devicePlugged = true;
        }
    };
}
