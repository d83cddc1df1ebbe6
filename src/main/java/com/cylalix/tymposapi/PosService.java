/*
 * Wraps the shared DeviceManager as a card-terminal service: the constructor initializes the
 * device, registers a receiver for "INTENT_ERROR" broadcasts and creates a trade-log collector
 * over the transport. Most methods forward one call to DeviceManager, return its result and, when
 * a listener is set, report the same result to it. executeTransaction reads a card, asks for an
 * encrypted PIN and folds PIN failures into the card map's errorCode. openDevice writes device
 * parameters built from sub-application info only after a successful open, and close unregisters
 * the receiver before cancelling.
 */
package com.cylalix.tymposapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.cylalix.device.info.DeviceInfo2;
import com.cylalix.device.DeviceType;
import com.cylalix.util.HexUtils;
import com.cylalix.util.TlvItem;
import com.cylalix.util.TlvParser;

import java.util.HashMap;

public class PosService {

	private Context context;

	private DeviceManager deviceManager;

	private com.cylalix.transport.DeviceManager transport;

    /**
     * Package-private so MessageHandler can reach it; while null, results are only returned.
     */
    PosListener listener;

    private DeviceInfo2 tradeLogCollector;
    
    private String logTag = PosService.class.getSimpleName();

    private String deviceType = "03";

    private String deviceParams = "";

    private BroadcastReceiver errorReceiver = null;

    /**
     * Keeps the string returned by the last trade report.
     */
    private String lastResult = null;

	/**
	 * Field initializers run before the constructor body, so this handler exists when it is given
	 * to the error receiver.
	 */
	private Handler handler = new MessageHandler(this);

	public PosService(Context context) {
		this.context = context;
		
		deviceManager = DeviceManager.getInstance(context);
		deviceManager.initialize(false, false, false);

		transport = deviceManager.getTransport();
		errorReceiver = new ErrorReceiver(handler);
		IntentFilter errorIntentFilter = new IntentFilter("INTENT_ERROR");
        // Priority -1000 puts this receiver among the last for ordered broadcasts of this action.
        errorIntentFilter.setPriority(-1000);
        // Registered on the application context, so it stays registered until close unregisters
        // it.
        this.context.getApplicationContext().registerReceiver(errorReceiver, errorIntentFilter);
        tradeLogCollector = new DeviceInfo2(context, transport, true);
	}

    /**
     * Reads the PN as hex and turns each byte into one char, e.g. "3132" becomes "12"; returns
     * null when the device returns none.
     */
    private String getDevicePn() {
        String devicePN = null;
        devicePN = deviceManager.readDevicePn();
        if (devicePN != null) {
            Log.e("devicePN：",devicePN);
            byte[] data = HexUtils.fromHex(devicePN);
            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < data.length; i++)
                buffer.append((char) data[i]);

            devicePN = buffer.toString();
        }

