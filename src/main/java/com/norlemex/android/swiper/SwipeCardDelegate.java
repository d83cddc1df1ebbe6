/*
 * Drives the card-reading screen's pictures: it picks device and card images for the session's
 * device type, starts a swipe animation, and then plays a swipe-finish or card-insert animation
 * before reporting the result to a SwipeResultListener. onViewCreated must run before onCreate.
 * onCreate looks up every view through the stored root view, reads the device type and KSN length
 * from the session, and then calls updateDeviceImages. Device types without a case of their own
 * get a single static picture instead. When the device configuration reports NFC support, no
 * animation is started and the play methods report their result at once.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.norlemex.android.base.BaseFragment;
import com.norlemex.android.base.AnimationEndListener;
import com.norlemex.android.ui.BaseActivity;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.MposConfigLoader;
import com.norlemex.android.util.Session2;

import java.util.Arrays;
import java.util.List;

/**
 * 交易刷卡代理类，用于管理与刷卡插卡动画有关的逻辑和事件响应
 */

public class SwipeCardDelegate extends BaseFragment
{
    /**
     * Upper bound on the KSN length, used only in the static-image branch: device type 1 with a
     * KSN of at most 12 characters gets the _ic_cipher picture instead of the _ic_cipher_nfc one.
     */
    private static final int STANDARD_LENGTH = 12;

    private Activity activity;
    private BaseActivity host;
    private View rootView;
    private ImageView deviceBackImage;
    private ImageView deviceFrontImage;
    private ImageView cardSwipeImage;
    private ImageView cardPlugImage;
    private Animation plugAnimation;
    private Animation swipeAnimation;
    private Animation swipeOverAnimation;

    /**
     * Filled by initDeviceLists and searched with Arrays.binarySearch in startSwipeAnimation, so
     * the configuration must return the device types in ascending order for those lookups to hold.
     */
    private Integer[] smallDevices;
    private Integer[] bigDevices;
    /**
     * Copied from the hosting SwipeCardActivity in onCreate and read only by the static-image
     * branch of updateDeviceImages to choose which picture to show.
     */
    private boolean isSwipeWithAnim;
    private int swipeMode;
    private int deviceType;
    private int ksnLength;
    /**
     * Starts true and is cleared in onCreate when the device configuration reports NFC support;
     * while false, no swipe animation is started and the play methods call the listener straight
     * away.
     */
    private boolean hasAnimation = true;
    private View swipeWithAnimLayout;
    private ImageView swipeWithoutAnimImage;


    private SwipeResultListener listener;

    /**
     * Keeps only the host and its activity; views cannot be looked up yet because the root view
     * arrives later through onViewCreated.
     */
    public SwipeCardDelegate(BaseActivity host)
    {
        this.host = host;
        this.activity = host.activity;
    }

    @Override
    public void onCreate(@Nullable Bundle bundle)
    {
        // rootView is set by onViewCreated, so that call must come first or these lookups fail
        // with a NullPointerException.
        deviceBackImage = (ImageView) rootView
                .findViewById(R.id.read_card_act_iv_trade_device_back);
        deviceFrontImage = (ImageView) rootView
                .findViewById(R.id.read_card_act_iv_trade_device_front);
        cardSwipeImage = (ImageView) rootView
                .findViewById(R.id.read_card_act_iv_trade_card_swipe);
        cardPlugImage = (ImageView) rootView
                .findViewById(R.id.read_card_act_iv_trade_card_plug);
        swipeWithAnimLayout = rootView.findViewById(R.id.swipe_with_anim_lay);
        swipeWithoutAnimImage = (ImageView) rootView.findViewById(R.id.swipe_without_anim_img);
        // The hosting activity must be a SwipeCardActivity; its trade mode and trade option are
        // read here for the static-image choice.
        SwipeCardActivity swipeCardActivity = (SwipeCardActivity) activity;
        isSwipeWithAnim = swipeCardActivity.isTradeMode;
        swipeMode = swipeCardActivity.tradeOption;


        Session2 session = host.getSession();
        if (session != null)
        {
            // A missing device type reads as 0, which matches no case in updateDeviceImages and so
            // goes to the static-image branch.
            deviceType = session.getInt("deviceType",0);
            ksnLength = session.getString("ksnNo").length();

            // The device lists and hasAnimation must be ready before updateDeviceImages runs: it
            // may start the swipe animation, which searches the lists, and its static-image branch
            // checks hasAnimation.
            initDeviceLists();
            boolean nfcSupport = MposConfigLoader.findByDeviceType(host.activity,deviceType).isSupportNFC();
            if (nfcSupport)
                hasAnimation = false;

            updateDeviceImages();
        } else
        {
            // Without a session nothing is configured and the user is sent back to login.
            host.backToLogin();
        }
    }

