/*
 * Holds settings for each device type, with one instance per DeviceType constant. initAllConfig
 * builds them from properties files in the app assets, and getConfigByType fetches them. Each file
 * fixes the trade delay, the interrupt-deferred flag, the Bluetooth flag and the keyboard flag.
 * The other fields start empty, or true for the two update flags, and are set at runtime through
 * the setters, so they last only as long as the shared instance that holds them.
 */
package com.norlemex.config;

import android.content.Context;
import android.util.SparseArray;

import com.norlemex.device.DevInfo;
import com.norlemex.device.DeviceType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DevConfig{
	
	public static String appendData;
	/**
	 * Keyed by DeviceType constants and null until initAllConfig runs, so getConfigByType must
	 * only be called after it.
	 */
	private static SparseArray<DevConfig> configs;
	
	//是否为蓝牙设备
	private boolean isBtDev;
	//交易延时
	private int tradeDelay;
	//中断是否延迟
	private boolean isDefered;
	private String currentKsn;
	//应用标识数组
	private String[] aids;
	//公钥索引数组
	private String[] rids;
	//工作密钥
	private String workKey;
	//是否需要更新IC密钥
	private boolean isNeedUpdateICKey = true;
	//是否需要更新工作密钥
	private boolean isNeedUpdateWorkKey = true;
	//目标设备KSN
	private String ksn;
	//是否有键盘
	private boolean isKeyboard;

	/**
	 * Reads assets/<cfgFile>.properties, so "m35config" opens m35config.properties. Absent boolean
	 * keys read as false through Boolean.valueOf. tradeDelay must be present and numeric, or
	 * Integer.valueOf throws a NumberFormatException that is not caught here.
	 */
	private DevConfig(Context ctx,String cfgFile){
		
		InputStream dbcurrentis = null;
		
		try{
			dbcurrentis = ctx.getAssets().open(cfgFile + ".properties");
		}catch (IOException e) {
			e.printStackTrace();
		}
		
		Properties p = new Properties();
		
		try{
			p.load(dbcurrentis);
			tradeDelay = Integer.valueOf(p.getProperty("tradeDelay"));
			isDefered = Boolean.valueOf(p.getProperty("interruptDefered"));
			isBtDev = Boolean.valueOf(p.getProperty("isBtDev"));
			isKeyboard = Boolean.valueOf(p.getProperty("isKeyboard"));
		}catch (IOException e){
			e.printStackTrace();
		}finally{
			if(dbcurrentis != null){
				try {
					dbcurrentis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null for a type with no entry, such as DEV_TYPE_UNKNOWN.
	 */
	public static DevConfig getConfigByType(int type){
		
		return configs.get(type);
	}
	
	/**
	 * Rebuilds the whole map, so calling it again replaces every instance and drops any AIDs,
	 * RIDs, keys and KSNs set on the old ones.
	 */
	public static void initAllConfig(Context ctx){
		
		configs = new SparseArray<DevConfig>();
		
		configs.put(DeviceType.DEV_TYPE_M35, new DevConfig(ctx, "m35config"));
		configs.put(DeviceType.DEV_TYPE_AI15_9, new DevConfig(ctx, "ai15_9config"));
		configs.put(DeviceType.DEV_TYPE_HZ_M20, new DevConfig(ctx, "hz_m20config"));
		configs.put(DeviceType.DEV_TYPE_ELVOTRO_i21, new DevConfig(ctx, "elvotro_i21config"));
		configs.put(DeviceType.DEV_TYPE_ELVOTRO_i21b, new DevConfig(ctx, "i21b_config"));
		configs.put(DeviceType.DEV_TYPE_DH_A19, new DevConfig(ctx, "dh_a19_config"));
		configs.put(DeviceType.DEV_TYPE_LANDI_M18, new DevConfig(ctx, "landi_m18config"));
		configs.put(DeviceType.DEV_TYPE_TY_63250, new DevConfig(ctx, "ty_63250_config"));
		configs.put(DeviceType.DEV_TYPE_TY_71249, new DevConfig(ctx, "ty_hestia_config"));
		configs.put(DeviceType.DEV_TYPE_AFV_106, new DevConfig(ctx, "afv_106_config"));
		configs.put(DeviceType.DEV_TYPE_AFV_205, new DevConfig(ctx, "afv_205_config"));
		configs.put(DeviceType.DEV_TYPE_GWV_206, new DevConfig(ctx, "gwv_206_config"));

	}

	public boolean isKeyboard() {
		return isKeyboard;
	}
	
	public boolean isHardwarePasswordPad(){
		return true;
	}


	public void clearAid() {
		setAids(null);
	}

	public void clearRid() {
		setRids(null);
	}

	public void clearWorkKey() {
		setWorkKey(null);
	}
	
	public void clearTargetKsn(){
		setTargetKsn(null);
	}

	public DevInfo getDevInfo(){
	
		return null;
	}

	public String[] getAids() {
		return aids;
	}

	public void setAids(String[] aids) {
		this.aids = aids;
	}

	public String[] getRids() {
		return rids;
	}

	public void setRids(String[] rids) {
		this.rids = rids;
	}

	public String getWorkKey() {
		return workKey;
	}

	public void setWorkKey(String workKey) {
		this.workKey = workKey;
	}

	public int getTradeDelay() {
		return tradeDelay;
	}

	public boolean isDefered() {
		return isDefered;
	}
	
	/**
	 * The target KSN is kept in ksn, separate from currentKsn.
	 */
	public String getTargetKsn(){
		return ksn;
	}
	
	public void setTargetKsn(String ksn){
		this.ksn = ksn;
	}

	public boolean isNeedUpdateWorkKey() {
		return isNeedUpdateWorkKey;
	}

	public void setNeedUpdateWorkKey(boolean isNeedUpdateWorkKey) {
		this.isNeedUpdateWorkKey = isNeedUpdateWorkKey;
	}

	public boolean isNeedUpdateICKey() {
		return isNeedUpdateICKey;
	}

	public void setNeedUpdateICKey(boolean isNeedUpdateICKey) {
		this.isNeedUpdateICKey = isNeedUpdateICKey;
	}
	
	public boolean isBtDev(){
		return isBtDev;
	}

	public String getCurrentKsn() {
		return currentKsn;
	}

	public void setCurrentKsn(String currentKsn) {
		this.currentKsn = currentKsn;
	}
}
