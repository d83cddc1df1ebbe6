/*
 * Receives device replies from the default EventBus and turns each reply type into the matching
 * call on the CallBackDeviceInterface listener. greenrobot EventBus delivers onEventMainThread
 * handlers on the Android main thread. Each handler does nothing while no listener is set.
 * Firmware-transfer acknowledgements are passed back to DeviceAPI.getInit() so it sends the next
 * packet. OtaEvent results are written onto one shared UpdateProgress object whose state code
 * tells the listener how the update went.
 */
package com.melvelia.oaf.mpos;

import com.melvelia.common.LogUtils;
import com.melvelia.oaf.apiv2.CallBackDeviceInterface;
import com.melvelia.oaf.datahub.protocol.OtaEvent;
import com.melvelia.oaf.datahub.protocol.RequestData;
import com.melvelia.oaf.device.BMac;
import com.melvelia.oaf.device.BName;
import com.melvelia.oaf.device.BatteryInfo;
import com.melvelia.oaf.device.BleAddressName;
import com.melvelia.oaf.device.CloseDevice;
import com.melvelia.oaf.device.DevQrcode;
import com.melvelia.oaf.device.DevRandom;
import com.melvelia.oaf.device.GetSNResult;
import com.melvelia.oaf.device.HWVer;
import com.melvelia.oaf.device.MposHome;
import com.melvelia.oaf.device.MposReset;
import com.melvelia.oaf.device.Psam;
import com.melvelia.oaf.device.ResultUpdateAppFirmware;
import com.melvelia.oaf.device.SetSNResult;
import com.melvelia.oaf.device.UpdateProgress;

import de.greenrobot.event.EventBus;

public class DeviceAPICallBack {
    /**
     * Set through DeviceAPI.setCallback and null until then, so replies that arrive earlier are
     * dropped.
     */
    private CallBackDeviceInterface callBackDeviceInterface;
    /**
     * A single progress object reused for every OtaEvent result. The listener gets the same
     * instance each time, so a reference it keeps changes with later events.
     */
    UpdateProgress process = new UpdateProgress();

    public void setCallback(CallBackDeviceInterface callBackDeviceInterface) {
        this.callBackDeviceInterface = callBackDeviceInterface;
    }

    private void writeData(byte[] cmdName, byte[] data) {
        EventBus.getDefault().post(new RequestData(cmdName, data));
    }

    /**
     * 设备信息对象
     *
     * @param hwVer
     */
    public void onEventMainThread(HWVer hwVer) {
        // Device info is passed on as the whole HWVer object, while most other handlers unpack a
        // single state or result field.
        if (callBackDeviceInterface != null) {
            callBackDeviceInterface.onReceiveDeviceInfo(hwVer);
        }
    }

    /**
     * 设置PASM
     *
     * @param psam
     */
    public void onEventMainThread(Psam psam) {
        if (callBackDeviceInterface != null) {
            callBackDeviceInterface.onReceiveSetPsam(psam.getState());
        }
    }


    /**
     * 电池信息
     *
     * @param batteryInfo
     */
    public void onEventMainThread(BatteryInfo batteryInfo) {
        if (callBackDeviceInterface != null) {
            callBackDeviceInterface.onReceiveBatteryState(batteryInfo.getState(), batteryInfo.getBatttery());
        }
    }


    /**
     * 升级信息回复
     *
     * @param mupdateAppFirmware
     */
    public void onEventMainThread(ResultUpdateAppFirmware mupdateAppFirmware) {
        if (callBackDeviceInterface == null) {
            return;
        }
        // A reply state of 1 moves the transfer on before status 1 is reported. Any other state
        // reports 2 and posts no further packet, which ends the transfer. Because status 1 follows
        // the onDownloadFileMeddle call, the listener sees 0 and then 1 on the final reply.
        if (mupdateAppFirmware.getRespondState() == 1) {
            DeviceAPI.getInit().onDownloadFileMeddle(mupdateAppFirmware);
            callBackDeviceInterface.onOTAUpdateStatus(1);
        } else {
            callBackDeviceInterface.onOTAUpdateStatus(2);
        }
    }


    /**
     * 关机
     *
     * @param closeDevice
     */
    public void onEventMainThread(CloseDevice closeDevice) {
        if (callBackDeviceInterface != null) {
            callBackDeviceInterface.onReceiveCloseDevice(closeDevice.getState());
        }
    }