    /**
     * Copies the small and large device-type lists from the configuration into arrays for binary
     * search and logs both at error level.
     */
    private void initDeviceLists()
    {
        // 初始化设备列表(小设备和大设备)
        List<Integer> smallDeviceList = MposConfigLoader.getDeviceTypesBySmall(host.activity,true);
        smallDevices = new Integer[smallDeviceList.size()];
        smallDeviceList.toArray(smallDevices);
        NorlemexLog.error(
                "SwipeCardDelegate",
                "swipe card small devices: "
                        + Arrays.toString(smallDevices));

        List<Integer> bigDeviceList = MposConfigLoader.getDeviceTypesBySmall(host.activity,false);
        bigDevices = new Integer[bigDeviceList.size()];
        bigDeviceList.toArray(bigDevices);
        NorlemexLog.error(
                "SwipeCardDelegate",
                "swipe card big devices: "
                        + Arrays.toString(bigDevices));
    }

    /**
     * Each listed device type sets its own device and card pictures; types 7, 10 and 11 also show
     * a back image behind the front one. The plug image gets its picture here but stays hidden
     * until playPlugAnimation.
     */
    private void updateDeviceImages()
    {
        switch (deviceType)
        {
            case 2:
                deviceBackImage.setVisibility(View.GONE);
                deviceFrontImage.setVisibility(View.VISIBLE);
                cardSwipeImage.setVisibility(View.VISIBLE);

                deviceFrontImage.setImageResource(R.drawable.trade_device_big_elvotro);
                cardSwipeImage.setImageResource(R.drawable.trade_card_big_swipe_b_down_xsw);
                cardPlugImage.setImageResource(R.drawable.trade_card_big_plug_a_up);
                break;

            case 3:
                deviceBackImage.setVisibility(View.GONE);
                deviceFrontImage.setVisibility(View.VISIBLE);
                cardSwipeImage.setVisibility(View.VISIBLE);

                deviceFrontImage.setImageResource(R.drawable.trade_device_big_hz_m20);
                cardSwipeImage.setImageResource(R.drawable.trade_card_big_swipe_b_down_xsw);
                cardPlugImage.setImageResource(R.drawable.trade_card_big_plug_a_up);
                break;

            case 4:
                deviceBackImage.setVisibility(View.GONE);
                deviceFrontImage.setVisibility(View.VISIBLE);
                cardSwipeImage.setVisibility(View.VISIBLE);
                deviceFrontImage.setImageResource(R.drawable.trade_device_small_v1);

                cardSwipeImage.setImageResource(R.drawable.trade_card_small_swipe_b_down);
                cardPlugImage.setImageResource(R.drawable.trade_card_small_plug_b_vertical);
                break;


            case 5:
                deviceBackImage.setVisibility(View.GONE);
                deviceFrontImage.setVisibility(View.VISIBLE);
                cardSwipeImage.setVisibility(View.VISIBLE);

                deviceFrontImage.setImageResource(R.drawable.trade_device_small_v102);
                cardSwipeImage.setImageResource(R.drawable.trade_card_small_swipe_a_down);
                cardPlugImage.setImageResource(R.drawable.trade_card_small_plug_a_vertical);
                break;

            case 6:
                deviceBackImage.setVisibility(View.GONE);
                deviceFrontImage.setVisibility(View.VISIBLE);
                cardSwipeImage.setVisibility(View.VISIBLE);

                deviceFrontImage.setImageResource(R.drawable.trade_device_small_v103);
                cardSwipeImage.setImageResource(R.drawable.trade_card_small_swipe_a_up);
                cardPlugImage.setImageResource(R.drawable.trade_card_small_plug_a_vertical);
                break;

            case 7:
                deviceBackImage.setVisibility(View.VISIBLE);
                deviceBackImage.setImageResource(R.drawable.trade_device_small_v104_back);
                deviceFrontImage.setVisibility(View.VISIBLE);
                cardSwipeImage.setVisibility(View.VISIBLE);

                deviceFrontImage.setImageResource(R.drawable.trade_device_small_v104_front);
                cardSwipeImage.setImageResource(R.drawable.trade_card_small_swipe_a_down);
                cardPlugImage.setImageResource(R.drawable.trade_card_small_plug_a_vertical);
                break;

            case 8:
                deviceBackImage.setVisibility(View.GONE);
                deviceFrontImage.setVisibility(View.VISIBLE);
                cardSwipeImage.setVisibility(View.VISIBLE);

                deviceFrontImage.setImageResource(R.drawable.trade_device_small_v105);
                cardSwipeImage.setImageResource(R.drawable.trade_card_small_swipe_b_down);
                cardPlugImage.setImageResource(R.drawable.trade_card_small_plug_b_vertical);
                break;

            case 10:
                deviceBackImage.setVisibility(View.VISIBLE);
                deviceBackImage.setImageResource(R.drawable.trade_device_small_v106_back);
                deviceFrontImage.setVisibility(View.VISIBLE);
                cardSwipeImage.setVisibility(View.VISIBLE);

                deviceFrontImage.setImageResource(R.drawable.trade_device_small_v106_front);
                cardSwipeImage.setImageResource(R.drawable.trade_card_small_swipe_a_down_v106);
                cardPlugImage.setImageResource(R.drawable.trade_card_small_plug_a_vertical);
                break;
            case 11 :
                deviceBackImage.setVisibility(View.VISIBLE);
                deviceBackImage.setImageResource(R.drawable.trade_device_big_v205_back);
                deviceFrontImage.setVisibility(View.VISIBLE);
                cardSwipeImage.setVisibility(View.VISIBLE);

                deviceFrontImage.setImageResource(R.drawable.trade_device_big_v205_front);
                cardSwipeImage.setImageResource(R.drawable.trade_card_big_swipe_a_down_xsw);
                cardPlugImage.setImageResource(R.drawable.trade_card_big_plug_a_up);
                break;
            default:
                // 无动画设备：显示静态提示图片
                swipeWithAnimLayout.setVisibility(View.INVISIBLE);
                swipeWithoutAnimImage.setVisibility(View.VISIBLE);
                Resources r = activity.getResources();

                // The model string names the picture resources below. Reaching this branch with
                // hasAnimation still true, meaning the configuration did not report NFC support,
                // also throws, so any device type without a case above must be configured with NFC
                // support and a model of its own.
                String modelString = MposConfigLoader.getModelByDeviceType(host.activity,deviceType);
                //无动画设备不能使用默认model
                if (r.getString(R.string.model).equals(modelString) || hasAnimation)
                    throw new RuntimeException("some thing get Wrong check properties");
                //资源图片的命名必须要带上设备的model
                int haveIcAndxswResourceId = r.getIdentifier("trade_card_" + modelString + "_ic_cipher", "drawable", activity.getPackageName());
                int justNfcResourceId = r.getIdentifier("trade_card_" + modelString + "_nfc", "drawable", activity.getPackageName());
                int justIcAndNfcResourceId = r.getIdentifier("trade_card_" + modelString + "_ic_cipher_nfc", "drawable", activity.getPackageName());
                // getIdentifier returns 0 for a name that does not exist, so all three pictures
                // must be present even though only one is shown: for a model m they are
                // trade_card_m_ic_cipher, trade_card_m_nfc and trade_card_m_ic_cipher_nfc.
                if (haveIcAndxswResourceId == 0 || justNfcResourceId == 0 || justIcAndNfcResourceId == 0)
                    throw new RuntimeException("picture resource can not be found ! check Naming rules!");

                // Checked in order: outside trade mode the _ic_cipher picture, trade option 2 the
                // _nfc picture, device type 1 with a short KSN the _ic_cipher picture, anything
                // else _ic_cipher_nfc. For example, in trade mode with option 1 and device type 1,
                // a KSN of 10 characters gives _ic_cipher while one of 16 gives _ic_cipher_nfc.
                if (!isSwipeWithAnim) {
                    swipeWithoutAnimImage.setImageResource(haveIcAndxswResourceId);

                } else if (swipeMode == 2) {
                    swipeWithoutAnimImage.setImageResource(justNfcResourceId);

                } else if (deviceType == 1 && ksnLength <= STANDARD_LENGTH) {
                    swipeWithoutAnimImage.setImageResource(haveIcAndxswResourceId);

                } else {
                    swipeWithoutAnimImage.setImageResource(justIcAndNfcResourceId);
                }
                break;
        }

        // The plug picture starts hidden for every device type; only playPlugAnimation makes it
        // visible.
        cardPlugImage.setVisibility(View.GONE);
        if (hasAnimation)
            startSwipeAnimation();
    }

