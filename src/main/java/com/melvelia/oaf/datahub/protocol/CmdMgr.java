/*
 * Builds outgoing device commands and hands them off as RequestData events on the default
 * EventBus. Callers use the single instance from getInstance. Each public method pairs a two-byte
 * command constant from PackageUtils with a payload it assembles, then passes both through
 * writeData. This class neither sends bytes nor waits for a reply: replies arrive separately as
 * RespondData, and MPos matches them against the same PackageUtils constants.
 */
package com.melvelia.oaf.datahub.protocol;

import com.melvelia.common.ByteUtils;

import de.greenrobot.event.EventBus;

//构造发送协议类
public class CmdMgr {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this same object.
     */
    private static CmdMgr ourInstance = new CmdMgr();

    public static CmdMgr getInstance() {
        return ourInstance;
    }

    /**
     * 封装 RequestData 实体类,
     * @param cmd   指令
     * @param data 请求数据
     */
    private void writeData(byte[] cmd, byte[] data) {
        // Every command method ends here. Commands without parameters pass a zero-length array
        // rather than null, so a RequestData payload is never null from this class.
        EventBus.getDefault().post(new RequestData(cmd, data));
    }

    private CmdMgr() {
    }

/*----------------------------------------管理类指令-------------------------------------*/
    public void setSN(String sn) {
        // String.getBytes uses the platform default charset, so non-ASCII serial numbers encode
        // differently on different platforms. A null sn throws NullPointerException before
        // anything is posted.
        byte[] data = sn.getBytes();
        byte[] cmd = PackageUtils.CMD_MANAGE_SETSN;
        writeData(cmd, data);
    }

    public void echo(byte [] data){
        // The caller's array is posted as is, not copied, so changing it after the call also
        // changes the queued request.
        byte[] realData = data;
        byte[] cmd = PackageUtils.CMD_ECHO;
        writeData(cmd, realData);
    }

    /**
     * Payload is 7 bytes: an on/off flag, then the 6 MAC bytes. For "AA:BB:CC:DD:EE:FF" the colons
     * are stripped to "AABBCCDDEEFF" before conversion. If the converted MAC is shorter than 6
     * bytes, arraycopy throws. Bytes past the sixth are dropped.
     */
    public void opBT(boolean isOn,String mac){
        byte[] data = new byte[7];
        data[0] = (byte)(isOn ? 0x01 : 0x00);
        byte[] macB = ByteUtils.hexString2ByteArray(mac.replace(":", ""));
        System.arraycopy(macB, 0, data, 1, 6);
        byte[] cmd = PackageUtils.CMD_OP_BT;
        writeData(cmd, data);
    }

    public void auth(String key){
        // 密钥转ascii
        byte[] asciiKey = ByteUtils.string2ASCIIByteArray("");
        // The result is matched by MPos under CMD_AUTH and posted as an AuthInfo event.
        writeData(PackageUtils.CMD_AUTH, asciiKey);
    }

    public void getDevInfo() {
        writeData(PackageUtils.CMD_DEVICE_INFO, new byte[]{});
    }

    /**
     * 随机数
     */
    public void getDeviceRandom(){
        writeData(PackageUtils.CMD_DEVICE_RANDOM, new byte[]{});
    }

    /**
     * 获取设备 Mac 和名称
     */
    public void getMacName(){
        writeData(PackageUtils.CMD_MANAGE_GETMACADDRNAME, new byte[]{});
    }

    /**
     * 设备硬件复位
     */
    public void getManageMposReset(){
        writeData(PackageUtils.CMD_MANAGE_MPOSRESET, new byte[]{});
    }

    /**
     * 设备返回主页
     */
    public void getManageMposHome(){
        writeData(PackageUtils.CMD_MANAGE_MPOSHOME, new byte[]{});
    }

    /**
     * 关闭设备
     */
    public void getCloseDevice(){
        writeData(PackageUtils.CMD_MANAGE_CLOSEDEVICE, new byte[]{});
    }

    /**
     * 获取电池电量
     */
    public void getBat(){
        byte[] cmd = PackageUtils.CMD_GET_BAT;
        byte[] data = new byte[]{};
        writeData(cmd, data);
    }

    /*----------------------------------------管理类指令-------------------------------------*/

    /*----------------------------------------IC卡-------------------------------------*/
    /**
     * IC卡下电（不带卡座参数）
     */
    public void powerOffIC(){
        // Uses the same command as getICPowerOFF but sends no slot byte.
        writeData(PackageUtils.CMD_ICCARD_POWER_OFF, new byte[]{});
    }

    /**
     * 查询IC卡状态
     */
    public void getICState(){
        writeData(PackageUtils.CMD_ICCARD_QUERY, new byte[]{});
    }

    /**
     * IC卡上电
     */
    public void getICPowerON(byte instruction, byte slot, byte[] flag){
        byte cmd[] = PackageUtils.CMD_ICCARD_POWER_ON;
        // Layout is instruction, slot, then flag[0..3], 6 bytes in all. flag needs at least 4
        // elements or the loop throws ArrayIndexOutOfBoundsException. Elements after the fourth
        // are ignored.
        byte requestData[] = new byte[6];
        requestData[0] = instruction;
        requestData[1] = slot;
        for (int i = 2; i < requestData.length; i++) {
            requestData[i] = flag[i - 2];
        }
        writeData(cmd, requestData);
    }

    /**
     * IC卡下电
     */
    public void getICPowerOFF(byte slot){
        writeData(PackageUtils.CMD_ICCARD_POWER_OFF, new byte[]{slot});
    }

    /**
     * 发送APDU指令
     */
    public void getICSendApdu(byte slot, byte[] len, byte[] apdu) {
        // The payload is slot, then len, then apdu, packed back to back. Example: slot 0x00, len
        // {0x00,0x05} and a 5-byte APDU give 1+2+5 = 8 bytes. len is copied verbatim and never
        // checked against apdu.length.
        byte[] requestDataByte = new byte[1 + len.length + apdu.length];
        int index_ = 0;
        requestDataByte[index_++] = slot;  //卡座

        for (int j = 0; j < len.length; j++) {
            requestDataByte[index_++] = len[j];
        }

        for (int k = 0; k < apdu.length; k++) {
            requestDataByte[index_++] = apdu[k];
        }
        byte cmd[] = PackageUtils.CMD_ICCARD_SEND_APDU;
        writeData(cmd, requestDataByte);
    }

    /*----------------------------------------IC卡-------------------------------------*/

/*----------------------------------------PBOC功能-------------------------------------*/
    /**
     * PBOC流程开始指令
     */
    public void getPbocStart(){
        writeData(PackageUtils.CMD_PBOC_OPTION_START, new byte[]{});
    }

    /**
     * PBOC第二次授权
     */
    public void getPbocSecAuthor(){
        writeData(PackageUtils.CMD_PBOC_SECOND_AUTHORIZE, new byte[]{});
    }

    /**
     * PBOC流程结束
     */
    public void getPbocEnd(byte pbocresult){

        // The single payload byte is the caller's transaction outcome. MPos posts nothing for the
        // reply to this command.
        writeData(PackageUtils.CMD_PBOC_OPTION_END, new byte[]{pbocresult});
    }
/*----------------------------------------PBOC功能-------------------------------------*/
}
