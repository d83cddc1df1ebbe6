package com.norlemex.android.swiper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dralero.mpos.bluetooth.Stv211Link;
import com.dralero.mpos.bluetooth.Stv211Reader;

import static org.robolectric.Shadows.shadowOf;

/** Type 15: the dralero STV-211 (DraleroC35EDeviceImpl), stand-in Stv211Reader behind the SPP socket. */
final class DraleroScreenReaders {
    /** One reader for the process: its link plugs it into whichever socket BluetoothIO opens. */
    private static Stv211Reader reader;

    private DraleroScreenReaders() {
    }

    static PaymentTestSupport.Reader of(int type) {
        return new PaymentTestSupport.Reader() {
            public String model() { return "STV211"; }
            public String ksn() { return Stv211Reader.KSN; }
            public String mac() { return Stv211Reader.ADDRESS; }
            public String name() { return "STV-211"; }
            public void dropLink() { reader.dropLink(); }
            public boolean pressCancel() { reader.setCancelKey(true); return true; }
            public void timeOut() { reader.timeOut(); }

            /** Its SPP link needs the reader bonded with the phone. */
            public void switchOn() {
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
