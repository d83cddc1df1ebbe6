/*
 * Turns RespondData replies from the device into typed result events on the default EventBus.
 * Under the EventBus naming convention, onEventBackgroundThread is called on a background thread
 * for each RespondData posted, once this object is registered. It compares the first two
 * instruction bytes with each PackageUtils command constant and posts the matching result object,
 * carrying the payload and often the response code. A few replies (magnetic card check and read,
 * battery, IC track) go through private helpers that interpret the payload first. CmdMgr builds
 * the requests; subscribers of the result classes consume what this class posts.
 */
package com.melvelia.oaf.datahub.protocol;

import com.melvelia.common.ByteUtils;
import com.melvelia.common.LogUtils;
import com.melvelia.oaf.card.ApduResult;
import com.melvelia.oaf.card.CardTypeInfo;
import com.melvelia.oaf.card.CheckCardError;
import com.melvelia.oaf.card.CloseCard;
import com.melvelia.oaf.card.ICCardState;
import com.melvelia.oaf.card.IDCardApduResult;
import com.melvelia.oaf.card.IcTrackInfo;
import com.melvelia.oaf.card.PowerOnICCardBean;
import com.melvelia.oaf.card.Result0LLVar;
import com.melvelia.oaf.card.ResultVar;
import com.melvelia.oaf.card.magcardinfonew;
import com.melvelia.oaf.device.AuthInfo;
import com.melvelia.oaf.device.BMac;
import com.melvelia.oaf.device.BName;
import com.melvelia.oaf.device.BatteryInfo;
import com.melvelia.oaf.device.BleAddressName;
import com.melvelia.oaf.device.BtOp;
import com.melvelia.oaf.device.CloseDevice;
import com.melvelia.oaf.device.DevQrcode;
import com.melvelia.oaf.device.DevRandom;
import com.melvelia.oaf.device.EchoInfo;
import com.melvelia.oaf.device.GetSNResult;
import com.melvelia.oaf.device.HWVer;
import com.melvelia.oaf.device.MposHome;
import com.melvelia.oaf.device.MposReset;
import com.melvelia.oaf.device.Psam;
import com.melvelia.oaf.device.ResultUpdateAppFirmware;
import com.melvelia.oaf.device.SetSNResult;
import com.melvelia.oaf.key.PCIKEYResult;
import com.melvelia.oaf.pinpad.PinBlock;
import com.melvelia.oaf.pinpad.PinpadMacData;

import de.greenrobot.event.EventBus;

