/*
 * Adapts a card reader driven through the SmitManager library to the IDevice interface. Each
 * method starts an asynchronous library call and turns its success or error callback into an
 * AsyncResult, sent to the caller's CommandListener; the AsyncResult's type field tells which
 * outcome occurred. init must run first, because every other call goes through the manager it sets
 * up. The card-read callbacks write PAN, tracks, PIN data and IC data into the caller's CardInfo
 * in place. Three volatile flags, also read by the callbacks, let another thread stop AID and
 * public-key writes between items and cancel a running trade.
 */
package com.norlemex.device.impl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.norlemex.config.DevConfig;
import com.norlemex.device.AsyncResult;
import com.norlemex.device.CallbackPBOCData;
import com.norlemex.device.CardInfo;
import com.norlemex.device.DevInfo;
import com.norlemex.device.DeviceType;
import com.norlemex.device.FetchDevInfo2;
import com.norlemex.device.IDevice;
import com.norlemex.device.IsoUtil;
import com.norlemex.cnepayinterfacelib.NotifyPBOCData;
import com.norlemex.device.listener.CommandListener;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import smit.app.lib.TypeConvert;
import smit.manager.SmitManager;
import smit.manager.common.InputPinParameter;
import smit.manager.common.MPosDeviceInfo;
import smit.manager.common.MPosEMVProcessResult;
import smit.manager.common.OnlineDataProcessOption;
import smit.manager.common.OnlineDataProcessResult;
import smit.manager.common.PBOCOnlineData;
import smit.manager.common.StartPBOCParam;
import smit.manager.common.StartPBOCResult;
import smit.manager.impl.AddAidListener;
import smit.manager.impl.AddPubKeyListener;
import smit.manager.impl.CalcMacListener;
import smit.manager.impl.EMVProcessListener;
import smit.manager.impl.GetDeviceInfoListener;
import smit.manager.impl.GetPANListener;
import smit.manager.impl.GetTrackDataCipherListener;
import smit.manager.impl.InputPinListener;
import smit.manager.impl.LoadMacKeyListener;
import smit.manager.impl.LoadPinKeyListener;
import smit.manager.impl.LoadTrackKeyListener;
import smit.manager.impl.OpenDeviceListener;
import smit.manager.impl.PBOCOnlineDataProcessListener;
import smit.manager.impl.PBOCStartListener;
import smit.manager.impl.PBOCStopListener;
import smit.manager.impl.WaitingCardListener;

public class GWV_206_Devicelmpl implements IDevice {

	/**
	 * Set only in init; every device method dereferences it, so init must come before any other
	 * call.
	 */
	private SmitManager smitManager;
	
	/**
	 * 设备事件监听对象
	 */
	private DeviceListener devListener;
	
	/**
	 * 中断写参数
	 */
	private volatile boolean isInterruptAddAid; 
	
	/**
	 * 中断写公钥
	 */
	private volatile boolean isInterruptAddRid; 
	
	/**
	 * 中断交易
	 */
	private volatile boolean isInterruptTrade;

	@Override
	public void init(Context c) {
		smitManager = SmitManager.getInstance();
		smitManager.init(c);
	}

	@Override
	public void destory() {

	}

	@Override
	public void interruptFetch() {

	}

	@Override
	public void interruptConnectDev() {
		// Aborts an openDevice that connectDevice has started.
		smitManager.breakOpenProcess();
	}

	@Override
	public void interruptTrade() {
		SDKLog.i("----interruptCancelTrade："+isInterruptTrade);
		// The flag keeps cancelTrade from being sent twice for the same trade. The trade callbacks
		// below clear it again, so the next trade can be cancelled.
		if (!isInterruptTrade) {
			isInterruptTrade = true;
			SDKLog.i("取消交易。。。。");
			smitManager.cancelTrade();
		}
	}

