package com.norlemex.android.swiper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import smit.sdk.libs.Gwv206Reader;

/** Type 12 for ReaderScreensTest: the smit GWV-206 (SmitPosDevice), stand-in Gwv206Reader. */
final class SmitScreenReaders {

    private SmitScreenReaders() {
    }

    static PaymentTestSupport.Reader of(int type) {
        return new PaymentTestSupport.Reader() {
            private final Gwv206Reader reader = Gwv206Reader.getInstance();

            public String model() { return "GWV206"; }
            /** Its serial as the driver reads it (SmitManager keeps characters 4 to 19). */
            public String ksn() { return Gwv206Reader.DEVICE_SN.substring(4, 20); }
            public String mac() { return Gwv206Reader.ADDRESS; }
            public String name() { return "GWV-206"; }
            public void dropLink() { reader.dropLink(); }
            public void timeOut() {
                waiting();
                reader.timeOut();
            }
            public void switchOff() { reader.setPoweredOn(false); }

            public void switchOn() {
                reader.setPoweredOn(true);
                reader.setCard(Gwv206Reader.CARD_NONE);
            }

            /** Its holder keys in Gwv206Reader.TEST_PIN, the test card's PIN. */
            public void presentCard(String pan, String pin, boolean ic) {
                reader.setCard(ic ? Gwv206Reader.CARD_IC : Gwv206Reader.CARD_MAGNETIC, pan);
            }

            /** Its driver ends a timed-out card wait as any failed one, "waiting card failed" (SmitPosDevice.startWaitingCard: code 2). */
            public String shows(String error, String usual) {
                return "timeout".equals(error)
                        ? RuntimeEnvironment.getApplication().getString(R.string.toast_on_waiting_card_fail) : usual;
            }

            /**
             * The card wait reaches the reader a little after the session waits (the SDK script runs
             * its call later): until the reader waits too, its timer would find nothing to end.
             */
            private void waiting() {
                try {
                    PaymentTestSupport.waitFor("the reader waiting for the card", new Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            return ReflectionHelpers.getField(reader, "waiting") != null;
                        }
                    });
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
    }
}
