package com.norlemex.android.swiper;

/** The reader of each type as ReaderScreensTest holds it: its vendor's stand-in behind PaymentTestSupport.Reader. */
final class ScreenReaders {
    static final int[] TYPES = {2, 10, 11, 13};

    private ScreenReaders() {
    }

    static PaymentTestSupport.Reader of(int type) {
        switch (type) {
        case 2:
            return PaymentTestSupport.type2();
        case 10:
        case 11:
        case 13:
            return ZaldaliaScreenReaders.of(type);
        default:
            throw new IllegalArgumentException("type " + type);
        }
    }
}