	@Override
	public void interruptWriteAid() {
		SDKLog.i("interruptWriteAid");
		// Only sets the flag. writerAid checks it before sending the next AID, so a write already
		// in flight still finishes and the chain stops at the following step.
		isInterruptAddAid = true;
	}

	@Override
	public void interruptWriteRid() {
		SDKLog.i("interruptWriteRid");
		// Same as interruptWriteAid, checked by writerRid before each next public key.
		isInterruptAddRid  = true;
	}

	@Override
	public void setDeviceListener(DeviceListener listener) {
		devListener = listener;
	}

	@Override
	public int getDeviceType() {
		return DeviceType.DEV_TYPE_GWV_206;
	}

	@Override
	public DevConfig getCurrentConfig() {
		return DevConfig.getConfigByType(getDeviceType());
	}

	@Override
	public void connectDevice(DevInfo info, final CommandListener<Void> listener) {
		SDKLog.i("connectDevice 开始连接设备。。。");
		// The result lives in the listener, so every callback of this connection, including later
		// lose-connect events, fills and re-sends the same instance.
		final OpenDeviceListener openDeviceListener = new OpenDeviceListener() {

			AsyncResult<Void> result = new AsyncResult<Void>();

			public void openSucc() {
				SDKLog.i("connectDevice openSucc  设备连接成功");
				// Type 1 means connected. Failure, interruption and disconnect all use type 0 and
				// are told apart by msg, plus code 0 on the interrupt and disconnect paths.
				result.type = 1;
				result.msg ="设备连接成功...";
				listener.onDevResponse(0, result);
			}

			public void onError(int errCode, String errMsg) {
				// Error code 3 is reported as an interrupted connection rather than a failure.
				if (errCode == 3) {
					SDKLog.i("connectDevice  中断连接");
					result.type = 0;
					result.code = 0;
					result.msg = "中断连接...";
					listener.onDevResponse(0, result);
				} else {
					SDKLog.i("connectDevice  设备连接失败...");
					result.type = 0;
					result.msg ="设备连接失败...";
					listener.onDevResponse(0, result);
				}
			}

			@Override
			public void onLoseConnect(int cradleType, BluetoothDevice bluetoothDevice) {

				// cradleType 1 is reported through the connect listener, and 2 goes to the
				// DeviceListener via onLoseConnectGwv; any other value is ignored.
				switch (cradleType) {

				case 1:
					SDKLog.i("connectDevice  断开连接");

					result.type = 0;
					result.code = 0;
					result.msg = "断开连接...";
					listener.onDevResponse(0, result);
					break;

				case 2:
					SDKLog.i("connectDevice  onLoseConnect丢失连接");
					onLoseConnectGwv();
					break;
				}
			}
		};

		SDKLog.i("connectDevice  开始连接  蓝牙名称：" + info.getName() + "Mac：" + info.getMacAddress());
		// Opens by MAC address only; the name is just logged.
		smitManager.openDevice(2, info.getMacAddress(), openDeviceListener);
	}
	

	@Override
	public void fetchDeviceInfo(final CommandListener<FetchDevInfo2> listener) {
		SDKLog.i("gwv 206 fetchDeviceInfo");
		smitManager.getDeviceInfo(new GetDeviceInfoListener() {

			AsyncResult<FetchDevInfo2> result = new AsyncResult<FetchDevInfo2>();

			public void OnGetDeviceInfoSucc(MPosDeviceInfo mPosDeviceInfo) {

				SDKLog.i("gwv 206 OnGetDeviceInfoSucc 设备信息获取成功 ksn:" + mPosDeviceInfo.getDevice_sn());

				FetchDevInfo2 info = new FetchDevInfo2();
				// The device_sn value becomes the KSN, and the sn value becomes the name.
				info.setKsn(mPosDeviceInfo.getDevice_sn());
				info.setName(mPosDeviceInfo.getSn());

				result.type = 3;
				result.code = 0;
				result.msg = "设备信息获取成功...";
				result.data = info;

				listener.onDevResponse(0, result);

			}

			public void onError(int errCode, String errMsg) {
				// Failure sends type 4 with no data or message set.
				result.type = 4;
				listener.onDevResponse(0, result);
				SDKLog.i("gwv 206 OnGetDeviceInfoonError 设备信息获取失败");
				SDKLog.i("gwv 206 OnGetDeviceInfoonError code：" + Integer.toString(errCode, 16) + errMsg);
			}
		});
	}

