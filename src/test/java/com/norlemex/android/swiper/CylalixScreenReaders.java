package com.norlemex.android.swiper;

import com.cylalix.driver.TyTestReader;

import org.robolectric.RuntimeEnvironment;

/**
 * Types 8 (TY 63250, TymposBluetoothReader) and 9 (TY 71249, BluetoothPosDevice) over the cylalix
 * stand-in TyTestReader, which holds its own card; the 63250 has no keypad (PIN in the swipe
 * screen's dialog), neither has a cancel key.
 */
final class CylalixScreenReaders {

    private CylalixScreenReaders() {
    }

    static PaymentTestSupport.Reader of(final int type) {
        final String model = type == 8 ? TyTestReader.MODEL_63250 : TyTestReader.MODEL_71249;
        final String mac = String.format("8C:DE:52:00:%02d:01", type);
        final TyTestReader reader = TyTestReader.install(mac, model);
        reader.present(null);
        return new PaymentTestSupport.Reader() {
            private final String sn = reader.getSn();

            public String model() { return "TY" + model; }
            // the drivers' KSN: "8600"/"8700" before the serial's last 12 characters
            public String ksn() { return (type == 8 ? "8600" : "8700") + sn.substring(sn.length() - 12); }
            public String mac() { return mac; }
            public String name() { return (type == 8 ? "TY" : "HESTIA") + model; }
            public void switchOn() { reader.present(null); reader.setPin(PaymentTestSupport.PIN); }
            public void switchOff() { reader.disconnect(); }
            public void dropLink() { reader.dropLink(); }
            public String pan() { return TyTestReader.PAN; }
            public void timeOut() { reader.timeOut(); }

            public void presentCard(String pan, String pin, boolean ic) {
                reader.setPin(pin);
                reader.present(ic ? TyTestReader.Card.IC : TyTestReader.Card.MAGNETIC);
            }

            /** TymposBluetoothReader.notifySwipeFailed, BluetoothPosDevice.startWaitingCard: any failed card wait is code 2. */
            public String shows(String error, String usual) {
                return RuntimeEnvironment.getApplication().getString(R.string.toast_on_waiting_card_fail);
            }
        };
    }
}
