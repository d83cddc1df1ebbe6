package com.norlemex.android.swiper;

/**
 * The reader of each type as ReaderScreensTest holds it: its vendor's stand-in behind PaymentTestSupport.Reader.
 * Type 2 runs through the screens in CardPaymentTest and PaymentErrorsTest.
 */
final class ScreenReaders {
    static final int[] TYPES = {1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    private ScreenReaders() {
    }

    static PaymentTestSupport.Reader of(int type) {
        switch (type) {
        case 1:
        case 7:
            return LandiScreenReaders.of(type);
        case 3:
        case 6:
            return IxvazoQposScreenReaders.of(type);
        case 4:
        case 5:
        case 14:
            return SoldaniaScreenReaders.of(type);
        case 8:
        case 9:
            return CylalixScreenReaders.of(type);
        case 10:
        case 11:
        case 13:
            return ZaldaliaScreenReaders.of(type);
        case 12:
            return SmitScreenReaders.of(type);
        case 15:
            return DraleroScreenReaders.of(type);
        case 16:
            return MelveliaScreenReaders.of(type);
        default:
            throw new IllegalArgumentException("type " + type);
        }
    }
}