public class MPos {
    /**
     * instruction must be non-null with at least two bytes, or the first comparison throws. Every
     * command is tested in its own if, with no else chain, so a reply whose code matches several
     * constants posts several events. receiveData may be null here. Only the logging checks for
     * null; several branches below read its length or first byte and would throw.
     */
    public void onEventBackgroundThread(RespondData respondData) {
        byte[] instruction = null;
        byte[] receiveData = null;
        byte[] respondCode = null;
        instruction = respondData.getInstruction();
        receiveData = respondData.getParams();
        respondCode = respondData.getRespcode();
        LogUtils.debug("MPos instruction:{}", ByteUtils.byteArray2HexStringWithSpace(instruction));
        if (receiveData != null) {
            LogUtils.debug("MPos receiveData length:{}", receiveData.length);
        }
        if (respondCode != null) {
            LogUtils.debug("MPos respondCode:{}", ByteUtils
                    .byteArray2HexStringWithSpace(respondCode));
        }

        //关闭设备
        if ((instruction[0] == PackageUtils.CMD_MANAGE_CLOSEDEVICE[0])
                && (instruction[1] == PackageUtils.CMD_MANAGE_CLOSEDEVICE[1])) {
            // Result objects are built straight from the raw arrays. Any parsing happens inside
            // those classes, not here.
            EventBus.getDefault().post(new CloseDevice(receiveData,respondCode));
        }

        //设置设备SN返回
        if ((instruction[0] == PackageUtils.CMD_MANAGE_SETSN[0])
                && (instruction[1] == PackageUtils.CMD_MANAGE_SETSN[1])) {
            EventBus.getDefault().post(new SetSNResult(receiveData,respondCode));
        }

        //设置PSAM返回
        if ((instruction[0] == PackageUtils.CMD_MANAGE_SETPSAM[0])
                && (instruction[1] == PackageUtils.CMD_MANAGE_SETPSAM[1])) {
            EventBus.getDefault().post(new Psam(receiveData,respondCode));
        }

        //返回设备SN
        if ((instruction[0] == PackageUtils.CMD_MANAGE_GETSN[0])
                && (instruction[1] == PackageUtils.CMD_MANAGE_GETSN[1])) {
            EventBus.getDefault().post(new GetSNResult(receiveData,respondCode));
        }

        //返回设置蓝牙名称
        if ((instruction[0] == PackageUtils.CMD_MANAGE_SETBLENAME[0])
                && (instruction[1] == PackageUtils.CMD_MANAGE_SETBLENAME[1])) {
            EventBus.getDefault().post(new BName(receiveData,respondCode));
        }

        //返回设置蓝牙Mac地址
        if ((instruction[0] == PackageUtils.CMD_MANAGE_SETBLEMAC[0])
                && (instruction[1] == PackageUtils.CMD_MANAGE_SETBLEMAC[1])) {
            EventBus.getDefault().post(new BMac(receiveData,respondCode));
        }

        //返回设备Mac 和 Name
        if ((instruction[0] == PackageUtils.CMD_MANAGE_GETMACADDRNAME[0])
                && (instruction[1] == PackageUtils.CMD_MANAGE_GETMACADDRNAME[1])) {
            EventBus.getDefault().post(new BleAddressName(receiveData,respondCode));
        }

        //返回MPOS升级
        if ((instruction[0] == PackageUtils.CMD_MANAGE_DOWNLOADBIN[0])
                && (instruction[1] == PackageUtils.CMD_MANAGE_DOWNLOADBIN[1])) {
            EventBus.getDefault().post(new ResultUpdateAppFirmware(receiveData,respondCode));
        }

        //设备Mpos硬件复位
        if ((instruction[0] == PackageUtils.CMD_MANAGE_MPOSRESET[0])
                && (instruction[1] == PackageUtils.CMD_MANAGE_MPOSRESET[1])) {
            // The reset and home replies pass only the payload. The response code is not
            // forwarded.
            EventBus.getDefault().post(new MposReset(receiveData));
        }

        //设备Mpos返回主页
        if ((instruction[0] == PackageUtils.CMD_MANAGE_MPOSHOME[0])
                && (instruction[1] == PackageUtils.CMD_MANAGE_MPOSHOME[1])) {
            EventBus.getDefault().post(new MposHome(receiveData));
        }

        //获取设备二维码
        if ((instruction[0] == PackageUtils.CMD_MANAGE_QRCODE[0])
                && (instruction[1] == PackageUtils.CMD_MANAGE_QRCODE[1])) {
            EventBus.getDefault().post(new DevQrcode(receiveData,respondCode));
        }

        //磁条卡寻卡
        if (instruction[0] == PackageUtils.CMD_MAGTRACK_OPEN[0]
                && instruction[1] == PackageUtils.CMD_MAGTRACK_OPEN[1]) {
            // Card-type detection needs both the response code and the payload, because an empty
            // payload is classified by its response code.
            magCardCheck(respondCode, receiveData);
        }

        //磁条卡读卡
        if ((instruction[0] == PackageUtils.CMD_MAGTRACK_READ[0])
                && (instruction[1] == PackageUtils.CMD_MAGTRACK_READ[1])) {
            magCardread_check(receiveData);
        }

        //关闭磁条卡
        if (instruction[0] == PackageUtils.CMD_MAGTRACK_CLOSE[0]
                && instruction[1] == PackageUtils.CMD_MAGTRACK_CLOSE[1]) {
            EventBus.getDefault().post(new CloseCard(receiveData,respondCode));
        }

        //查询IC卡状态
        if (instruction[0] == PackageUtils.CMD_ICCARD_QUERY[0]
                && instruction[1] == PackageUtils.CMD_ICCARD_QUERY[1]) {
            EventBus.getDefault().post(new ICCardState(receiveData));
        }

        //CPU卡上电
        if (instruction[0] == PackageUtils.CMD_ICCARD_POWER_ON[0]
                && instruction[1] == PackageUtils.CMD_ICCARD_POWER_ON[1]) {
            EventBus.getDefault().post(new PowerOnICCardBean(receiveData));
        }

        //CPU卡下电
        if (instruction[0] == PackageUtils.CMD_ICCARD_POWER_OFF[0]
                && instruction[1] == PackageUtils.CMD_ICCARD_POWER_OFF[1]) {
            // A power-off reply is also wrapped in PowerOnICCardBean. Subscribers of that type
            // therefore receive both power-on and power-off results and cannot tell them apart by
            // class.
            EventBus.getDefault().post(new PowerOnICCardBean(receiveData));
        }

        //CPU卡发送APDU
        if ((instruction[0] == PackageUtils.CMD_ICCARD_SEND_APDU[0])
                && (instruction[1] == PackageUtils.CMD_ICCARD_SEND_APDU[1])) {
            EventBus.getDefault().post(new ApduResult(receiveData));
        }

        //身份证发送APDU
        if (instruction[0] == PackageUtils.CMD_IDCARD_SEND_APDU[0]
                && instruction[1] == PackageUtils.CMD_IDCARD_SEND_APDU[1]) {
            EventBus.getDefault().post(new IDCardApduResult(receiveData, respondCode));
        }

        //获取版本号
        if ((instruction[0] == PackageUtils.CMD_DEVICE_INFO[0])
                && (instruction[1] == PackageUtils.CMD_DEVICE_INFO[1])) {
            EventBus.getDefault().post(new HWVer(receiveData,respondCode));
        }

        //随机数
        if ((instruction[0] == PackageUtils.CMD_DEVICE_RANDOM[0])
                && (instruction[1] == PackageUtils.CMD_DEVICE_RANDOM[1])) {
            EventBus.getDefault().post(new DevRandom(receiveData));
        }

        //注入TEK密钥
        if ((instruction[0] == PackageUtils.CMD_PCIKEYMANAGE_LOADTEK[0])
                && (instruction[1] == PackageUtils.CMD_PCIKEYMANAGE_LOADTEK[1])) {

            // All key-management replies share PCIKEYResult. The enum argument is the only thing
            // that tells a subscriber which operation answered. A null payload throws here when
            // .length is read.
            EventBus.getDefault().post(new PCIKEYResult(receiveData, receiveData.length,
                    PCIKEYResult.PCIKEYINSTRUCTION.INSTRUCTION_PCIKEYMANAGE_LOADTEK));
        }

        //获取密钥校验值
        if ((instruction[0] == PackageUtils.CMD_PCIKEYMANAGE_GETKEYCHECKVALUE[0])
                && (instruction[1] == PackageUtils.CMD_PCIKEYMANAGE_GETKEYCHECKVALUE[1])) {
            LogUtils.debug("",new Object[] { receiveData });
            EventBus.getDefault().post(new PCIKEYResult(receiveData, receiveData.length,
                    PCIKEYResult.PCIKEYINSTRUCTION.INSTRUCTION_PCIKEYMANAGE_GETKEYCHECKVALUE));
        }


        //注入认证密钥
        if ((instruction[0] == PackageUtils.CMD_PCIKEYMANAGE_LOADAUTHENKEY[0])
                && (instruction[1] == PackageUtils.CMD_PCIKEYMANAGE_LOADAUTHENKEY[1])) {
            EventBus.getDefault().post(new PCIKEYResult(receiveData, receiveData.length,
                    PCIKEYResult.PCIKEYINSTRUCTION.INSTRUCTION_PCIKEYMANAGE_LOADAUTHENKEY));

        }

        //注入主密钥
        if ((instruction[0] == PackageUtils.CMD_PCIKEYMANAGE_LOADTMK[0])
                && (instruction[1] == PackageUtils.CMD_PCIKEYMANAGE_LOADTMK[1])) {
            EventBus.getDefault().post(new PCIKEYResult(receiveData, receiveData.length,
                    PCIKEYResult.PCIKEYINSTRUCTION.INSTRUCTION_PCIKEYMANAGE_LOADTMK));

        }

        //加载工作密钥
        if ((instruction[0] == PackageUtils.CMD_PCIKEYMANAGE_LOADWK[0])
                && (instruction[1] == PackageUtils.CMD_PCIKEYMANAGE_LOADWK[1])) {
            EventBus.getDefault().post(new PCIKEYResult(receiveData, receiveData.length,
                    PCIKEYResult.PCIKEYINSTRUCTION.INSTRUCTION_PCIKEYMANAGE_LOADWK));
        }

        //数据加密
        if ((instruction[0] == PackageUtils.CMD_PCIKEYMANAGE_ENCRYPTEDDATA[0])
                && (instruction[1] == PackageUtils.CMD_PCIKEYMANAGE_ENCRYPTEDDATA[1])) {
            EventBus.getDefault().post(new PCIKEYResult(receiveData, receiveData.length,
                    PCIKEYResult.PCIKEYINSTRUCTION.INSTRUCTION_PCIKEYMANAGE_ENCRYPTEDDATA));
        }

        //发送PBOC流程
        if ((instruction[0] == PackageUtils.CMD_PBOC_OPTION_START[0])
                && (instruction[1] == PackageUtils.CMD_PBOC_OPTION_START[1])) {
            // The PBOC start reply becomes ResultVar, while the second-authorization reply below
            // becomes Result0LLVar.
            EventBus.getDefault().post(new ResultVar(receiveData));
        }

        //PBOC第二次授权
        if ((instruction[0] == PackageUtils.CMD_PBOC_SECOND_AUTHORIZE[0])
                && (instruction[1] == PackageUtils.CMD_PBOC_SECOND_AUTHORIZE[1])) {
            EventBus.getDefault().post(new Result0LLVar(receiveData));
        }

        //PBOC 结束流程
        if ((instruction[0] == PackageUtils.CMD_PBOC_OPTION_END[0])
                && (instruction[1] == PackageUtils.CMD_PBOC_OPTION_END[1])) {
        }

        //Pin 输密
        if ((instruction[0] == PackageUtils.CMD_PIN_BLOCK[0])
                && (instruction[1] == PackageUtils.CMD_PIN_BLOCK[1])) {
            PinBlock resp = new PinBlock(receiveData,respondCode);

            LogUtils.debug("get pinblock resp:%d", resp != null);
            EventBus.getDefault().post(resp);
		}

        //MAC计算结果
		if (instruction[0] == PackageUtils.CMD_PIN_DATA_MAC[0]
				&& instruction[1] == PackageUtils.CMD_PIN_DATA_MAC[1]) {
			// The MAC result carries only the payload. The response code is dropped.
			PinpadMacData macData = new PinpadMacData(receiveData);
			EventBus.getDefault().post(macData);
		}

        //电池电量信息
        if ((instruction[0] == PackageUtils.CMD_GET_BAT[0])
                && (instruction[1] == PackageUtils.CMD_GET_BAT[1])) {
			// Delegated so that the response code and payload reach BatteryInfo in that order.
			getBattery(respondCode,receiveData);
        }

        //Echo信息
        if ((instruction[0] == PackageUtils.CMD_ECHO[0])
                && (instruction[1] == PackageUtils.CMD_ECHO[1])) {
            EventBus.getDefault().post(new EchoInfo(receiveData));

        }

        //Auth认证
        if ((instruction[0] == PackageUtils.CMD_AUTH[0])
                && (instruction[1] == PackageUtils.CMD_AUTH[1])) {
            EventBus.getDefault().post(new AuthInfo(receiveData));

        }

        //BT 开关机
        if ((instruction[0] == PackageUtils.CMD_OP_BT[0])
                && (instruction[1] == PackageUtils.CMD_OP_BT[1])) {
            // Only the first payload byte is forwarded. An empty or null payload throws instead of
            // posting.
            EventBus.getDefault().post(new BtOp(receiveData[0]));

        }

        //IC卡轨道检测
        if ((instruction[0] == PackageUtils.CMD_CARD_IC_TRACK[0])
                && (instruction[1] == PackageUtils.CMD_CARD_IC_TRACK[1])) {
            // Calls the private method of the same name, not the IcTrackInfo constructor directly.
            // The method handles parse failures.
            IcTrackInfo(receiveData);

        }
    }