	@Override
	public void disconnDevice(CommandListener<Void> listener) {
		smitManager.closeDevice();
	}

	@Override
	public void updateWorkKey(final byte[] pin, final CommandListener<Void> listener) {
		SDKLog.i("updateWorkKey 开始写工作秘钥");
		// Loads the same key bytes at index 0x00 three times: as PIN key, then MAC key, then track
		// key. Each step starts from the previous one's success callback. The first error ends the
		// chain with type 15, and only all three succeeding gives type 17.
		smitManager.loadPinKey((byte) 0x00, pin, new LoadPinKeyListener() {
			// Shared by all three nested listeners, so whichever step reports sends this same
			// instance.
			AsyncResult<Void> result = new AsyncResult<Void>();

			public void onError(int errCode, String errDes) {
				SDKLog.i("loadPinKey err code: 0x" + Integer.toString(errCode, 16) + errDes);
				result.type = 15;
				// From here on, callbacks pass -1 as the first onDevResponse argument, where the
				// connect and device-info callbacks pass 0.
				listener.onDevResponse(-1, result);
			}

			public void onLoadPinKeySucc() {
				SDKLog.i("onLoadPinKeySucc  loadMacKey");
				smitManager.loadMacKey((byte) 0x00, pin, new LoadMacKeyListener() {

					public void onError(int errCode, String errDes) {
						SDKLog.i("updateWorkKey  loadMacKey error code:" + errCode + errDes);
						result.type = 15;
						listener.onDevResponse(-1, result);
					}

					// The MAC-key and track-key listeners also complete through a method named
					// onLoadPinKeySucc.
					public void onLoadPinKeySucc() {
						SDKLog.i("loadMacKey suc  loadTrackKey");
						smitManager.loadTrackKey((byte) 0x00, pin, new LoadTrackKeyListener() {

							public void onError(int errCode, String errDes) {
								SDKLog.i("updateWorkKey  loadTrackKey error code:" + Integer.toString(errCode, 16) + errDes);
								result.type = 15;
								listener.onDevResponse(-1, result);
							}

							public void onLoadPinKeySucc() {
								SDKLog.i("onLoadTrackKeySucc 载入工作密钥成功");
								result.type = 17;
								result.code = 0;
								result.msg = "载入工作密钥成功...";
								listener.onDevResponse(-1, result);
							}
						});
					}
				});
			}
		});
	}

	@Override
	public void writeAid(String[] aids, CommandListener<Void> listener) {
		SDKLog.i("writerAid");
		// Reset before starting, so an interrupt left over from an earlier write does not stop
		// this one at index 0.
		isInterruptAddAid = false;
		writerAid(0, aids, listener);
	}

	@Override
	public void writeRid(String[] rids, CommandListener<Void> listener) {
		SDKLog.i("writerRid");
		// Same reset as in writeAid, for the public-key flag.
		isInterruptAddRid = false;
		writerRid(0, rids, listener);
	}

