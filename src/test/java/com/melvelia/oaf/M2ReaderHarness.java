package com.melvelia.oaf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.melvelia.oaf.apiv2.BlueToothOperateListener;
import com.melvelia.oaf.apiv2.CallBackCardInterface;
import com.melvelia.oaf.apiv2.CallBackDeviceInterface;
import com.melvelia.oaf.apiv2.CallBackPCIKeyInterface;
import com.melvelia.oaf.apiv2.CallBackPinpadInterface;
import com.melvelia.oaf.card.CardTypeInfo;
import com.melvelia.oaf.card.magcardinfonew;
import com.melvelia.oaf.device.HWVer;
import com.melvelia.oaf.device.UpdateProgress;
import com.melvelia.oaf.key.PCIKEYResult;
import com.melvelia.oaf.pinpad.PinBlock;
import com.melvelia.oaf.pinpad.PinpadMacData;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives every callback of the M2 vendor API (the ones MelveliaM2DeviceImpl implements) and lets
 * a test wait for one by name while the main looper runs.
 */
class M2ReaderHarness implements BlueToothOperateListener, CallBackDeviceInterface, CallBackPCIKeyInterface,
        CallBackCardInterface, CallBackPinpadInterface {

    private final List<Object[]> events = new ArrayList<Object[]>();

    private synchronized void add(String name, Object value) {
        events.add(new Object[]{name, value});
    }

    private synchronized Object take(String name) {
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i)[0].equals(name)) {
                return events.remove(i)[1];
            }
        }
        return events;
    }

    /** Runs the main looper until the named callback arrives. */
    @SuppressWarnings("unchecked")
    <T> T await(String name, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Object v = take(name);
            if (v != events) {
                return (T) v;
            }
            Thread.sleep(5);
        }
        fail("no " + name + " within " + ms + " ms; got " + names());
        return null;
    }

    /** Runs the main looper for a while so that nothing is left queued on it. */
    static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private synchronized String names() {
        StringBuilder sb = new StringBuilder();
        for (Object[] e : events) {
            sb.append(e[0]).append(' ');
        }
        return sb.toString();
    }

    @Override public void onReceiveDiscoveredDevice(BluetoothDevice device) { add("discovered", device); }
    @Override public void onReceiveDeviceConnected() { add("connected", Boolean.TRUE); }
    @Override public void onReceiveDeviceDisConnected() { add("disconnected", Boolean.TRUE); }

    @Override public void onReceiveCloseDevice(int state) { add("closeDevice", state); }
    @Override public void onReceiveSetSn(int state) { add("setSn", state); }
    @Override public void onReceiveGetSn(int state, String sn) { add("getSn", sn); }
    @Override public void onReceiveSetBleName(int state) { add("setBleName", state); }
    @Override public void onReceiveSetBleMac(int state) { add("setBleMac", state); }
    @Override public void onReceiveDeviceInfo(HWVer hwVer) { add("deviceInfo", hwVer); }
    @Override public void onReceiveBleAddressAndName(String address, String name) { add("bleAddressName", name); }
    @Override public void onOTAUpdateStatus(int state) { add("otaStatus", state); }
    @Override public void onReceiveOTAProgress(UpdateProgress progress) { add("otaProgress", progress); }
    @Override public void onReceiveMposReset(int state) { add("reset", state); }
    @Override public void onReceiveMposBackMain(int state) { add("home", state); }
    @Override public void onReceiveRondom(byte[] random) { add("random", random); }
    @Override public void onReceiveBatteryState(int state, double battery) { add("battery", battery); }
    @Override public void onReceiveSetPsam(int state) { add("psam", state); }
    @Override public void onReceiveDevQrcode(int state) { add("display", state); }

    @Override public void onReceiveUpdateWorkingKey(PCIKEYResult result) { add("workingKey", result); }
    @Override public void onReceiveUpdatemanageKey(PCIKEYResult result) { add("manageKey", result); }
    @Override public void onReceiveGetKeyCheckValue(int state, byte[] value) { add("kcv", value); }
    @Override public void onReceiveEncryptedData(int state, int length, byte[] data) { add("encrypted", data); }

    @Override public void onReceiveCheckCard(CardTypeInfo cardTypeInfo) { add("checkCard", cardTypeInfo); }
    @Override public void onReceiveEncryptedMagData(magcardinfonew magcardinfo) { add("magData", magcardinfo); }
    @Override public void onReceiverIDCard(int state, byte[] data) { add("idCard", data); }
    @Override public void onReceiveCloseCheckCard(int state) { add("closeCheckCard", state); }
    @Override public void onReceivePbocStart(byte[] data) { add("pbocStart", data); }
    @Override public void onReceivePbocSecondAuthorize(byte[] data) { add("secondGac", data); }

    @Override public void onReceivePinPadPinBlock(PinBlock pinBlock) { add("pinBlock", pinBlock); }
    @Override public void onReceivePinpadMacData(PinpadMacData pinpadMacData) { add("mac", pinpadMacData); }
}