    /**
     * 设置SN
     *
     * @param setSNResult
     */
    public void onEventMainThread(SetSNResult setSNResult) {
        if (callBackDeviceInterface != null) {
            callBackDeviceInterface.onReceiveSetSn(setSNResult.getResult());
        }
    }

    /**
     * 获取SN
     *
     * @param getSNResult
     */
    public void onEventMainThread(GetSNResult getSNResult) {
        if (callBackDeviceInterface != null) {
            callBackDeviceInterface.onReceiveGetSn(getSNResult.getResult(), getSNResult.getSN());
        }
    }

    /**
     * 设置蓝牙名
     *
     * @param bName
     */
    public void onEventMainThread(BName bName) {
        if (callBackDeviceInterface != null) {
            callBackDeviceInterface.onReceiveSetBleName(bName.getState());
        }
    }

    /**
     * 设置蓝牙Mac
     *
     * @param bMac
     */
    public void onEventMainThread(BMac bMac) {
        if (callBackDeviceInterface != null) {
            callBackDeviceInterface.onReceiveSetBleMac(bMac.getState());
        }
    }

    /**
     * 获取蓝牙Mac地址和名称
     *
     * @param bAddressName
     */
    public void onEventMainThread(BleAddressName bAddressName) {
        if (callBackDeviceInterface != null) {
            callBackDeviceInterface.onReceiveBleAddressAndName(bAddressName.getAddress(), bAddressName.getName());
        }
    }

    /**
     * POS重启命令
     *
     * @param mposReset
     */
    public void onEventMainThread(MposReset mposReset) {
        if (callBackDeviceInterface != null) {
            callBackDeviceInterface.onReceiveMposReset(mposReset.getResult());
        }
    }

    /**
     * POS回主页
     *
     * @param mposHome
     */
    public void onEventMainThread(MposHome mposHome) {
        if (callBackDeviceInterface != null) {
            callBackDeviceInterface.onReceiveMposBackMain(mposHome.getResult());
        }
    }

    /**
     * POS 获取随机数
     *
     * @param devRandom
     */
    public void onEventMainThread(DevRandom devRandom) {
        if (callBackDeviceInterface != null) {
            callBackDeviceInterface.onReceiveRondom(devRandom.getRandomData());
        }
    }

    /**
     * POS 显示二维码
     *
     * @param devQrcode
     */
    public void onEventMainThread(DevQrcode devQrcode) {
        if (callBackDeviceInterface != null) {
            callBackDeviceInterface.onReceiveDevQrcode(devQrcode.getState());
        }
    }

    public void onEventMainThread(OtaEvent.OtaResult event) {
        if (callBackDeviceInterface == null) {
            return;
        }
        // Maps each result code to a state on the shared progress object: 0 for success or
        // progress, 1 for a missing file, 2 for not connected, 3 when OTA is not supported and 4
        // for other errors. Codes not listed here are ignored.
        switch (event.getResultcode()) {
            case RESULT_SUCCESS:
                LogUtils.info("RESULT_SUCCESS");
                process.setState(0);
                process.setProgress(event.getInfo().getPersent());
                callBackDeviceInterface.onReceiveOTAProgress(process);
                break;
            case RESULT_UPDATING:
                LogUtils.info("RESULT_UPDATING");
                // Progress is reported only when the event carries info; otherwise this case sends
                // nothing.
                OtaEvent.ProgressInfo info = event.getInfo();
                if (info != null) {
                    LogUtils.info("info.getPersent()--->" + info.getPersent() + "\t info.getSpeed()" + info.getSpeed() + "\tinfo.getTime()" + info.getTime());
                    process.setState(0);
                    process.setProgress(info.getPersent());
                    callBackDeviceInterface.onReceiveOTAProgress(process);
                }
                break;
            // Error cases keep the last progress value and change only the state.
            case ERR_FILE_NOT_EXIST:
                LogUtils.info("ERR_FILE_NOT_EXIST");
                process.setState(1);
                callBackDeviceInterface.onReceiveOTAProgress(process);
                break;
            case ERR_NOT_CONNECT:
                LogUtils.info("ERR_NOT_CONNECT");
                process.setState(2);
                callBackDeviceInterface.onReceiveOTAProgress(process);
                break;
            case ERR_NOT_SUPPORT_OTA:
                LogUtils.info("ERR_NOT_SUPPORT_OTA");
                process.setState(3);
                callBackDeviceInterface.onReceiveOTAProgress(process);
                break;
            case ERR_OTHER:
                LogUtils.info("ERR_OTHER");
                process.setState(4);
                callBackDeviceInterface.onReceiveOTAProgress(process);
                break;
        }
    }
}
