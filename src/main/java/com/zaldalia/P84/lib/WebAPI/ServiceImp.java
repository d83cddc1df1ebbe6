/*
 * Converts a map to a JSON object and posts it to one of three endpoint paths through a single
 * shared WebAPI, returning the body or code string it gives back. Before each post, setHttp
 * replaces the base URL with the stored "HTTP" value when one is present. That change stays on the
 * shared instance for later calls.
 */
package com.zaldalia.P84.lib.WebAPI;

import android.content.Context;

import com.zaldalia.P84.lib.util.Global;
import com.zaldalia.P84.lib.util.SharedFile;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebAPI 服务
 */
public class ServiceImp extends BaseClass {

    /**
     * Created eagerly, so every getInstance caller shares this object and its webAPI.
     */
    private static final ServiceImp serviceImp = new ServiceImp();
    WebAPI webAPI = new WebAPI();

    /**
     * Get a ServiceImp instance
     *
     * @return ServiceImp instance
     */
    public static ServiceImp getInstance() {
        return serviceImp;
    }


    public String onUpgrade(Context context, Map<String, String> map) {
        setHttp(context);
        String param = "";
        try {
            // If conversion fails, param stays empty and an empty body is still posted.
            param = mapToJson(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return webAPI.onPostEntity(upgrade, param);
    }

    public String onNotify(Context context, Map<String, String> map) {
        setHttp(context);
        String param = "";
        try {
            param = mapToJson(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return webAPI.onPostEntity(notify, param);
    }

    public String onCheck21(Context context, Map<String, String> map) {
        setHttp(context);
        String param = "";
        try {
            param = mapToJson(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return webAPI.onPostEntity(check21, param);
    }

    /**
     * the action of translate map to json
     *
     * @param map map.
     * @return json.
     * @throws JSONException exception
     */
    private String mapToJson(Map<String, String> map) throws JSONException {
        // A null map yields an empty string rather than "{}".
        String param = "";
        if (map != null) {
            JSONObject jsonObject = new JSONObject();
            for (String key : map.keySet()) {
                jsonObject.put(key, map.get(key));
            }

            param = jsonObject.toString();

        }

        return param;
    }


    private void setHttp(Context context){
        // A missing or empty stored value leaves the previous base URL in place.
        String http = SharedFile.getStringData(context, "HTTP");
        if(!Global.isEmpty(http)){
            webAPI.setIp(http);
        }
    }

}
