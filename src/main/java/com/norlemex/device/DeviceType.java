/*
 * Integer codes for the supported device models, keying both DevConfig and DevFactory;
 * DEV_TYPE_UNKNOWN has no entry in either.
 */
package com.norlemex.device;

/**
 * 
 * 设备类型常量
 *
 */
public interface DeviceType {
	
	int DEV_TYPE_UNKNOWN = 0;
	int DEV_TYPE_M35 = 1;
	int DEV_TYPE_AI15_9 = 2;
	int DEV_TYPE_HZ_M20 = 3;
	int DEV_TYPE_ELVOTRO_i21 = 4;
	int DEV_TYPE_ELVOTRO_i21b = 5;
	int DEV_TYPE_DH_A19 = 6;
	int DEV_TYPE_TY_71249 = 9;
	int DEV_TYPE_LANDI_M18 = 7;
	int DEV_TYPE_TY_63250 = 8;
	int DEV_TYPE_AFV_106 = 10;
	int DEV_TYPE_AFV_205 = 11;
	int DEV_TYPE_GWV_206 = 12;
}
