/*
 * Runs the account flows end to end against the merchant server: registration with an SMS code, a
 * forgotten password reset with the SMS code and ID number, the high-risk login check with image
 * and SMS codes, and a password change from the user tab. It also covers the refusals of wrong
 * codes, ID numbers and old passwords. Private helpers wrap the recurring steps: requesting a
 * fresh SMS code, finding a started screen by class name, and polling for the latest toast or
 * dialog. Screens are opened by class name through AppTestSupport, and results are passed back
 * with receiveResult because Robolectric does not route them between activities by itself. Most
 * tests first call locationOn, and each login here is followed by deliverFix, which supplies a
 * network location.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.norlemex.android.bean.UserItemBean;
import com.norlemex.android.views.VerifyCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import standin.server.MerchantServer;
import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Register with the SMS code (from the login screen, which gets the new number back),
 * a forgotten password set anew with the SMS code, the high-risk login check (image and SMS codes), and a
 * password changed from the user tab; then the refusals these rest on (a refused password's fields left
 * empty).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Prefix joined to simple class names, for example PACKAGE + "RegisterActivity".
     */
    private static final String PACKAGE = "com.norlemex.android.swiper.";

    /** Presses the screen's 获取验证码 and waits until the server has issued the code. */
    private static String requestCode(Activity screen, final MerchantServer server, final String key) throws Exception {
        // Removing the stored code first makes smsCode wait for the code this click issues, not
        // one left by an earlier request with the same key.
        server.store().smsCodes.remove(key);
        ((Button) screen.findViewById(R.id.btn_get_verification_code)).performClick();
        // The key is the mobile number and a purpose, for example "13900000001/registe".
        return AppTestSupport.smsCode(key);
    }

    /**
     * Gives the latest started intent whose component is the named class, waiting up to
     * AppTestSupport.waitFor's limit.
     */
    private static Intent nextStarted(final Activity screen, final String className) throws Exception {
        final Intent[] next = new Intent[1];
        AppTestSupport.waitFor(className, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                // Each poll drains every recorded start and keeps the last match, so other screens
                // started in between do not hide the wanted one; drained intents are consumed, so
                // a later call sees only newer starts.
                while ((intent = shadowOf(screen).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && className.equals(intent.getComponent().getClassName())) {
                        next[0] = intent;
                    }
                }
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Waits for the latest toast to show this text. */
    private static void waitForToast(final String text) throws Exception {
        AppTestSupport.waitFor("the toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast counts, so an earlier toast with the same text left over
                // in this test would satisfy the wait at once.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Waits for the latest dialog to show a message starting with this text; gives the dialog. */
    private static AlertDialog waitForDialog(final String message) throws Exception {
        AppTestSupport.waitFor("the dialog " + message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // Requiring isShowing and a message prefix keeps a dismissed or unrelated earlier
                // dialog from ending the wait.
                return dialog != null && dialog.isShowing()
                        && shadowOf(dialog).getMessage().toString().startsWith(message);
            }
        });
        // Read again after the wait; this is the matched dialog unless another appeared since the
        // last poll.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Logs in through the login screen; gives the login screen (its dialogs and started screens). */
    private static Activity login(String mobile, String password) throws Exception {
        // Submits without waiting: callers wait for the error dialog or for the main screen
        // themselves.
        Activity login = AppTestSupport.openLogin().get();
        AppTestSupport.submitLogin(login, mobile, password);
        AppTestSupport.deliverFix();
        return login;
    }

    /** A login that the server answers with highLogin; 去验证 opens the check screen, which is drawn once. */
    private static Activity openHighLoginVerify(String mobile, String password) throws Exception {
        Activity login = login(mobile, password);
        // Login raises this dialog only when the server answers with highLogin.
        AlertDialog dialog = waitForDialog("您在新的环境登录，请先完成安全验证");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The check screen is opened with the intent the login screen started, so the extras the
        // login put on it reach it.
        Activity verify = AppTestSupport.open(PACKAGE + "HighLoginVerifyActivity",
                nextStarted(login, PACKAGE + "HighLoginVerifyActivity"));
        // the first frame, as the phone draws it before any answer arrives (VerifyCode takes its size there)
        View screen = verify.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which exists because setup() has laid the screen
        // out.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        return verify;
    }

    private static Store.User newUser(MerchantServer server, String mobile, String password) {
        // Registers straight on the server, bypassing the screens; the ID number given here is the
        // one the reset screen later checks.
        return server.registerUser(mobile, password, "李四", "310101199202021234");
    }

    @Test
    public void registerRefusesAWrongCodeThenTheNewUserLogsIn() throws Exception {
        final MerchantServer server = AppTestSupport.server();
        AppTestSupport.locationOn();
        final String mobile = "13900000001";
        Activity login = AppTestSupport.openLogin().get();
        login.findViewById(R.id.register).performClick();
        // Register is started for a result, which is later handed back to the login screen.
        ShadowActivity.IntentForResult started = AppTestSupport.startedForResult(login, PACKAGE + "RegisterActivity");
        final Activity register = AppTestSupport.open(PACKAGE + "RegisterActivity", started.intent);
        AppTestSupport.shows(register, R.id.register_submit, "注册", R.id.btn_get_verification_code, "获取验证码");
        AppTestSupport.passwordField(register, R.id.input_password_et_password, "请输入8-20位的密码");
        ((EditText) register.findViewById(R.id.et_phone_number)).setText(mobile);
        // The next step types a code that surely differs from the issued one: 111111 if the server
        // issued 000000, otherwise 000000.
        String code = requestCode(register, server, mobile + "/registe");

        ((EditText) register.findViewById(R.id.sms_verification_code)).setText(code.equals("000000") ? "111111" : "000000");
        EditText password = (EditText) register.findViewById(R.id.input_password_et_password);
        password.setText("pass1234");
        ((CheckBox) register.findViewById(R.id.agreeonprotocol)).setChecked(true);
        final Button submit = (Button) register.findViewById(R.id.register_submit);
        submit.performClick();
        // After the refusal the button is usable again, no user exists on the server, and the
        // password field has been emptied.
        waitForDialog("短信验证码错误");
        assertTrue(submit.isEnabled());
        assertFalse(server.store().users.containsKey(mobile));
        assertEquals("", password.getText().toString());

        ((EditText) register.findViewById(R.id.sms_verification_code)).setText(code);
        password.setText("pass1234");
        submit.performClick();
        // Success finishes the register screen; its result carries the new number for the login
        // screen.
        AppTestSupport.waitFor("the register screen closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return register.isFinishing();
            }
        });
        // The server stored the password typed on the second try.
        assertEquals("pass1234", server.store().users.get(mobile).password);
        // back on the login screen beneath, the phone number filled in
        shadowOf(login).receiveResult(started.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        // The login screen filled its number field from the returned result.
        assertEquals(mobile, ((EditText) login.findViewById(R.id.et_phone_number)).getText().toString());

        ((EditText) login.findViewById(R.id.input_password_et_password)).setText("pass1234");
        ((Button) login.findViewById(R.id.login)).performClick();
        // The login waits for a location, so a fix is delivered before looking for the main
        // screen.
        AppTestSupport.deliverFix();
        assertNotNull(nextStarted(login, AppTestSupport.MAIN_SCREEN));
    }

    @Test
    public void forgottenPasswordIsReplacedWithTheSmsCode() throws Exception {
        final MerchantServer server = AppTestSupport.server();
        AppTestSupport.locationOn();
        String mobile = "13900000003";
        Store.User user = newUser(server, mobile, "oldpass11");
        Activity login = AppTestSupport.openLogin().get();
        login.findViewById(R.id.tv_forget_psw).performClick();
        // The reset screen is opened with the intent the login screen started, so handBack can
        // later return its result.
        Intent forgetIntent = nextStarted(login, PACKAGE + "ForgetPasswordActivity");
        Activity forget = AppTestSupport.open(PACKAGE + "ForgetPasswordActivity", forgetIntent);
        ((EditText) forget.findViewById(R.id.et_phone_number)).setText(mobile);
        // The reset flow's codes are stored under the forget purpose.
        String code = requestCode(forget, server, mobile + "/forget");
        ((EditText) forget.findViewById(R.id.sms_verification_code)).setText(code);
        ((Button) forget.findViewById(R.id.primary_submit)).performClick();
        Intent setNew = nextStarted(forget, PACKAGE + "SetNewPasswordActivity");
        // The reset screen marks the new-password step as a merchant's.
        assertTrue(setNew.getBooleanExtra("isMerchant", false));

        Activity setScreen = AppTestSupport.open(PACKAGE + "SetNewPasswordActivity", setNew);
        AppTestSupport.passwordField(setScreen, R.id.set_new_password_et, "请输入8-20位的密码");
        ((EditText) setScreen.findViewById(R.id.id_number)).setText(user.idNumber);
        ((EditText) setScreen.findViewById(R.id.set_new_password_et)).setText("newpass88");
        ((Button) setScreen.findViewById(R.id.primary_submit)).performClick();
        Intent done = nextStarted(setScreen, PACKAGE + "ResetPasswordSuccessfullyActivity");
        // The user record is the server's own, so the saved password shows on it directly.
        assertEquals("newpass88", user.password);

        // 立即登录: the pages close back to the login screen, which takes the mobile number
        Activity success = AppTestSupport.open(PACKAGE + "ResetPasswordSuccessfullyActivity", done);
        AppTestSupport.shows(success, R.id.login_now, "立即登录");
        success.findViewById(R.id.login_now).performClick();
        // Results are handed back from the innermost screen outward; each screen finishes only
        // after its child's result arrives, and handBack asserts that it has finished.
        AppTestSupport.handBack(setScreen, done, success);
        AppTestSupport.handBack(forget, setNew, setScreen);
        AppTestSupport.handBack(login, forgetIntent, forget);
        // The login screen stays open and takes the number from the result chain.
        assertFalse(login.isFinishing());
        assertEquals(mobile, ((EditText) login.findViewById(R.id.et_phone_number)).getText().toString());

        // The old password is now refused, then the new one logs in.
        login(mobile, "oldpass11");
        waitForDialog("登录密码错误");
        assertNotNull(nextStarted(login(mobile, "newpass88"), AppTestSupport.MAIN_SCREEN));
    }

    @Test
    public void highRiskLoginGoesOnAfterTheImageAndSmsCodes() throws Exception {
        final MerchantServer server = AppTestSupport.server();
        AppTestSupport.locationOn();
        final String mobile = "13900000004";
        // The highRisk flag makes the server answer this login with highLogin instead of a
        // session.
        newUser(server, mobile, "risky1234").highRisk = true;
        final Activity verify = openHighLoginVerify(mobile, "risky1234");
        final VerifyCode image = (VerifyCode) verify.findViewById(R.id.high_login_verifyView);
        // The private code field of the VerifyCode view is read by reflection and compared with
        // the code the server issued for this mobile, so the wait ends once the view holds the
        // server's code.
        AppTestSupport.waitFor("the image code drawn", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String issued = server.store().imageCodes.get(mobile);
                return issued != null && issued.equals(ReflectionHelpers.getField(image, "code"));
            }
        });
        ((EditText) verify.findViewById(R.id.high_img_code_edt)).setText((String) ReflectionHelpers.getField(image, "code"));
        // With the right image code typed, 获取验证码 issues an SMS code under the imageCode purpose.
        String sms = requestCode(verify, server, mobile + "/imageCode");
        ((EditText) verify.findViewById(R.id.high_msg_edt)).setText(sms);
        ((Button) verify.findViewById(R.id.primary_submit)).performClick();
        // A passed check finishes the screen.
        AppTestSupport.waitFor("the check to close the screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return verify.isFinishing();
            }
        });
        // A fresh login with the same password now goes straight to the main screen.
        assertNotNull(nextStarted(login(mobile, "risky1234"), AppTestSupport.MAIN_SCREEN));
    }

    @Test
    public void passwordIsChangedFromTheUserTab() throws Exception {
        MerchantServer server = AppTestSupport.server();
        AppTestSupport.locationOn();
        Store.User user = newUser(server, "13900000007", "before777");
        // The main screen is opened with the intent the login screen started.
        final Activity main = AppTestSupport.open(AppTestSupport.MAIN_SCREEN,
                nextStarted(login("13900000007", "before777"), AppTestSupport.MAIN_SCREEN));
        main.findViewById(R.id.main_user_bottom_layout).performClick();
        // Switching tabs and filling the grid happen after the click, so the wait checks both the
        // current fragment and the grid's adapter.
        AppTestSupport.waitFor("the user tab", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                GridView items = (GridView) main.findViewById(R.id.mine_gridview_items);
                return "UserFragment".equals(AppTestSupport.currentTab(main)) && items != null && items.getAdapter() != null;
            }
        });
        GridView items = (GridView) main.findViewById(R.id.mine_gridview_items);
        // Clicks every item whose code is XGMM; if none matches, no edit screen starts and
        // nextStarted times out.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if ("XGMM".equals(((UserItemBean) items.getAdapter().getItem(i)).getCode())) {
                // getView with a null convertView builds a fresh row to pass as the clicked view.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            }
        }
        Intent editIntent = nextStarted(main, PACKAGE + "EditPassWordActivity");

        Activity edit = AppTestSupport.open(PACKAGE + "EditPassWordActivity", editIntent);
        AppTestSupport.passwordField(edit, R.id.old_pw, "请输入原始密码");
        AppTestSupport.passwordField(edit, R.id.new_pw, "请输入8-20位的新密码");
        AppTestSupport.passwordField(edit, R.id.confirm_pw, "请输入确认密码");
        ((EditText) edit.findViewById(R.id.old_pw)).setText("before777");
        ((EditText) edit.findViewById(R.id.new_pw)).setText("changed789");
        ((EditText) edit.findViewById(R.id.confirm_pw)).setText("changed789");
        ((TextView) edit.findViewById(R.id.title_action_tool_tv)).performClick();
        // Saving is the title bar's action text, and success opens the same confirmation screen as
        // the reset flow.
        Intent done = nextStarted(edit, PACKAGE + "ResetPasswordSuccessfullyActivity");
        assertEquals("changed789", user.password);

        // 立即登录: logged out, the pages close back to the main screen, which gives way to the login screen
        Activity success = AppTestSupport.open(PACKAGE + "ResetPasswordSuccessfullyActivity", done);
        AppTestSupport.shows(success, R.id.login_now, "立即登录");
        success.findViewById(R.id.login_now).performClick();
        // Handed back innermost first; the main screen finishes and opens the login screen, and no
        // session is left.
        AppTestSupport.handBack(edit, done, success);
        AppTestSupport.handBack(main, editIntent, edit);
        assertTrue(main.isFinishing());
        assertNotNull(nextStarted(main, AppTestSupport.LOGIN_SCREEN));
        assertEquals(null, AppTestSupport.currentUser());
    }

    @Test
    public void forgottenPasswordRefusesAWrongCodeOrIdNumber() throws Exception {
        MerchantServer server = AppTestSupport.server();
        String mobile = "13900000005";
        Store.User user = newUser(server, mobile, "oldpass55");
        // Opened directly with an empty intent, without the login screen.
        Activity forget = AppTestSupport.open(PACKAGE + "ForgetPasswordActivity", new Intent());
        ((EditText) forget.findViewById(R.id.et_phone_number)).setText(mobile);
        String code = requestCode(forget, server, mobile + "/forget");
        ((EditText) forget.findViewById(R.id.sms_verification_code)).setText(code.equals("000000") ? "111111" : "000000");
        ((Button) forget.findViewById(R.id.primary_submit)).performClick();
        waitForToast("短信验证码错误");
        // A refused code starts no next screen.
        assertEquals(null, shadowOf(forget).getNextStartedActivity());

        ((EditText) forget.findViewById(R.id.sms_verification_code)).setText(code);
        ((Button) forget.findViewById(R.id.primary_submit)).performClick();
        // The right code opens the new-password step, started from the forget screen.
        Activity setScreen = AppTestSupport.open(PACKAGE + "SetNewPasswordActivity",
                nextStarted(forget, PACKAGE + "SetNewPasswordActivity"));
        ((EditText) setScreen.findViewById(R.id.id_number)).setText("310101199909091234");
        ((EditText) setScreen.findViewById(R.id.set_new_password_et)).setText("newpass55");
        ((Button) setScreen.findViewById(R.id.primary_submit)).performClick();
        // The ID number differs from the registered one, so the server refuses and the password
        // stays as it was.
        waitForToast("身份证号码与注册信息不符");
        assertEquals("oldpass55", user.password);

        // leaving by the back arrow closes the screen
        forget.findViewById(R.id.title_action_back).performClick();
        // The back arrow finishes the screen.
        assertTrue(forget.isFinishing());
    }

    @Test
    public void highRiskCheckRefusesAWrongImageOrSmsCode() throws Exception {
        final MerchantServer server = AppTestSupport.server();
        AppTestSupport.locationOn();
        final String mobile = "13900000006";
        Store.User user = newUser(server, mobile, "risky6666");
        user.highRisk = true;
        Activity verify = openHighLoginVerify(mobile, "risky6666");
        // Only the code's issue is awaited here; the view's drawn code is never read.
        AppTestSupport.waitFor("the image code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.store().imageCodes.containsKey(mobile);
            }
        });
        EditText imageCode = (EditText) verify.findViewById(R.id.high_img_code_edt);
        // A value the image check refuses: the toast appears right after the click, with no wait,
        // and no SMS code is requested.
        imageCode.setText("????");
        ((Button) verify.findViewById(R.id.btn_get_verification_code)).performClick();
        assertEquals(verify.getString(R.string.image_code_not_correct), ShadowToast.getTextOfLatestToast());
        assertFalse(server.store().smsCodes.containsKey(mobile + "/imageCode"));

        imageCode.setText(server.store().imageCodes.get(mobile));
        // The next step types a code that surely differs from the issued one: 111111 if the server
        // issued 000000, otherwise 000000.
        String sms = requestCode(verify, server, mobile + "/imageCode");
        ((EditText) verify.findViewById(R.id.high_msg_edt)).setText(sms.equals("000000") ? "111111" : "000000");
        ((Button) verify.findViewById(R.id.primary_submit)).performClick();
        waitForToast("短信验证码错误");
        // After the refusal the check screen stays open and the server still flags the user as
        // high risk.
        assertFalse(verify.isFinishing());
        assertTrue(user.highRisk);
    }

    @Test
    public void changePasswordRefusesAWrongOldPassword() throws Exception {
        // Logs in the known user first, so the edit screen has a session for its request.
        AppTestSupport.logIn();
        Activity edit = AppTestSupport.open(PACKAGE + "EditPassWordActivity", new Intent());
        ((EditText) edit.findViewById(R.id.old_pw)).setText("wrongpass1");
        ((EditText) edit.findViewById(R.id.new_pw)).setText("changed789");
        ((EditText) edit.findViewById(R.id.confirm_pw)).setText("changed789");
        ((TextView) edit.findViewById(R.id.title_action_tool_tv)).performClick();
        waitForToast("原密码错误");
        // The server still holds the known user's original password.
        assertEquals(AppTestSupport.PASSWORD, AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME).password);
        // the three inputs are cleared for the next try
        for (int field : new int[] {R.id.old_pw, R.id.new_pw, R.id.confirm_pw}) {
            // Each of the three fields is empty after the refusal.
            assertEquals("", ((EditText) edit.findViewById(field)).getText().toString());
        }
    }
}
