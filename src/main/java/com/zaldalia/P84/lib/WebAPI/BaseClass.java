/*
 * Endpoint paths that ServiceImp appends to WebAPI's base URL when posting.
 */
package com.zaldalia.P84.lib.WebAPI;

public abstract class BaseClass {

    public String upgrade = "DCOnlineSrv/onlineUgrade/upgrade";
    public String notify = "DCOnlineSrv/onlineUgrade/notify";
    public String check21 = "DCOnlineSrv/onlineUgrade/snKeyVerify";

}
