/*
 * Loads a nested province, city and area dictionary, using a disk cache and a GET request.
 * loadAreas runs on a single-thread executor: a readable cache supplies its respTime with
 * dateStatus "false", otherwise the default date goes with "true". locateAndReport gets a position
 * first, then reportAreas sends date, status and position. Responses go back through the executor
 * to update the disk cache and cachedAreas, then reach the stored callback. getAreaMap and
 * getAddressMap reshape cachedAreas for pickers, so they return data only after a load has filled
 * it.
 */
package com.norlemex.android.util;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.norlemex.android.bean.LocationItem;
import com.norlemex.android.bean.ScanAreasBean;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.http.RequestBuilder;
import com.network.http.client.HttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okio.ByteString;

public class AreaDictManager {

    public final String TAG = AreaDictManager.class.getSimpleName();
    /**
     * Subfolder of the app cache directory that holds the dictionary file.
     */
    private final String cacheDirName = "/CneNetCache";
    // 用于http缓存
    private File cacheFile;
    /**
     * One thread, so reading the cache and handling each response run one after another and never
     * write cachedAreas at the same time.
     */
    private ExecutorService executor;
    /**
     * Latest dictionary from disk or server; null until a load finds one, and read by both
     * getters.
     */
    private ScanAreasBean cachedAreas;
    /**
     * Only the most recent loadAreas callback is kept; a later call also redirects answers to
     * earlier requests still in flight.
     */
    private HttpClient.ResponseCallback<ScanAreasBean> callback;
    /**
     * Sent as dateTime, with dateStatus "true", whenever no usable cached dictionary exists.
     */
    private final String defaultDate = "19900724";
    private final String trueFlag = "true";
    private final String falseFlag = "false";

    public AreaDictManager(Context context) {

        String url = HttpRequest.baseUrl + "/reportOnlineDictArea.action";
        // The file name is the 32-character lowercase hex MD5 of the full request URL, so a
        // different base URL uses a different cache file.
        String md5 = ByteString.encodeUtf8(url).md5().hex();
        cacheFile = new File(context.getCacheDir() + cacheDirName, md5);
        executor = Executors.newSingleThreadExecutor();
        cachedAreas = null;
    }


