/*
 * Holds a region list reply that keeps its own copies of the reply fields rather than extending
 * BaseResp, plus two LocationItem lists and a detailed area string.
 */
package com.norlemex.android.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ScanAreasBean implements Serializable {
    /**
     * Kept fixed so that serialized copies stay readable as long as the fields remain compatible.
     */
    private static final long serialVersionUID = 1L;

    public String respCode;
    public String respMsg;
    public boolean isSuccess;
    public String respTime;
    public String detailedArea;
    public ArrayList<LocationItem> parmMap;
    public ArrayList<LocationItem> parmMapPOS;

    @Override
    public String toString() {
        return "ScanAreasBean{" +
                "respCode='" + respCode + '\'' +
                ", respMsg='" + respMsg + '\'' +
                ", isSuccess=" + isSuccess +
                ", respTime='" + respTime + '\'' +
                ", parmMap=" + parmMap +
                ", parmMapPOS=" + parmMapPOS +
                ", detailedArea='" + detailedArea + '\'' +
                '}';
    }
}
