package com.norlemex.android.swiper;

import com.landicorp.robert.comm.api.LandiTestReader;

import java.util.concurrent.Callable;

/** Types 1 (M35) and 7 (M18): landicorp readers over the stand-in LandiTestReader, which holds its own card. */
final class LandiScreenReaders {

    private LandiScreenReaders() {
    }

    static PaymentTestSupport.Reader of(final int type) {
        final boolean m35 = type == 1;
        // For example, type 7 gives 8C:DE:52:00:07:01, so each type gets its own address.
        final String mac = String.format("8C:DE:52:00:%02d:01", type);
        return new PaymentTestSupport.Reader() {
            // This stays null until switchOn registers it; dropLink, presentCard, pressCancel and
            // timeOut all use it, so switchOn must come first.
            private LandiTestReader reader;

            public String model() { return m35 ? "m35" : "M18"; }
            // the drivers' KSN: "6000" (M35) or "7600" (M18) and the reader's client serial
            public String ksn() { return m35 ? "600000003501" : "760010001801"; }
            public String mac() { return mac; }
            public String name() { return m35 ? "M35-TEST" : "M18-TEST"; }
            public String pan() { return "6228480402564890018"; }
            public void switchOff() { LandiTestReader.forgetAll(); }
            public void dropLink() { reader.dropLink(); }

            public void switchOn() {
                reader = LandiTestReader.register(mac, m35 ? LandiTestReader.Model.M35 : LandiTestReader.Model.M18);
                reader.setCardAction(LandiTestReader.CardAction.NONE);
            }

            public void presentCard(String pan, String pin, boolean ic) {
                reader.setPin(pin);
                reader.setPinAction(LandiTestReader.PinAction.ENTER);
                reader.setCardAction(ic ? LandiTestReader.CardAction.INSERT : LandiTestReader.CardAction.SWIPE);
            }

            public boolean pressCancel() {
                // Cancelling before the reader waits for the cardholder would act too early, so
                // the method waits first; timeOut does the same.
                waiting();
                reader.pressCancel();
                return true;
            }

            public void timeOut() {
                waiting();
                reader.timeOut();
            }

            /** The app waits for the card before the reader does: the cardholder acts once the reader waits. */
            private void waiting() {
                try {
                    PaymentTestSupport.waitFor("the reader waiting for the card", new Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            return reader.isWaitingForCardholder();
                        }
                    });
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
    }
}
