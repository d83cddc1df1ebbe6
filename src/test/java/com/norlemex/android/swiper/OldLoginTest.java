package com.norlemex.android.swiper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norlemex.android.util.Session2;
import com.norlemex.android.util.Sha1Utils;
import com.norlemex.android.utils.UpdateModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import standin.server.MerchantServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old login screen (swiper/LoginActivity) logs a known user in through Http and its UI layer;
 * a wrong password shows the server's message, an empty password sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class OldLoginTest {

    private MerchantServer server;
    private String loginName;

    @Before
    public void setUp() {
        MainApp app = MainApp.getInstance();
        server = MerchantServer.startDefault();
        loginName = "137" + (10000000 + (int) (Math.random() * 89999999));
        // the old screen sends the salted hash as the password
        server.registerUser(loginName, Sha1Utils.sha1(app.getString(R.string.pwd, "abc12345")), "王五", "310101199001011234");
        AppTestSupport.locationOn();
    }

    private Activity submit(String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_phone_number)).setText(loginName);
        ((EditText) login.findViewById(R.id.input_password_et_password)).setText(password);
        ((Button) login.findViewById(R.id.login)).performClick();
        return login;
    }

    @Test
    public void knownUserLogsInAndReachesTheMainScreen() throws Exception {
        final Activity login = submit("abc12345");
        AppTestSupport.deliverFix();
        final Intent[] next = new Intent[1];
        AppTestSupport.waitFor("the main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                while ((intent = shadowOf(login).getNextStartedActivity()) != null) {
                    if (MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
                        next[0] = intent;
                    }
                }
                return next[0] != null;
            }
        });
        Session2 session = MainApp.getInstance().getLoginSession();
        assertNotNull(session);
        assertEquals(loginName, session.getString("username"));
        assertEquals(session.getSessionId(), server.store().sessionOf(loginName).token);
    }

    @Test
    public void theScreensUpdateCheckTellsItOfAForcedUpdate() throws Exception {
        server.store().latestVersion = "9.9.9";
        server.store().forceVersion = "9.0";
        try {
            Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            final UpdateModel update = ReflectionHelpers.getField(login, "updateModel");
            AppTestSupport.waitFor("the forced update", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return update.isMustUpdate();
                }
            });
        } finally {
            server.store().latestVersion = "1.0";
            server.store().forceVersion = "0";
        }
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        final Activity login = submit("wrong-pass1");
        AppTestSupport.deliverFix();
        AppTestSupport.waitFor("the error toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.findViewById(R.id.login).isEnabled() && ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("登录密码错误，您还可以尝试4次", ShadowToast.getTextOfLatestToast());
        assertNull(MainApp.getInstance().getLoginSession());
    }

    @Test
    public void cancellingWhileLocatingLogsNobodyIn() {
        submit("abc12345");
        Dialog loading = ShadowDialog.getLatestDialog();
        loading.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.deliverFix();
        shadowOf(Looper.getMainLooper()).idle();
        // the dialog, cancelled while locating, never turns to logging in
        assertEquals("正在获取位置信息...", ((TextView) loading.findViewById(R.id.tv_progress_msg)).getText().toString());
        assertNull(server.store().sessionOf(loginName));
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() {
        submit("");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(server.store().sessionOf(loginName));
    }
}
