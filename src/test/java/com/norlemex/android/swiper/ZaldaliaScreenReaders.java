package com.norlemex.android.swiper;

import standin.reader.TestReader;

/**
 * Types 10 and 11 (zenrebex AFV-106, AFV-205) and 13 (zaldalia "xingzhe" 208) as the payment screens
 * meet them: all three over the stand-in TestReader at their address, named with their type's
 * scan prefix.
 */
final class ZaldaliaScreenReaders {

    private ZaldaliaScreenReaders() {
    }

    static PaymentTestSupport.Reader of(final int type) {
        final String model = type == 13 ? "XZ208" : type == 10 ? "AFV-106" : "AFV-205";
        final String mac = String.format("8C:DE:52:00:%02d:01", type);
        return new PaymentTestSupport.Reader() {
            private TestReader reader;

            public String model() { return model; }
            public String mac() { return mac; }
            public String name() { return model.replace("-", "") + "-" + mac.substring(12, 14) + "01"; }

            /** As the reader reports it: its serial's last 8 digits, then its address's last 8. */
            public String ksn() {
                String serial = TestReader.of(mac).p84Serial;
                return serial.substring(serial.length() - 8) + mac.replace(":", "").substring(4);
            }

            public void switchOn() {
                TestReader.reset();
                reader = TestReader.of(mac);
                reader.name = name();
            }

            public void switchOff() { reader.inRange = false; }
            public void dropLink() { reader.dropLink(); }
            public boolean pressCancel() { reader.pressCancel(); return true; }
            public void timeOut() { reader.timeOut(); }

            public void presentCard(String pan, String pin, boolean ic) {
                reader.enterPin(pin);
                reader.presentCard(ic ? TestReader.Card.IC : TestReader.Card.MAGNETIC, pan);
            }
        };
    }
}