	/**
	 * 写入aid
	 * 
	 * @param index
	 * @param aids
	 * @param l
	 */
	private void writerAid(final int index, final String[] aids, final CommandListener<Void> l) {
		// Writes one AID per call and recurses from the success callback with index + 1, so items
		// go out strictly one at a time. An error reports type 18 and ends the chain. With three
		// AIDs and an interrupt after the second succeeds, writerAid(2) takes the end branch and
		// reports type 18 with 已写入2条. An empty array reports type 16 at once.
		SDKLog.i("writerAid index:" + index);

		// 写入到完成或者写入中断
		if (index < aids.length && !isInterruptAddAid) {

			// Each entry is a hex string turned into raw bytes before sending.
			byte[] aid = IsoUtil.Hex2Byte(aids[index]);
			smitManager.addAid(aid, new AddAidListener() {
				public void onError(int errCode, String errDes) {
					SDKLog.i("writerAid error code:" + Integer.toString(errCode, 16) + errDes);
					AsyncResult<Void> result = new AsyncResult<Void>();
					result.type = 18;
					l.onDevResponse(-1, result);
				}

				public void onAddAidSucc() {
					writerAid(index + 1, aids, l);
				}
			});
		} else {
			// 处理已经写入数据
			if (l != null) {
				AsyncResult<Void> result = new AsyncResult<Void>();
				// 中断处理
				if (isInterruptAddAid) {
					result.type = 18;
					result.msg = "写入数据被中断,已写入" + index + "条...";
					l.onDevResponse(-1, result);
				} else {
					result.type = 16;
					result.code = 0;
					result.msg = "写入Aid数据成功...";
					l.onDevResponse(-1, result);
				}
			}
		}
	}

	/**
	 * 写入rid数据
	 * 
	 * @param index
	 * @param rids
	 * @param l
	 */
	private void writerRid(final int index, final String[] rids, final CommandListener<Void> l) {
		// Same one-at-a-time chain as writerAid but through addPubKey, with type 19 for failure or
		// interruption and 17 for success. It calls l with no null check, so l must not be null.
		SDKLog.i("writeRid index:" + index);

		if (index < rids.length && !isInterruptAddRid) {

			byte[] rid = IsoUtil.Hex2Byte(rids[index]);
			smitManager.addPubKey(rid, new AddPubKeyListener() {
				public void onError(int errCode, String errDes) {
					SDKLog.i("writerRid error code:0x" + Integer.toString(errCode, 16));
					AsyncResult<Void> result = new AsyncResult<Void>();
					result.type = 19;
					l.onDevResponse(-1, result);
				}

				public void onAddPubKeySucc() {
					writerRid(index + 1, rids, l);
				}
			});
		} else {

			// 处理已经写入RID数据
			AsyncResult<Void> result = new AsyncResult<Void>();
			// 中断处理
			if (isInterruptAddRid) {
				result.type = 19;
				result.msg = "写入数据被中断,已写入" + index + "条...";
				l.onDevResponse(-1, result);
			} else {
				result.type = 17;
				result.code = 0;
				result.msg = "写入Rid数据成功...";
				l.onDevResponse(-1, result);
			}
		}
	}

	/**
	 * 等待卡类型
	 */
	@Override
	public void startWaitingCard(long timeout, String amount, int supportPayType, final CommandListener<CardInfo> listener) {
		SDKLog.i("startWaitingCard: timeout" + timeout + "   amount:" + amount);
		// The long timeout is narrowed to int for the library. On success the card kind goes into
		// both result.code and CardInfo, using the values readerCardIcData (0),
		// readerCardDataCipher (1) and readerCardNFCData (-2) set. Any other kind leaves both
		// unset but still sends type 3.
		smitManager.waitingCard(amount, (int) timeout, new WaitingCardListener() {
			AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
			CardInfo info = new CardInfo();

			public void onWaitingCardSucc(int type) {

				SDKLog.i("onWaitingCardSucc: 等待刷卡成功 type:" + type);
				isInterruptTrade = false;

				result.type = 3;
				result.msg = "等待刷卡成功...";
				if (type == 0) {
					result.code = 0;
					info.setCardType(0);
				} else if (type == 1) {
					result.code = 1;
					info.setCardType(1);
				}else if(type == -2){
                    result.code = -2;
                    info.setCardType(-2);
                }

				result.data = info;
				listener.onDevResponse(-1, result);
			}

			public void onError(int errCode, String errDes) {
				SDKLog.i("onWaitingCardonError: 等待刷卡失败 code:" + Integer.toString(errCode, 16) + errDes);
				isInterruptTrade = false;
				// Waiting failed or was cancelled; type 2 with no data.
				result.type = 2;
				listener.onDevResponse(-1, result);
			}
		});
	}

