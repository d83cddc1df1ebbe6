/*
 * Sends management and firmware-update commands to a POS device by posting RequestData events on
 * the default EventBus, and runs a chunked firmware transfer whose pace is set by the device's
 * replies. Each request method packs its arguments into a byte payload under a PackageUtils
 * command code. Replies arrive in DeviceAPICallBack, which passes them to the listener given to
 * setCallback. The upgrade is a loop: onDownloadFileStart posts a header packet. Each successful
 * ResultUpdateAppFirmware reply then makes DeviceAPICallBack call onDownloadFileMeddle on the
 * instance from getInit, which posts the next 256-byte chunk and finally an end packet. The
 * transfer state lives in this instance's fields, and starting another upgrade resets it.
 */
package com.melvelia.oaf.mpos;

import com.melvelia.common.ByteUtils;
import com.melvelia.common.FileBean;
import com.melvelia.common.FileOperation;
import com.melvelia.common.LogUtils;
import com.melvelia.oaf.apiv2.CallBackDeviceInterface;
import com.melvelia.oaf.apiv2.RequestDeviceInterface;
import com.melvelia.oaf.datahub.protocol.PackageUtils;
import com.melvelia.oaf.datahub.protocol.RequestData;
import com.melvelia.oaf.device.IProcess;
import com.melvelia.oaf.device.ResultUpdateAppFirmware;
import com.melvelia.oaf.device.UpdateProgress;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

/**
 * apiv2接口类，安装mpos的接口方法调用此类，访问v2版本方式
 */
public class DeviceAPI implements RequestDeviceInterface, IProcess {

    /**
     * Listener used by the OTA methods of this class. The other replies reach it through the
     * shared DeviceAPICallBack instead.
     */
    private CallBackDeviceInterface callBackDeviceInterface;

    /**
     * The last instance constructed. getInit returns it and DeviceAPICallBack uses it to continue
     * a firmware transfer, so it stays null until the first constructor call.
     */
    private static DeviceAPI deviceAPI;
    /**
     * Shared by every instance and created only once, so a listener set through any instance
     * replaces the one all instances see.
     */
    private static DeviceAPICallBack deviceAPICallBack;
    private IProcess process = this;

    /**
     * 构造
     */
    public DeviceAPI() {
        if (deviceAPICallBack == null) {
            deviceAPICallBack = new DeviceAPICallBack();
        }
        // The previous instance is unsubscribed before this one replaces it in the static field,
        // so the constructor leaves only the newest DeviceAPI registered.
        if (deviceAPI != null && EventBus.getDefault().isRegistered(deviceAPI)) {
            EventBus.getDefault().unregister(deviceAPI);
        }
        deviceAPI = this;
        //如果事务库没有注册回调，注册上
        if (!EventBus.getDefault().isRegistered(deviceAPICallBack)) {
            EventBus.getDefault().register(deviceAPICallBack);
        }
        //如果事务库没有注册相应，注册上
        if (!EventBus.getDefault().isRegistered(deviceAPI)) {
            EventBus.getDefault().register(deviceAPI);
        }
    }

    /**
     * Returns the last instance built, or null if none has been built yet. Construct a DeviceAPI
     * before anything relies on this.
     */
    public static DeviceAPI getInit() {
        return deviceAPI;
    }

    /**
     * Unsubscribes the shared callback and the current instance, so replies stop reaching the
     * listener until setCallback registers the callback again. The instance itself is registered
     * again only by constructing a new DeviceAPI.
     */
    public static void unRegister() {
        //注销回调方法
        EventBus.getDefault().unregister(deviceAPICallBack);
        EventBus.getDefault().unregister(deviceAPI);
    }

