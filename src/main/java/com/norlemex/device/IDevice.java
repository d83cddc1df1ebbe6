/*
 * Defines the operations each device implementation offers: connecting, showing text, waiting for
 * and reading cards, PIN entry, MAC calculation, loading keys, AIDs and RIDs, and the PBOC online
 * and final steps. No operation returns a value; each reports its outcome through a
 * CommandListener typed by what it yields, such as CardInfo or String. DevFactory calls init
 * before handing out a device and destory when another type replaces it.
 */
package com.norlemex.device;

import android.content.Context;

import com.norlemex.cnepayinterfacelib.NotifyPBOCData;

import com.norlemex.config.DevConfig;
import com.norlemex.device.listener.CommandListener;

public interface IDevice {
	
	void init(Context context);
	
	void destory();

	DevConfig getCurrentConfig();

	/**
	 * DevFactory compares this with the requested type to decide whether to reuse the instance, so
	 * it must return the implementation's own DeviceType constant.
	 */
	int getDeviceType();
	
	void disconnDevice(CommandListener<Void> listener);

	void connectDevice(DevInfo devInfo, CommandListener<Void> listener);
	
	void display(String msg,long amount,CommandListener<Void> listener);
	
	void fetchDeviceInfo(CommandListener<FetchDevInfo2> listener);

	void inputPin(CardInfo cardInfo, long amount,String pan,CommandListener<CardInfo> listener);

	void updateWorkKey(byte[] workKey,CommandListener<Void> listener);
	
	void inputPin4IC(CardInfo cardInfo,String pan,long amount, CommandListener<CardInfo> listener);

	void calculateMac(String data, CommandListener<String> listener);

	void writeAid(String[] aids, CommandListener<Void> listener);

	void writeRid(String[] rids, CommandListener<Void> listener);
	
	void startWaitingCard(long ms,String ckey,int cardType, CommandListener<CardInfo> listener);

	void readerCardIcData(CardInfo cardInfo, byte extraDataMacType, String pan,CommandListener<CardInfo> listener);
	
	void onLineICProcess(CallbackPBOCData data,CommandListener<NotifyPBOCData> listener);
	
	void finalPBOC(CommandListener<Void> listener);

    void readerCardDataCipher(CardInfo cardInfo, long l, String pan, CommandListener<CardInfo> listener);
	
	void readerCardNFCData(CardInfo cardInfo, byte extraDataMacType, String pan,CommandListener<CardInfo> listener);
	  
	void inputPinNFC(CardInfo cardInfo, String pan, long amount,CommandListener<CardInfo> listener);
	
	void setDeviceListener(DeviceListener lis);
	
	void interruptTrade();
	
	void interruptWriteAid();
	
	void interruptWriteRid();
	
	void interruptFetch();
	
	void interruptConnectDev();

	/**
	 * Connection events pushed to the client, registered through setDeviceListener.
	 */
	public interface DeviceListener{
		
		void onLoseConnect();
		
		void onDevicePlugged();
		
		void onReadingICCard();
		
		
	}
}