	/**
	 * 读取磁条卡数据
	 */
	@Override
	public void readerCardDataCipher(final CardInfo info, long timeout, String amount, final CommandListener<CardInfo> listener) {
		SDKLog.i("readerCardDataCipher");

		final AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();

		// Reads the plain PAN first, then the encrypted track data, and the second call is made
		// only from the first's success. Either error gives type 9. Full success fills info and
		// sends type 13.
		smitManager.getPANPlain(new GetPANListener() {
			public void onError(int errCode, String errDes) {
				isInterruptTrade = false;
				result.type = 9;
				listener.onDevResponse(-1, result);
			}
			
			public void onGetPANSucc(String pan) {
				SDKLog.i("onGetPANSucc");
				
				info.setCardNo(pan);
				info.setCardType(1);
				smitManager.getTrackDataCipher(new GetTrackDataCipherListener() {
					public void onError(int errCode, String errDes) {
						isInterruptTrade = false;
						result.type = 9;
						listener.onDevResponse(-1, result);
					}

					public void onGetTrackDataCipherSucc(String track1, String track2, String track3, String ksn) {

						SDKLog.i("onGetTrackDataCipherSucc:");
						isInterruptTrade = false;
						info.setTrack1(track1);
						info.setTrack2(track2);
						info.setTrack3(track3);
						result.type = 13;
						result.msg = "磁条数据读取完成...";
						result.data = info;
						listener.onDevResponse(-1, result);
						SDKLog.i("onGetTrackDataCipherSucc: cardinfo track2 已设置");
					}
				});
			}
		});
	}

	/**
	 * NFC卡读卡
	 */
	@Override
	public void readerCardNFCData(final CardInfo info, byte type, String amount,final CommandListener<CardInfo> listener) {
		SDKLog.i("readerCardNFCData NFC卡读卡成功");
		
		final AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
		StartPBOCParam param = new StartPBOCParam();
		
    	// The formatted text has 13 characters with the comma at index 6, so substring(0,6) yields
    	// the yyMMdd part and substring(7,13) the HHmmss part.
    	SimpleDateFormat f = new SimpleDateFormat("yyMMdd,HHmmss",Locale.US);
		String date = f.format(new Date());
		String dates = date.substring(0,6);
		String times = date.substring(7,13);
		
		param.setTransactionType(type);
		param.setAuthorizedAmount(amount);
		// Other amount is sent as twelve zeros. All forbid flags and forceOnline are false, so no
		// card interface is excluded.
		param.setOtherAmount("000000000000");
		param.setDate(dates);
		param.setTime(times);
		param.setForbidContactCard(false);
		param.setForbidContactlessCard(false);
		param.setForceOnline(false);
		param.setForbidMagicCard(false);

		// startPBOC reports through two listeners, each with its own result. The EMV listener
		// sends PAN, track 2 and PAN serial as type 21. The PBOC start listener sends type 20
		// without setting result.data, so its PIN and IC data reach the caller only through the
		// CardInfo passed in.
		smitManager.startPBOC(param, new EMVProcessListener() {
			AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
			
			public void onEMVProcessSucc(MPosEMVProcessResult mPosEMVProcessResult) {
				SDKLog.i("NFC onEMVProcessSucc 等待发起输入密码");
				isInterruptTrade = false;
				info.setCardType(-2);
				info.setCardNo(mPosEMVProcessResult.getPan());
				info.setTrack2(mPosEMVProcessResult.getTrack2());
				info.setCardSerial(mPosEMVProcessResult.getPanSerial());
				
				result.type = 21;
				result.msg = "等待发起输入密码...";
				result.data = info;
				listener.onDevResponse(-1, result);
			}

			@Override
			public void onError(int errCode, String errDes) {
				SDKLog.i("NFC卡读失败readerCardNFCData ConfigDol err code: " + Integer.toString(errCode, 16) + "---msg = " + errDes);
				isInterruptTrade = false;
				result.type = 4;
				listener.onDevResponse(-1, result);
			}
		}, new PBOCStartListener() {

        			AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();

        			public void onPBOCStartSucess(StartPBOCResult startPBOCResult) {

        				SDKLog.i("onPBOCStartSucess 读取NFC卡数据完成");
        				String pass = IsoUtil.Byte2Hex(startPBOCResult.getPwData());
        				isInterruptTrade  = false;

        				// An all-F PIN block is stored as an empty password.
        				if ("ffffffffffffffff".equals(pass)) {
        					pass = "";
        				}
        				info.setPass(pass);
        				info.setIcData(IsoUtil.Byte2Hex(startPBOCResult.getIcCardData()));

        				result.type = 20;
        				result.msg = "读取NFC卡数据完成...";
        				listener.onDevResponse(-1, result);

        				SDKLog.i("NFC 55域读取完成");
        			}

        			@Override
        			public void onError(int errorCode, String errDes) {
        				SDKLog.i("NFC 读卡失败 errCode" + Integer.toString(errorCode, 16) + errDes);
        				isInterruptTrade = false;
        				result.type = 4;
        				listener.onDevResponse(-1, result);
        			}
        		});
	}

