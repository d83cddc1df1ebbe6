/*
 * Reads every properties file in the mposConfig asset folder into an MposConfig list, sorted by
 * MposConfig's own ordering. Each public query calls loadConfigs again and then filters or maps
 * the fresh list, so no results are kept between calls and each query reads the assets anew. Files
 * whose device type is quick get an extra name built from their model. An IOException stops
 * loading and returns only the configs read before it.
 */
package com.norlemex.android.util;

import android.content.Context;
import android.text.TextUtils;

import com.norlemex.android.bean.MposConfig;
import com.norlemex.android.swiper.R;
import com.norlemex.config.DeviceType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class MposConfigLoader {

	public static final String TAG = MposConfigLoader.class.getSimpleName();

	private static String configDir = "mposConfig";

	public static List<MposConfig> loadConfigs(Context mContext) {
		InputStream stream = null;
		Properties prop = new Properties();
		List<MposConfig> configs = new ArrayList<MposConfig>();
		try {
			// A single Properties instance is reused for every file and is cleared before each
			// load, so no key carries over from an earlier file.
			for (String file : mContext.getAssets().list(configDir)) {
				// Each name that list returns is opened relative to the mposConfig folder. If any
				// file fails, the loop ends and the configs read so far are still returned.
				stream = mContext.getAssets().open(configDir + "/" + file);
				prop.clear();
				prop.load(stream);
				stream.close();
				stream = null;
				// deviceType is expected as a decimal integer. Its DeviceType decides which
				// MposConfig constructor runs.
				int deviceType = Integer.valueOf(prop.getProperty("deviceType"));
				boolean isQuick = DeviceType.fromType(deviceType).isQuick();
				MposConfig config;
				if (isQuick) {
					// Appending "" turns a missing key into the text "null". For example, model
					// M60 makes the quick-only argument support_quick_M60.
					config = new MposConfig(deviceType, prop.getProperty("model") + "", isQuick, prop.getProperty("manualType")
							+ "", prop.getProperty("filterPrefix") + "", Boolean.valueOf(prop.getProperty("smallDevice")), "support_quick_"
							+ prop.getProperty("model"));
				} else {
					config = new MposConfig(deviceType, prop.getProperty("model") + "", isQuick, prop.getProperty("manualType") + "", prop
							.getProperty("filterPrefix") + "", Boolean.valueOf(prop.getProperty("smallDevice")));
				}
				configs.add(config);
				// Sorting after every add means the list is in MposConfig's compareTo order when
				// the loop ends.
				Collections.sort(configs);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// stream is non-null here only when an exception struck between open and close,
			// because every successful read sets it back to null.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return configs;
	}

	/**
	 * Returns the first config in sorted order that has this device type, or null when none does.
	 */
	public static MposConfig findByDeviceType(Context mContext, int deviceType) {
		MposConfig config = null;
		List<MposConfig> configs = MposConfigLoader.loadConfigs(mContext);
		Iterator<MposConfig> iter = configs.iterator();
		while (iter.hasNext()) {
			MposConfig c = iter.next();
			if (deviceType == c.getDeviceType()) {
				config = c;
				return config;
			}
		}

		return config;
	}

	public static List<Integer> getDeviceTypes(Context mContext) {
		List<MposConfig> configs = MposConfigLoader.loadConfigs(mContext);
		List<Integer> idList = new ArrayList<Integer>();
		Iterator<MposConfig> iter = configs.iterator();
		while (iter.hasNext()) {
			MposConfig c = iter.next();
			idList.add(c.getDeviceType());
		}
		return idList;
	}

	/**
	 * 获取蓝牙设备需要过滤的前缀设备名
	 */
	public static List<String> getFilterPrefixes(Context mContext) {
		List<MposConfig> configs = MposConfigLoader.loadConfigs(mContext);
		List<String> list = new ArrayList<String>();
		for (MposConfig cfg : configs) {
			list.add(cfg.getFilterPrefix());
		}
		NorlemexLog.error(TAG, list.toString());
		return list;
	}

	public static List<String> getManualTypes(Context mContext) {
		List<MposConfig> configs = MposConfigLoader.loadConfigs(mContext);
		List<String> list = new ArrayList<String>();
		for (MposConfig cfg : configs) {
			list.add(cfg.getManualType());
		}
		NorlemexLog.error(TAG, list.toString());
		return list;
	}

	public static List<Integer> getNfcDrawableIds(Context mContext) {
		List<MposConfig> configs = MposConfigLoader.loadConfigs(mContext);
		List<Integer> list = new ArrayList<Integer>();
		for (MposConfig cfg : configs) {
			String imgName = cfg.getSupportNfcRes();
			if (!TextUtils.isEmpty(imgName)) {
				// getIdentifier yields 0 when no drawable has that name, and such a 0 is still
				// added to the list.
				list.add(mContext.getResources().getIdentifier(cfg.getSupportNfcRes(), "drawable", mContext.getPackageName()));
			}
		}
		NorlemexLog.error(TAG, list.toString());
		return list;

	}

	public static String getModelByDeviceType(Context context, int deviceType) {
		MposConfig config = null;
		List<MposConfig> configs = MposConfigLoader.loadConfigs(context);
		Iterator<MposConfig> iter = configs.iterator();
		while (iter.hasNext()) {
			MposConfig c = iter.next();
			if (deviceType == c.getDeviceType()) {
				config = c;
				break;
			}
		}
		// Falls back to the app's R.string.model text when no config has this device type.
		return config == null ? context.getResources().getString(R.string.model) : config.getModel();
	}

	public static int getDeviceTypeByModel(Context context, String model) {
		MposConfig config = null;
		List<MposConfig> configs = MposConfigLoader.loadConfigs(context);
		Iterator<MposConfig> iter = configs.iterator();
		while (iter.hasNext()) {
			MposConfig c = iter.next();
			if (model.equals(c.getModel())) {
				config = c;
				break;
			}
		}
		// 0 means no config has this model. handleSignResult treats that 0 as an unknown device.
		return config == null ? 0 : config.getDeviceType();
	}

	public static List<Integer> getDeviceTypesBySmall(Context mContext, boolean smallDevice) {
		List<MposConfig> configs = MposConfigLoader.loadConfigs(mContext);
		List<Integer> idList = new ArrayList<Integer>();
		Iterator<MposConfig> iter = configs.iterator();
		while (iter.hasNext()) {
			MposConfig c = iter.next();
			// Keeps only configs whose smallDevice flag equals the argument, so the types come
			// back in sorted config order.
			if (c.isSmallDevice() == smallDevice) {
				idList.add(c.getDeviceType());
			}

		}
		return idList;
	}

}
