package com.norlemex.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.cylalix.driver.TyTestReader;
import com.dralero.mpos.bluetooth.Stv211Link;
import com.dralero.mpos.bluetooth.Stv211Reader;
import com.landicorp.robert.comm.api.LandiTestReader;
import com.melvelia.libbluetooth.M2TestReader;

import org.robolectric.util.ReflectionHelpers;

import smit.sdk.libs.Gwv206Reader;
import standin.reader.TestReader;

/**
 * One reader type as the tests drive it: the vendor's stand-in reader at its address, and what
 * the cardholder does at it (a chip or a stripe card with the PIN, no card, the link dropping).
 */
abstract class ReaderRig {
    static final String PIN = "123456";
    static final int[] TYPES = {1, 3, 6, 7, 8, 9, 10, 11, 12, 13, 15, 16};
    /** The card wait (ms) of a trade whose link breaks. */
    static final int LOST_LINK_WAIT = 3000;

    final int type;
    final String name;
    final String mac;
    /** The card kind the driver reads in a payment: true chip, false stripe. */
    final boolean ic;
    /**
     * The listener event each error of the reader comes as. Types 6, 8, 9 and 12 report every
     * failed card wait alike (code 2: "waiting card failed"); 6, 8 and 9 report a lost link only so.
     */
    /** Whether the driver reads the other card kind too. */
    boolean both = true;
    String timeoutEvent = "tradeTimeout";
    String cancelEvent = "tradeCancelled";
    String lostEvent = "linkLost";

    ReaderRig(int type, String name, String mac, boolean ic) {
        this.type = type;
        this.name = name;
        this.mac = mac;
        this.ic = ic;
    }

    /** The reader in range with no card yet. */
    abstract void install();

    /** The cardholder presents the card (chip or stripe) and keys in the PIN. */
    abstract void card(boolean ic);

    /** The Bluetooth link breaks. */
    abstract void dropLink();

    /** Presses the reader's cancel key for the next prompt; false for a reader the app cancels. */
    boolean pressCancel() {
        return false;
    }

    /** True once the reader waits for the cardholder (where the stand-in can tell). */
    boolean waitingForCard() {
        return true;
    }

    /** The reader reports each failed card wait as "waiting card failed"; with lostLink, also a lost link. */
    ReaderRig waitFailsAlike(boolean lostLink) {
        timeoutEvent = "cardFailed";
        cancelEvent = "cardFailed";
        if (lostLink) {
            lostEvent = "cardFailed";
        }
        return this;
    }

    void release() {
    }

    @Override
    public String toString() {
        return "type " + type + " " + name;
    }

    static ReaderRig of(int type) {
        switch (type) {
        case 1:
        case 7:
            return landi(type);
        case 3:
            return testReader(type, "HZ-M20");
        case 6:
            return testReader(type, "DH-A19").waitFailsAlike(true);
        case 8:
        case 9:
            return ty(type).waitFailsAlike(true);
        case 10:
        case 11:
        case 13:
            return cardReader(type, type == 13 ? "MPOS-0013" : "AFV-" + type);
        case 12:
            return smit().waitFailsAlike(false);
        case 15:
            return stv211();
        case 16:
            return m2();
        default:
            throw new IllegalArgumentException("type " + type);
        }
    }

    private static String macOf(int type) {
        return String.format("8C:DE:52:00:%02d:01", type);
    }

    private static ReaderRig landi(int type) {
        final boolean m35 = type == 1;
        return new ReaderRig(type, m35 ? "M35-TEST" : "M18-TEST", macOf(type), m35) {
            LandiTestReader r;

            @Override void install() {
                r = LandiTestReader.register(mac, m35 ? LandiTestReader.Model.M35 : LandiTestReader.Model.M18);
                r.setCardAction(LandiTestReader.CardAction.NONE);
                r.setPin(PIN);
            }

            @Override void card(boolean ic) {
                r.setPinAction(LandiTestReader.PinAction.ENTER);
                r.setCardAction(ic ? LandiTestReader.CardAction.INSERT : LandiTestReader.CardAction.SWIPE);
            }

            @Override void dropLink() {
                r.dropLink();
            }

            @Override boolean waitingForCard() {
                return r.isWaitingForCardholder();
            }
        };
    }

