/*
 * Reads the category list with its own public response fields rather than extending BaseResp.
 */
package com.norlemex.android.bean;

import java.io.Serializable;
import java.util.List;

/**
 * /queryOnlinePayCategory.action: the business categories a QR-payment merchant can pick.
 */
public class ScanReportType implements Serializable {
    private static final long serialVersionUID = 1L;

    public String respCode;
    public String respMsg;
    public boolean isSuccess;
    public String respTime;
    private List<ParmMapBean> parmMap;

    /**
     * Returned as stored, so it is null when the response had no list.
     */
    public List<ParmMapBean> getParmMap() {
        return parmMap;
    }

    /**
     * One category with name, code and codeAli, readable only through getters.
     */
    public static class ParmMapBean implements Serializable {
        private static final long serialVersionUID = 1L;

        private String name;
        private String code;
        private String codeAli;

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public String getCodeAli() {
            return codeAli;
        }
    }
}
