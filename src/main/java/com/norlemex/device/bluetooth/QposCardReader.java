/*
 * Adapts a Bluetooth card terminal driven through QPOSService to the PbocService interface:
 * initService creates the shared posService, and most device operations then install their own
 * QPOSListenerAdapter on it before sending a single request. Replies come back as library
 * callbacks, which are turned into CallResult objects with numeric codes and passed to the
 * caller's ResultCallback. startWaitingCard runs a whole card transaction on the device. The later
 * card-reading and PIN methods do not talk to the device; they hand the supplied CardInfo2 back
 * from a new thread. initService must run before anything that touches posService, and close
 * leaves posService null.
 */
package com.norlemex.device.bluetooth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.norlemex.device.util.HexUtil2;
import com.norlemex.config.DeviceType;
import com.norlemex.device.ByteUtils2;
import com.norlemex.device.CallResult;
import com.norlemex.device.CardInfo2;
import com.norlemex.device.DevInfo;
import com.norlemex.device.FetchDevInfo2;
import com.norlemex.device.NamedData;
import com.norlemex.device.NotifyPbocData;
import com.norlemex.device.PbocService;
import com.norlemex.b.listener.QPOSListenerAdapter;
import com.norlemex.b.listener.ResultCallback;
import com.dspread.xpos.QPOSService;
import com.dspread.xpos.QPOSService.TransactionType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class QposCardReader implements PbocService {

	/**
	 * Shared by every operation; it is assigned in initService and cleared in close, so a call
	 * made before initService or after close fails with a NullPointerException.
	 */
	private QPOSService posService;
	private String macAddress = "";
	private ListenerCallback callback;
	/**
	 * Set to false by writeAid, writeRid and close, and set to true by finish and release
	 * respectively; nothing in this class reads them.
	 */
	private volatile boolean aidLoaded;
	private volatile boolean ridLoaded;

	/**
	 * If getInstance returns null, posService stays null and the setup is skipped, so later calls
	 * fail when they dereference it.
	 */
	public void initService(Context context) {
		posService = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH_2Mode);
		if (posService != null) {
			posService.setConext(context);
			// Looper.myLooper() is the looper of the calling thread, so listener events for this
			// first listener are posted to that thread; it is null on a thread without a looper.
			Handler handler = new Handler(Looper.myLooper());
			posService.initListener(handler, new QPOSListenerAdapter() {
				@Override
				public void onError(QPOSService.Error errorState) {
					LogUtil.logInfo("构造 onError:" + errorState.name());
				}
			});
		}
	}

	/**
	 * reset, cancel and pause all do the same thing, calling resetPosStatus; pause also writes a
	 * log line.
	 */
	@Override
	public void reset() {
		posService.resetPosStatus();
	}

	@Override
	public void cancel() {
		posService.resetPosStatus();
	}

	@Override
	public void pause() {
		LogUtil.logInfo("resetPosStatus");
		posService.resetPosStatus();
	}

	/**
	 * Does not touch the device; it only sets the aidLoaded flag, and release likewise only sets
	 * ridLoaded.
	 */
	@Override
	public void finish() {
		aidLoaded = true;
	}

	@Override
	public void release() {
		ridLoaded = true;
	}

	@Override
	public void setDeviceListener(ListenerCallback callback) {
		this.callback = callback;
	}

	/**
	 * Returns the constant 6 without asking the device.
	 */
	@Override
	public int getStatus() {

		return 6;
	}

	/**
	 * Each of the four connection events calls back with first argument -1: code 1 when the device
	 * reports connected, code 0 on error, on no device detected, or on disconnection.
	 */
	@Override
	public void connectDevice(DevInfo devInfo, final ResultCallback<Void> resultCallback) {
		posService.initListener(new QPOSListenerAdapter() {
			@Override
			public void onError(QPOSService.Error errorState) {
				LogUtil.logInfo("connectDevice onError:" + errorState.name());
				CallResult<Void> callResult = new CallResult<Void>();
				callResult.code = 0;
				callResult.message = "设备连接失败...";
				resultCallback.onResult(-1, callResult);
			}

			@Override
			public void onRequestNoQposDetected() {
				CallResult<Void> callResult = new CallResult<Void>();
				callResult.code = 0;
				callResult.message = "设备连接失败...";
				resultCallback.onResult(-1, callResult);
			}

			@Override
			public void onRequestQposConnected() {
				CallResult<Void> callResult = new CallResult<Void>();
				callResult.code = 1;
				callResult.message = "设备连接成功...";
				resultCallback.onResult(-1, callResult);
			}

			@Override
			public void onRequestQposDisconnected() {
				CallResult<Void> callResult = new CallResult<Void>();
				callResult.code = 0;
				callResult.message = "设备连接失败...";
				resultCallback.onResult(-1, callResult);
			}
		});
		// The address is stored before the connect request is sent; this class never reads it
		// back.
		this.macAddress = devInfo.getMacAddress();
		posService.connectBluetoothDevice(true, 25, devInfo.getMacAddress());

	}

	/**
	 * Reads the device id and derives a KSN from it. Code 3 with the data means success; code 4
	 * with no data covers both a library error and an id shorter than 12 characters.
	 */
	@Override
	public void fetchDeviceInfo(final ResultCallback<FetchDevInfo2> resultCallback) {
		LogUtil.logInfo("qpos_reader fetchDeviceInfo");
		posService.initListener(new QPOSListenerAdapter() {

			@Override
			public void onQposIdResult(Hashtable<String, String> posIdData) {
				CallResult<FetchDevInfo2> callResult = new CallResult<FetchDevInfo2>();
				FetchDevInfo2 fetchInfo = new FetchDevInfo2();
				String posId = posIdData.get("posId") == null ? "" : posIdData.get("posId");
				if (posId.length() < 12) {
					callResult.code = 4;
					resultCallback.onResult(0, callResult);
					return;
				}
				// For example, the id "ABCDEF0123456789" is cut to "EF0123456789", and the KSN
				// becomes "850023456789". Cutting to 12 characters first leaves the final 8
				// characters unchanged.
				posId = posId.substring(posId.length() - 12, posId.length());
				// KSN is "8500" followed by the last 8 characters of the pos id
				fetchInfo.setKsn("8500" + posId.substring(posId.length() - 8, posId.length()));
				callResult.code = 3;
				callResult.status = 0;
				callResult.message = "设备信息获取成功...";
				callResult.data = fetchInfo;
				resultCallback.onResult(0, callResult);
			}

			@Override
			public void onError(QPOSService.Error errorState) {
				LogUtil.logInfo("fetchDeviceInfo onError:" + errorState.name());
				CallResult<FetchDevInfo2> callResult = new CallResult<FetchDevInfo2>();
				callResult.code = 4;
				resultCallback.onResult(0, callResult);
			}

		});
		posService.getQposId();
	}

	/**
	 * onError only logs, so the callback runs only when the device reports it has disconnected,
	 * with code 6 and status 0.
	 */
	@Override
	public void disconnDevice(final ResultCallback<Void> resultCallback) {
		LogUtil.logInfo("qpos_reader disconnDevice");
		posService.initListener(new QPOSListenerAdapter() {
			@Override
			public void onError(QPOSService.Error errorState) {
				LogUtil.logInfo("disconnDevice onError:" + errorState.name());
			}

			@Override
			public void onRequestQposDisconnected() {
				CallResult<Void> callResult = new CallResult<Void>();
				callResult.code = 6;
				callResult.status = 0;
				callResult.message = "断开设备成功...";
				resultCallback.onResult(0, callResult);
			}

		});
		posService.disconnectBT();
	}

	/**
	 * The key's hex form must have at least 32 characters, meaning at least 16 bytes; a shorter
	 * key makes substring throw before any listener is installed.
	 */
	@Override
	public void updateWorkKey(byte[] key, final ResultCallback<Void> resultCallback) {
		LogUtil.logInfo("qpos_reader updateWorkKey");
		String hexString = ByteUtils2.toHex(key);
		final String pinKey = hexString.substring(0, 32);
		// With a 20-byte key, the hex is 40 characters: the first 32 become the key and the last 8
		// plus eight zeros form a 16-character check value. A 16-byte key gives just "00000000".
		final String checkValue = hexString.substring(32) + "00000000";

		posService.initListener(new QPOSListenerAdapter() {
			@Override
			public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
				CallResult<Void> callResult = new CallResult<Void>();
				if (result == QPOSService.UpdateInformationResult.UPDATE_SUCCESS) {
					callResult.code = 17;
					callResult.message = "载入工作密钥成功...";
				} else {
					callResult.code = 15;
					callResult.message = "写入工作密钥失败...";
				}
				resultCallback.onResult(-1, callResult);
			}

			@Override
			public void onError(QPOSService.Error errorState) {
				LogUtil.logInfo("updateWorkKey onError:" + errorState.name());
				CallResult<Void> callResult = new CallResult<Void>();
				callResult.code = 15;
				callResult.message = "写入工作密钥失败...";
				resultCallback.onResult(-1, callResult);
			}
		});
		LogUtil.logInfo("checkValue:" + checkValue);
		// the same key is loaded as pin, track, mac and data key
		posService.udpateWorkKey(
				pinKey,checkValue,
				pinKey, checkValue,
				pinKey, checkValue,
				pinKey, checkValue,
				0, 20);
	}
	/**
	 * Nothing is sent to the device; the AID values are ignored and success code 16 is reported at
	 * once. writeRid does the same with code 17.
	 */
	@Override
	public void writeAid(String[] value, final ResultCallback<Void> resultCallback) {
		LogUtil.logInfo("qpos_reader writeAid");
		aidLoaded = false;
		CallResult<Void> callResult = new CallResult<Void>();
		callResult.code = 16;
		callResult.status = 0;
		callResult.message = "写入Aid数据成功...";
		resultCallback.onResult(-1, callResult);
	}

	@Override
	public void writeRid(String[] value, final ResultCallback<Void> resultCallback) {
		LogUtil.logInfo("qpos_reader writeRid");
		ridLoaded = false;
		CallResult<Void> callResult = new CallResult<Void>();
		callResult.code = 17;
		callResult.status = 0;
		callResult.message = "写入Rid数据成功...";
		resultCallback.onResult(-1, callResult);
	}

	/**
	 * Takes a raw ResultCallback so that it can serve callbacks of any type; it reports code 2
	 * with no data.
	 */
	private void reportCardFail(ResultCallback resultCallback) {
		LogUtil.logInfo("waitingCardFail");
		CallResult<Void> callResult = new CallResult<Void>();
		callResult.code = 2;
		resultCallback.onResult(-1, callResult);
	}

	/**
	 * Starts a trade and answers the device's follow-up requests in this listener. Magnetic stripe
	 * cards finish in onDoTradeResult, while chip cards continue through the EMV requests below
	 * until onRequestOnlineProcess delivers the card data. A transaction result or error arriving
	 * while this listener is in place is reported as failure.
	 */
	@Override
	public void startWaitingCard(long timeout, final String amount, final int mode, final ResultCallback<CardInfo2> resultCallback) {

		posService.initListener(new QPOSListenerAdapter() {

			@Override
			public void onError(QPOSService.Error errorState) {
				LogUtil.logInfo("startWaitingCard onError:" + errorState.name());
				reportCardFail(resultCallback);
			}

			@Override
			public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
				LogUtil.logInfo("onRequestTransactionResult:" + transactionResult.name());
				reportCardFail(resultCallback);
			}

			@Override
			public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
				LogUtil.logInfo("onDoTradeResult : " + result.name());
				// DoTradeResult values other than NONE, NOT_ICC, ICC and MCR are only logged, so
				// no callback is made for them.
				if (result == QPOSService.DoTradeResult.NONE || result == QPOSService.DoTradeResult.NOT_ICC) {
					LogUtil.logInfo("DoTradeResult.NONE ||　DoTradeResult.NOT_ICC");
					reportCardFail(resultCallback);
				} else if (result == QPOSService.DoTradeResult.ICC) {
					LogUtil.logInfo("DoTradeResult.ICC");
					// For a chip card, no result is reported here; the EMV flow starts and the
					// card data arrives later through onRequestOnlineProcess.
					posService.doEmvApp(QPOSService.EmvOption.START);
				} else if (result == QPOSService.DoTradeResult.MCR) {
					LogUtil.logInfo("DoTradeResult.MCR");
					CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();
					CardInfo2 cardInfo = new CardInfo2();
					String track1 = decodeData.get("encTrack1");
					String track3 = decodeData.get("encTrack3");
					// Stripe cards are reported with card type 1 and status 1, carrying the
					// encrypted tracks; the card number is set only when maskedPAN is present.
					callResult.code = 3;
					callResult.status = 1;
					cardInfo.setCardType(1);
					cardInfo.setTrack1(track1);
					cardInfo.setTrack3(track3);
					if (decodeData.get("maskedPAN") != null)
						cardInfo.setCardNo(new String(decodeData.get("maskedPAN")));
					cardInfo.setTrack2(decodeData.get("encTrack2"));
					callResult.data = cardInfo;
					LogUtil.logInfo("CardInfo:" + cardInfo);
					resultCallback.onResult(-1, callResult);
				}
			}

			@Override
			public void onRequestSetPin() {
				LogUtil.logInfo("onRequestSetPin");
				posService.sendPin("123456");
			}

			// For example, "000150" becomes "150" and stays a GOODS transaction, while "0000" or
			// an empty amount leaves temp empty and switches to INQUIRY.
			@Override
			public void onRequestSetAmount() {
				TransactionType trascationType = TransactionType.GOODS;
				String temp = "";
				// strip leading zeros from the amount
				for (int i = 0; i < amount.length(); i++) {
					if (!"0".equals(amount.substring(i, i + 1))) {
						temp = amount.substring(i, amount.length());
						break;
					}
				}
				LogUtil.logInfo("temp:" + temp);
				if (TextUtils.isEmpty(temp)) {
					trascationType = TransactionType.INQUIRY;
				}
				LogUtil.logInfo("onRequestSetAmount:" + temp);
				posService.setAmount(temp, "", "156", trascationType);
			}

			@Override
			public void onRequestIsServerConnected() {
				LogUtil.logInfo("onRequestIsServerConnected");
				posService.isServerConnected(true);
			}

			// The TLV from the device is decoded by the library, and chip card data is returned
			// with card type 0 and status 0. The masked PAN is stored as both card number and pan.
			@Override
			public void onRequestOnlineProcess(String tlv) {
				LogUtil.logInfo("waiting onRequestOnlineProcess");
				Hashtable<String, String> decodedata = posService.anlysEmvIccData(tlv);
				CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();
				CardInfo2 cardInfo = new CardInfo2();
				callResult.code = 3;
				callResult.status = 0;
				cardInfo.setCardType(0);
				cardInfo.setIcData(decodedata.get("iccdata"));
				cardInfo.setCardSerial(decodedata.get("cardSquNo"));
				if (decodedata.get("maskedPAN") != null)
					cardInfo.setCardNo(new String(decodedata.get("maskedPAN")));
				cardInfo.setTrack2(decodedata.get("encTrack2"));
				cardInfo.setPan(decodedata.get("maskedPAN"));
				callResult.data = cardInfo;

				LogUtil.logInfo("CardInfo:" + cardInfo);
				resultCallback.onResult(-1, callResult);
			}

			@SuppressLint("SimpleDateFormat")
			@Override
			public void onRequestTime() {
				// Produces a 14-digit local timestamp, for example 20240131235959 for the last
				// second of a day in that layout.
				String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
				posService.sendTime(terminalTime);
			}

			@Override
			public void onRequestSelectEmvApp(ArrayList<String> appList) {
				// The first application in the list is always chosen, whatever the list contains.
				posService.selectEmvApp(0);
			}

			@Override
			public void onRequestFinalConfirm() {
				posService.finalConfirm(true);
			}

		});

		// The timeout is in milliseconds and the device takes seconds: 60000 becomes 60, and
		// anything under 1000 becomes 0.
		posService.doTrade((int) (timeout / 1000));
	}

	/**
	 * Reads nothing from the card: on a new thread it reports code 6, then code 14 with the given
	 * cardInfo.
	 */
	@Override
	public void readerCardIcData(CardInfo2 cardInfo, byte mode, String params1, final ResultCallback<CardInfo2> resultCallback) {
		LogUtil.logInfo("readerCardIcData");
		new Thread() {
			@Override
			public void run() {
				CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();
				callResult.code = 6;
				callResult.message = "读取IC卡数据完成...";
				resultCallback.onResult(-1, callResult);
				// The same CallResult object is reused for the second report, so a listener that
				// keeps the first object will see its fields change to code 14.
				callResult.code = 14;
				callResult.message = "等待发起输入密码...";
				callResult.data = cardInfo;
				resultCallback.onResult(-1, callResult);
			}
		}.start();

	}

	/**
	 * On a new thread it returns the given cardInfo with code 13 and status 6; the other arguments
	 * are not used.
	 */
	@Override
	public void readerCardDataCipher(CardInfo2 cardInfo, long arg1, String arg2, final ResultCallback<CardInfo2> resultCallback) {
		new Thread() {

			@Override
			public void run() {
				CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();
				callResult.code = 13;
				callResult.message = "读取磁条卡数据完成...";
				callResult.data = cardInfo;
				callResult.status = 6;
				resultCallback.onResult(-1, callResult);
			}
		}.start();
	}

	@Override
	public void readerCardNFCData(CardInfo2 cardInfo, byte arg1, String arg2, ResultCallback<CardInfo2> arg3) {
	}

	/**
	 * Shows no PIN prompt on the device: it returns the given cardInfo on a new thread with code
	 * 11 and status 6. inputPin4IC does the same.
	 */
	@Override
	public void inputPin(CardInfo2 cardInfo, long arg1, String params, final ResultCallback<CardInfo2> resultCallback) {

		new Thread() {
			@Override
			public void run() {
				CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();
				callResult.code = 11;
				callResult.message = "应用层输入和加密密码...";
				callResult.data = cardInfo;
				callResult.status = 6;
				resultCallback.onResult(-1, callResult);
			}
		}.start();
    }

    @Override
    public void inputPin4IC(CardInfo2 cardInfo, String arg1, long time, final ResultCallback<CardInfo2> resultCallback) {

        new Thread() {
            @Override
            public void run() {
                CallResult<CardInfo2> callResult = new CallResult<CardInfo2>();
                callResult.code = 11;
                callResult.message = "应用层输入和加密密码...";
                callResult.data = cardInfo;
                callResult.status = 6;
				resultCallback.onResult(-1, callResult);
            }
        }.start();
    }

    @Override
    public void inputPinNFC(CardInfo2 cardInfo, String arg1, long arg2, ResultCallback<CardInfo2> arg3) {
    }

    /**
     * The device's MAC result counts as success, code 8, only when it is non-empty; an empty
     * result or a library error gives code 7.
     */
    @Override
    public void calculateMac(String arg1, final ResultCallback<String> resultCallback) {
        LogUtil.logInfo("calculateMac--->" + arg1);
        posService.initListener(new QPOSListenerAdapter() {

            @Override
            public void onRequestCalculateMac(String arg0) {
                LogUtil.logInfo("calMac:" + arg0);
                if (!TextUtils.isEmpty(arg0)) {
                    CallResult<String> callResult = new CallResult<String>();
                    callResult.code = 8;
                    callResult.message = "计算mac成功...";
                    callResult.data = arg0;
                    resultCallback.onResult(-1, callResult);
                } else {
                    CallResult<String> callResult = new CallResult<String>();
                    callResult.code = 7;
                    callResult.message = "计算Mac失败...";
                    resultCallback.onResult(-1, callResult);
                }
            }

            @Override
            public void onError(QPOSService.Error errorState) {
                LogUtil.logInfo("onError:" + errorState.name());
                CallResult<String> callResult = new CallResult<String>();
                callResult.code = 7;
                callResult.message = "计算Mac失败...";
                resultCallback.onResult(-1, callResult);
            }

        });
        posService.MacKeyEncryptAll(arg1, 10);
    }

    /**
     * Sends the host reply to the device as tag 8A, then the hex of the name's bytes, then the hex
     * of the data. A name of "00" becomes "3030", giving "8A023030" followed by the data. The
     * fixed length 02 matches only a name that encodes to two bytes.
     */
    @Override
    public void onLineICProcess(NamedData arg0, final ResultCallback<NotifyPbocData> resultCallback) {
        LogUtil.logInfo("onLineICProcess");
        arg0.getName();
        posService.initListener(new QPOSListenerAdapter() {
            // Holds state across callbacks. Reversal or batch data, whichever arrives last,
            // becomes the result bytes, and the transaction result sets the type before one final
            // report.
            private NotifyPbocData notifyData = new NotifyPbocData();

            @Override
            public void onReturnReversalData(String tlv) {
                LogUtil.logInfo("onReturnReversalData:" + tlv);
                notifyData.setResult(HexUtil2.hexToBytes(tlv));
            }

            @Override
            public void onRequestBatchData(String tlv) {
                LogUtil.logInfo("onRequestBatchData:" + tlv);
                notifyData.setResult(HexUtil2.hexToBytes(tlv));
            }
            @Override
            public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
                LogUtil.logInfo("onRequestTransactionResult:" + transactionResult.name());

                // APPROVED sets type 5 and DECLINED sets type 3; any other result leaves the type
                // as NotifyPbocData's default, but code 10 is still reported.
                if (transactionResult == QPOSService.TransactionResult.APPROVED) {
                    notifyData.setType(5);

                } else if (transactionResult == QPOSService.TransactionResult.DECLINED) {
                    notifyData.setType(3);
                }

                CallResult<NotifyPbocData> callResult = new CallResult<NotifyPbocData >();
                callResult.code = 10;
                callResult.message = "IC回调数据写入成功...";
                callResult.data = notifyData;
                resultCallback.onResult(-1, callResult);
            }

            @Override
            public void onError(QPOSService.Error errorState) {
                LogUtil.logInfo("onError :" + errorState.name());
                CallResult<NotifyPbocData> callResult = new CallResult<NotifyPbocData>();
                callResult.code = 9;
                callResult.message = "IC数据写入失败...";
                resultCallback.onResult(-1, callResult);
            }
        });
        // tag 8A (authorisation response code) from the host, followed by the issuer data
        posService.sendOnlineProcessResult("8A02" + ByteUtils2.toHex(arg0.getName().getBytes()) + ByteUtils2.toHex(arg0.getBytes()));
    }

    /**
     * Does not show anything on the device; it reports code 18 at once. finalPBOC does the same
     * with code 20.
     */
    @Override
    public void display(String arg1, long arg2, ResultCallback<Void> resultCallback) {
	    CallResult<Void> callResult = new CallResult<Void>();
	    callResult.code = 18;
	    resultCallback.onResult(-1, callResult);
    }

    @Override
    public void finalPBOC(ResultCallback<Void> resultCallback) {
	    CallResult<Void> callResult = new CallResult<Void>();
	    callResult.code = 20;
	    resultCallback.onResult(-1, callResult);
    }

    /**
     * Only the device is released here; the listener is not reset, and macAddress keeps its value.
     * initService must run again before the reader can be used.
     */
    @Override
    public void close() {
        posService.onDestroy();
        this.posService = null;
        this.callback = null;
        aidLoaded = false;
        ridLoaded = false;

    }

	/**
	 * Always returns the DeviceType for value 6, the same constant that getStatus returns.
	 */
	@Override
	public DeviceType getSession() {
		return DeviceType.fromValue(6);
	}

}
