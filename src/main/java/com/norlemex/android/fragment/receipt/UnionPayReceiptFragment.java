/*
 * Takes a UnionPay payment in two phases that share one location listener and one progress dialog.
 * When the views are set up, it looks up the device location and then asks
 * "/perfectUnionManage.action" for settings. Those settings may close the screen, or they
 * configure the tip, the merchant type view and the receipt type dialog. When the user submits, it
 * gets a location from the stored fix, the last known one or a new lookup with up to three
 * attempts, and then sends the order to "/saleUnionOnline.action". A successful order opens
 * UnionCodeShowActivity with the returned QR code, merchant name, order number and amount.
 */
package com.norlemex.android.fragment.receipt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.permission.PermissionUtils;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.UnionCodeShowActivity;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.LocationHelper;
import com.norlemex.android.util.Session2;
import com.network.http.client.HttpClient;

/**
 * 银联收款
 */
public class UnionPayReceiptFragment extends ReceiptFragment {
    /**
     * True only after the user presses submit. It decides whether a location result places the
     * order through placeOrder() or only loads the screen settings through loadUnionPaySettings().
     */
    private boolean waitingForLocation = false;

    /**
     * Latest fix, stored by onLocationSuccess or taken from the last known location in
     * locateForOrder(). Nothing here sets it back to null, so once it is set, every later submit
     * places the order at once without a new lookup.
     */
    private Location location;
    /**
     * Hidden tip line that loadUnionPaySettings() shows and fills only when the reply sets
     * isDisplayUnionpay; nothing here hides it again.
     */
    private TextView unionPayTip;

    /**
     * One listener serves both the initial lookup from setupViews and the retries that locateForOrder() starts
     * after submit.
     */
    private LocationHelper.LocationCallback locationListener = new LocationHelper.LocationCallback() {
        @Override
        public void onLocationSuccess(Location location) {
            NorlemexLog.info("wjl", "获取定位成功");
            UnionPayReceiptFragment.this.location = location;
            // After submit a fix goes straight to the order request. Before submit it only loads
            // the settings that loadUnionPaySettings() applies.
            if (waitingForLocation) {
                placeOrder();
            } else {
                loadUnionPaySettings();
            }
        }

        @Override
        public void onLocationFail(int errorCode, String msg) {
            // After submit, locateForOrder() runs again after each failure and retries until locationFailCount
            // reaches 3. Before submit a failure still loads the settings, using the default
            // position.
            locationFailCount += 1;
            NorlemexLog.info("wjl", "onLocationFail " + locationFailCount);
            if (waitingForLocation) {
                locateForOrder();
            } else {
                loadUnionPaySettings();
            }
        }

        @Override
        public void onPermissionDenied(String[] permissions, boolean blockPermissionFound) {
            // A denial raises the count and then continues the same way as a failure.
            locationFailCount += 1;
            if (waitingForLocation) {
                locateForOrder();
            } else {
                loadUnionPaySettings();
            }
        }

        @Override
        public void onRetry() {
            // A retry restarts the lookup directly with the default request, skipping the
            // permission check, and leaves locationFailCount unchanged.
            LocationHelper.getInstance().startLocation(locationListener, LocationHelper.DEFAULT_REQUEST);
        }
    };

    /**
     * Bound to the looper of the thread that constructs the fragment; locateForOrder() posts
     * through it so placeOrder() or the next lookup runs after the current callback has returned.
     */
    private Handler handler = new Handler();

    /**
     * Counts failures and denials. locateForOrder() stops retrying at 3 and resets the count to 0, so the next
     * submit gets three fresh attempts.
     */
    private int locationFailCount = 0;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Sets the title and submit text, then starts the first location lookup, whose result, good or
     * bad, ends in loadUnionPaySettings().
     */
    @Override
    protected void setupViews(View rootView) {
        uiLayer.setTitleRes(R.string.title_fragment_receipt);
        unionPayTip = (TextView) rootView.findViewById(R.id.receipt_unit_pay_tip);
        submitButton.setText(R.string.receipt_sure_2);

        // Reset before the first lookup so its result loads the settings and never places an
        // order. The dialog cannot be cancelled and stays up until a response from loadUnionPaySettings() dismisses
        // it.
        waitingForLocation = false;
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The first lookup checks the broader LOCATION_STORAGE_PERMISSIONS set, while the retries
        // after submit in locateForOrder() ask only for LOCATION_PERMISSIONS.
        LocationHelper.getInstance().locateWithPermissionCheck(getActivity(), PermissionUtils.LOCATION_STORAGE_PERMISSIONS, locationListener);
    }

