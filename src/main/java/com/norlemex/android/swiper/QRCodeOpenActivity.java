/*
 * Collects the details needed to open QR-code payment collection for a merchant and posts them to
 * /reportOnlinePayMerchant.action. Once the layer is ready, loadData starts two parallel requests,
 * one for merchant categories and one for the area dictionary. A background thread waits on a
 * two-count latch and dismisses the loading dialog after both requests report back. The category
 * dialog and the three-level area picker, both opened through showSelector, write into the display
 * views and into the provinceId, cityId and areaId fields. submit reads those views and fields,
 * checks them, maps the chosen category name back to its codes by index and routes the reply to
 * QRCheckOpenStateActivity with a state extra.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norlemex.android.bean.LocationItem;
import com.norlemex.android.bean.ScanAreasBean;
import com.norlemex.android.bean.ScanReportType;
import com.norlemex.android.config.IntentKeys;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.RequestBuilder;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AreaDictManager;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.LocationHelper;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.TextInputValidator;
import com.norlemex.android.ui.dialog.ChoiceDialogs;
import com.norlemex.android.ui.dialog.ChoiceListener;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class QRCodeOpenActivity extends UIBaseActivity implements View.OnClickListener {
    private View merchantTypeLayout;
    private View locationLayout;
    private TextView merchantNameView;
    private TextView merchantTypeView;
    private TextView provinceView;
    private TextView cityView;
    private TextView areaView;
    private EditText detailAddressInput;
    private Session2 userSession;
    /**
     * Server ids of the chosen province, city and area. They start at 0, are set either from the
     * default map in loadData or from the picker, and are sent as decimal strings in submit.
     */
    private int provinceId, cityId, areaId;
    /**
     * Category list from the last successful category reply. categoryNames holds the names in the
     * same order, so an index into one is an index into the other, and submit relies on this.
     */
    List<ScanReportType.ParmMapBean> categories;
    /**
     * Starts empty, so the category dialog can be shown with no entries before the request
     * returns. It is replaced only when a reply carries at least one category.
     */
    private String[] categoryNames = new String[0];
    private String userName;
    /**
     * Each of the two loading callbacks counts this down once, on success or failure. Its waiter
     * thread dismisses loadingDialog only when the count reaches zero.
     */
    private CountDownLatch loadLatch;

    private LoadingDialog loadingDialog;
    private TextInputValidator formValidator;
    private Button submitButton;
    /**
     * Runs when a category is picked. It shows the category name, clears the prompt hint and
     * builds the merchant name from a fixed prefix, the user's name and the category. For user Li
     * and category X, the name becomes the prefix followed by LiX.
     */
    private ChoiceListener categoryListener = new ChoiceListener() {
        @Override
        public void onChoice(String key) {
            merchantTypeView.setText(key);
            merchantTypeView.setHint("");
            merchantNameView.setText("个体户" + userName + key);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentWithSubmitButton(R.layout.activity_qrcode_open);
        layer.setTitle(getString(R.string.open_qr_receipt_title));
        Session2 session = layer.getSession();
        // Without a session no request can be built, so the page returns to login before any view
        // is set up.
        if (session == null) {
            layer.showToastRes(R.string.login_timeout);
            layer.backToLogin();
            return;
        }
        initViews();
        bindListeners();
        // Read before any category can be chosen, because categoryListener puts userName into the
        // merchant name.
        userName = session.getString("name");
        ViewGroup content = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        content.getChildAt(0).setBackgroundColor(Color.parseColor("#f7f7f7"));

        // Created here and used by loadData, whose area callback fills the picker lists.
        areaLoader = new AreaDictManager(this);
    }

    @Override
    public void onLayerReady() {
        loadData();
    }

    private void loadData() {
        userSession = layer.getSession();
        if (userSession == null) {
            layer.backToLogin();
            layer.showToastRes(R.string.login_timeout);
            return;
        }
        // The loading dialog is dismissed once both the category and the area requests have finished.
        loadLatch = new CountDownLatch(2);
        // The waiter needs its own thread because await blocks. It posts the dismissal back to the
        // main thread because dialogs must be touched there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadLatch.await();
                    AppUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        loadingDialog.show();
        new RequestBuilder().setUrl("/queryOnlinePayCategory.action")
                .addParam("loginName", userSession.getString("username"))
                .usePost()
                .build()
                .execute(new HttpClient.ResponseCallback<ScanReportType>() {
                    @Override
                    public void onSuccess(int requestCode, ScanReportType obj, Object... tags) {
                        // A reply with isSuccess false still counts the latch down after showing
                        // respMsg, so the dialog is released either way.
                        if (obj.isSuccess) {
                            categories = obj.getParmMap();
                            // A null or empty list leaves categoryNames unchanged, so the category
                            // dialog keeps whatever names it already had.
                            if (categories != null && categories.size() > 0) {
                                categoryNames = new String[categories.size()];
                                for (int i = 0; i < categories.size(); i++) {
                                    categoryNames[i] = categories.get(i).getName();
                                }
                            }
                        } else {
                            layer.showToast(obj.respMsg);
                        }
                        loadLatch.countDown();
                    }

                    @Override
                    public void onFailure(int requestCode, String message, int code, Object... tags) {
                        loadLatch.countDown();
                        layer.showToast(message);
                    }
                });
        areaLoader.loadAreas(new HttpClient.ResponseCallback<ScanAreasBean>() {
            @Override
            public void onSuccess(int requestCode, ScanAreasBean obj, Object... tags) {
                // The address map supplies the default selection under the keys province, city,
                // area and address. The first three are read without a null check, so a non-empty
                // map is expected to hold all of them.
                HashMap<String, LocationItem> areaMap = areaLoader.getAddressMap();
                if (areaMap != null && areaMap.size() > 0) {
                    LocationItem province = areaMap.get("province");
                    provinceView.setText(province.areaName);
                    provinceId = province.id;
                    LocationItem city = areaMap.get("city");
                    cityView.setText(city.areaName);
                    cityId = city.id;
                    LocationItem area = areaMap.get("area");
                    areaView.setText(area.areaName);
                    areaId = area.id;
                    LocationItem address = areaMap.get("address");
                    // The detailed address is filled in only when one is present and non-empty, so
                    // an empty entry never overwrites what the input already holds.
                    if (address != null && !TextUtils.isEmpty(address.areaName)) {
                        detailAddressInput.setText(address.areaName);
                    }
                }
                // Holds the picker's three parallel levels: a province list, a city list per
                // province, and an area list per city per province. showSelector will not open the
                // picker until all three are stored.
                HashMap<String, Object> areaListMap = areaLoader.getAreaMap();
                if (areaListMap != null) {
                    provinceItems = (ArrayList<LocationItem>) areaListMap.get("province");
                    cityItems = (ArrayList<ArrayList<LocationItem>>) areaListMap.get("city");
                    areaItems = (ArrayList<ArrayList<ArrayList<LocationItem>>>) areaListMap.get("area");
                }
                loadLatch.countDown();
            }

            @Override
            public void onFailure(int requestCode, String message, int code, Object... tags) {
                loadLatch.countDown();
                layer.showToast(message);
            }
        });

    }

    private void initViews() {
        loadingDialog = new LoadingDialog(this);
        // Not cancelable, so the user cannot dismiss it while the latch or the submit request is
        // pending.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);

        merchantTypeLayout = findViewById(R.id.qr_merchant_type_lay);
        merchantNameView = (TextView) findViewById(R.id.qr_merchant_name);
        merchantTypeView = (TextView) findViewById(R.id.qr_merchant_type);

        locationLayout = findViewById(R.id.qr_open_location_provide_lay);
        provinceView = (TextView) findViewById(R.id.qr_location_province);
        cityView = (TextView) findViewById(R.id.qr_location_city);
        areaView = (TextView) findViewById(R.id.qr_location_area);

        detailAddressInput = (EditText) findViewById(R.id.qr_detail_address);

        submitButton = layer.getSubmitButton();
        submitButton.setText("提交申请");
        formValidator = new TextInputValidator();
        // The validator gets every field that submit reads except merchantNameView, which
        // categoryListener fills together with merchantTypeView.
        formValidator.bindInput(merchantTypeView)
                .bindInput(provinceView)
                .bindInput(cityView)
                .bindInput(areaView)
                .bindInput(detailAddressInput)
                .setSubmitButton(submitButton);
    }

    private void bindListeners() {
        locationLayout.setOnClickListener(this);
        merchantTypeLayout.setOnClickListener(this);
        layer.getBackView().setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    /**
     * Checks run in this order, and each failure shows one message and stops: session, merchant
     * name and type, empty address, address length, address characters.
     */
    private void submit() {
        userSession = layer.getSession();
        if (userSession == null) {
            layer.backToLogin();
            layer.showToastRes(R.string.login_timeout);
            return;
        } else {
            String merchantName = merchantNameView.getText().toString();
            String merchantType = merchantTypeView.getText().toString().trim();
            String detailAddress = detailAddressInput.getText().toString();
            if (TextUtils.isEmpty(merchantName) || TextUtils.isEmpty(merchantType)) {
                // The type view's hint serves as the message. It is cleared only when a category
                // is picked, and picking also fills the type, so at this point it still holds the
                // prompt.
                layer.showToast(merchantTypeView.getHint().toString());
                return;
            }
            if (TextUtils.isEmpty(detailAddress)) {
                layer.showToastRes(R.string.please_input_detail_area);
                return;
            }
            // All whitespace is removed before the length check, so "a b c" becomes "abc", has
            // length 3 and is rejected. The stripped text is also what gets sent.
            detailAddress = detailAddress.replaceAll("\\s*", "");
            if (detailAddress.length() < 4) {
                layer.showToastRes(R.string.detail_address_min_size);
                return;
            } else if (!AppUtils.isAlphanumericOrChinese(detailAddress)) {
                layer.showToastRes(R.string.detail_address_format_error);
                return;
            }
            // The picked name is located by position in categoryNames. The same index then reads
            // categories to get both category codes sent below.
            int typeIndex = Arrays.asList(categoryNames).indexOf(merchantType);
            String categoryCode = categories.get(typeIndex).getCode();
            String categoryCodeAli = categories.get(typeIndex).getCodeAli();

            loadingDialog.show();
            new RequestBuilder().setUrl("/reportOnlinePayMerchant.action")
                    .addParam("loginName", userSession.getString("username"))
                    .addParam("position", getLocationString())
                    .addParam("merchantName", merchantName)
                    .addParam("categoryName", merchantType)
                    .addParam("categoryCode", categoryCode)
                    .addParam("categoryCodeAli", categoryCodeAli)
                    .addParam("operatingAreaProvince", String.valueOf(provinceId))
                    .addParam("operatingAreaCity", String.valueOf(cityId))
                    .addParam("operatingAreaArea", String.valueOf(areaId))
                    .addParam("detailedArea", detailAddress)
                    .usePost()
                    .build()
                    .execute(new HttpClient.ResponseCallback<ApiResponse>() {
                        @Override
                        public void onSuccess(int requestCode, final ApiResponse obj, Object... tags) {
                            loadingDialog.dismiss();
                            Intent intent = new Intent(QRCodeOpenActivity.this, QRCheckOpenStateActivity.class);
                            // A successful reply gives state 1 if either wechatResult or aliResult
                            // is "1", and state 2 otherwise. A failed reply with respCode
                            // DETAILEDAREA_NAME_NOT_EFFECTIVE keeps the user here to edit the
                            // address. Any other failed reply also opens the state page, with
                            // state 2.
                            if (obj.success) {
                                if ("1".equals(obj.data.getValue("wechatResult")) || "1".equals(obj.data.getValue("aliResult"))) {
                                    intent.putExtra("state", 1);
                                } else {
                                    intent.putExtra("state", 2);
                                }
                                layer.switchPage(intent);
                            } else if ("DETAILEDAREA_NAME_NOT_EFFECTIVE".equals(obj.respCode)) {
                                layer.showToast(obj.respMsg);
                            } else {
                                intent.putExtra("state", 2);
                                layer.switchPage(intent);
                            }
                        }

                        @Override
                        public void onFailure(int requestCode, String message, int code, Object... tags) {
                            // A transport failure shows the message and closes this page instead
                            // of opening the state page.
                            layer.showToast(message);
                            loadingDialog.dismiss();
                            finish();
                        }
                    });
        }
    }

    /**
     * Falls back in this order: the helper's last fix formatted as longitude,latitude (10.5 and
     * 20.25 give "10.5,20.25"), then the location stored in the session at login, then the
     * helper's default position. It reads userSession, which submit sets just before calling it.
     */
    private String getLocationString() {
        Location l = LocationHelper.getInstance().getLastLocation();
        if (l != null) {
            return "" + l.getLongitude() + "," + l.getLatitude();
        }
        if (userSession.getString(IntentKeys.loginLocationKey) != null) {
            return userSession.getString(IntentKeys.loginLocationKey);
        }
        return LocationHelper.getDefaultPosition();
    }

    @Override
    public void onClick(View v) {
        // Both back ids lead to onBackPressed. The location row and the category row share
        // showSelector, which branches on the id.
        switch (v.getId()) {
            case R.id.qr_open_back_to_main:
            case R.id.title_action_back:
                onBackPressed();
                break;
            case R.id.qr_open_location_provide_lay:
                showSelector(v.getId());
                break;
            case R.id.qr_merchant_type_lay:
                showSelector(v.getId());
                break;
            case R.id.primary_submit:
                submit();
                break;
        }
    }


    /**
     * Picker positions of the last confirmed choice, reused as the initial selection the next time
     * the picker opens. They start at 0, and the default set in loadData does not move them.
     */
    private int selectedProvinceIndex;
    private int selectedCityIndex;
    private int selectedAreaIndex;
    private ArrayList<LocationItem> provinceItems;
    private ArrayList<ArrayList<LocationItem>> cityItems;
    private ArrayList<ArrayList<ArrayList<LocationItem>>> areaItems;
    private AreaDictManager areaLoader;

    /**
     * The category branch shows whatever categoryNames holds at that moment, which may still be
     * empty while loading.
     */
    private void showSelector(int id) {
        if (id == R.id.qr_merchant_type_lay) {
            ChoiceDialogs.show(this, MainApp.getDisplayMetrics().widthPixels,
                    categoryListener, categoryNames);
        } else if (id == R.id.qr_open_location_provide_lay) {
            // Opening is skipped until loadData's area callback has stored all three levels.
            if (provinceItems == null || cityItems == null || areaItems == null) {
                return;
            }
            com.bigkoo.pickerview.OptionsPickerView pickerView = new com.bigkoo.pickerview.OptionsPickerView.Builder(QRCodeOpenActivity.this,
                    new com.bigkoo.pickerview.OptionsPickerView.OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int b1, int b2, int b3, View v) {
                    provinceId = provinceItems.get(b1).id;
                    provinceView.setText(provinceItems.get(b1).areaName);
                    cityId = cityItems.get(b1).get(b2).id;
                    cityView.setText(cityItems.get(b1).get(b2).areaName);
                    areaId = areaItems.get(b1).get(b2).get(b3).id;
                    areaView.setText(areaItems.get(b1).get(b2).get(b3).areaName);
                    selectedProvinceIndex = b1;
                    selectedCityIndex = b2;
                    selectedAreaIndex = b3;
                }
            }).setSelectOptions(selectedProvinceIndex, selectedCityIndex, selectedAreaIndex)
                    .setTitleText("城市选择")
                    .setDividerColor(0xFF000000)
                    .setTextColorCenter(0xFF000000)
                    .setContentTextSize(20)
                    .build();
            // The same three nested lists go to the picker, so its wheels line up with the indices
            // the listener uses.
            pickerView.setPicker(provinceItems, cityItems, areaItems);
            pickerView.show();
        }
    }

}