	/**
	 * 输入密码
	 */
	@Override
	public void inputPin(CardInfo info, long timeout, String amount, final CommandListener<CardInfo> listener) {
		SDKLog.i("readerCardDataCipher inputPin 输入密码 amount:" + amount);
		InputPinParameter parameter = new InputPinParameter();
		parameter.setAmount(amount);
		parameter.setTimeout(timeout);
		// The PIN entry needs the card number, so info must already hold it from an earlier read.
		parameter.setCardNO(info.getCardNo());
		final CardInfo tempCard = info;
		smitManager.inputPin(parameter, new InputPinListener() {
			final AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();

			public void onInputPinSucc(byte[] pinBlock) {
				SDKLog.i("readerCardDataCipher InputPin onInputPinSucc 获取密码成功");
				isInterruptTrade = false;
				result.type = 12;
				result.msg = "获取密码成功...";
				String pass = IsoUtil.Byte2Hex(pinBlock);

				// As in the PBOC callbacks, an all-F PIN block becomes an empty password.
				if ("ffffffffffffffff".equals(pass)) {
					pass = "";
				}
				tempCard.setPass(pass);
				result.data = tempCard;
				listener.onDevResponse(-1, result);
			}

			public void onError(int errCode, String errDes) {
				SDKLog.i("readerCardDataCipher InputPin err code: 0x" + Integer.toString(errCode, 16));
				isInterruptTrade = false;
				// PIN entry failed or was cancelled; type 11 with no data.
				result.type = 11;
				listener.onDevResponse(-1, result);
			}
		});
	}

	/**
	 * IC卡输入密码
	 */
	@Override
	public void inputPin4IC(final CardInfo info, String amount, long timeout, final CommandListener<CardInfo> listener) {
		SDKLog.i("inputPin4IC IC卡输入密码 amount:" + amount);
		// Does not contact the device. readerCardIcData's PBOC start callback stores the PIN data
		// into its CardInfo, and this method only reports type 8 with the given info. It does so
		// from a new thread, so the callback never runs on the caller's thread.
		new Thread() {
			public void run() {
				SDKLog.i("inputPin4IC IC获取密码成功");
				AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
				result.type = 8;
				result.msg = "获取密码成功...";
				result.data = info;
				listener.onDevResponse(-1, result);
			}
		}.start();
	}