    public void loadAreas(HttpClient.ResponseCallback<ScanAreasBean> callback) {
        this.callback = callback;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (cacheFile.exists() && cacheFile.isFile()) {
                    if (cacheFile.isFile()) {
                        // An unreadable file gives null and is handled exactly like having no
                        // cache.
                        ScanAreasBean cache = (ScanAreasBean) FileUtils.readObject(cacheFile);
                        if(cache == null){
                            locateAndReport(defaultDate, trueFlag);
                        }else {
                            cachedAreas = cache;
                            // With a cache present, its own respTime is sent with dateStatus
                            // "false".
                            locateAndReport(cache.respTime, falseFlag);
                        }
                    }
                } else {
                    locateAndReport(defaultDate, trueFlag);
                }
            }
        });
    }

    /**
     * 在非主线程执行
     */
    private void locateAndReport(final String respTime, final String dateStatus) {
        // Runs on the executor thread; a result equal to the helper's default position means there
        // is no fix yet.
        final String position = LocationHelper.getInstance().getPosition();

        if (LocationHelper.getInstance().getDefaultPosition().equals(position)) {
            Log.i(TAG, "requestInfoFromNet: 重新定位开始");
            // 说明没有定位到经纬度，此时提交代码，与服务器请求
            LocationHelper.getInstance().requestLocation(new LocationHelper.LocationCallback() {
                @Override
                public void onLocationFail(int code, String msg) {
                    Log.i(TAG, "onLocationFail:" + code + "  msg: " + msg);
                    // On failure the request is still sent, with the default position captured
                    // above, so a report always goes out.
                    reportAreas(respTime, dateStatus, position);
                }

                @Override
                public void onLocationSuccess(Location location) {
                    Log.i(TAG, "onLocationSuccess:" + location.getLongitude() + "   " + location.getLatitude());
                    // Reads the position from the helper again after the fix instead of using the
                    // value captured before it.
                    reportAreas(respTime, dateStatus, LocationHelper.getInstance().getPosition());
                }
            });
        } else {
            // 说明定位到经纬度，此时提交代码，与服务器请求
            Log.i(TAG, "requestInfoFromNet: 不需要重新定位");
            reportAreas(respTime, dateStatus, position);
        }
    }

    private void reportAreas(final String respTime, final String dateStatus, final String position) {
        // GET to the dictionary endpoint with dateStatus, dateTime and position; the result is
        // parsed into ScanAreasBean.
        new RequestBuilder()
                .useGet()
                .setUrl("/reportOnlineDictArea.action")
                .addParam("dateStatus", dateStatus)
                .addParam("dateTime", respTime)
                .addParam("position", position)
                .build()
                .execute(new HttpClient.ResponseCallback<ScanAreasBean>() {
            @Override
            public void onSuccess(final int code, final ScanAreasBean bean, final Object... extras) {
                // Moves handling back onto the executor so the disk write and cachedAreas update
                // happen off the HTTP callback thread and in order with loadAreas work.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (bean.isSuccess) {
                            // Only a non-empty parmMap replaces the disk file and cachedAreas; an
                            // empty one leaves the older dictionary in place.
                            if (bean.parmMap != null && bean.parmMap.size() > 0) {
                                // 本地存储新地址字典
                                FileUtils.writeObject(cacheFile, bean);
                                cachedAreas = bean;
                            }
                            if (cachedAreas != null) {
                                // parmMapPOS and detailedArea are copied from every successful
                                // response, so they stay current even when the dictionary itself
                                // came from disk.
                                cachedAreas.parmMapPOS = bean.parmMapPOS;
                                cachedAreas.detailedArea = bean.detailedArea;
                            }
                            if (callback != null) {
                                AppUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Gives the caller the cached dictionary when there is
                                        // one, otherwise the raw response.
                                        callback.onSuccess(code, cachedAreas != null ? cachedAreas : bean, extras);

                                    }
                                });
                            }
                        } else {
                            if (callback != null) {
                                AppUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A response flagged unsuccessful becomes a failure with
                                        // the server's respMsg and opCode 0.
                                        callback.onFailure(code, bean.respMsg, 0, extras);

                                    }
                                });
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String message, int opCode, Object... extras) {
                // Unlike onSuccess, this branch calls back directly on the HTTP client's thread,
                // not through the main thread.
                if (callback != null) {
                    // When the network fails but a dictionary is already held, the caller gets
                    // success with that dictionary and the error code as its code.
                    if (cachedAreas != null) { // 没有异常返回成功后，修改callback的值，返回成功的地址字典
                        callback.onSuccess(errorCode, cachedAreas, extras);
                    }else {
                        callback.onFailure(errorCode, message, opCode, extras);
                    }
                }
            }
        });
    }

    /**
     * 调用前提是onSuccess已经被调用后
     */
    public HashMap<String, Object> getAreaMap() {
        // No dictionary or an empty province list gives null rather than empty lists.
        if (cachedAreas == null || cachedAreas.parmMap == null || cachedAreas.parmMap.size() == 0) {
            return null;
        }

        // The result uses three parallel levels: city list i belongs to province i, and area list
        // k inside areaLists entry i belongs to city k of that province.
        ArrayList<LocationItem> provinceList = cachedAreas.parmMap;
        ArrayList<List> cityLists = new ArrayList<>();
        ArrayList<List> areaLists = new ArrayList<>();

        List<LocationItem> temp;
        for (int i = 0; i < provinceList.size(); ++i) {
            ArrayList<List> innerAreaLists = new ArrayList<>();
            // 城市列表数据
            List<LocationItem> cityList = new ArrayList<>();
            // 地区列表数据
            List<LocationItem> areaList;
            temp = provinceList.get(i).childrenList;
            if (temp == null || temp.size() == 0) {
                // A province without cities gets one placeholder city and one placeholder area
                // list so every index still lines up. Example: a province with two cities, where
                // the first has three areas and the second none, yields city list [c1, c2] and
                // area lists [[a1, a2, a3], [placeholder]].
                cityList.add(new LocationItem(0, ""));
                areaList = new ArrayList<LocationItem>();
                areaList.add(new LocationItem(0, ""));
                innerAreaLists.add(areaList);
            } else {
                cityList.addAll(temp);
                for (int k = 0; k < temp.size(); ++k) {
                    List<LocationItem> areaListTemp = temp.get(k).childrenList;
                    areaList = new ArrayList<>();
                    if (areaListTemp == null || areaListTemp.size() == 0) {
                        areaList.add(new LocationItem(0, ""));
                    } else {
                        areaList.addAll(areaListTemp);
                    }
                    innerAreaLists.add(areaList);
                }
            }
            cityLists.add(cityList);
            areaLists.add(innerAreaLists);
        }

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("province", provinceList);
        hashMap.put("city", cityLists);
        hashMap.put("area", areaLists);

        return hashMap;
    }

    /**
     * Builds a default selection from parmMapPOS: null with no dictionary, an empty map when
     * parmMapPOS is empty, otherwise its first province, that province's first city and that
     * city's first area.
     */
    public HashMap<String, LocationItem> getAddressMap() {

        if (cachedAreas == null || cachedAreas.parmMap == null || cachedAreas.parmMap.size() == 0) {
            return null;
        }
        HashMap<String, LocationItem> locationItemHashMap = new HashMap<>();

        if (cachedAreas.parmMapPOS != null && cachedAreas.parmMapPOS.size() > 0) {

            LocationItem defaultProvinceItem = cachedAreas.parmMapPOS.get(0);
            locationItemHashMap.put("province", defaultProvinceItem);

            List<LocationItem> defaultCities = defaultProvinceItem.childrenList;
            if (defaultCities != null && defaultCities.size() > 0) {
                LocationItem defaultCityItem = defaultCities.get(0);
                locationItemHashMap.put("city", defaultCityItem);
                List<LocationItem> defaultAreas = defaultCityItem.childrenList;
                if (defaultAreas != null && defaultAreas.size() > 0) {
                    locationItemHashMap.put("area", defaultAreas.get(0));
                } else {
                    // A city with no areas is dropped but its province is kept.
                    locationItemHashMap.remove("city");
                }
            } else {
                // A province with no cities is dropped, which also prevents an address being added
                // below.
                locationItemHashMap.remove("province");
            }

            // 只有成功获取省份在去获取详细地址
            if (locationItemHashMap.containsKey("province")) {
                // The server's detailedArea wins; the trimmed address from LocationHelper is used
                // only when that is empty, and both get id -1.
                if (!TextUtils.isEmpty(cachedAreas.detailedArea)) {
                    locationItemHashMap.put("address", new LocationItem(-1, cachedAreas.detailedArea));
                } else {
                    if (!TextUtils.isEmpty(LocationHelper.getInstance().getAddress().trim())) {
                        locationItemHashMap.put("address", new LocationItem(-1, LocationHelper.getInstance().getAddress().trim()));
                    }
                }
            }
        }

        return locationItemHashMap;
    }
}
