package com.norlemex.android.swiper;

/** The reader of each type as ReaderScreensTest holds it: its vendor's stand-in behind PaymentTestSupport.Reader. */
final class ScreenReaders {
    static final int[] TYPES = {2, 15, 16};

    private ScreenReaders() {
    }

    static PaymentTestSupport.Reader of(int type) {
        switch (type) {
        case 2:
            return PaymentTestSupport.type2();
        case 15:
            return DraleroScreenReaders.of(type);
        case 16:
            return MelveliaScreenReaders.of(type);
        default:
            throw new IllegalArgumentException("type " + type);
        }
    }
}
