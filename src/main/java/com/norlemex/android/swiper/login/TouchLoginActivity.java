/*
 * Fingerprint login screen. Once the base class has loaded the last user, it opens the fingerprint
 * dialog, and a successful check starts the base location-then-login flow with loginType "token".
 * Running out of attempts, or choosing to change user, leads to the password login screen. The
 * change-method link offers password or gesture login when the account has a gesture.
 */
package com.norlemex.android.swiper.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.fingerPrint.TouchSetFragment;
import com.norlemex.android.util.MaskUtils;

public class TouchLoginActivity extends LoginBaseActivity implements View.OnClickListener {
    private TextView usernameText;
    private View touchImage;//点击它弹出指纹登录界面
    private TextView changeMethodText;
    private TextView changeUserText;
    private TouchSetFragment touchSetFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initLayout() {
        // Called first by the base onCreate, before user data is loaded.
        layer.setContentView(R.layout.activity_finger_login);
    }

    @Override
    public void initViews() {
        usernameText = (TextView) findViewById(R.id.touch_login_username);
        touchImage = findViewById(R.id.touch_login_img);
        changeMethodText = (TextView) findViewById(R.id.touch_login_change_method);
        changeUserText = (TextView) findViewById(R.id.touch_login_change_user);
        //指纹登录弹出的输指纹的界面
        touchSetFragment = new TouchSetFragment();
        // Runs after the base class has set loginName, which the dialog receives as "username".
        Bundle data = new Bundle();
        data.putString("username", loginName);
        touchSetFragment.setArguments(data);
        touchSetFragment.show(getFragmentManager(), "");
        //拿到指纹的校验结果，以及剩余次数，进行下一步的操作
        touchSetFragment.setResultListener(touchSetListener);
    }

    @Override
    public void bindData() {
        if (!TextUtils.isEmpty(loginName)) {
            // Only a non-empty name is shown, masked by MaskUtils.
            usernameText.setText(MaskUtils.mask(3, 4, loginName));
        }
    }

    @Override
    public void initListeners() {
        touchImage.setOnClickListener(this);
        changeMethodText.setOnClickListener(this);
        changeUserText.setOnClickListener(this);
    }

    @Override
    public void onPreLogin() {
        // "token" makes doLogin send the stored password as "tokenPwd".
        loginType = "token";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the image opens a fresh dialog wired the same way as in initViews.
            case R.id.touch_login_img:
                //点击指纹图标时，重新弹出指纹验证界面
                touchSetFragment = new TouchSetFragment();
                Bundle data = new Bundle();
                data.putString("username", loginName);
                touchSetFragment.setArguments(data);
                touchSetFragment.show(getFragmentManager(), "");
                touchSetFragment.setResultListener(touchSetListener);
                break;
            case R.id.touch_login_change_method:
                // Passing this screen's own method makes the base class offer the other two.
                loginWithMethod("指纹登录");
                break;
            case R.id.touch_login_change_user:
                goToPasswordLogin();
                break;
        }
    }

    private TouchSetFragment.SetResultListener touchSetListener = new TouchSetFragment.SetResultListener() {
        @Override
        public void onRemainingChanged(int count) {
            // Zero remaining attempts closes the dialog and switches to password login; any other
            // count shows the try-again tip.
            if (count == 0) {//在这里实际上就是判断剩余次数是否归零
                touchSetFragment.dismiss();
                goToPasswordLogin();
            } else {
                if (touchSetFragment != null && count != 0) {
                    touchSetFragment.showTip(R.string.touch_try_again);
                }
            }
        }

        @Override
        public void onSuccess() {
            // On success the dialog closes and requestLocation runs, and its callback performs the
            // login.
            if (touchSetFragment != null) {
                touchSetFragment.dismiss();
            }
            //指纹验证成功后：请求定位，然后登录
            requestLocation();
        }
    };
}
