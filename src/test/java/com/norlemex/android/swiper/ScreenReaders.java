package com.norlemex.android.swiper;

/** The reader of each type as ReaderScreensTest holds it: its vendor's stand-in behind PaymentTestSupport.Reader. */
final class ScreenReaders {
    static final int[] TYPES = {2, 4, 5, 14};

    private ScreenReaders() {
    }

    static PaymentTestSupport.Reader of(int type) {
        switch (type) {
        case 2:
            return PaymentTestSupport.type2();
        case 4: return SoldaniaScreenReaders.of(4);
        case 5: return SoldaniaScreenReaders.of(5);
        case 14: return SoldaniaScreenReaders.of(14);
        default:
            throw new IllegalArgumentException("type " + type);
        }
    }
}