    @Override public void onSubmit() {
        // Set before locateForOrder() so every location callback from here on leads to placeOrder().
        waitingForLocation = true;
        // Failures during the first lookup also raise the count, so resetting it here gives each
        // submit its own three attempts.
        locationFailCount = 0;
        // The dialog was first shown without this message during the settings load; it now tells
        // the user that a location is being sought.
        progressDialog.setMessage("获取定位之中。。。");
        progressDialog.show();
        locateForOrder();
    }

    /**
     * Sends the order once the location phase after submit has finished. Without a session it only
     * dismisses the dialog and asks for a new login; otherwise the dialog stays up until the order
     * reply arrives.
     */
    private void placeOrder() {
        Session2 session = uiLayer.getSession();
        if (session == null) {
            progressDialog.dismiss();
            uiLayer.showToast("请重新登录...");
        } else {
            HttpRequest request = new HttpRequest("/saleUnionOnline.action", true, false);
            request.setCancelable2(false);
            request.setShowLoading(false);

            String sPosition;
            // The position is "longitude,latitude"; for example a fix at longitude 116.4 and
            // latitude 39.9 gives "116.4,39.9". With no fix the helper's default position is sent.
            if (location == null) {
                sPosition = LocationHelper.getDefaultPosition();
            } else {
                sPosition = String.valueOf(location.getLongitude()) + "," + String.valueOf(location.getLatitude());
            }

            // The keypad amount is sent as a plain decimal string of this long.
            long amount = amountKeypad.getAmount();

            request.addParam("ksnNo", session.getString("ksnNo"));
            request.addParam("position", sPosition);
            request.addParam("currency", "CNY");
            request.addParam("amount", String.valueOf(amount));
            request.addParam("payServiceCode", "unionPay");
            // isD0Trans is "true" only when tradeType is 16 and "false" for any other value.
            request.addParam("isD0Trans", tradeType == 16 ? "true" : "false");

            // The merchant type held in selectedMccSystemId goes out as acqMerchantNo.
            request.addParam("acqMerchantNo", selectedMccSystemId);
            request.addCommonParams(uiLayer.activity.getApplicationContext());
            request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
                @Override
                public void onSuccess(int statusCode, ApiResponse response, Object... extras) {
                    progressDialog.dismiss();
                    if (response.success) {
                        // The next screen receives the amount from the reply, not the keypad
                        // value, and the QR code string under the "url" key.
                        String qrCode = response.data.getString("qrCode");
                        long amount = response.data.getLong("amount");
                        String merchantName = response.data.getString("merchantName");
                        String orderNo = response.data.getString("orderNo");

                        Intent intent = new Intent(getActivity(), UnionCodeShowActivity.class);
                        intent.putExtra("url", qrCode);
                        intent.putExtra("merchantName", merchantName);
                        intent.putExtra("orderNo", orderNo);
                        intent.putExtra("amount", amount);
                        uiLayer.startCallbackActivity(intent);
                    } else {
                        // A rejected order shows the server message and leaves the user on this
                        // screen to submit again.
                        uiLayer.showToast(response.respMsg);
                    }
                }

                @Override
                public void onFailure(int errorCode, String message, int statusCode, Object... extras) {
                    progressDialog.dismiss();
                    uiLayer.showToast(message);
                }
            });
        }
    }

    /**
     * Runs when the first lookup ends, whatever its outcome, and sends only the position. Each
     * branch of the reply dismisses the progress dialog that setupViews() showed.
     */
    private void loadUnionPaySettings() {
        HttpRequest request = new HttpRequest("/perfectUnionManage.action", true, true);

        String sPosition;
        if (location == null) {
            sPosition = LocationHelper.getDefaultPosition();
        } else {
            sPosition = String.valueOf(location.getLongitude()) + "," + String.valueOf(location.getLatitude());
        }

        request.setCancelable2(false);
        request.setShowLoading(false);
        request.addParam("position", sPosition);
        request.addCommonParams(uiLayer.activity.getApplicationContext());
        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int statusCode, ApiResponse response, Object... extras) {
                if (response.success) {
                    // When UnionPay is not open, the server message is shown in a dialog whose OK
                    // button goes back and finishes this screen. The early return skips the
                    // receipt type dialog and the merchant type setup.
                    if (!response.data.getBoolean("isOpenUnionPay")) {
                        AlertDialog alertDialog =
                            new AlertDialog.Builder(getActivity()).setMessage(response.respMsg)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().onBackPressed();
                                        uiLayer.finishCurrent();
                                    }
                                })
                                .create();
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                        progressDialog.dismiss();

                        return;
                    }
                    // Posting to the button queues the receipt type dialog so it shows after this
                    // callback returns.
                    submitButton.post(new Runnable() {
                        @Override
                        public void run() {
                            showReceiptTypeDialog();
                        }
                    });

                    // The tip is only ever turned on here; a false flag leaves it as the layout
                    // set it.
                    if (response.data.getBoolean("isDisplayUnionpay")) {
                        unionPayTip.setVisibility(View.VISIBLE);
                        unionPayTip.setText(response.data.getString("displayUnionpay"));
                    }

                    // The two flags act separately. isDisplayUnionPayAcqMerchant decides whether
                    // the merchant type view is shown at all, and billMcc decides whether it can
                    // be tapped and gets the optional prompt. A view that is visible but disabled
                    // keeps its former text.
                    perfectBillBlacklisted = response.data.getBoolean("isDisplayUnionPayAcqMerchant");
                    perfectBillEnabled = response.data.getBoolean("billMcc");

                    if (perfectBillEnabled) {
                        merchantTypeView.setText("请选择商户类型（选填）");
                        merchantTypeView.setEnabled(true);
                    } else {
                        merchantTypeView.setEnabled(false);
                    }

                    if (perfectBillBlacklisted) {
                        merchantTypeView.setVisibility(View.VISIBLE);
                    } else {
                        merchantTypeView.setVisibility(View.GONE);
                    }
                } else {
                    uiLayer.showToast(response.respMsg);
                }

                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int errorCode, String message, int statusCode, Object... extras) {
                uiLayer.showToast(message);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Chooses how to get a location after submit. It first falls back to the last known location,
     * then sets a state: 0 when a location exists, 1 when location permission has been denied, and
     * 2 when permission is fine but there is no fix.
     */
    private void locateForOrder() {
        if (location == null) {
            location = LocationHelper.getInstance().getLastLocation();
        }
        NorlemexLog.info(TAG, "获取的地理位置location：" + location);
        int code;
        if (location != null) {
            code = 0;
        } else {
            if (PermissionUtils.hasDeniedPermissions(getActivity(), PermissionUtils.LOCATION_PERMISSIONS)) {
                code = 1;
            } else {
                code = 2;
            }
        }

        NorlemexLog.info(TAG, "地理位置获取: code" + code);

        final int state = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case 0:
                        placeOrder();
                        break;
                    case 1:
                        // Each failed attempt raises locationFailCount before this runs again.
                        // Traced from submit: a count of 0 starts attempt one, 1 starts attempt
                        // two and 2 starts attempt three. At 3 the lookup stops, the count returns
                        // to 0 and the user is told to try later.
                        if (locationFailCount < 3) {
                            // With permission denied, this asks for the location permissions again
                            // before locating.
                            LocationHelper.getInstance()
                                .requestPermissionsAndLocate(getActivity(), PermissionUtils.LOCATION_PERMISSIONS, locationListener);
                        } else {
                            locationFailCount = 0;
                            progressDialog.dismiss();
                            uiLayer.showToast("获取定位失败！请稍后重试");
                        }
                        break;
                    case 2:
                        if (locationFailCount < 3) {
                            LocationHelper.getInstance()
                                .startLocation(locationListener, LocationHelper.DEFAULT_REQUEST);
                        } else {
                            locationFailCount = 0;
                            progressDialog.dismiss();
                            uiLayer.showToast("获取定位失败！请稍后重试");
                        }
                        break;
                }
            }
        });
    }

}
