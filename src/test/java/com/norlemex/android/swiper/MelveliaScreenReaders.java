package com.norlemex.android.swiper;

import com.melvelia.libbluetooth.M2TestReader;

/** Type 16: the melvelia M2 (MelveliaM2DeviceImpl), stand-in M2TestReader behind SppConnectMain. */
final class MelveliaScreenReaders {

    private MelveliaScreenReaders() {
    }

    static PaymentTestSupport.Reader of(int type) {
        return new PaymentTestSupport.Reader() {
            private M2TestReader reader;

            public String model() { return "M2"; }
            /** Its driver gives the reader's machine number as its KSN (MelveliaM2DeviceImpl.onReceiveDeviceInfo). */
            public String ksn() { return M2TestReader.getInstance().getSerial(); }
            public String mac() { return "8C:DE:52:00:16:01"; }
            public String name() { return "M2-TEST"; }
            public void switchOn() { reader = M2TestReader.reset(); }
            public void switchOff() { reader.powerOff(); }
            public void dropLink() { reader.powerOff(); }
            public boolean pressCancel() { reader.pressCancel(); return true; }
            public void timeOut() { reader.timeOut(); }

            // The PIN entry is set before the card goes in; IC and magnetic cards are built with
            // different constructor values.
            public void presentCard(String pan, String pin, boolean ic) {
                reader.setPinEntry(pin);
                reader.insertCard(ic ? new M2TestReader.TestCard(2, pan, "2912", "220", 1)
                        : new M2TestReader.TestCard(1, pan, "2812", "101", 0));
            }
        };
    }
}