    /**
     * 设置监听
     *
     * @param callBackDeviceInterface
     */
    public void setCallback(CallBackDeviceInterface callBackDeviceInterface) {
        // A null listener detaches both EventBus subscribers rather than clearing the stored
        // listener.
        if (callBackDeviceInterface == null) {
            unRegister();
        } else {
            this.callBackDeviceInterface = callBackDeviceInterface;
            deviceAPICallBack.setCallback(callBackDeviceInterface);
            //如果事务库没有注册回调，注册上
            if (!EventBus.getDefault().isRegistered(deviceAPICallBack)) {
                // Registers the callback again in case an earlier null listener or unRegister
                // removed it.
                EventBus.getDefault().register(deviceAPICallBack);
            }
        }
    }

    /**
     * Posts the command and payload as a RequestData event and returns at once. The device's
     * answer comes back later as a separate event to DeviceAPICallBack.
     */
    private void writeData(byte[] cmdName, byte[] data) {
        EventBus.getDefault().post(new RequestData(cmdName, data));
    }

    /**
     * Like the method above, but passes an explicit timeout into the RequestData. Only the QR code
     * request uses it.
     */
    private void writeData(byte[] cmdName, byte[] data, int timeout) {
        EventBus.getDefault().post(new RequestData(cmdName, data, timeout));
    }

    /***********************************接口实现*****************************************************************************/
    @Override
    public void requestDeviceInfo() {
        // Queries without arguments send an empty payload, so the command code alone selects the
        // operation.
        byte[] cmdName = PackageUtils.CMD_DEVICE_INFO;
        byte[] data = new byte[]{};
        writeData(cmdName, data);
    }

    @Override
    public void requestSetPsam(String psam1, String psam2) {
        byte[] cmdName = PackageUtils.CMD_MANAGE_SETPSAM;
        /** 第一个psam字符串长度*/
        byte psam1Length = 0x00;
        /** 第一个psam字符串对应的Byte*/
        byte[] psam1Byte;
        /** 第二个psam字符串长度*/
        byte psam2Length = 0x00;
        /** 第二个psam字符串对应的Byte*/
        byte[] psam2Byte;

        /** 将字符串转化为ASCII码*/
        psam1Byte = ByteUtils.string2ASCIIByteArray(psam1);
        // The payload layout is [psam1 length][psam1 ASCII][psam2 length][psam2 ASCII]. For two
        // 8-character values that is 1+8+1+8 = 18 bytes.
        psam1Length = ByteUtils.intByte(psam1.length());
        psam2Byte = ByteUtils.string2ASCIIByteArray(psam2);
        psam2Length = ByteUtils.intByte(psam2.length());

        // Sized from the converted arrays, so both length bytes and both bodies fit exactly.
        byte data[] = new byte[1 + psam1Byte.length + 1 + psam2Byte.length];
        int j = 0;
        data[j++] = psam1Length;
        for (int i = 0; i < psam1Byte.length; i++) {
            data[j] = psam1Byte[i];
            j++;
        }
        data[j++] = psam2Length;
        for (int i = 0; i < psam2Byte.length; i++) {
            data[j] = psam2Byte[i];
            j++;
        }

        writeData(cmdName, data);
    }