	@Override
	public void inputPinNFC(final CardInfo info, String amount, long timeout, final CommandListener<CardInfo> listener) {
		SDKLog.i("inputPinNFC卡输入密码 amount:"+amount);
		
		// Same as inputPin4IC, relying on readerCardNFCData's PBOC start callback for the PIN
		// data.
		new Thread() {
			public void run() {
				SDKLog.i("inputPinNFC 获取密码成功");
				AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
				result.type = 8;
				result.msg = "获取密码成功...";
				result.data = info;
				listener.onDevResponse(-1, result);
			}
		}.start();
	}

	/**
	 * IC卡数据读取
	 */
	@Override
	public void readerCardIcData(final CardInfo info, byte type,String amount, final CommandListener<CardInfo> listener) {
		SDKLog.i("readerCardIcData IC卡读卡成功");
		
		StartPBOCParam param = new StartPBOCParam();
		
    	SimpleDateFormat f = new SimpleDateFormat("yyMMdd,HHmmss",Locale.US);
		String date = f.format(new Date());
		String dates = date.substring(0,6);
		String times = date.substring(7,13);
		
		param.setTransactionType(type);
		param.setAuthorizedAmount(amount);
		param.setOtherAmount("000000000000");
		param.setDate(dates);
		param.setTime(times);
		param.setForbidContactCard(false);
		param.setForbidContactlessCard(false);
		param.setForceOnline(false);
		param.setForbidMagicCard(false);
		
		// Same two-listener flow as readerCardNFCData, but the card type is set to 0 and the
		// results are type 14 and type 6.
		smitManager.startPBOC(param, new EMVProcessListener() {
			
			AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
			
			public void onEMVProcessSucc(MPosEMVProcessResult mPosEMVProcessResult) {
				SDKLog.i("onEMVProcessSucc 等待发起输入密码");
				isInterruptTrade = false;
				info.setCardType(0);
				info.setCardNo(mPosEMVProcessResult.getPan());
				info.setTrack2(mPosEMVProcessResult.getTrack2());
				info.setCardSerial(mPosEMVProcessResult.getPanSerial());
				
				result.type = 14;
				result.msg = "等待发起输入密码...";
				result.data = info;
				listener.onDevResponse(-1, result);
			}

			public void onError(int errCode, String errDes) {
				SDKLog.i("ic卡读失败readerCardIcData  err code:" + Integer.toString(errCode, 16));
				isInterruptTrade = false;
				result.type = 4;
				listener.onDevResponse(-1, result);
			}
		}, new PBOCStartListener() {
			AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();

			public void onPBOCStartSucess(StartPBOCResult startPBOCResult) {
				SDKLog.i("onPBOCStartSucess 读取IC卡数据完成");
				String pass = IsoUtil.Byte2Hex(startPBOCResult.getPwData());
				isInterruptTrade = false;
				if ("ffffffffffffffff".equals(pass)) {
					pass = "";
				}
				info.setPass(pass);
				info.setIcData(IsoUtil.Byte2Hex(startPBOCResult.getIcCardData()));
				result.type = 6;
				result.msg = "读取IC卡数据完成...";
				listener.onDevResponse(-1, result);
				SDKLog.i("55域读取完成");
			}

			public void onError(int errCode, String errDes) {
				SDKLog.i("readerCardIcData ConfigDol err code: 0x" + Integer.toString(errCode, 16));
				isInterruptTrade = false;
				result.type = 4;
				listener.onDevResponse(-1, result);
			}
		});
	}

	@Override
	public void calculateMac(String macData, final CommandListener<String> listener) {
		SDKLog.i("calculateMac 开始MAC计算");
		// macData is hex. The MAC comes back as upper-case hex in result.data with type 8, and
		// failure gives type 7.
		smitManager.calculateMac(IsoUtil.Hex2Byte(macData), new CalcMacListener() {
			AsyncResult<String> result = new AsyncResult<String>();

			public void onError(int errCode, String errDes) {
				SDKLog.i("onCalcMacSucc MAC计算失败  errorCode:" + Integer.toString(errCode, 16) + errDes);
				isInterruptTrade = false;
				result.type = 7;
				listener.onDevResponse(-1, result);
			}

			public void onCalcMacSucc(byte[] macResult) {
				isInterruptTrade = false;
				result.type = 8;
				result.msg = "获取mac结果成功...";
				String data = IsoUtil.Byte2Hex(macResult);
				result.data = data.toUpperCase(Locale.US);
				SDKLog.i("onCalcMacSucc MAC计算成功  data:" + result.data);
				listener.onDevResponse(-1, result);
			}
		});
	}