    /**
     * Loads the swipe and swipe-over animations and picks the insert animation by whether the
     * device type is in the small or the large list, with type 7 getting its own vertical variant;
     * it then starts the swipe animation on the swipe image.
     */
    private void startSwipeAnimation()
    {
        swipeAnimation = AnimationUtils.loadAnimation(activity, R.anim.trade_card_swipe);
        swipeOverAnimation = AnimationUtils.loadAnimation(activity,
                R.anim.trade_card_swipe_over);

        // binarySearch returns a non-negative index only when the type is found.
        if (Arrays.binarySearch(smallDevices, deviceType) >= 0)
        {
            if (deviceType == 7)
            {
                plugAnimation = AnimationUtils.loadAnimation(activity,
                        R.anim.trade_card_plug_small_vertical_for_v104);
            } else
            {
                plugAnimation = AnimationUtils.loadAnimation(activity,
                        R.anim.trade_card_plug_small_vertical);
            }

        } else if (Arrays.binarySearch(bigDevices, deviceType) >= 0)
        {
            plugAnimation = AnimationUtils.loadAnimation(activity,
                    R.anim.trade_card_plug_big_horizontal);
        }

        // Clearing both images first drops any animation left from an earlier run before the swipe
        // starts again.
        cardSwipeImage.clearAnimation();
        cardPlugImage.clearAnimation();
        cardSwipeImage.startAnimation(swipeAnimation);
    }