    /**
     * Builds BatteryInfo with the response code first and the payload second, then posts it. Note
     * the order differs from the (data, code) order used by most constructors above.
     */
    private void getBattery(final byte[] respondCode,final byte[] receiveData) {
        BatteryInfo charge  = new BatteryInfo(respondCode,receiveData);
        EventBus.getDefault().post(charge);
    }

    /**
     * Posts exactly one CardTypeInfo when receiveData is non-null; a null payload posts nothing.
     * An empty payload relies on respondCode: with at least two bytes equal to 0x30, 0x3B the type
     * is 0xfe, otherwise 0xff. A respondCode of exactly one byte makes the [1] read throw. A null
     * respondCode in that path also throws.
     */
    private void magCardCheck(final byte[] respondCode,final byte[] receiveData) {
        if (null != receiveData) {
            CardTypeInfo cardType = new CardTypeInfo(receiveData);
            if (receiveData.length == 0) {
                if (respondCode.length != 0 && respondCode[0] == 0x30 && respondCode[1] == 0x3B) {
                    cardType.setCardType(0xfe);
                    EventBus.getDefault().post(cardType);
                } else {
                    cardType.setCardType(0xff);
                    EventBus.getDefault().post(cardType);
                }
            } else {
                // Java bytes are signed, so a leading 0x80 reads as -128. The case -128 catches it
                // and stores 128. Example: payload {0x80,...} gives type -128, which maps to card
                // type 128. Codes 0x01, 0x02 and 0x04 are stored as they are, and any other
                // leading byte becomes 0xff.
                int type = receiveData[0];
                LogUtils.debug("MPos open mag:{}", ByteUtils.byteArray2HexStringWithSpace(receiveData));
                switch (type) {
	                case 0x01:
	                    cardType.setCardType((byte) 0x01);
	                    EventBus.getDefault().post(cardType);
	                    break;
	                case 0x02:
	                    cardType.setCardType((byte) 0x02);
	                    EventBus.getDefault().post(cardType);
	                    break;
	                case 0x04:
	                    cardType.setCardType((byte) 0x04);
	                    EventBus.getDefault().post(cardType);
	                    break;
	                case -128:
	                    cardType.setCardType(128);
	                    EventBus.getDefault().post(cardType);
	                    break;
	                default:
	                    cardType.setCardType(0xff);
	                    EventBus.getDefault().post(cardType);
	                    break;
                }
            }

        }
    }

    /**
     * Parses the payload as a hex string. If conversion or construction throws, CheckCardError
     * with code 0x11 is posted and ics stays null. In that case no IcTrackInfo event follows, so
     * exactly one of the two events is posted.
     */
    private void IcTrackInfo(final byte[] receiveData) {
        IcTrackInfo ics = null;
        try {
            ics = new IcTrackInfo(ByteUtils.byteArray2HexString(receiveData));
        } catch (Exception e) {
            EventBus.getDefault().post(new CheckCardError((byte) 0x11));
        }
        if (ics != null) {
            EventBus.getDefault().post(ics);
        }
    }



    private void magCardread_check(final byte[] receiveData) {
        // The whole read payload, unchecked, goes to magcardinfonew. Any decoding or empty-payload
        // handling is left to that class.
        magcardinfonew mag = new magcardinfonew(receiveData);
        EventBus.getDefault().post(mag);
    }
}