        return devicePN;
    }

	public String buildCardData(String errorCode, String userData) {

        String cardData;

		// Only "00", converted by stringToHex, or "3030" lead to a device call; any other code
		// returns null.
		if ("00".equals(errorCode))
			errorCode = HexUtils.stringToHex(errorCode);

		if ("3030".equals(errorCode)) {
            String dataElementString = "";
            String str2 = "";
            String str3 = "";
            // Of these tags only 91, 71 and 72 are used below.
            TlvParser parser = new TlvParser(new String[]{"84", "9f26", "9f27", "9f10", "9f37",
                    "9f36", "95", "9a", "9c", "9f02", "5f2a", "5f34", "82", "9f1a", "9f03",
                    "9f33", "9f34", "9f35", "9f1e", "9f09", "9f41", "9b", "50", "91", "71", "72"});
            // userData must be non-empty hex with an even digit count; otherwise a zeroed tag 91
            // is sent on its own.
            if ((userData != null) && (userData.length() > 0) &&
                    (userData.length() % 2 == 0)) {
                TlvItem[] items = parser.parse(HexUtils.fromHex(userData));
                for (int k = 0; k < items.length; k++) {
                    String tmp;
                    if ("91".equalsIgnoreCase(items[k].getTag())) {
                        tmp = HexUtils.toHex(items[k].getValue());
                        // Tag 91 is fixed at 10 bytes (20 hex digits): shorter values are
                        // right-padded with zeros and longer ones cut, e.g. "1122334455667788"
                        // becomes "11223344556677880000", sent after the 0a length.
                        while (tmp.length() < 20) {
                            tmp = tmp + "0";
                        }
                        if (tmp.length() > 20) {
                            tmp = tmp.substring(0, 20);
                        }
                        dataElementString="910a"+tmp;
                    }
                    if ("71".equalsIgnoreCase(items[k].getTag())) {
                        tmp = HexUtils.toHex(items[k].getValue());
                        // Tags 71 and 72 are re-encoded with one length byte from the item's
                        // length; a later item with the same tag replaces an earlier one.
                        str2 = "71"+HexUtils.toHex(new byte[]{((byte)items[k].getLength())})+tmp;
                    }
                    if ("72".equalsIgnoreCase(items[k].getTag())) {
                        tmp = HexUtils.toHex(items[k].getValue());
                        str3 = "72"+HexUtils.toHex(new byte[]{((byte)items[k].getLength())})+tmp;
                    }
                }
                // Tag 91 is always sent, zero-filled when userData lacked it.
                if (dataElementString.length() == 0) {
                    dataElementString = "910a00000000000000000000";
                }
                dataElementString = dataElementString + str2 + str3;
            }else{
                dataElementString = "910a00000000000000000000";
            }
            // The device receives the error code, then 91, then any 71 and 72, e.g. "3030910a"
            // followed by 20 digits.
            dataElementString = errorCode + dataElementString;
            cardData = deviceManager.tradeResponse(dataElementString);
		} else
            cardData = null;
		return cardData;
	}

	public String calculateMac(int keyID, byte[] data) {
		// Data of 256 bytes or more sets flag 0x80, smaller data 0; 300 bytes gives 0x80.
		int flag = 0;
		if(data.length >= 256){
			flag = 0x80;
		} else {
			flag = 0;
		}

		String mac = null;
		// A null map counts as failure: the listener gets null and null is returned.
		HashMap macInfo = deviceManager.calculateMac(data, (byte) flag);
		if (macInfo != null) {
			mac = (String) macInfo.get("resultMac");
			if(listener != null) {
				listener.onMacReceived(HexUtils.fromHex(mac));
			}
		} else {
			if(listener != null) {
				listener.onMacReceived(null);
			}
		}

		return mac;
	}

	public HashMap executeTransaction(String amount, String sTime, byte cardType, byte attr, Object... objects) {
		String statusInfo;

		HashMap<String, String> deviceInfo = null;

        // Amount must be non-null and at most 12 characters; an empty string passes.
        if ((null == amount) || (12 < amount.length()) ) {
            Log.d(logTag,"amount is not consistent with format");
            return  deviceInfo;
        }

        // Without a readable PN the transaction stops before the card is swiped.
        String devicePN = getDevicePn();
        if (devicePN == null) {
            Log.d(logTag,"pn number is null");
            return  deviceInfo;
        }
        Log.d(logTag,"pnNum:"+devicePN);

        // When this map is null, whether a PIN is asked for depends on the PN instead of the
        // isKeyboard flag.
        HashMap isKeyPadHashMap = deviceManager.getKeyboardInfo();

        if (listener != null) {
            listener.onReleased();
        }

        // Status is taken before the swipe and sent with the result in the trade report.
        statusInfo = tradeLogCollector.queryStatus();

        deviceInfo = deviceManager.swipeCard(amount, sTime, cardType, attr, objects);

        // With errorCode "9000" and a service code starting 2 or 6, the card goes to
        // onCardRejected when a listener is set, null is returned and no result is reported.
        if (deviceInfo != null && "9000".equals(deviceInfo.get("errorCode")) && deviceInfo.get("serviceCode") != null && (deviceInfo.get("serviceCode").startsWith("2")||deviceInfo.get("serviceCode").startsWith("6"))) {
            if (listener != null) {
                listener.onCardRejected(deviceInfo);
            }
            deviceInfo = null;
        } else {
            // Without keyboard info, devices whose PN ends in 63250 skip the PIN step and get the
            // swipe result unchanged.
            if (isKeyPadHashMap == null) {
                if (!devicePN.endsWith("63250")) {
                    if (deviceInfo != null && "9000".equals(deviceInfo.get("errorCode"))) {
                        if(listener != null){
                            Log.d(logTag,"onReadCardData");
                            listener.onCardRead(deviceInfo);
                        }
                        // A PIN is asked for only after a read with errorCode 9000, and the card
                        // data has already gone to onCardRead.
                        HashMap pinHashMap = deviceManager.getEncPinblock(null, (byte) 0, new Object[0]);

                        if (pinHashMap != null) {
                            Log.d(logTag,"pinErrorCode:" + pinHashMap.get("pinErrorCode"));
                            // PIN outcomes: 9000 adds pin, plus pinRandom when non-empty; 8005
                            // sets errorCode 0015, 0021 sets 0016, 0020 sets 0010, any other code
                            // 0014, and a null map 0013, so callers see PIN failures in the card's
                            // errorCode.
                            if ("9000".equals(pinHashMap.get("pinErrorCode"))) {
                                deviceInfo.put("pin", (String) pinHashMap.get("encPinblock"));
                                String pinRandom = (String) pinHashMap.get("generalRandom");
                                if (pinRandom.length() != 0x0) {
                                    Log.d(logTag,"有随机数");
                                    deviceInfo.put("pinRandom", pinRandom);
                                }
                            } else if ("8005".equals(pinHashMap.get("pinErrorCode"))) {
                                deviceInfo.put("errorCode", "0015");

                            } else if ("0021".equals(pinHashMap.get("pinErrorCode"))) {
                                deviceInfo.put("errorCode", "0016");

                            } else if ("0020".equals(pinHashMap.get("pinErrorCode"))) {
                                deviceInfo.put("errorCode", "0010");

                            } else {
                                deviceInfo.put("errorCode", "0014");

                            }
                        } else {
                            deviceInfo.put("errorCode", "0013");

                            Log.d(logTag,"get pin failed!");
                        }
                    } else {
                        Log.d(logTag,"get card infomation failed!");
                    }
                }
            } else {
                // With keyboard info, the same read-then-PIN steps run only when isKeyboard is
                // "1"; any other value returns the swipe result unchanged.
                if ("1".equals(isKeyPadHashMap.get("isKeyboard"))) {
                    if (deviceInfo != null && "9000".equals(deviceInfo.get("errorCode"))) {
                        if(listener != null){
                            listener.onCardRead(deviceInfo);
                        }
                        HashMap pinHashMap = deviceManager.getEncPinblock(null, (byte) 0, new Object[0]);
                        if (pinHashMap != null) {
                            Log.d(logTag,"pinErrorCode:" + pinHashMap.get("pinErrorCode"));
                            if ("9000".equals(pinHashMap.get("pinErrorCode"))) {
                                deviceInfo.put("pin", (String) pinHashMap.get("encPinblock"));
                                String pinRandom = (String) pinHashMap.get("generalRandom");
                                if (pinRandom.length() != 0x0) {
                                    Log.d(logTag,"有随机数");
                                    deviceInfo.put("pinRandom", pinRandom);
                                }
                            } else if ("8005".equals(pinHashMap.get("pinErrorCode"))) {
                                deviceInfo.put("errorCode", "0015");

                            } else if ("0021".equals(pinHashMap.get("pinErrorCode"))) {
                                deviceInfo.put("errorCode", "0016");

                            } else if ("0020".equals(pinHashMap.get("pinErrorCode"))) {
                                deviceInfo.put("errorCode", "0010");

                            } else {
                                deviceInfo.put("errorCode", "0014");

                            }
                        } else {
                            deviceInfo.put("errorCode", "0013");

                            Log.d(logTag,"get pin failed!");
                        }
                    } else {
                        Log.d(logTag,"get card infomation failed!");
                    }
                }
            }
            // Reached on every path except rejection; errorCode is null when the swipe returned
            // nothing, and the listener then gets the same map, possibly null.
            lastResult = tradeLogCollector.reportCommandResult(getVersion(), deviceInfo != null ? deviceInfo.get("errorCode") : null, statusInfo);
            if(listener != null) {
                listener.onTransactionResult(deviceInfo);
            }
        }

		return deviceInfo;
	}

	public void setListener(PosListener listener) {
		this.listener = listener;
	}

	public boolean checkDevice() {
		boolean isOpen = deviceManager.isConnected();
		
		if(listener != null) {
			listener.onDeviceChecked(isOpen);
		}

		return isOpen;
	}

	public boolean connectDevice(String type) {
		boolean isConnected = false;

		// A null or empty type returns false without a device call; an unrecognized name leaves dt
		// null and passes it to connect.
		if (TextUtils.isEmpty(type)) {
		} else {
			DeviceType dt = null;
			if("AudioDevice".equals(type)) {
				dt = DeviceType.AUDIO_DEVICE;
			} else if("BlueToothDevice".equals(type)) {
				dt = DeviceType.BT_DEVICE;
			} else if("USBDevice".equals(type)) {
				dt = DeviceType.USB_DEVICE;
			}

			isConnected = deviceManager.connect(dt);
		}

		return isConnected;
	}

	public boolean[] checkStatus(String tdk, String pik, String mak) {

		boolean[] status;

		// The array comes straight from updateWorkKeys for the three keys, and the listener gets
		// the same array.
		status = deviceManager.updateWorkKeys(tdk, pik, mak);

		if(listener != null) {
			listener.onStatusChecked(status);
		}

		return status;
	}

	public String getDeviceInfo() {
		return deviceManager.getDeviceCsn();
	}

	public String getDeviceSn() {
		return deviceManager.getDeviceSn();
	}

	public String getVersion() {
		// Sent as the version in every trade report from executeTransaction.
		return "V1.00.00.R6120";
	}

	public boolean authenticate(String rid) {
		return deviceManager.updateRid(rid);
	}

	public boolean isValid(String aid) {
		return deviceManager.updateAid(aid);
	}

	public boolean isReady() {
		// Calls endTransaction with an empty argument array and returns its result.
		return deviceManager.endTransaction(new String[0]);
	}

	public void release() {
		deviceManager.cancel();
	}

	/**
	 * Ends this service. release() only cancels the command in progress and the service stays in
	 * use after it, so the error receiver is unregistered here.
	 */
	public void close() {
		// Nulling the field after unregistering makes a second close skip the unregister.
		if (errorReceiver != null) {
			this.context.getApplicationContext().unregisterReceiver(errorReceiver);
			errorReceiver = null;
		}
		release();
	}

	public boolean openDevice(String mac) {

		boolean isOpened = deviceManager.openDevice(mac, true);

		// Parameters are built and written only after a successful open; the listener hears the
		// result either way.
		if (isOpened){
            deviceParams = buildDeviceParams(0);
            deviceManager.writeDeviceParams(deviceParams);
        }
		if(listener != null) {
			listener.onDeviceOpened(isOpened);
		}

		return isOpened;
	}

	private String buildDeviceParams(int churu) {
		String businessType = "F0E8A6EB";
		String peripheralInstallationMethod = "00";
		String clossAppOnOff = "00";
		String powerSave = "01";
		String cardLoadFlag;
		String paramsonHex;

		String append = "00";
		// Any churu above zero sets this byte to 80; zero or less keeps 00.
		if (churu > 0) {
			append = "80";
		}

        String appInfo = deviceManager.getSubApplicationInfo();
        Log.d(logTag, "subApplicationInfo:" + appInfo);
		// A non-empty appInfo is read by fixed offsets and must hold at least 64 characters or
		// substring throws: chars 8 to 15 business type, 18 to 19 the terminal's type, 22 to 53
		// sixteen two-digit types, 54 to 55 installation method, 58 to 59 close-app switch, 62 to
		// 63 power save.
		if (appInfo != null && appInfo.length() > 0x0) {
			int appInfolength = appInfo.length() - 0x4;

			businessType = appInfo.substring(0x8, 0x8 + 0x8);

			String terminalBusinessType = appInfo.substring(0x12, 0x12 + 0x2);

			String terminalBusinessTypes = appInfo.substring(0x12 + 0x4, 0x12 + 0x4 + 0x20);

			// counts how many of the 16 listed business types equal the terminal's own
			int paramsonNum = 0x0;
			for (int i = 0; i < 0x10; i++)
				if (terminalBusinessType.equals(terminalBusinessTypes.substring(i * 2, i * 2 + 0x2)))
					++paramsonNum;

			// The count runs 0 to 16 and is padded to two hex digits: 5 gives "05", 16 gives "10".
			if (paramsonNum < 0x10) {
				paramsonHex = "0" + Integer.toHexString(paramsonNum);
			} else {
				paramsonHex = Integer.toHexString(paramsonNum);
			}

			peripheralInstallationMethod = appInfo.substring(0x12 + 0x24, 0x12 + 0x24 + 0x2);

			clossAppOnOff = appInfo.substring(0x12 + 0x28, 0x12 + 0x28 + 0x2);
			powerSave = appInfo.substring(0x12 + 0x2c, 0x12 + 0x2c + 0x2);

			// The card load flag comes from chars 220 to 221 only when appInfo has at least 226
			// characters; otherwise it is 07.
			if (0xde <= appInfolength) {

				cardLoadFlag = appInfo.substring(0xdc, 0xdc + 0x2);
			} else
				cardLoadFlag = "07";

		} else {
			paramsonHex = "00";
			cardLoadFlag = "07";
		}
        // paramsonHex appears three times; with empty appInfo and churu 0 the result is
        // "F0E8A6EB0000000000000701".
        String ret = businessType + append + paramsonHex + peripheralInstallationMethod + clossAppOnOff + paramsonHex
                + paramsonHex + cardLoadFlag + powerSave;
		Log.d(logTag,"deviceParams:" + ret);

		deviceParams = ret;
		return ret;
	}
}
