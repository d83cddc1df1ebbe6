package com.cylalix.tymposapi;

import com.cylalix.device.delegate.UpgradeListener;
import com.cylalix.device.facade.SalesSlip;

import java.util.HashMap;

/**
 * Boolean results carry no cause here; getLastError and getLastErrorCode are the interface's only
 * way to read one.
 */
public interface IDeviceApi {
	// get current connected device model
	public String getDeviceModel();

	// get last error description
	// return: error desc
	public String getLastError();

	// get last error code
	// return: error code
	public int getLastErrorCode();

    // set device delegate/callback object
    public void setDelegate(IDeviceDelegate delegate);

    // init device
    // return:
    // true  - init success
    // false - init fail
    public boolean initDevice(String deviceModel);

    // get connect status with device
    // return:
    // true  - connectted with device
    // false - not connected with device
    public boolean isConnected();

    // get vendor device busy
    // return:
    // true  - device busy
    // false - device not busy
    public boolean isDeviceBusy();

    // get printer ready status
    // return:
    // true  - printer ready
    // false - printer not ready
    public boolean isPrinterReady();

    // connect to the specified POS deivce
    // pram:
    // deviceId - id of device
    // return:
    // true  - connect success
    // false - connect failed
    public boolean connectDevice(String deviceId);

    // disconnect with connected device
    // return:
    // true  - disconnect success
    // false - disconnect failed
    public boolean disconnectDevice();

    // transparent command communication
    // param:
    // sCmd: cmd string from pos. 
    // sLen: after sCmd append with above params, its length.
    // pResp: return data from pos by above cmd string. 
    // pRespLen: return data length from pos.
    public int transCommand(byte[] sCmd, int sLen, byte[] pResp, int pRespLen);

    // update main key
    // param:
    // keyData - main key data
    // return:
    // true  - update main key success
    // false - update main key failure
    public boolean updateMainKey(byte[] keyData);

    // update RID
    // param:
    // ridData - RID content
    // return:
    // true  - update RID success
    // false - update RID failure
    public boolean updateRID(String ridData);

    // update AID
    // param:
    // aidData - AID content
    // return:
    // true  - update AID success
    // false - update AID failure
    public boolean updateAID(String aidData);

    // delete AID
    // param:
    // aid
    // return:
    // true  - delete AID success
    // false - delete AID failure
    public boolean deleteAid(String aid);
    
	// update work keys
	// param:
	// pin - encrypted pin working key(cipher text)
	// mac - encrypted mac working key(cipher text)
	// track - encrypted data working key(cipher text)
	// return:
	// boolean[] of PIN, TRACK and MAC UPDATE status in sequence
	public boolean[] updateWorkingKey(String pin, String track, String mac);


    // read card
    // param:
    // panAmount - authentication/online/pan type of transaction amount
    // panType - authentication/online/PAN cryptic type
    // timeout - max wait time to read card
	// showAmountThreshold - threshold value for display amount alert on device
    // return:
    // kernel map data
    public HashMap readCard(String panAmount, String panType, byte timeout, byte showAmountThreshold, Object... customOpts);

    // cancel read card, stop waiting card and cancel current operations
	public void cancel();

	// select application for current ic transaction
	public boolean selectAid(String tradeRequestData);
	// start firmware upgrade
	// param:
	// firmware data/content
	// return:
	// true  - start upgrade success
	// false - start upgrade failure
	boolean startFirmwareUpgrade(byte[] firmware, UpgradeListener delegate);

	// get current upgrade status
	// return:
	// true  - currently upgrading
	// false - currently idle
	public boolean isUpdating();

	// get pos sn
	public String getDeviceSN();

	// get kernel version number
	public String getKernelVersion();

	// get version number. current api version
	// return: api version   
	public String getVersion();

	// is security keys loaded
	// return:
	// true  - security keys loaded
	// false - security keys unloaded
	public boolean isKeyLoaded();

	// get check value of keys
	// return: array of boolean values of keys
	public boolean[] isKeyUpdate();
	
	/**
	 * Overloaded with the String form below; this form passes no extra data.
	 */
	public boolean confirmTransaction();

	public boolean confirmTransaction(String jsonMapData);
	
	public void setLogEnabled(boolean isOpenLog);
	/**
	 * Takes a boxed Byte, so a null id compiles; how null is handled is left to each
	 * implementation.
	 */
	public boolean closeChannel(Byte channelId);
	public boolean openChannel(Byte channelId);
	public String ICTradeResponse(String tradeRequestData, String AuthResp);

	/**
	 * Raw HashMap returns, here and elsewhere, carry no key or value types; callers must cast
	 * entries.
	 */
	public HashMap getDeviceIdentifyInfo();
	public HashMap getPosInfo();
	public String getDataByTag(String tagdata);

	public String getIso8583Feild59();
	public String getIso8583Feild117();

	/**
	 * Returns a String, while IDeviceDelegate.onGetMacWithMKIndex delivers the MAC as a byte
	 * array.
	 */
	public String getMacWithMKIndex(int mkIndex, byte[] data);

	public String getDeviceCSN();
	public String getDeviceVendor();

	/**
	 * The byte timeout, as in readCard, can only hold -128 to 127; opts is varargs and may be
	 * empty.
	 */
	public HashMap getEncPinblock(String panData, byte timeout, Object... opts);
	public HashMap getDeviceParams();
	public boolean verifyPassword(String adminPasswords);
	/**
	 * A typed SalesSlip and a raw receipt map are passed together; the compiler checks only the
	 * first.
	 */
	public boolean printSalesSlip(SalesSlip saleSlipData, HashMap receipt, byte mode);
	/**
	 * data is Object, so the compiler cannot check that its type suits the given id.
	 */
	public boolean writeParameter(byte id, Object data);

	public HashMap getDeviceKSNInfo();
}
