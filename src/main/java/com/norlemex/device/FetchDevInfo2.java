/*
 * Plain holder for a ksn and a device name, with setters and a toString that shows both; either
 * field may be null.
 */
package com.norlemex.device;

public class FetchDevInfo2 {


    private String ksn;

    private String name;


    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "FetchDevInfo [ksn=" + ksn + ", name=" + name + "]";
    }


}
