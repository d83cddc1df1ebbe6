package com.norlemex.android.swiper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dralero.mpos.bluetooth.Stv211Link;
import com.dralero.mpos.bluetooth.Stv211Reader;
import com.dralero.mpos.command.ReportUploader;

import static org.robolectric.Shadows.shadowOf;

/** Type 15: the dralero STV-211 (DraleroC35EDeviceImpl), stand-in Stv211Reader behind the SPP socket. */
final class DraleroScreenReaders {
    /** One reader for the process: its link plugs it into whichever socket BluetoothIO opens. */
    private static Stv211Reader reader;

    private DraleroScreenReaders() {
    }

    /**
     * The SDK's wait for the card's report has begun (its swipe command answered). A link lost
     * before that fails the swipe command, and the SDK retries it for as long as the link is down.
     */
    private static void sdkWaitsForTheCard() {
        try {
            PaymentTestSupport.waitFor("the SDK waiting for the card", new java.util.concurrent.Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ReportUploader.uploading;
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static PaymentTestSupport.Reader of(int type) {
        return new PaymentTestSupport.Reader() {
            public String model() { return "STV211"; }
            public String ksn() { return Stv211Reader.KSN; }
            public String mac() { return Stv211Reader.ADDRESS; }
            public String name() { return "STV-211"; }
            public void dropLink() { sdkWaitsForTheCard(); reader.dropLink(); }
            public boolean pressCancel() { reader.setCancelKey(true); return true; }
            public void timeOut() { sdkWaitsForTheCard(); reader.timeOut(); }

            /** Its SPP link needs the phone's Bluetooth on (its SDK's adapter) and the reader bonded. */
            public void switchOn() {
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac())).setBondState(BluetoothDevice.BOND_BONDED);
                if (reader == null) {
                    reader = new Stv211Reader();
                    new Stv211Link(reader);
                }
                reader.setCard(Stv211Reader.CARD_NONE);
                reader.setCancelKey(false);
            }

            public void switchOff() { reader.dropLink(); }

            public void presentCard(String pan, String pin, boolean ic) {
                reader.setCardNumber(pan);
                reader.setPin(pin);
                reader.setCard(ic ? Stv211Reader.CARD_IC : Stv211Reader.CARD_MAGNETIC);
            }
        };
    }
}
