package com.norlemex.android.swiper;

import org.robolectric.RuntimeEnvironment;

import standin.reader.TestReader;

/** Types 3 (HZ-M20, ixvazo) and 6 (DH-A19, dspread QPOS) over their shared stand-in reader, TestReader. */
final class IxvazoQposScreenReaders {

    private IxvazoQposScreenReaders() {
    }

    static PaymentTestSupport.Reader of(final int type) {
        final String mac = String.format("8C:DE:52:00:%02d:01", type);
        return new PaymentTestSupport.Reader() {
            private TestReader reader = TestReader.of(mac);

            public String model() { return type == 3 ? "HZ-M20" : "DH-A19"; }
            public String ksn() { return (type == 3 ? "6500" : "8500") + reader.serial; }
            public String mac() { return mac; }
            public String name() { return type == 3 ? "HZ-M20" : "MPOS-A19"; }

            /** A fresh reader in range (no key press or card left from an earlier test). */
            public void switchOn() {
                TestReader.reset();
                reader = TestReader.of(mac);
            }

            public void switchOff() { reader.inRange = false; }
            public void dropLink() { reader.dropLink(); }
            public boolean pressCancel() { reader.pressCancel(); return true; }
            public void timeOut() { reader.timeOut(); }

            /** Type 6: QposCardReader.reportCardFail reports every failed card wait, a lost link too, as code 2. */
            public String shows(String error, String usual) {
                return type == 6 ? RuntimeEnvironment.getApplication().getString(R.string.toast_on_waiting_card_fail) : usual;
            }

            public void presentCard(String pan, String pin, boolean ic) {
                reader.enterPin(pin);
                reader.presentCard(ic ? TestReader.Card.IC : TestReader.Card.MAGNETIC, pan);
            }
        };
    }
}
