/*
 * Base for the session's states. It holds one shared instance of each state in static fields,
 * which states pass to transitionTo, and it gives each state the session's device objects.
 * createStates builds every instance for one session and returns deviceConnectState as the state
 * to start in.
 */
package com.norlemex.session;

import com.norlemex.device.DeviceManager;
import com.norlemex.device.PbocService;

public abstract class DeviceStates extends State<DeviceSession> {

    /**
     * One field per state, named after its type. Transitions use the fields.
     */
    public static ConnectState connectState;

    public static AidsWriteState aidsWriteState;

    public static KeyWriteState keyWriteState;

    public static DeviceInfoState deviceInfoState;

    public static AccountQueryState accountQueryState;

    public static ConnectingState connectingState;

    public static CardPaymentState cardPaymentState;

    public static DisconnectState disconnectState;

    public static MacState macState;

    public static BluetoothScanState bluetoothScanState;

    public static DelayedPayState delayedPayState;

    public static CardReadState cardReadState;

    public static IdleState idleState;

    public static CardSendState cardSendState;

    public static FinalPbocState finalPbocState;

    public static DelayedTransferState delayedTransferState;

    public static PendingState pendingState;

    public static DeviceConnectState deviceConnectState;

    /**
     * Taken from the session once, when the state is built.
     */
    protected DeviceManager device;

    DeviceStates(DeviceSession machine) {
        super(machine);
        device = machine.getDeviceFactory();
    }

    /**
     * Each call replaces every field with new instances bound to the given session, so states
     * created earlier are no longer reachable through the fields.
     */
    public static final DeviceStates createStates(DeviceSession session) {
        deviceConnectState = new DeviceConnectState(session);
        connectState = new ConnectState(session);
        keyWriteState = new KeyWriteState(session);
        bluetoothScanState = new BluetoothScanState(session);
        cardReadState = new CardReadState(session);
        delayedPayState = new DelayedPayState(session);
        deviceInfoState = new DeviceInfoState(session);
        aidsWriteState = new AidsWriteState(session);
        idleState = new IdleState(session);
        pendingState = new PendingState(session);
        cardPaymentState = new CardPaymentState(session);
        cardSendState = new CardSendState(session);
        disconnectState = new DisconnectState(session);
        macState = new MacState(session);
        accountQueryState = new AccountQueryState(session);
        connectingState = new ConnectingState(session);
        finalPbocState = new FinalPbocState(session);
        delayedTransferState = new DelayedTransferState(session);
        return deviceConnectState;
    }

    /**
     * Read from the session on every call rather than kept, unlike device.
     */
    protected PbocService getService() {
        return machine.getDevice();
    }
}
