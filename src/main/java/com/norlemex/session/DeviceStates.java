package com.norlemex.session;

import com.norlemex.device.DeviceManager;
import com.norlemex.device.PbocService;

/**
 * All states share the static fields below, so one set exists per process. Each createStates call
 * replaces the whole set.
 */
public abstract class DeviceStates extends State<DeviceSession> {

    /**
     * Field names do not follow their types, and transitions use the field. For example,
     * transitionTo(transState) enters an IdleState.
     */
    public static ConnectState connectState;

    public static AidsWriteState readIcState;

    public static KeyWriteState keyWriteState;

    public static DeviceInfoState deviceInfoState;

    public static AccountQueryState pinState;

    public static ConnectingState standbyState;

    public static CardPaymentState cardState;

    public static DisconnectState disconnectState;

    public static MacState macState;

    public static BluetoothScanState waitingCardState;

    public static DelayedPayState interruptState;

    public static CardReadState tradingState;

    public static IdleState transState;

    public static CardSendState finishState;

    public static FinalPbocState finalPbocState;

    public static DelayedTransferState resignState;

    public static PendingState pendingState;

    public static DeviceConnectState idleState;

    protected DeviceManager device;

    DeviceStates(DeviceSession machine) {
        super(machine);
        // device is captured once here. getService looks up machine.getDevice() on every call.
        device = machine.getDeviceFactory();
    }

    /**
     * Must run before any message is handled, because every transition reads these fields. Returns
     * the initial state.
     */
    public static final DeviceStates createStates(DeviceSession session) {
        idleState = new DeviceConnectState(session);
        connectState = new ConnectState(session);
        keyWriteState = new KeyWriteState(session);
        waitingCardState = new BluetoothScanState(session);
        tradingState = new CardReadState(session);
        interruptState = new DelayedPayState(session);
        deviceInfoState = new DeviceInfoState(session);
        readIcState = new AidsWriteState(session);
        transState = new IdleState(session);
        pendingState = new PendingState(session);
        cardState = new CardPaymentState(session);
        finishState = new CardSendState(session);
        disconnectState = new DisconnectState(session);
        macState = new MacState(session);
        pinState = new AccountQueryState(session);
        standbyState = new ConnectingState(session);
        finalPbocState = new FinalPbocState(session);
        resignState = new DelayedTransferState(session);
        return idleState;
    }

    protected PbocService getService() {
        return machine.getDevice();
    }
}
