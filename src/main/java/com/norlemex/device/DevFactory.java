/*
 * Hands out the one active device implementation for a DeviceType code. Each implementation is a
 * static instance created when the class loads. getDeviceInstance keeps the last device handed out
 * and returns it again for the same type. For any other type it destroys that device, then
 * initialises and returns the requested one. The factory itself is a single shared instance
 * holding the application context.
 */
package com.norlemex.device;

import android.content.Context;

import com.norlemex.device.impl.AFV_106_DeviceImpl;
import com.norlemex.device.impl.AFV_205_DeviceImpl;
import com.norlemex.device.impl.DH_A19_DeviceImpl;
import com.norlemex.device.impl.GWV_206_Devicelmpl;
import com.norlemex.device.impl.HZ_M20DeviceImpl;
import com.norlemex.device.impl.Elvotro15_9DeviceImpl;
import com.norlemex.device.impl.Elvotro_i21_DeviceImpl;
import com.norlemex.device.impl.Elvotro_i21b_DeviceImpl;
import com.norlemex.device.impl.LandiM18DeviceImpl;
import com.norlemex.device.impl.M35DeviceImpl;
import com.norlemex.device.impl.TY_63250_DeviceImpl;
import com.norlemex.device.impl.TY_71249;

/**
 * 设备工厂，该类不需要使用方实例化
 *
 */
public final class DevFactory {

	private static M35DeviceImpl m35Device = new M35DeviceImpl();
	private static Elvotro15_9DeviceImpl ai15_9Device = new Elvotro15_9DeviceImpl();
	private static HZ_M20DeviceImpl hisense_dev = new HZ_M20DeviceImpl();
	private static Elvotro_i21_DeviceImpl elvotro_v1_dev = new Elvotro_i21_DeviceImpl();
	private static Elvotro_i21b_DeviceImpl elvotro_i21b_dev = new Elvotro_i21b_DeviceImpl();
	private static DH_A19_DeviceImpl dp_qr_DeviceImpl = new DH_A19_DeviceImpl();
	private static LandiM18DeviceImpl landi_m18_dev = new LandiM18DeviceImpl();
	private static AFV_106_DeviceImpl afv_106_dev = new AFV_106_DeviceImpl();
	private static AFV_205_DeviceImpl afv_205_dev = new AFV_205_DeviceImpl();
	private static TY_63250_DeviceImpl ty_63250_device = new TY_63250_DeviceImpl();
	private static TY_71249 ty_71249 = new TY_71249();
	private static GWV_206_Devicelmpl gwv_206_devicelmpl = new GWV_206_Devicelmpl();
	private static DevFactory fac;
	/**
	 * The device most recently initialised; null before the first request or after an unknown
	 * type.
	 */
	private IDevice lastDevice;
	private Context context;

	private DevFactory(Context context) {
		this.context = context;
	}
	
	/**
	 * 获得工厂类实例
	 * @param context
	 */
	public static DevFactory createInstance(Context context) {

		if (fac == null) {
			// Keeps the application context rather than the caller's, and later calls ignore their
			// argument.
			fac = new DevFactory(context.getApplicationContext());
		}

		return fac;
	}

	/**
	 * 根据类型实例化设备
	 * @param type DeviceType 常量声明的任一设备类型
	 * @see DeviceType
	 * @return 设备实例对象，该对象为接口类型，接收方式为 IDevice devInstance = 返回值
	 * @see IDevice
	 */
	public IDevice getDeviceInstance(int type) {

		// Asking for type 1 twice returns the same M35 object without running init again. Asking
		// for 3 next calls destory on it and init on the HZ_M20 object.
		if (lastDevice != null) {

			// Reuse depends on each implementation's getDeviceType returning its own DeviceType
			// constant.
			if (lastDevice.getDeviceType() == type) {

				return lastDevice;
			} else {

				// Cleared here so that an unmatched type returns null rather than the destroyed
				// device.
				lastDevice.destory();
				lastDevice = null;
			}
		}

		// The same static object is initialised again each time its type becomes active after a
		// destory.
		switch (type) {
		
		case DeviceType.DEV_TYPE_M35:

			m35Device.init(context);
			lastDevice = m35Device;

			break;
		case DeviceType.DEV_TYPE_AI15_9:

			ai15_9Device.init(context);
			lastDevice = ai15_9Device;

			break;
		case DeviceType.DEV_TYPE_HZ_M20:

			hisense_dev.init(context);
			lastDevice = hisense_dev;

			break;
		case DeviceType.DEV_TYPE_ELVOTRO_i21:

			elvotro_v1_dev.init(context);
			lastDevice = elvotro_v1_dev;

			break;

		case DeviceType.DEV_TYPE_ELVOTRO_i21b:

			elvotro_i21b_dev.init(context);
			lastDevice = elvotro_i21b_dev;

			break;

		case DeviceType.DEV_TYPE_DH_A19:

			dp_qr_DeviceImpl.init(context);
			lastDevice = dp_qr_DeviceImpl;

			break;

		case DeviceType.DEV_TYPE_LANDI_M18:

			landi_m18_dev.init(context);
			lastDevice = landi_m18_dev;

			break;

		case DeviceType.DEV_TYPE_TY_63250:

			ty_63250_device.init(context);
			lastDevice = ty_63250_device;

			break;

		case DeviceType.DEV_TYPE_TY_71249:

			ty_71249.init(context);
			lastDevice = ty_71249;

			break;

		case DeviceType.DEV_TYPE_AFV_106:
			afv_106_dev.init(context);
			lastDevice = afv_106_dev;

			break;
		case DeviceType.DEV_TYPE_AFV_205:
			afv_205_dev.init(context);
			lastDevice = afv_205_dev;

			break;

		case DeviceType.DEV_TYPE_GWV_206:
			gwv_206_devicelmpl.init(context);
			lastDevice = gwv_206_devicelmpl;
			break;
		// DEV_TYPE_UNKNOWN and any other unlisted code end here and yield null.
		default:
			
			break;
		}

		return lastDevice;
	}
}
