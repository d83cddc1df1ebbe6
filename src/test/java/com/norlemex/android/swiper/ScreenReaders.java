package com.norlemex.android.swiper;

/** The reader of each type as ReaderScreensTest holds it: its vendor's stand-in behind PaymentTestSupport.Reader. */
final class ScreenReaders {
    static final int[] TYPES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

    private ScreenReaders() {
    }

    static PaymentTestSupport.Reader of(int type) {
        switch (type) {
        case 2:
            return PaymentTestSupport.type2();
        case 12: return SmitScreenReaders.of(type);
        case 1: return LandiScreenReaders.of(1);
        case 7: return LandiScreenReaders.of(7);
        case 3:
        case 6:
            return IxvazoQposScreenReaders.of(type);
        case 8: return CylalixScreenReaders.of(8);
        case 9: return CylalixScreenReaders.of(9);
        case 10:
        case 11:
        case 13:
            return ZaldaliaScreenReaders.of(type);
        case 4: return SoldaniaScreenReaders.of(4);
        case 5: return SoldaniaScreenReaders.of(5);
        case 14: return SoldaniaScreenReaders.of(14);
        default:
            throw new IllegalArgumentException("type " + type);
        }
    }
}