    @Override
    public void requestDevQRCode(int streamid, int timeout, int x, int y, int width, int height, int qrwidth, String qrcodedata) {
        byte[] tempData = null;
        try {
            // The QR text is encoded as GB2312 and appended after a fixed 12-byte header.
            tempData = qrcodedata.getBytes("GB2312");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        byte[] cmdName = PackageUtils.CMD_MANAGE_QRCODE;
        byte[] data = new byte[12 + tempData.length];
        byte[] widthByte = null;

        // streamid and timeout keep only their low 8 bits; for example, 300 becomes 0x2C.
        data[0] = (byte) (streamid & 0xff);
        data[1] = (byte) (timeout & 0xff);
        // Each of x, y, width, height and qrwidth becomes a hex string and is converted by
        // ByteUtils.hexString2BCDByteArray. The first two bytes of the result fill two header
        // slots, so the helper must return at least two bytes for every value.
        widthByte = ByteUtils.hexString2BCDByteArray(Integer.toHexString(x));
        data[2] = widthByte[0];
        data[3] = widthByte[1];
        widthByte = ByteUtils.hexString2BCDByteArray(Integer.toHexString(y));
        data[4] = widthByte[0];
        data[5] = widthByte[1];
        widthByte = ByteUtils.hexString2BCDByteArray(Integer.toHexString(width));
        data[6] = widthByte[0];
        data[7] = widthByte[1];
        widthByte = ByteUtils.hexString2BCDByteArray(Integer.toHexString(height));
        data[8] = widthByte[0];
        data[9] = widthByte[1];
        widthByte = ByteUtils.hexString2BCDByteArray(Integer.toHexString(qrwidth));
        data[10] = widthByte[0];
        data[11] = widthByte[1];

        int j = 12;
        for (int i = 0; i < tempData.length; i++) {
            data[j] = tempData[i];
            j++;
        }
        // This is the only request here sent with an explicit timeout, 10000.
        writeData(cmdName, data, 10000);
    }

    @Override
    public void requestStartOTA(String path) {
        // Starts the chunked upgrade of the file at path, passing 208 as the type argument of
        // onDownloadFileStart.
        onDownloadFileStart(208, path);
    }

    @Override
    public void requestCancelOTA() {
        // Cancelling only clears the flag. The next packet the transfer tries to send is dropped
        // in onDownloadFileToPOS, which then resets the counter and reports status 2.
        isLoading = false;
    }

    @Override
    public void requestMposReset() {
        byte[] cmdName = PackageUtils.CMD_MANAGE_MPOSRESET;
        byte[] data = new byte[]{};
        writeData(cmdName, data);
    }

    @Override
    public void requestMposBackMain() {
        byte[] cmdName = PackageUtils.CMD_MANAGE_MPOSHOME;
        byte[] data = new byte[]{};
        writeData(cmdName, data);
    }

    @Override
    public void requestRandom() {
        byte[] cmdName = PackageUtils.CMD_DEVICE_RANDOM;
        byte[] data = new byte[]{};
        writeData(cmdName, data);
    }

    @Override
    public void requestCloseDevice() {
        byte[] cmdName = PackageUtils.CMD_MANAGE_CLOSEDEVICE;
        byte[] data = new byte[]{0x01};
        writeData(cmdName, data);
    }

    @Override
    public void onRequestBatteryState() {
        byte[] cmdName = PackageUtils.CMD_GET_BAT;
        byte[] data = new byte[]{};
        writeData(cmdName, data);
    }

    @Override
    public void requestSetSn(String SN) {
        byte[] cmdName = PackageUtils.CMD_MANAGE_SETSN;
        // getBytes() uses the platform default charset. The same holds for the Bluetooth name and
        // MAC requests below.
        byte[] data = SN.getBytes();
        writeData(cmdName, data);
    }

    @Override
    public void requestSetBleName(String BLEName) {
        byte[] cmdName = PackageUtils.CMD_MANAGE_SETBLENAME;
        byte[] data = BLEName.getBytes();
        writeData(cmdName, data);
    }

    @Override
    public void requestSetBleMac(String BLEMac) {
        byte[] cmdName = PackageUtils.CMD_MANAGE_SETBLEMAC;
        byte[] data = BLEMac.getBytes();
        writeData(cmdName, data);
    }

    @Override
    public void requestGetDeviceSn() {
        byte[] cmdName = PackageUtils.CMD_MANAGE_GETSN;
        byte[] data = new byte[]{};
        writeData(cmdName, data);
    }

    @Override
    public void requestBTMacAddressAndName() {
        byte[] cmdName = PackageUtils.CMD_MANAGE_GETMACADDRNAME;
        byte[] data = new byte[]{};
        writeData(cmdName, data);
    }

    @Override
    public void onOTAUpdate(String fileName) {
        // Only prepares transfer state: it fills fileBean and packageCount for fileName but posts
        // nothing to the device.
        if (callBackDeviceInterface == null) {
            return;
        }

        file = new File(fileName);
        fileBean = new FileBean();
        try {
            fileBean.setFilePath(fileName);
            fileBean.setFileName(file.getName());
            fileBean.setFileLength(FileOperation.getFileSizes(file));
        } catch (Exception e) {
            e.printStackTrace();
            // If reading the file size fails, it reports the current value of result, which starts
            // at 1.
            callBackDeviceInterface.onOTAUpdateStatus(result);
            return;
        }
        if (fileBean.getFileLength() % maxLength == 0) {
            packageCount = fileBean.getFileLength() / maxLength;
        } else {
            packageCount = fileBean.getFileLength() / maxLength + 1;
        }
    }

    /**
     * greenrobot EventBus 2 registers only objects that declare an onEvent method. This handler
     * lets the constructor's register call succeed, while firmware replies are acted on in
     * DeviceAPICallBack.
     */
    public void onEvent(ResultUpdateAppFirmware mupdateAppFirmware) {

    }

    @Override
    public void updateProgress(UpdateProgress updateProgress) {

    }

    private DecimalFormat df;
    private File file;//文件
    /**
     * Number of data chunks: the file length divided by maxLength, rounded up.
     */
    private int packageCount = 1;//文件通信次数
    private int result = 1;
    private int state = -1;
    /**
     * Chunk size in bytes for each data packet.
     */
    private int maxLength = 256;
    /**
     * Number of the last data packet sent. A value of 0 means only the header has gone out.
     */
    private int startReadPoint = 0;//起始读指针
    /**
     * Gate checked by onDownloadFileToPOS. onDownloadFileStart sets it and requestCancelOTA clears
     * it.
     */
    private boolean isLoading = false;//升级是否在继续
    private int downloadState = 1;
    /**
     * Set once the end packet has been posted, so the next acknowledgement finishes the upgrade
     * with status 0.
     */
    private boolean isDownloadComplete = false;
    private FileBean fileBean;
    private UpdateProgress progress;

    /**
     * 设置升级文件
     *
     * @param type
     * @param fileName
     */
    public void onDownloadFileStart(int type, String fileName) {
        // Set before validation so the header packet can pass the gate. A missing or empty file
        // reports status 2 and sends nothing.
        isLoading = true;
        try {
            file = new File(fileName);
            if (!file.exists()) {
                callBackDeviceInterface.onOTAUpdateStatus(2);
                return;
            }
            if (FileOperation.getFileSizes(file) == 0) {
                callBackDeviceInterface.onOTAUpdateStatus(2);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            callBackDeviceInterface.onOTAUpdateStatus(2);
            return;
        }
        fileBean = new FileBean();
        try {
            fileBean.setFilePath(fileName);
            fileBean.setFileName(file.getName());
            fileBean.setFileLength(FileOperation.getFileSizes(file));
        } catch (Exception e) {
            e.printStackTrace();
            callBackDeviceInterface.onOTAUpdateStatus(2);
            return;
        }
        // The header packet is 8 bytes: 0x00, 0x00, 0x07, 0x5A, then the four bytes that
        // ByteUtils.int2ByteArray returns for the file length.
        byte[] sendData = new byte[8];
        byte[] bytes = ByteUtils.int2ByteArray(fileBean.getFileLength());

        //由文件长度算出通信次数
        if (fileBean.getFileLength() % maxLength == 0) {
            // Rounds up. A 1000-byte file gives 1000/256 = 3 with remainder 232, so 4 chunks; a
            // 512-byte file gives exactly 2.
            packageCount = fileBean.getFileLength() / maxLength;
        } else {
            packageCount = fileBean.getFileLength() / maxLength + 1;
        }
        //组包
        byte sendBag = 0x5A;
        sendData[0] = 0x00;
        sendData[1] = 0x00;
        sendData[2] = 0x07;
        sendData[3] = (byte) (sendBag & 0xff);
        int j = 4;
        for (int i = 0; i < 4; i++) {
            sendData[j] = bytes[i];
            j++;
        }
        // Reset here so a restarted transfer numbers its chunks from 1 again.
        startReadPoint = 0;
        isDownloadComplete = false;
        //开始进入通信
        onDownloadFileToPOS(sendData);
    }


    /**
     * Runs on each successful device acknowledgement. It advances startReadPoint, reports
     * progress, and posts the next chunk or the end packet; once the end packet is acknowledged,
     * it reports status 0. With 4 chunks, replies 1 to 4 trigger packets 1 to 4, reply 5 triggers
     * the end packet, and reply 6 completes the upgrade.
     */
    public void onDownloadFileMeddle(ResultUpdateAppFirmware resultUpdateAppFirmware) {
        if (isDownloadComplete) {
            callBackDeviceInterface.onOTAUpdateStatus(0);
            isDownloadComplete = false;
            startReadPoint = 0;
        } else {
            startReadPoint++;
            // Computed in integer arithmetic before widening to double, with packageCount + 1
            // counting the end packet. For 4 chunks the first reply gives 1*100/5 = 20 and the
            // fifth gives 100.
            double progressInPercent = startReadPoint * 100 / (packageCount + 1);//当前进度
            LogUtils.debug("总包：" + packageCount + "，，现包：" + startReadPoint + "-------->" + progressInPercent);

            progress = new UpdateProgress();
            df = new DecimalFormat("#.#");
            progress.setProgress(Double.parseDouble(df.format(progressInPercent)));

            callBackDeviceInterface.onReceiveOTAProgress(progress);
            // Past the last chunk, it posts the end packet and flags completion instead of reading
            // more data.
            if (startReadPoint > packageCount) {
                //完成
                onDownloadFileEnd();
                isDownloadComplete = true;
                return;
            }

            //组包
            byte[] sendData = null;
            int j = 0;
            int length = 0;
            // Full chunks come before the last one, which carries the remainder. For a 1000-byte
            // file, packet 4 holds 1000 - 3*256 = 232 bytes.
            if (startReadPoint < packageCount)//固定长度
            {
                length = maxLength;
                sendData = new byte[maxLength + 4];
            } else if (startReadPoint == packageCount) {
                length = fileBean.getFileLength() - (startReadPoint - 1) * maxLength;
                sendData = new byte[length + 4];
            }

            // Packet header: the first two bytes of ByteUtils.intByteArray(startReadPoint) as the
            // packet number, then 0x07 and 0x00.
            byte[] bytes = ByteUtils.intByteArray(startReadPoint);
            sendData[0] = bytes[0];
            sendData[1] = bytes[1];
            sendData[2] = 0x07;
            sendData[3] = 0x00;
            LogUtils.trace("当前数据长度：" + length);
            // Reads length bytes for chunk startReadPoint through FileOperation. A null result
            // stops the transfer with status 2 and leaves startReadPoint unchanged.
            byte[] openBytes = FileOperation.readFileByRandomAccess(fileBean, startReadPoint, length, maxLength);
            if (openBytes == null) {
                callBackDeviceInterface.onOTAUpdateStatus(2);
                return;
            }
            j = 4;
            for (int i = 0; i < openBytes.length; i++) {
                sendData[j] = openBytes[i];
                j++;
            }
            onDownloadFileToPOS(sendData);
        }
    }


    public void onDownloadFileEnd() {
        // The end packet is the fixed 4 bytes 0x00, 0x00, 0x07, 0xA5, sent through the same
        // cancellation gate as the data.
        byte[] sendBytes = new byte[]{0x00, 0x00, 0x07, (byte) (0xa5 & 0xff)};
        onDownloadFileToPOS(sendBytes);
    }

    public void onDownloadFileToPOS(byte[] sendData) {
        // Every upgrade packet passes through here. While isLoading is set, it goes out as
        // CMD_MANAGE_DOWNLOADBIN; otherwise the transfer stops, the counter resets and status 2 is
        // reported.
        if (isLoading) {
            writeData(PackageUtils.CMD_MANAGE_DOWNLOADBIN, sendData);
        } else {
            startReadPoint = 0;
            callBackDeviceInterface.onOTAUpdateStatus(2);
        }
    }

}
