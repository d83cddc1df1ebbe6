package com.norlemex.android.swiper;

/** The reader of each type as ReaderScreensTest holds it: its vendor's stand-in behind PaymentTestSupport.Reader. */
final class ScreenReaders {
    static final int[] TYPES = {2, 8, 9};

    private ScreenReaders() {
    }

    static PaymentTestSupport.Reader of(int type) {
        switch (type) {
        case 2:
            return PaymentTestSupport.type2();
        case 8: return CylalixScreenReaders.of(8);
        case 9: return CylalixScreenReaders.of(9);
        default:
            throw new IllegalArgumentException("type " + type);
        }
    }
}
