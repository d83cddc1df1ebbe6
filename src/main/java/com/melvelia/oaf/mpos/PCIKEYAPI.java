/*
 * Builds key-management commands for the device's PCI key store and posts them as RequestData
 * events on the default EventBus. Replies come back through one shared PCIKEYAPICallBack that the
 * constructor registers. Each request packs its integer arguments into single bytes followed by
 * raw key or data bytes. Nothing is returned directly; results reach the listener given to
 * setCallback.
 */
package com.melvelia.oaf.mpos;

import com.melvelia.common.ByteUtils;
import com.melvelia.oaf.apiv2.CallBackPCIKeyInterface;
import com.melvelia.oaf.apiv2.RequestPCIKeyInterface;
import com.melvelia.oaf.datahub.protocol.PackageUtils;
import com.melvelia.oaf.datahub.protocol.RequestData;

import de.greenrobot.event.EventBus;

/**
 * PCIKEY 的密钥更新类
 */
public class PCIKEYAPI implements RequestPCIKeyInterface {

    private CallBackPCIKeyInterface callBackPCIKeyInterface;

    /**
     * Shared by every instance and created only once, so the last listener set through any
     * PCIKEYAPI is the one that receives replies.
     */
    private static PCIKEYAPICallBack pcikeyAPICallBack;

    /**
     * 构造函数
     */
    public PCIKEYAPI() {
        if (pcikeyAPICallBack == null) {
            pcikeyAPICallBack = new PCIKEYAPICallBack();
        }
        //如果事务库没有注册回调，注册上
        if (!EventBus.getDefault().isRegistered(pcikeyAPICallBack)) {
            EventBus.getDefault().register(pcikeyAPICallBack);
        }
    }

    public static void unRegister() {
        //注销回调方法
        EventBus.getDefault().unregister(pcikeyAPICallBack);
    }

    /**
     * 监听
     *
     * @param callBackPCIKeyInterface
     */
    public void setCallback(CallBackPCIKeyInterface callBackPCIKeyInterface) {
        // A null listener unsubscribes the shared callback; a later non-null listener registers it
        // again.
        if (callBackPCIKeyInterface == null) {
            unRegister();
        } else {
            this.callBackPCIKeyInterface = callBackPCIKeyInterface;
            pcikeyAPICallBack.setCallback(callBackPCIKeyInterface);
            //如果事务库没有注册回调，注册上
            if (!EventBus.getDefault().isRegistered(pcikeyAPICallBack)) {
                EventBus.getDefault().register(pcikeyAPICallBack);
            }
        }
    }
    private void writeData(byte[] cmdName, byte[] data) {
        EventBus.getDefault().post(new RequestData(cmdName, data));
    }
    /**
     * 接口实现
     *
     * @param keybloodline
     * @param keyIndex
     * @param wokingKeyUsage
     * @param wokingKeyVersion
     * @param keyLength
     * @param keyData
     */
    @Override
    public void requestUpdateWorkingKey(int keybloodline, int keyIndex, int wokingKeyUsage, int wokingKeyVersion, int keyLength, byte[] keyData) {
        byte[] cmdName = PackageUtils.CMD_PCIKEYMANAGE_LOADWK;
        // The layout is [bloodline][index][usage][version][key bytes], keyLength + 4 bytes in all.
        // Each int keeps only its low 8 bits. keyData must hold at least keyLength bytes, or the
        // copy throws ArrayIndexOutOfBoundsException.
        byte data[] = new byte[keyLength+4];
        int j = 0;

        data[j++] = (byte)(keybloodline & 0xFF);
        data[j++] = (byte)(keyIndex & 0xFF);
        data[j++] = (byte)(wokingKeyUsage & 0xFF);
        data[j++] = (byte)(wokingKeyVersion & 0xFF);
        for (int i = 0; i < keyLength; i++)
        {
            data[j] = keyData[i];
            j++;
        }

        writeData(cmdName,data);
    }

    /**
     * 获取校验新
     * @param checkmode
     * @param keybloodline
     */
    @Override
    public void requestGetKeyCheckValue(int checkmode, int keybloodline) {
        byte[] cmdName = PackageUtils.CMD_PCIKEYMANAGE_GETKEYCHECKVALUE;
        byte data[] = new byte[2];

        // Two-byte payload: the check mode, then the key bloodline, each cut to one byte.
        data[0] = (byte)(checkmode & 0xFF);
        data[1] = (byte)(keybloodline & 0xFF);

        writeData(cmdName,data);
    }

    /**
     * 加密数据请求
     * @param encryptedmode
     * @param keybloodline
     * @param datalen
     * @param data
     */
    @Override
    public void requestEncryptedData(int encryptedmode, int keybloodline, int datalen, byte[] data) {
        byte[] cmdName = PackageUtils.CMD_PCIKEYMANAGE_ENCRYPTEDDATA;
        // The layout is [mode][bloodline][data length][data]. The length byte keeps only the low 8
        // bits of datalen, so 16 becomes 0x10, while the copy uses the full datalen.
        byte senddata[] = new byte[datalen+3];
        int j = 0;

        senddata[j++] = (byte)(encryptedmode & 0xFF);
        senddata[j++] = (byte)(keybloodline & 0xFF);
        senddata[j++] = (byte)(datalen & 0xFF);
        for (int i = 0; i < datalen; i++)
        {
            senddata[j] = data[i];
            j++;
        }

        writeData(cmdName,senddata);
    }

    /**
     * 密钥更新，主题托名密钥
     * @param big 密钥类型：20、22、17
     * @param keybloodline
     * @param keyLength
     * @param keyData
     */
    @Override
    public void requestUpdatemanageKey(int big, int keybloodline,int keyLength, byte[] keyData) {
        byte[] cmdName;
        byte data[] = new byte[keyLength+2];

        // big selects the command. 20 uses CMD_PCIKEYMANAGE_LOADTEK and puts 20 in the first byte.
        // 22 and 17 use LOADAUTHENKEY and LOADTMK with 0 in the first byte. Any other value
        // returns without sending anything.
        if(big==20)
        {
            cmdName = PackageUtils.CMD_PCIKEYMANAGE_LOADTEK;
            data[0] = ByteUtils.intByte(big);
        }
        else if(big==22)
        {
            cmdName = PackageUtils.CMD_PCIKEYMANAGE_LOADAUTHENKEY;
            data[0] = ByteUtils.intByte(0);
        }
        else if(big==17)
        {
            cmdName = PackageUtils.CMD_PCIKEYMANAGE_LOADTMK;
            data[0] = ByteUtils.intByte(0);
        }
        else
        {
            return;
        }

        // The second byte is the bloodline, followed by keyLength bytes of keyData, for keyLength
        // + 2 bytes in all.
        int j = 1;
        data[j++] = ByteUtils.intByte(keybloodline);

        for (int i = 0; i < keyLength; i++)
        {
            data[j] = keyData[i];
            j++;
        }

        writeData(cmdName,data);
    }

}
