/*
 * Keeps one shared instance that wires the reader's outgoing write chain onto whichever transport
 * connected: BLE through a GATT writer, or SPP through an output stream. It also subscribes the
 * protocol layers to the default EventBus. Each connection event rebuilds the L0 to L1 to L2
 * chain, resets the session and re-registers the layers. For a BLE connection reported as machine
 * 1, an auth request follows after a short delay, and its AuthInfo reply decides whether a
 * connected or a disconnected event is posted. Two static flags record the current transport, so
 * reset and clear requests go to the matching writer.
 */
package com.melvelia.oaf.datahub;

import android.bluetooth.BluetoothDevice;

import com.melvelia.common.LogUtils;
import com.melvelia.oaf.datahub.aio.BluetoothGattWriteL0;
import com.melvelia.oaf.datahub.aio.FieldLengthReadL1;
import com.melvelia.oaf.datahub.aio.OutputStreamWriteL0;
import com.melvelia.oaf.datahub.aio.WriteL1;
import com.melvelia.oaf.datahub.aio.WriteL2;
import com.melvelia.oaf.datahub.protocol.CmdMgr;
import com.melvelia.oaf.datahub.protocol.MPos;
import com.melvelia.oaf.datahub.protocol.PackageUtils;
import com.melvelia.oaf.datahub.session.Session;
import com.melvelia.oaf.device.AuthInfo;
import com.melvelia.oaf.device.Status;
import com.melvelia.org.scf4a.Event;

import de.greenrobot.event.EventBus;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;

@SuppressWarnings("UnusedDeclaration")
public class DatahubInit {
    /**
     * Milliseconds between wiring a machine 1 BLE connection and sending the auth request.
     */
    private static final int AUTH_DELAY = 100;

    /**
     * Created eagerly when the class loads; the constructor hands packageUtils to the session, so
     * both share the protocol setting that the SPP handler later changes.
     */
    private static DatahubInit ourInstance = new DatahubInit();
    private BluetoothGattWriteL0 gattwriterl0 = new BluetoothGattWriteL0();// bluetooth write
    private WriteL1 writerl1 = new WriteL1();
    private WriteL2 writerl2 = new WriteL2();
    private FieldLengthReadL1 readl1 = new FieldLengthReadL1();
    private Session session = new Session();
    private MPos mPos = new MPos();
    private OutputStreamWriteL0 outputStreamWriteL0 = new OutputStreamWriteL0();
    private PackageUtils packageUtils = new PackageUtils();
    /**
     * Both flags start false, so the request methods do nothing until a connection event sets one;
     * each event sets one flag and clears the other.
     */
    private static boolean is_spp_connected = false;
    /**
     * Replaced with a new instance on each BLE connection and null until the first one, which is
     * why the register methods check it.
     */
    private D101Init d101init;
    private static boolean is_ble_connected = false;

    private BluetoothDevice mBluetoothDevice;

    private DatahubInit() {
        session.setPackageUtils(packageUtils);
    }

    public static DatahubInit getInstance() {
        return ourInstance;
    }

    /**
     * Registers the layers first and then this instance; the isRegistered check makes repeated
     * calls do nothing.
     */
    public void init() {
        if (!EventBus.getDefault().isRegistered(ourInstance)) {
            regDatahub();
            EventBus.getDefault().register(ourInstance);
        }
    }

    public void uninit() {
        if (EventBus.getDefault().isRegistered(ourInstance)) {
            unregDatahub();
            EventBus.getDefault().unregister(ourInstance);
        }
    }

    /**
     * Each isRegistered check keeps a repeated call from registering an object a second time.
     */
    public void regDatahub() {
        if (!EventBus.getDefault().isRegistered(writerl1))
            EventBus.getDefault().register(writerl1);
        if (!EventBus.getDefault().isRegistered(writerl2))
            EventBus.getDefault().register(writerl2);
        if (!EventBus.getDefault().isRegistered(readl1))
            EventBus.getDefault().register(readl1);
        if (!EventBus.getDefault().isRegistered(session))
            EventBus.getDefault().register(session);
        if (!EventBus.getDefault().isRegistered(mPos))
            EventBus.getDefault().register(mPos);
        if(d101init!=null) {
            if (!EventBus.getDefault().isRegistered(d101init))
                EventBus.getDefault().register(d101init);
        }
    }

    public void unregDatahub() {
        if (EventBus.getDefault().isRegistered(writerl1))
            EventBus.getDefault().unregister(writerl1);
        if (EventBus.getDefault().isRegistered(writerl2))
            EventBus.getDefault().unregister(writerl2);
        if (EventBus.getDefault().isRegistered(readl1))
            EventBus.getDefault().unregister(readl1);
        if (EventBus.getDefault().isRegistered(session))
            EventBus.getDefault().unregister(session);
        if (EventBus.getDefault().isRegistered(mPos))
            EventBus.getDefault().unregister(mPos);

        if(d101init!=null)
                EventBus.getDefault().unregister(d101init);
    }