    /**
     * Reports a swipe (1). With animation, a listener is put on the swipe animation and that
     * animation is then cleared; its end starts the swipe-over animation on the swipe image, and
     * the end of that one notifies the listener. Without animation the result is sent at once.
     */
    public void playSwipeOverAnimation()
    {

        if (!hasAnimation)
        {
            if (listener != null)
                listener.onSwipeResult(1);
        } else
        {
            swipeAnimation
                    .setAnimationListener(new AnimationEndListener()
                    {
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            swipeOverAnimation
                                    .setAnimationListener(new AnimationEndListener()
                                    {
                                        @Override
                                        public void onAnimationEnd(Animation animation)
                                        {
                                            if (listener != null)
                                                listener.onSwipeResult(1);
                                        }
                                    });
                            cardPlugImage.setVisibility(View.GONE);
                            cardSwipeImage.setVisibility(View.VISIBLE);
                            cardSwipeImage.startAnimation(swipeOverAnimation);
                        }
                    });
        }
        // Runs in both cases; in the animated case the listener must already be attached above so
        // that ending the swipe animation here reaches it.
        cardSwipeImage.clearAnimation();
    }

    /**
     * Reports an insert (0) the same way: ending the swipe animation hides the swipe image, shows
     * the plug image and plays the insert animation chosen in startSwipeAnimation, whose end
     * notifies the listener.
     */
    public void playPlugAnimation()
    {

        if (!hasAnimation)
        {
            if (listener != null)
                listener.onSwipeResult(0);
        } else
        {
            swipeAnimation.setAnimationListener(new AnimationEndListener()
            {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    plugAnimation
                            .setAnimationListener(new AnimationEndListener()
                            {
                                @Override
                                public void onAnimationEnd(Animation animation)
                                {
                                    if (listener != null)
                                        listener.onSwipeResult(0);
                                }
                            });
                    // Swaps the pictures so the insert animation plays on the plug image while the
                    // swipe image is removed from view.
                    cardPlugImage.setVisibility(View.VISIBLE);
                    cardSwipeImage.setVisibility(View.GONE);

                    cardPlugImage.startAnimation(plugAnimation);
                }
            });
        }
        cardSwipeImage.clearAnimation();
    }

    /**
     * Sends the cancel code -2 without touching any animation.
     */
    public void notifyCancel()
    {
        if (listener != null)
            listener.onSwipeResult(-2);
    }

    public void setListener(SwipeResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onInit()
    {
        // Stops any animation on both card images.
        cardSwipeImage.clearAnimation();
        cardPlugImage.clearAnimation();
    }

    @Override
    public void onViewCreated(View view)
    {
        // Must run before onCreate, which reads every view from this root.
        rootView = view;
    }

    public interface SwipeResultListener
    {

        /**
         * 刷卡结果
         *
         * @param type 以下为所有值说明<br/>
         *             1=刷卡；0=插卡；-2=取消交易；
         */
        void onSwipeResult(int type);
    }
}
