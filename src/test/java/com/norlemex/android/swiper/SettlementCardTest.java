/*
 * Drives the settlement-card screens end to end against the server's store. The management screen
 * loads the current card, and its replace button starts the replace form for a result. The form
 * takes a new card number, a phone number and a picked branch, asks the server for an SMS code and
 * submits it. The first test checks the stored user and hands the form's result back so the
 * management screen reloads the new card. The second test has the screen refuse the sent code with
 * a digit appended, and the server refuse a code it never sent, leaving the stored card unchanged.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settlement card is shown, then replaced by a card whose branch is picked in
 * the bank-branch search, confirmed with the SMS code the server sent; the page shows the new card.
 */
@RunWith(RobolectricTestRunner.class)
public class SettlementCardTest {

    @Test
    public void cardIsReplacedWithAPickedBranch() throws Exception {
        // Every screen in these tests is opened with the intent logIn returns, or one built from
        // it.
        Intent loggedIn = AppTestSupport.logIn();
        final Activity settle = AppTestSupport.open("com.norlemex.android.swiper.BalanceCardManagement", loggedIn);
        final TextView bank = (TextView) settle.findViewById(R.id.balance_card_bank_name);
        // The card arrives asynchronously, and the bank field stays empty until it does, so the
        // test polls for non-empty text before asserting.
        AppTestSupport.waitFor("the settlement card", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bank.getText().length() > 0;
            }
        });
        assertEquals("中国工商银行", bank.getText().toString());
        // The seeded card ends in 3445, the tail of the 6222020200112233445 that the second test
        // expects to remain stored.
        assertTrue(((TextView) settle.findViewById(R.id.balance_card_card_number)).getText().toString().endsWith("3445"));

        settle.findViewById(R.id.balance_card_button_replace_card).performClick();
        // The form is started for a result. Keeping replace lets its intent be fed back through
        // receiveResult later.
        ShadowActivity.IntentForResult replace = AppTestSupport.startedForResult(settle, "com.norlemex.android.swiper.BalanceCardReplace");
        final Activity form = AppTestSupport.open(replace.intent.getComponent().getClassName(), replace.intent);
        ((TextView) form.findViewById(R.id.balance_card_repalce_new_card)).setText("6228480402564890018");
        ((TextView) form.findViewById(R.id.balance_card_repalce_phoneNumber)).setText("13900000000");
        // The bank field is itself the control that opens the branch search. pickBranch searches
        // 农业银行 and takes row 1, whose full name the field then shows.
        form.findViewById(R.id.balance_card_repalce_bank_aphoto).performClick();
        AppTestSupport.pickBranch(form, "农业银行", 1);
        assertEquals("中国农业银行上海浦东支行", ((TextView) form.findViewById(R.id.balance_card_repalce_bank_aphoto)).getText().toString());

        final Store store = AppTestSupport.server().store();
        // Clearing it first means the code read below can only be the one this click issues.
        store.smsCodes.remove("13900000000/card"); // a code an earlier test left
        form.findViewById(R.id.balance_card_repalce_verify_auth).performClick();
        String sent = AppTestSupport.smsCode("13900000000/card");
        ((TextView) form.findViewById(R.id.balance_card_repalce_verifyEdt)).setText(sent);
        // The title bar action submits the form. The server's answer comes as an alert dialog, so
        // the test waits until one is showing.
        form.findViewById(R.id.title_action_tool_tv).performClick();
        AppTestSupport.waitFor("the server's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper runs whatever the positive button posted, so the form has set
        // its result before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Store.User user = store.users.get(AppTestSupport.LOGIN_NAME);
        assertEquals("6228480402564890018", user.settleAccountNo);

        // Robolectric does not pass results between activities by itself. The form's result code
        // and intent are handed to the management screen by hand, which then reloads and shows the
        // new branch and a number ending 0018.
        shadowOf(settle).receiveResult(replace.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        AppTestSupport.waitFor("the new card", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bank.getText().toString().equals("中国农业银行上海浦东支行");
            }
        });
        assertTrue(((TextView) settle.findViewById(R.id.balance_card_card_number)).getText().toString().endsWith("0018"));
    }

    /** The phone takes codes of 4 digits only; the server takes only the code it sent, and the card stays. */
    @Test
    public void codesNotIssuedAreRefused() throws Exception {
        Intent loggedIn = AppTestSupport.logIn();
        // This test opens the replace form directly, without the management screen.
        Activity form = AppTestSupport.open("com.norlemex.android.swiper.BalanceCardReplace", loggedIn);
        ((TextView) form.findViewById(R.id.balance_card_repalce_new_card)).setText("6228480402564890018");
        ((TextView) form.findViewById(R.id.balance_card_repalce_phoneNumber)).setText("13900000000");
        form.findViewById(R.id.balance_card_repalce_bank_aphoto).performClick();
        AppTestSupport.pickBranch(form, "农业银行", 0);
        final Store store = AppTestSupport.server().store();
        store.smsCodes.remove("13900000000/card"); // a code an earlier test left
        form.findViewById(R.id.balance_card_repalce_verify_auth).performClick();
        String sent = AppTestSupport.smsCode("13900000000/card");
        TextView code = (TextView) form.findViewById(R.id.balance_card_repalce_verifyEdt);
        // The toast is read straight after the click, with no wait, so the screen itself refuses
        // the sent code with one extra digit appended.
        code.setText(sent + "0");
        form.findViewById(R.id.title_action_tool_tv).performClick();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

        // The code is 0000, or 1111 when 0000 happens to be the sent one, so it can never match by
        // chance. It passes the phone's check, and the server's refusal arrives asynchronously as
        // 短信验证码错误.
        code.setText("0000".equals(sent) ? "1111" : "0000");
        form.findViewById(R.id.title_action_tool_tv).performClick();
        AppTestSupport.waitFor("the server's refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "短信验证码错误".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the refusal, the stored settleAccountNo still holds the original card.
        assertEquals("6222020200112233445", store.users.get(AppTestSupport.LOGIN_NAME).settleAccountNo);
    }
}
