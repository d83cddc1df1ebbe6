/*
 * Holds one EMV ADF entry as eight public String fields, each with a plain getter and setter that
 * read or assign the field directly. Because the fields are public, callers can bypass the
 * setters, and nothing validates or converts the values.
 */
package com.soldania.protol.android.pboc.data;

//EMV的ADF参数类
public class ADFData {

    public String PrioritySym; // 应用优先级标签数据
    public String AppTag; // ADF的应用标签
    public String ADFName; // ADF的name
    /**
     * Length fields such as this one are Strings set independently of the data they describe, so
     * nothing here keeps ADFNameLen in step with ADFName.
     */
    public String ADFNameLen; // ADF name的长度
    public String ICParaIndex; // IC卡参数索引
    public String AppPriorityName; // 应用优先级标签名称
    public String AppPriorityNamelen; // 应用优先级标签长度
    public String AppTaglen; // ADF的应用标签长度

    public String getPrioritySym() {
        return PrioritySym;
    }

    public String getAppTag() {
        return AppTag;
    }

    public String getAppTaglen() {
        return AppTaglen;
    }

    public String getADFName() {
        return ADFName;
    }

    public String getADFNameLen() {
        return ADFNameLen;
    }

    public String getICParaIndex() {
        return ICParaIndex;
    }

    public String getAppPriorityName() {
        return AppPriorityName;
    }

    public String getAppPriorityNamelen() {
        return AppPriorityNamelen;
    }

    public void setPrioritySym(String prioritySym) {
        PrioritySym = prioritySym;
    }

    public void setAppTag(String appTag) {
        AppTag = appTag;
    }

    public void setAppTaglen(String appTaglen) {
        AppTaglen = appTaglen;
    }

    public void setAppPriorityNamelen(String appPriorityNamelen) {
        AppPriorityNamelen = appPriorityNamelen;
    }

    /**
     * Uses this. because the parameter shadows the field of the same name.
     */
    public void setADFName(String ADFName) {
        this.ADFName = ADFName;
    }

    public void setADFNameLen(String ADFNameLen) {
        this.ADFNameLen = ADFNameLen;
    }

    public void setICParaIndex(String ICParaIndex) {
        this.ICParaIndex = ICParaIndex;
    }

    public void setAppPriorityName(String AppPriorityName) {
        this.AppPriorityName = AppPriorityName;
    }
}
