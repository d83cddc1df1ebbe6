/*
 * Binds a type-2 reader through the device-selection screen: Bluetooth on, search pressed, the
 * single listed reader picked, then the server's stored reader checked. One test registers the
 * reader with an activation code on the server and types that code into the dialog. Another
 * activates a reader the server holds no code for. A third clears the user's reader on the server,
 * answers the rebind alert on the receipt tab, binds another reader, signs in and completes a
 * sale. searchAndConnect serves all three tests, and assertActivated serves the first two.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norlemex.android.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A merchant finds a type-2 reader on the device screen, connects it and
 * activates it (with the activation code the server asks for, or without one), or, its reader unbound
 * by the server, binds another when asked, signs in with it and pays.
 */
@RunWith(RobolectricTestRunner.class)
public class BindReaderTest {

    /**
     * The device screen's class name, set on whichever intent searchAndConnect is given.
     */
    private static final String BIND_SCREEN = "com.norlemex.android.swiper.BindDeviceSelectActivity";

    @Test
    public void readerActivatedWithTheCodeTheServerAsksFor() throws Exception {
        PaymentTestSupport.Reader reader = PaymentTestSupport.type2();
        String code = "0123456789ABCDE0";
        // The first 15 characters are kept and the check character, computed by reflection from
        // the whole 16-character string, is appended, so the code stays 16 characters long.
        code = code.substring(0, 15) + ReflectionHelpers.callStaticMethod(AppUtils.class, "computeCheckChar",
                ReflectionHelpers.ClassParameter.from(String.class, code));
        // Registering the KSN with this code makes the server refuse activation until the code is
        // supplied.
        AppTestSupport.server().addStockReader(reader.ksn(), code);
        PaymentTestSupport.logInUnbound(reader);
        Activity bind = searchAndConnect(new Intent(), reader);

        // the first activation (without a code) is refused, the code dialog opens
        PaymentTestSupport.waitFor("the activation code dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // Matching on et_activate tells the code dialog apart from any other dialog shown
                // meanwhile.
                return d != null && d.isShowing() && d.findViewById(R.id.et_activate) != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_activate)).setText(code);
        dialog.findViewById(R.id.tv_confirm).performClick();

        assertActivated(bind, reader);
        // Once the code is used, the server no longer holds an entry for this KSN.
        assertFalse(AppTestSupport.server().store().activeCodes.containsKey(reader.ksn()));
    }

    @Test
    public void readerWithoutACodeActivatedAtOnce() throws Exception {
        // No code is registered for this KSN, so activation succeeds without the dialog appearing.
        PaymentTestSupport.Reader reader = PaymentTestSupport.type2("AC000301", "7000000000000301", "8C:DE:52:00:03:01");
        PaymentTestSupport.logInUnbound(reader);
        assertActivated(searchAndConnect(new Intent(), reader), reader);
    }

    @Test
    public void merchantWhoseReaderTheServerUnboundRebindsAnotherAndPays() throws Exception {
        final Activity main = PaymentTestSupport.logIn(PaymentTestSupport.type2());
        Store.User user = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME);
        // The user's reader is cleared on the server while the app still holds its login, which
        // sets up the rebind prompt.
        user.opType = 2;
        user.reader = null;
        PaymentTestSupport.Reader other = PaymentTestSupport.type2("AC000401", "7000000000000401", "8C:DE:52:00:04:01");
        // The new reader is switched on so the search started from the device screen can list it.
        other.switchOn();

        // the receipt tab asks to bind again; 重新绑定 opens the device screen for it
        main.findViewById(R.id.main_receipt_bottom_layout).performClick();
        // The alert is matched by its exact message before its positive button is pressed.
        PaymentTestSupport.waitForAlert("刷卡设备已解绑，请重新绑定设备吧！").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity bind = searchAndConnect(PaymentTestSupport.nextStarted(main, "BindDeviceSelectActivity"), other);

        // 设备更换, then 重新签到
        final Activity success = PaymentTestSupport.open(PaymentTestSupport.nextStarted(bind, "ReplaceDevSuccessActivity"));
        PaymentTestSupport.covered(bind);
        // The server now holds the second reader's KSN and MAC for this user.
        assertEquals(other.ksn(), user.reader.ksnNo);
        assertEquals(other.mac(), user.reader.macAddress);
        success.findViewById(R.id.primary_submit).performClick();
        PaymentTestSupport.waitFor("the sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The success screen finishing marks the end of the sign-in.
                return success.isFinishing();
            }
        });

        // the merchant pays with it, not asked to bind again (its deposit paid: DeviceOpeningFeeTest's)
        user.reader.pledgePaid = true;
        Intent swipe = PaymentTestSupport.startSaleOnReceiptTab(main, other, 2500);
        Activity trading = PaymentTestSupport.swipeSignAndTrade(main, swipe, other, true);
        PaymentTestSupport.open(PaymentTestSupport.nextStarted(trading, "VoucherActivity"));
        // The newest sale is last in the user's list and must name the rebound reader.
        assertEquals(other.ksn(), user.sales.get(user.sales.size() - 1).ksnNo);
    }

    /** Opens the device screen, searches (连接设备), picks the reader once listed; it connects. */
    private static Activity searchAndConnect(Intent intent, PaymentTestSupport.Reader reader) throws Exception {
        // Bluetooth is turned on before the screen opens so that the search button can scan.
        PaymentTestSupport.bluetoothOn();
        Activity bind = PaymentTestSupport.open(intent.setClassName("com.norlemex.android.swiper", BIND_SCREEN));
        bind.findViewById(R.id.primary_submit).performClick();
        PaymentTestSupport.showInScan(reader);
        final ListView found = (ListView) bind.findViewById(R.id.listview_register_search);
        PaymentTestSupport.waitFor("the reader listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one entry is expected; the reader is then picked at position 0.
                return found.getAdapter().getCount() == 1;
            }
        });
        found.performItemClick(null, 0, 0);
        return bind;
    }

    /**
     * Checks the success screen's button text, the reader the server stored for the user, and the
     * isMobileMerchant flag on the current user.
     */
    private static void assertActivated(Activity bind, PaymentTestSupport.Reader reader) throws Exception {
        Activity done = PaymentTestSupport.open(PaymentTestSupport.nextStarted(bind, "BindDeviceSuccessActivity"));
        assertEquals("认证", ((TextView) done.findViewById(R.id.bt_ok)).getText().toString());
        Store.Reader bound = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME).reader;
        assertEquals(reader.ksn(), bound.ksnNo);
        assertEquals(reader.model(), bound.model);
        assertEquals(reader.mac(), bound.macAddress);
        assertTrue(AppTestSupport.currentUser().getBoolean("isMobileMerchant", false));
    }
}
