/*
 * Holds one process-wide manager that chooses which card-reader driver is active for a device
 * type. Each driver object is a static field built when the class loads and is reused across
 * selections. selectDriver calls the chosen driver's init with the stored context and remembers
 * the driver as currentDriver. Asking for a different type closes the current driver first, so at
 * most one driver stays selected.
 */
package com.norlemex.device;

import android.content.Context;

import com.norlemex.device.bluetooth.BluetoothPosDevice;
import com.norlemex.device.bluetooth.NorlemexDeviceAdapter;
import com.norlemex.device.bluetooth.HzM20Device;
import com.norlemex.device.bluetooth.ElvotroDevice;
import com.norlemex.device.bluetooth.ElvotroDevice2;
import com.norlemex.device.bluetooth.ElvotroDeviceImpl;
import com.norlemex.device.bluetooth.LandiPosDevice;
import com.norlemex.device.bluetooth.MposReaderImpl;
import com.norlemex.device.bluetooth.PinSwiperAdapter;
import com.norlemex.device.bluetooth.QposCardReader;
import com.norlemex.device.bluetooth.SmitPosDevice;
import com.norlemex.device.bluetooth.SwiperAdapter;
import com.norlemex.device.bluetooth.TymposBluetoothReader;

public final class DeviceManager {
    private Context context;
    private static DeviceManager instance;
    //card reader instances
    private static MposReaderImpl driverType1 = new MposReaderImpl();
    private static ElvotroDeviceImpl driverType2 = new ElvotroDeviceImpl();
    private static HzM20Device driverType3 = new HzM20Device();
    private static ElvotroDevice driverType4 = new ElvotroDevice();
    private static ElvotroDevice2 driverType5 = new ElvotroDevice2();
    private static QposCardReader driverType6 = new QposCardReader();
    private static LandiPosDevice driverType7 = new LandiPosDevice();
    private static TymposBluetoothReader driverType8 = new TymposBluetoothReader();
    private static BluetoothPosDevice driverType9 = new BluetoothPosDevice();
    private static SwiperAdapter driverType10 = new SwiperAdapter();
    private static PinSwiperAdapter driverType11 = new PinSwiperAdapter();
    private static SmitPosDevice driverType12 = new SmitPosDevice();
    private static NorlemexDeviceAdapter multiDriver = new NorlemexDeviceAdapter();

    /**
     * Driver returned by the last selectDriver call; it is null before the first call and after an
     * unknown type.
     */
    private PbocService currentDriver;

    private DeviceManager(Context context) {
        this.context = context;
    }

    public static DeviceManager getInstance(Context context) {
        if (instance == null) {
            // The first caller's context is kept as its application context, so the long-lived
            // instance does not hold an Activity; contexts passed on later calls are ignored.
            instance = new DeviceManager(context.getApplicationContext());
        }
        return instance;
    }


    /**
     * Select the driver for the given device type, closing the previous one
     * when the type changes.
     *
     * @param deviceType the driver type to select
     * @return {@link PbocService} the selected driver, or null for an unknown type
     */

    public PbocService selectDriver(int deviceType) {
        if (currentDriver != null) {
            // Reuse is decided by comparing the current driver's getStatus() with the requested
            // type; a match returns the driver without calling init or close.
            if (currentDriver.getStatus() == deviceType) {
                return currentDriver;
            }
            // A mismatch closes and forgets the old driver before the switch, so even an unknown
            // type leaves nothing selected.
            currentDriver.close();
            currentDriver = null;
        }
        switch (deviceType) {
            case DeviceType.DEV_TYPE_M35:
                driverType1.init(context);
                currentDriver = driverType1;
                break;

            case DeviceType.DEV_TYPE_AI15_9:
                driverType2.init(context);
                currentDriver = driverType2;
                break;

            case DeviceType.DEV_TYPE_HZ_M20:
                driverType3.init(context);
                currentDriver = driverType3;
                break;

            case DeviceType.DEV_TYPE_ELVOTRO_i21:
                driverType4.init(context);
                currentDriver = driverType4;
                break;

            case DeviceType.DEV_TYPE_ELVOTRO_i21b:
                driverType5.init(context);
                currentDriver = driverType5;
                break;

            case DeviceType.DEV_TYPE_DH_A19:
                // This driver is started through initService rather than init.
                driverType6.initService(context);
                currentDriver = driverType6;
                break;

            case DeviceType.DEV_TYPE_LANDI_M18:
                driverType7.init(context);
                currentDriver = driverType7;
                break;

            case DeviceType.DEV_TYPE_TY_63250:
                driverType8.init(context);
                currentDriver = driverType8;
                break;

            case DeviceType.DEV_TYPE_TY_71249:
                driverType9.init(context);
                currentDriver = driverType9;
                break;

            case DeviceType.DEV_TYPE_AFV_106:
                driverType10.init(context);
                currentDriver = driverType10;
                break;

            case DeviceType.DEV_TYPE_AFV_205:
                driverType11.init(context);
                currentDriver = driverType11;
                break;

            case DeviceType.DEV_TYPE_GWV_206:
                driverType12.init(context);
                currentDriver = driverType12;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
                // The shared adapter is given the type before init, so one object serves types 13
                // to 16 in turn.
                multiDriver.setDeviceType(deviceType);
                multiDriver.init(context);
                currentDriver = multiDriver;
                break;
            // Unknown types fall through with currentDriver null, so the method returns null.
            default:
                break;
        }

        return currentDriver;
    }
}