    /**
     * Handles a BLE connection on the main thread, as EventBus does for methods named
     * onEventMainThread. The old d101init is unregistered before it is replaced, so only the new
     * one receives events after re-registration.
     */
    public void onEventMainThread(Event.BLEInit init) {
        is_spp_connected = false;
        is_ble_connected = true;
        session.reSetMpos();
        if (d101init != null && EventBus.getDefault().isRegistered(d101init))
            EventBus.getDefault().unregister(d101init);
        d101init = new D101Init();
        LogUtils.error("connected to machine = {}", ""+init.getConnectedMachine());
         if( 1 == init.getConnectedMachine()){
            d101init.initD101ota(init.getBluetoothGatt());
        }
        d101init.setRssi(init);
        // Must follow setRssi, since the session takes the signal strength from d101init.
        session.setRssi(d101init.getRssi());
        gattwriterl0.setBluetoothGatt(init.getBluetoothGatt());// init writer L0
        gattwriterl0.setWriteChara(init.getWriteChara());
        gattwriterl0.setIsD101Connect(init.getConnectedMachine());
        writerl1.setL0(gattwriterl0);//init L1
        writerl2.setL1(writerl1);
        writerl2.setConnectionType(true);
        // Re-registering after the writer chain is wired subscribes the new d101init and leaves
        // each layer registered once.
        unregDatahub();
        regDatahub();

        if( 1 == init.getConnectedMachine()){
            mBluetoothDevice = init.getDevice();
            final String devAddr = mBluetoothDevice.getAddress();
            // Waits AUTH_DELAY ms before sending auth to the address captured here; the outcome
            // arrives later as an AuthInfo event.
            Observable.timer(AUTH_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long l) {
                            CmdMgr.getInstance().auth(devAddr);
                        }
                    });
        }
    }

    /**
     * Maps the auth outcome to a connection event. Status.OK posts BTConnected with the device
     * name and address; anything else posts Disconnected, whose handler below unregisters the
     * layers.
     */
    public void onEventMainThread(AuthInfo info) {
        String address = mBluetoothDevice.getAddress();
        if (info.getStatus() == Status.OK) {
            LogUtils.debug("Auth OK");
            EventBus.getDefault().post(new Event.BTConnected(mBluetoothDevice.getName(), address));
        } else {
            EventBus.getDefault().post(new Event.Disconnected(Event.ErrorCode.DeviceDisConnected));
            LogUtils.error("Auth FAIL");
        }
    }

    /**
     * Unregisters the layers but keeps this instance subscribed, so a later connection event can
     * wire and register them again.
     */
    public void onEventMainThread(Event.Disconnected disconnected) {
        unregDatahub();
    }

    /**
     * BLE is checked first; when neither flag is set the call does nothing.
     */
    public void requestResetMpos(byte[] macaddress) {
        if (is_ble_connected && gattwriterl0!=null) {
            gattwriterl0.resetMpos(macaddress);
        }else if (is_spp_connected && outputStreamWriteL0!=null) {
            outputStreamWriteL0.resetMpos(macaddress);
        }
    }

    /**
     * Routed the same way as requestResetMpos.
     */
    public void requestClearKey() {
        if (is_ble_connected && gattwriterl0!=null) {
            gattwriterl0.clearKey();
        }else if (is_spp_connected && outputStreamWriteL0!=null) {
            outputStreamWriteL0.clearKey();
        }
    }
    /**
     * Routed the same way as requestResetMpos.
     */
    public void requestClearSN() {
        if (is_ble_connected && gattwriterl0!=null) {
            gattwriterl0.clearSN();
        }else if (is_spp_connected && outputStreamWriteL0!=null) {
            outputStreamWriteL0.clearSN();
        }
    }
         /*
        SPP 连接
         */
    public void onEventMainThread(Event.SPPInitOutStream sppInitOutStream) {
        // Handles an SPP connection. It switches the shared packageUtils to the M2 protocol,
        // points L0 at the stream and marks the chain as non-BLE with setConnectionType(false),
        // then re-registers the layers; d101init is left as it is.
        is_spp_connected = true;
        is_ble_connected = false;
        session.reSetMpos();
        packageUtils.setProtocolVersion(PackageUtils.ProtocolType.M2);
        outputStreamWriteL0.setOut(sppInitOutStream.getOutStream());// init writer L0
        writerl1.setL0(outputStreamWriteL0);//init L1
        writerl2.setL1(writerl1);
        writerl2.setConnectionType(false);
        unregDatahub();
        regDatahub();
    }
}
