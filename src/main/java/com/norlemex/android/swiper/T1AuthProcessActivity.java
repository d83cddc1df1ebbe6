/*
 * Guides the user through qualification-upload steps, each an AuthBaseFragment created by
 * reflection from fragmentClassNames. Intent type -1 builds all four steps and shows them in turn
 * behind a visible header. Any other type builds only that step, hides the header and goes back
 * once that step is uploaded. Validation, request building, image keys and the user name that
 * PhotoUploadActivity asks for all come from the fragment at currentStep. After each upload,
 * onUploadFinished resets that fragment and advances through nextStep.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norlemex.android.fragment.AuthBaseFragment;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;

import java.io.File;

public class T1AuthProcessActivity extends PhotoUploadActivity implements View.OnClickListener{

    //当前显示的Fragment下标
    private int currentStep;

    /**
     * One child per step. showFragment disables the child of the step it shows, and nothing here
     * enables it again.
     */
    private LinearLayout headLayout;//切换头

    private Button nextButton;

    /**
     * An entry stays null if reflection fails, since those exceptions are only printed.
     */
    private AuthBaseFragment[] fragments;

    private String fragmentPackage = "com.norlemex.android.fragment.";
    /**
     * Order matters: createSingleFragment indexes this array with type, so position n is the step
     * for type n.
     */
    private String[] fragmentClassNames = new String[]{
            "T1AuthRealNameFragment",
            "T1AuthMerchantFragment",
            "T1AuthAccountFragment",
            "T1AuthAgreementSignFragment"
    };
    private RelativeLayout headView;
    //认证类型已传值到此判断，-1时为全部认证否则为单独认证
    private int type;

    /**
     * Read from the intent; in single mode it is passed to the fragment's setEnabled.
     */
    public boolean hasUnsubmitStatus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        layer.setActionContentLayout(R.layout.activity_auth_input_info);
        // Must run before initData, which uses headView, headLayout and nextButton.
        initViews();
        initData();
        initListeners();
    }

    private void initViews() {

        headView = (RelativeLayout) findViewById(R.id.auth_input_info_head);
        headLayout = (LinearLayout) findViewById(R.id.auth_input_info_head_lay);
        nextButton = layer.getActionButton();
    }

    private void initData() {
        layer.setTitle("资质认证");
        nextButton.setText("上传资料");
        //认证种类类型：type -1->全部，0->实名认证，1->商户认证, 2->账户认证, 3->协议签名
        type = getIntent().getIntExtra("type", 0);
        hasUnsubmitStatus = getIntent().getBooleanExtra("hasUnSubmitStatus",false);

        initFragments(type);
        //启动第一个Fragment
        showFragment();
    }

    private void initListeners() {
        layer.getBackButton().setOnClickListener(this);//返回按钮
    }

    private void showFragment() {
        headLayout.getChildAt(currentStep).setEnabled(false);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first step appears without animation; later ones slide in from the right.
        if (currentStep != 0) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.auth_slide_out_left);
        }
        // replace leaves only the current step's fragment in the container.
        transaction.replace(R.id.auth_input_container, currentFragment()).commit();
    }

    /**
     * These overrides route PhotoUploadActivity's upload hooks to whichever step currentStep
     * points at.
     */
    @Override
    protected boolean checkDataValid() {
        return currentFragment().isSubmittable();
    }

    @Override
    protected HttpRequest createUploadRequest(File[] files, boolean hasChangedPicture) {
        return currentFragment().buildRequest(files, hasChangedPicture);
    }

    @Override
    protected String getImageKey(int index) {
        return currentFragment().getDestroyedPictureHint(index);
    }

    @Override
    public void onUploadFinished() {
        NorlemexLog.info("T1AuthProcessActivity", "notifyFinishUpload");
        currentFragment().resetState();
        // Example: in the full walk at step 1, the upload finishes and step 2 is shown; at step 3
        // nothing moves. In single mode the screen goes back.
        nextStep();
    }

    @Override
    protected String getUserName() {
        return currentFragment().getFragmentName();
    }

    private void nextStep() {
        if (type == -1) {
            // With four names the last index is 3, so currentStep never exceeds it.
            if (currentStep < (fragmentClassNames.length - 1)) {
                currentStep++;
                showFragment();
            }
        } else {
            onBackPressed();
        }
    }

    public int getType() {
        return type;
    }
    //---------------------------> fragment inits

    private void initFragments(int type) {
        if (type == -1) {//全部认证
            //初始化所有Fragments
            createAllFragments();
        } else {//单独认证
            createSingleFragment();
        }
    }

    private void createAllFragments() {
        fragments = new AuthBaseFragment[fragmentClassNames.length];
        headView.setVisibility(View.VISIBLE);
        for (int i = 0; i < fragmentClassNames.length; i++) {
            try {
                // Each named class must exist, be instantiable through newInstance and be an
                // AuthBaseFragment for the cast.
                Class clazz = Class.forName(fragmentPackage + fragmentClassNames[i]);
                fragments[i] = (AuthBaseFragment) clazz.newInstance();//这里创建了fragment
                // All steps share the one action button as their submit button.
                fragments[i].bindSubmitButton(nextButton);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        NorlemexLog.error("T1AuthProcessActivity", "init all fragments !!");
    }

    private void createSingleFragment() {
        fragments = new AuthBaseFragment[1];
        headView.setVisibility(View.GONE);
        try {
            Class clazz = Class.forName(fragmentPackage + fragmentClassNames[type]);
            fragments[0] = (AuthBaseFragment) clazz.newInstance();
            // Only single mode applies hasUnsubmitStatus; full-walk fragments keep their own
            // enabled state.
            fragments[0].setEnabled(hasUnsubmitStatus);
            fragments[0].bindSubmitButton(nextButton);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        NorlemexLog.error("T1AuthProcessActivity", "init " + type + "  fragment success !!");
    }

    private AuthBaseFragment currentFragment() {

        // Valid only after initFragments. In single mode currentStep is 0, matching the
        // one-element array.
        return fragments[currentStep];
    }
    //---------------------------> 事件回调

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the current step only.
        currentFragment().onActivityResult(requestCode, resultCode, data);
    }

    //-------------------------------------------------------------------> 图片上传回调以及获取方式
    @Override
    public void onImageStateChanged(int key, boolean hasPicture) {
        // Image state changes likewise go to the current step only.
        currentFragment().onUploadStateChanged(key, hasPicture);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_action_back:
                Session2 session = layer.getSession();
                if (session == null) {
                    layer.handleSessionTimeout();
                    return;
                }

                // The flag defaults to true. Only a full walk with it set to false reopens
                // T1AuthMainActivity; every other case is a plain back.
                boolean t1AllUnsubmit = session.getBoolean("t1AllUnsubmit", true);
                if (type == -1 && !t1AllUnsubmit) {
                    returnToT1Main();
                } else {
                    onBackPressed();
                }
                return;
        }
    }

    // ---------------- the agreement step uploads on its own and reports here

    public void onStepSubmitted(int step) {
        // The submitted step becomes the document type through the inherited setDocType.
        setDocType(step);
    }

    public void updateAuthStatus(Session2 session) {
        fillUploadParams(session);
    }

    /** -1 in the full walk, where the agreement is the last step; else the single step's type. */
    public int getNextStep() {
        return getType();
    }

    public void finishAuth() {
        finish();
    }

    //资质认证返回按钮重写
    public void returnToT1Main() {
        Intent intent = new Intent(this, T1AuthMainActivity.class);
        layer.startActivity(intent);
        // The overview is started and the fragment back stack popped; this activity is not
        // finished here.
        getSupportFragmentManager().popBackStack();
    }
}