	@Override
	public void onLineICProcess(final CallbackPBOCData data, final CommandListener<NotifyPBOCData> listener) {
		SDKLog.i("onLineICProcess");
		PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
		pbocOnlineData.setOnlineData(data.getPbocData());
		// The authorisation code string is hex and is converted to bytes before sending.
		pbocOnlineData.setAuthRespCode(TypeConvert.hexStringToBytes(data.getAuthCode()));
		SDKLog.i("onLineICProcess  pbocOnlineData:" + Arrays.toString(pbocOnlineData.getAuthRespCode()));

		smitManager.onlineDataProcess(pbocOnlineData, new PBOCOnlineDataProcessListener() {
			AsyncResult<NotifyPBOCData> result = new AsyncResult<NotifyPBOCData>();

			public void onError(int errCode, String errDes) {
				SDKLog.i("OnlineDataProcessResult onError IC回调数据写入失败" + Integer.toString(errCode, 16) + errDes);
				isInterruptTrade = false;
				result.type = 9;
				result.msg = errDes;
				listener.onDevResponse(-1, result);
			}

			public void onPBOCOnlineDataProcess(OnlineDataProcessResult onlineDataProcessResult) {
				isInterruptTrade = false;
				// Only APPROVE counts as success, giving type 10 with the library's auth result.
				// Any other option gives type 9, as a library error does, but only the error path
				// fills msg.
				if (onlineDataProcessResult.getOnlineDataProcessOption().compareTo(OnlineDataProcessOption.APPROVE) == 0) {
					SDKLog.i("OnlineDataProcessResult IC回调数据写入成功");
					NotifyPBOCData d = new NotifyPBOCData();
					d.setResult(onlineDataProcessResult.getResult_auth());
					result.type = 10;
					result.msg = "IC回调数据写入成功...";
					result.data = d;
					listener.onDevResponse(-1, result);
				} else {
					SDKLog.i("OnlineDataProcessResult IC回调数据写入失败");
					result.type = 9;
					listener.onDevResponse(-1, result);
				}
			}
		});
	}

	@Override
	public void display(String msg, long timeout, CommandListener<Void> listener) {
		SDKLog.i("display");
		AsyncResult<Void> result = new AsyncResult<Void>();

		// Reports type 18 at once on the calling thread without a device call, clearing the trade
		// flag like the other trade steps.
		isInterruptTrade = false;
		result.type = 18;
		listener.onDevResponse(-1, result);
	}
	
	@Override
	public void finalPBOC(final CommandListener<Void> listener) {
		SDKLog.i("finalPBOC。。。");
		// Ends the PBOC session: type 20 on success, 21 on error, both clearing the trade flag.
		smitManager.PBOCStop(new PBOCStopListener() {
			
			final AsyncResult<Void> result = new AsyncResult<Void>();

			public void onPBOCStopSuccess() {
				isInterruptTrade = false;
				result.type = 20;
				listener.onDevResponse(-1, result);
			}
			
			public void onError(int errCode, String errDes) {
				isInterruptTrade = false;
				result.type = 21;
				listener.onDevResponse(-1, result);
			}
		});
	}
	
	/**
	 * 丢失连接
	 */
	private void onLoseConnectGwv() {
		// devListener stays null until setDeviceListener is called, so a lost connection before
		// that is dropped.
		if (devListener != null) {
			devListener.onLoseConnect();
		}
	}

}
