package com.zaldalia.P84.lib.WebAPI;

/**
 * WebAPI
 */
public class WebAPI extends AbstractWebAPI {

    private String ip = "http://203.0.113.10:8080/";

    /**
     * @param realUrl realUrl
     * @return String
     */
    public String onPostEntity(String realUrl) {
        return onPostEntity(realUrl, null);
    }

    /**
     * @param realUrl realUrl
     * @param param   param
     * @return String
     */
    public String onPostEntity(String realUrl, String param) {
        String url = ip + realUrl;
        return postUrl(url, param);
    }

    /**
     * @param ROOT  ROOT
     * @param param param
     * @return String
     */
    public String onPost21(String ROOT, String param) {

        return postUrl(ROOT, param);
    }

    /**
     * @param realUrl realUrl
     * @return String
     */
    public String onGetEntity(String realUrl) {
        return onGetEntity(realUrl, null);
    }

    /**
     * @param realUrl realUrl
     * @param param   param
     * @return String
     */
    public String onGetEntity(String realUrl, String param) {
        return getUrl((ip + realUrl), param);
    }

    /**
     * set ip address
     *
     * @param ip ip address
     */
    public void setIp(String ip) {
        this.ip = ip;
    }
}