    private static ReaderRig testReader(int type, String name) {
        return new ReaderRig(type, name, macOf(type), type == 3) {
            TestReader r;

            @Override void install() {
                TestReader.reset();
                r = TestReader.of(mac);
                r.enterPin(PIN);
            }

            @Override void card(boolean ic) {
                r.presentCard(ic ? TestReader.Card.IC : TestReader.Card.MAGNETIC);
            }

            @Override boolean pressCancel() {
                r.pressCancel();
                return true;
            }

            @Override void dropLink() {
                r.dropLink();
            }
        };
    }

    private static ReaderRig ty(int type) {
        final String model = type == 8 ? TyTestReader.MODEL_63250 : TyTestReader.MODEL_71249;
        return new ReaderRig(type, "TY" + (type == 8 ? "63250" : "71249"), macOf(type), type == 8) {
            TyTestReader r;

            @Override void install() {
                r = TyTestReader.install(mac, model);
                r.present(null);
                r.setPin(PIN);
            }

            @Override void card(boolean ic) {
                r.present(ic ? TyTestReader.Card.IC : TyTestReader.Card.MAGNETIC);
            }

            @Override void dropLink() {
                r.dropLink();
            }
        };
    }

    private static ReaderRig cardReader(int type, String name) {
        return new ReaderRig(type, name, macOf(type), true) {
            TestReader r;

            @Override void install() {
                TestReader.reset();
                r = TestReader.of(mac);
                r.enterPin(PIN);
            }

            @Override void card(boolean ic) {
                r.presentCard(ic ? TestReader.Card.IC : TestReader.Card.MAGNETIC);
            }

            @Override boolean pressCancel() {
                r.pressCancel();
                return true;
            }

            @Override void dropLink() {
                r.dropLink();
            }
        };
    }

    private static ReaderRig smit() {
        return new ReaderRig(12, "GWV-206", Gwv206Reader.ADDRESS, true) {
            Gwv206Reader r;

            @Override void install() {
                r = Gwv206Reader.getInstance();
                r.setPoweredOn(true);
                r.setCard(Gwv206Reader.CARD_NONE);
            }

            @Override void card(boolean ic) {
                r.setCard(ic ? Gwv206Reader.CARD_IC : Gwv206Reader.CARD_MAGNETIC);
            }

            @Override void dropLink() {
                r.dropLink();
            }

            @Override boolean waitingForCard() {
                return ReflectionHelpers.getField(r, "waiting") != null;
            }
        };
    }

    private static ReaderRig stv211() {
        return new ReaderRig(15, "STV-211", Stv211Reader.ADDRESS, true) {
            Stv211Reader r;
            Stv211Link link;

            @Override void install() {
                shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac))
                        .setBondState(BluetoothDevice.BOND_BONDED);
                r = new Stv211Reader();
                r.setPin(PIN);
                r.setCard(Stv211Reader.CARD_NONE);
                link = new Stv211Link(r);
            }

            @Override void card(boolean ic) {
                r.setCard(ic ? Stv211Reader.CARD_IC : Stv211Reader.CARD_MAGNETIC);
            }

            @Override boolean pressCancel() {
                r.setCancelKey(true);
                return true;
            }

            @Override void dropLink() {
                r.dropLink();
            }

            @Override void release() {
                link.close();
            }
        };
    }

    private static ReaderRig m2() {
        return new ReaderRig(16, "M2-TEST", macOf(16), true) {
            M2TestReader r;

            @Override void install() {
                r = M2TestReader.reset();
                r.setPinEntry(PIN);
            }

            @Override void card(boolean ic) {
                r.insertCard(ic ? M2TestReader.TestCard.ic() : M2TestReader.TestCard.magnetic());
            }

            @Override boolean pressCancel() {
                r.pressCancel();
                return true;
            }

            @Override void dropLink() {
                r.powerOff();
            }
        };
    }
}
