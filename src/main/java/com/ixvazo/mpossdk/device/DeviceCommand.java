/*
 * Turns device operations such as card reading, PIN entry, MAC calculation, key loading and
 * queries, limits, merchant name, reboot and firmware transfer into a two-byte command code plus a
 * packed payload. Each request goes through the one statically held CommandTransport, and the
 * reply becomes a model object or raw bytes. Each request method compares the reply code with "00"
 * and otherwise throws SDKException carrying that code. Variable-length fields are framed by a
 * two-byte prefix built by encodeLength and read back with decodeLength after checkRange confirms
 * the bytes are present. Firmware updates run on a background thread that walks updateStep from 1
 * to 3 through signData or exchangeData, while handleUpdateReply decides when to advance and
 * reports progress through OnUpdateCallback.
 */
package com.ixvazo.mpossdk.device;

import com.ixvazo.mpossdk.OnUpdateCallback;
import com.ixvazo.mpossdk.exception.SDKException;
import com.ixvazo.mpossdk.model.CalMacResponse;
import com.ixvazo.mpossdk.model.DeviceInfo;
import com.ixvazo.mpossdk.model.InputPinResponse;
import com.ixvazo.mpossdk.model.SwipeCardResponse;
import com.ixvazo.mpossdk.util.HexUtil;
import com.ixvazo.mpossdk.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * A singleton whose only mutable state is the firmware-update fields at the end, which the update
 * threads and handleUpdateReply share.
 */
public class DeviceCommand {
    /**
     * Created once in the static block below; getInstance hands out this object to every caller.
     */
    private static DeviceCommand instance = null;
    /**
     * One transport shared by every command method; reboot resets it before sending.
     */
    private static CommandTransport transport = null;
    static {
        // Both objects exist as soon as the class is loaded, before any caller can reach
        // getInstance.
        instance = new DeviceCommand();
        transport = new CommandTransport();
    }

    /**
     * Private so getInstance is the only way to reach the object.
     */
    private DeviceCommand() {
        updating = false;
    }

    /**
     * Always returns the object made in the static initializer, including when called from inside
     * the update steps.
     */
    public static DeviceCommand getInstance() {
        return instance;
    }

    private final String commandName = "Command";

    /**
     * 自定义指令
     * @param fCId 携带指令类别 1字节
     * @param subCId 携带指令子类别 1字节
     * @param fData 数据 不能为空
     * @param rData 结果处理方式
     * @return response 设备应答描述{@link com.ixvazo.mpossdk.device.CommandResponse}
     */
    public CommandResponse sendCustom(byte fCId, byte subCId, byte[] fData, byte rData) throws SDKException {
        final byte[] cmd = new byte[]{(byte)0xD1, (byte)0x01};
        // A null payload is rejected with code "04", while the other commands use "02" for bad
        // arguments.
        if (fData == null)   {
            throw new SDKException("04");
        }
        // The frame is fCId, subCId, two length bytes, fData, then rData, so it needs 4 header
        // bytes plus one trailer. The length uses the same split as encodeLength: for 123 data
        // bytes, frame[2] is 1 and frame[3] is HexUtil.ByteToBcd(23).
        byte[] frame = new byte[fData.length + 4 + 1];
        frame[0] = fCId;
        frame[1] = subCId;
        frame[2] = (byte)(fData.length / 100);
        frame[3] = HexUtil.ByteToBcd(fData.length % 100);
        System.arraycopy(fData, 0, frame, 4, fData.length);
        frame[4+fData.length] = rData;
        // subCId is also passed as transport.send's last argument. Other methods pass downContime,
        // downTime, subCommandType, 0x0a or 0 in that position.
        CommandResponse response = transport.send(cmd, frame, 0, CommandTransport.LengthMode.CUSTOM, subCId);
        // Any reply code other than "00" becomes the exception's code, so callers see the device's
        // code unchanged.
        if (!"00".equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        return response;
    }

    /**
     * 刷卡
     * @param downContime 最大交互时间
     * @param accountType 帐号提供类别
     * @param cardType 读卡类型
     * @param token 鉴权token，10字节
     * @param mechine 读卡器启动指令类别
     * @param cardDownTime 最大等待刷卡时间
     * @param phoneOrCard 写卡校验手机尾号或卡号
     * @param transInfo 8字节数据
     * @param count 金额，12字节
     * @param keyIndex 主密钥位置
     * @param encryptInfo 加密信息，仅在读卡器启动指令类别为0x07时发送
     * @return response 读卡结果{@link com.ixvazo.mpossdk.model.SwipeCardResponse}
     * @throws SDKException
     */
    public SwipeCardResponse swipeCard(int downContime, byte accountType, byte cardType, byte[] token, byte mechine, byte cardDownTime, byte[] phoneOrCard, byte[] transInfo, byte[] count, byte keyIndex, byte[] encryptInfo) throws SDKException {
        final byte[] cmd = {(byte)0xD1,(byte)0x05};
        int len = 0;
        byte[] data;

        // token, transInfo and count are required and must be exactly 10, 8 and 12 bytes.
        // phoneOrCard and encryptInfo may be null.
        if(null == (token) || null == (transInfo) || null == (count)){
            throw new SDKException("02");
        }
        if(token.length != 10 || transInfo.length != 8 || count.length != 12){
            throw new SDKException("02");
        }
        // len collects only the optional payload bytes. encryptInfo counts only when mechine is
        // 0x07, because it is sent in no other case.
        if (null != (phoneOrCard)) {
            len += phoneOrCard.length;
        }
        if (null != (encryptInfo) && mechine == 0x07) {
            len += encryptInfo.length;
        }
        // The seven fixed bytes are accountType, cardType, mechine, cardDownTime, the two-byte
        // phoneOrCard length and keyIndex. Mode 0x07 adds two more for the encryptInfo length
        // prefix; if encryptInfo is null in that mode, those two bytes stay zero.
        if (mechine != 0x07) {
            data = new byte[len + (4 + 3)
                    + token.length
                    + transInfo.length
                    + count.length];
        }else {
            data = new byte[len + (4 + 5)
                    + token.length
                    + transInfo.length
                    + count.length];
        }
        int start = 0;
        data[start++] = accountType;
        data[start++] = cardType;
        System.arraycopy(token, 0, data, start, token.length);
        start += token.length;
        data[start++] = mechine;
        data[start++] = cardDownTime;
        // Without phoneOrCard a zero length prefix is still written, so transInfo, count and
        // keyIndex always follow a length field.
        if(null == (phoneOrCard)){
            byte[] bytes = encodeLength(0);
            System.arraycopy(bytes, 0, data, start, bytes.length);
            start += bytes.length;
        }else {

            byte[] bytes = encodeLength(phoneOrCard.length);
            System.arraycopy(bytes, 0, data, start, bytes.length);
            start += bytes.length;
            System.arraycopy(phoneOrCard, 0, data, start, phoneOrCard.length);
            start += phoneOrCard.length;
        }
        System.arraycopy(transInfo, 0, data, start, transInfo.length);
        start += transInfo.length;
        System.arraycopy(count, 0, data, start, count.length);
        start += count.length;
        data[start++] = keyIndex;
        // encryptInfo goes last, after keyIndex, with its own length prefix.
        if (mechine == 0x07 && null != (encryptInfo)) {
            byte[] bytes = encodeLength(encryptInfo.length);
            System.arraycopy(bytes, 0, data, start, bytes.length);
            start += bytes.length;
            System.arraycopy(encryptInfo, 0, data, start, encryptInfo.length);
        }
        // downContime is passed through as transport.send's last argument.
        CommandResponse response = transport.send(cmd, data, 0, CommandTransport.LengthMode.CUSTOM, downContime);
        if (!"00".endsWith(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        SwipeCardResponse resp = new SwipeCardResponse();
        byte[] result = response.getData();
        // Parsing starts at offset 1, so the reply's first byte is never read.
        int pos = 1;
        // One check covers the 10-byte PAN, the 20-byte hash and the skipped byte that follows: 31
        // bytes starting at offset 1.
        checkRange(result, pos, 10 + 20 + 1);
        byte[] pan = new byte[10];
        System.arraycopy(result, pos, pan, 0, 10);
        pos += pan.length;

        // The PAN is kept as hex text with every character F removed.
        resp.setPan(StringUtil.byte2HexStr(pan).replace("F", ""));

        byte[] panHash = new byte[20];
        System.arraycopy(result, pos, panHash, 0, panHash.length);
        pos += panHash.length;
        resp.setPanHash(StringUtil.byte2HexStr(panHash));
        // 跳过一个字节
        pos++;
        checkRange(result, pos, 2);
        // Each track is a two-byte length followed by that many bytes. Java evaluates the two
        // pos++ arguments left to right, so the first byte is b1. A zero length leaves the track
        // unset, but both length bytes are still consumed.
        int len1 = decodeLength(result[pos++], result[pos++]);
        if (len1 > 0) {
            checkRange(result, pos, len1);
            byte[] data1 = new byte[len1];
            System.arraycopy(result, pos, data1, 0, len1);
            pos += len1;
            resp.setOneTrack(StringUtil.byteToStr(data1));
        }

        // Same length-prefixed layout as track one; decodeLength can throw NumberFormatException
        // through Integer.valueOf if the prefix text is not decimal.
        checkRange(result, pos, 2);
        int len2 = decodeLength(result[pos++], result[pos++]);
        if (len2 > 0) {
            checkRange(result, pos, len2);
            byte[] data1 = new byte[len2];
            System.arraycopy(result, pos, data1, 0, len2);
            pos += len2;
            resp.setTwoTrack(StringUtil.byteToStr(data1));
        }

        checkRange(result, pos, 2);
        int len3 = decodeLength(result[pos++], result[pos++]);
        if (len3 > 0) {
            checkRange(result, pos, len3);
            byte[] data1 = new byte[len3];
            System.arraycopy(result, pos, data1, 0, len3);
            pos += len3;
            resp.setThreeTrack(StringUtil.byteToStr(data1));
        }

        // cardInfo is seven bytes: the first four become the expiry date text and byte 4 selects
        // the card type. The last two bytes are skipped.
        byte[] cardInfo = new byte[7];
        checkRange(result, pos, cardInfo.length);
        System.arraycopy(result, pos, cardInfo, 0, cardInfo.length);
        pos += cardInfo.length;

        byte[] expiredDate = new byte[4];
        System.arraycopy(cardInfo, 0, expiredDate, 0, 4);

        // The default is TRACK. A byte 4 value of 2 or 6 switches to IC, so 6 yields IC and 5
        // stays TRACK.
        resp.setCardType(SwipeCardResponse.CardType.TRACK);
        if(cardInfo[4] == 2||cardInfo[4] == 6){
            resp.setCardType(SwipeCardResponse.CardType.IC);
        }

        resp.setExpiryDate(StringUtil.byteToStr(expiredDate));
        // The 10-byte KSN follows cardInfo directly and is stored as hex text.
        byte[] ksn = new byte[10];
        checkRange(result, pos, ksn.length);
        System.arraycopy(result, pos, ksn, 0, ksn.length);
        pos += ksn.length;
        resp.setKSN(StringUtil.byte2HexStr(ksn));

        checkRange(result, pos, 2);
        // Trailing extras use the same length prefix as the tracks but are stored as hex text
        // rather than as decoded characters.
        int len5 = decodeLength(result[pos++], result[pos++]);
        if (len5 > 0) {
            checkRange(result, pos, len5);
            byte[] data1 = new byte[len5];
            System.arraycopy(result, pos, data1, 0, len5);
            pos += len5;
            resp.setExtras(StringUtil.byte2HexStr(data1));
        }

        return resp;
    }
    /**
     * 获取设备信息
     * @return 设备信息
     */
    public DeviceInfo getDeviceInfo() throws SDKException{
        final byte[] cmd = {(byte)0xF1,(byte)0x01};
        // No payload is sent; all information comes from the reply.
        CommandResponse response = transport.send(cmd,null,0,CommandTransport.LengthMode.SHORT,0);
        if(!"00".endsWith(response.getCode())){
            throw new SDKException(response.getCode());
        }
        DeviceInfo info = new DeviceInfo();
        byte[] result = response.getData();
        int pos = 0;
        // One check covers the six fixed fields read next: 12 + 1 + 16 + 10 + 1 + 16 = 56 bytes
        // from offset 0.
        checkRange(result, pos, 12 + 1 + 16 + 10 + 1 + 16);
        byte[] termid = new byte[12];
        System.arraycopy(result, pos, termid, 0, termid.length);
        pos += termid.length;
        // trimZeros keeps only the bytes before the first zero, so a zero-padded field becomes its
        // text alone.
        info.setTermSN(StringUtil.byteToStr(trimZeros(termid)));
        byte[] isSensi = new byte[1];
        isSensi[0] = result[pos++];
        // The single flag byte is kept as hex text rather than as a number.
        info.setPrivatize(StringUtil.byte2HexStr(isSensi));
        byte[] appVer = new byte[16];
        System.arraycopy(result, pos, appVer, 0, appVer.length);
        pos += appVer.length;
        info.setAppVersion(StringUtil.byteToStr(trimZeros(appVer)));
        byte[] resv = new byte[10];
        System.arraycopy(result, pos, resv, 0, resv.length);
        pos += resv.length;
        info.setRetain(StringUtil.byte2HexStr(resv));
        // The status is stored as the raw byte with no conversion.
        info.setDeviceStatus(result[pos++]);
        byte[] osVer = new byte[16];
        System.arraycopy(result, pos, osVer, 0, osVer.length);
        pos += osVer.length;
        info.setFirmwareVersion(StringUtil.byteToStr(trimZeros(osVer)));
        checkRange(result, pos, 2);
        byte[] lenCSN = new byte[2];
        lenCSN[0] = result[pos++];
        lenCSN[1] = result[pos++];
        // Same decoding as decodeLength, written inline: the two bytes' hex text is parsed as a
        // decimal number, and Integer.valueOf throws NumberFormatException if that text contains a
        // non-digit.
        int lenOfCSN = Integer.valueOf(StringUtil.byte2HexStr(lenCSN));
        if(lenOfCSN>0){
            checkRange(result, pos, lenOfCSN);
            byte[] csn = new byte[lenOfCSN];
            System.arraycopy(result, pos, csn, 0, csn.length);
            pos += csn.length;
            info.setCSN(StringUtil.byteToStr(csn));
        }
        checkRange(result, pos, 2);
        byte[] lenKSN = new byte[2];
        lenKSN[0] = result[pos++];
        lenKSN[1] = result[pos++];
        int lenOfKSN = Integer.valueOf(StringUtil.byte2HexStr(lenKSN));
        if(lenOfKSN>0){
            checkRange(result, pos, lenOfKSN);
            byte[] ksn = new byte[lenOfKSN];
            System.arraycopy(result, pos, ksn, 0, ksn.length);
            pos += ksn.length;
            info.setKSN(StringUtil.byteToStr(ksn));
        }
        // The product ID and manufacturer ID are two bytes each and are checked together before
        // either is read.
        checkRange(result, pos, 2 + 2);
        byte[] productID = new byte[2];
        System.arraycopy(result, pos, productID, 0, productID.length);
        pos += productID.length;
        info.setProductID(StringUtil.byte2HexStr(productID));
        byte[] manufactureID = new byte[2];
        System.arraycopy(result, pos, manufactureID, 0, manufactureID.length);
        pos += manufactureID.length;
        info.setManufacturerID(StringUtil.byte2HexStr(manufactureID));
        checkRange(result, pos, 2);
        byte[] lenProduceSN = new byte[2];
        lenProduceSN[0] = result[pos++];
        lenProduceSN[1] = result[pos++];
        int lenOfProduceSN = Integer.valueOf(StringUtil.byte2HexStr(lenProduceSN));
        if(lenOfProduceSN>0){
            checkRange(result, pos, lenOfProduceSN);
            byte[] produceSN = new byte[lenOfProduceSN];
            System.arraycopy(result, pos, produceSN, 0, produceSN.length);
            pos += produceSN.length;
            // Unlike CSN and KSN, the production serial and the boot version below are kept as hex
            // text rather than characters.
            info.setProduceSN(StringUtil.byte2HexStr(produceSN));
        }
        checkRange(result, pos, 2);
        byte[] lenBootVer = new byte[2];
        lenBootVer[0] = result[pos++];
        lenBootVer[1] = result[pos++];
        int lenOfBootVer = Integer.valueOf(StringUtil.byte2HexStr(lenBootVer));
        if(lenOfBootVer>0){
            checkRange(result, pos, lenOfBootVer);
            byte[] bootVer = new byte[lenOfBootVer];
            System.arraycopy(result, pos, bootVer, 0, bootVer.length);
            pos += bootVer.length;
            info.setBootVersion(StringUtil.byte2HexStr(bootVer));
        }
        return info;
    }
    /**
     * pin输入
     * @param tKeyId1 TPK位置
     * @param tKeyId2 TPK位置
     * @param checkTokey 指定密钥工作工作密钥
     * @param check 校验数据
     * @param extData 附加数据，可为空
     * @param asKeyId 随机数密钥索引
     * @param random 随机数，10字节
     * @param encType 加密方式
     * @param downTime 最大等待输入时间
     * @param downMode 附加数据
     * @return pin密文及ksn
     * @throws SDKException
     */
    public InputPinResponse inputPin(byte tKeyId1, byte tKeyId2, byte checkTokey, byte[] check, byte[] extData, byte asKeyId, byte[] random, byte encType, byte downTime, byte[] downMode) throws SDKException {
        final byte[] cmd = {(byte)0x1A, (byte)0x01};
        // check, random and downMode are required. extData may be null and is then sent with a
        // zero length prefix.
        if(null == (check) || null == (random) || null == (downMode)){
            throw new SDKException("02");
        }
        // random must be exactly 10 bytes. The length of check is not tested here; the buffer size
        // below bounds it.
        if( random.length != 10){
            throw new SDKException("02");
        }
        int needLenOfExtData = 0;
        if(extData==null){
            needLenOfExtData = 0;
        }else {
            needLenOfExtData = extData.length;
        }
        int needLenOfDownMode = 0;
        if(downMode == null){
            needLenOfDownMode = 0;
        }else {
            needLenOfDownMode = downMode.length;
        }
        // The fixed bytes are three key bytes, two length prefixes, asKeyId, 10 random bytes,
        // encType and downTime, 20 in all. The 40 therefore leaves room for check up to 20 bytes.
        // A shorter check leaves the buffer's tail zero, and a longer one makes System.arraycopy
        // throw.
        byte[] data = new byte[needLenOfExtData + 40 + needLenOfDownMode];
        int pos = 0;
        data[pos++] = tKeyId1;
        data[pos++] = tKeyId2;
        data[pos++] = checkTokey;
        System.arraycopy(check, 0, data, pos, check.length);
        pos += check.length;

        byte[] bytes = encodeLength(needLenOfExtData);
        data[pos++] = bytes[0];
        data[pos++] = bytes[1];
        if(extData!=null){
            System.arraycopy(extData, 0, data, pos, extData.length);
            pos += extData.length;
        }

        data[pos++] = asKeyId;
        System.arraycopy(random, 0, data, pos, random.length);
        pos += random.length;

        data[pos++] = encType;
        data[pos++] = downTime;
        bytes = encodeLength(needLenOfDownMode);
        data[pos++] = bytes[0];
        data[pos++] = bytes[1];

        System.arraycopy(downMode, 0, data, pos, downMode.length);

        // downTime is widened from byte to int as transport.send's last argument.
        CommandResponse response = transport.send(cmd, data, 0, CommandTransport.LengthMode.CUSTOM, downTime);
        if (!"00".equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        InputPinResponse resp = new InputPinResponse();
        byte[] result = response.getData();

        // The reply is read from offset 0: key ID, PIN length, 8 encrypted bytes and a 10-byte
        // KSN. It needs at least 20 bytes, or System.arraycopy throws.
        pos = 0;
        resp.setKeyID(result[pos++]);
        resp.setPinLen(result[pos++]);
        byte[] encryptedInfo = new byte[8];
        System.arraycopy(result,pos,encryptedInfo,0,encryptedInfo.length);
        pos += encryptedInfo.length;
        resp.setEncryptedData(StringUtil.byte2HexStr(encryptedInfo));

        byte[] ksn = new byte[10];
        System.arraycopy(result,pos,ksn,0,ksn.length);
        pos += ksn.length;
        resp.setKSN(StringUtil.byte2HexStr(ksn));

        return resp;
    }
    /**
     * 算mac
     *
     * @param fCmtKeyId 指定密钥分类
     * @param fmtKeyid 指定密钥工作工作密钥
     * @param macType mac类型
     * @param pinLen 密文长度
     * @param sCardNo 校验数据
     * @param pin 附加数据，可为空
     * @return mac 数据{@link com.ixvazo.mpossdk.model.CalMacResponse mac,ksn}
     */
    public CalMacResponse calculateMac(byte fCmtKeyId, byte fmtKeyid, byte macType, byte pinLen, byte[] sCardNo, byte[] pin) throws SDKException {
        byte[] cmd = {(byte) 0x1A, (byte) 0x04};
        if(null == (sCardNo)){
            throw new SDKException("02");
        }
        int needLenOfPin = 0;
        if(pin != null){
            needLenOfPin = pin.length;
        }
        // The eight fixed bytes are four option bytes and two two-byte length prefixes. pin may be
        // null and is then sent with length zero.
        byte[] data = new byte[sCardNo.length + 8 + needLenOfPin];
        int pos = 0;
        data[pos++] = fCmtKeyId;
        data[pos++] = fmtKeyid;
        data[pos++] = macType;
        data[pos++] = pinLen;
        byte[] lenOfCardNo = encodeLength(sCardNo.length);
        data[pos++] = lenOfCardNo[0];
        data[pos++] = lenOfCardNo[1];
        System.arraycopy(sCardNo, 0, data, pos, sCardNo.length);
        pos += sCardNo.length;

        byte[] lenOfP = encodeLength(needLenOfPin);
        data[pos++] = lenOfP[0];
        data[pos++] = lenOfP[1];
        if(pin!=null){
            System.arraycopy(pin, 0, data, pos, pin.length);
        }

        // The value 0x0a goes to transport.send as its last argument.
        CommandResponse response = transport.send(cmd, data, 0, CommandTransport.LengthMode.CUSTOM, 0x0a);
        if (!"00".equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }

        byte[] result = response.getData();

        // Reply layout as read: one byte at offset 0, two more bytes, the 8-byte MAC, then 10
        // bytes returned as the KSN, 21 bytes in all. Only the MAC and the KSN reach
        // CalMacResponse.
        pos =0;
        byte errCode = result[pos++];
        byte[] mac = new byte[2];
        System.arraycopy(result,pos,mac,0,mac.length);
        pos += mac.length;
        //函数执行成功，获取mac和返回的随机ksn等
        byte[] macData = new byte[8];
        System.arraycopy(result,pos,macData,0,macData.length);
        pos += macData.length;
        byte[] random = new byte[10];
        System.arraycopy(result,pos,random,0,random.length);
        CalMacResponse resp = new CalMacResponse();
        resp.setMAC(StringUtil.byte2HexStr(macData));
        resp.setKSN(StringUtil.byte2HexStr(random));
        return resp;
    }
    /**
     * 数据块发送指令
     * @param keyIdOfT  指定密钥分类
     * @param fmtKeyIdOfT  指定密钥工作工作密钥
     * @param encMode 处理方式
     * @param dataBlock 数据
     * @return mac
     */
    public byte[] sendDataBlock(byte keyIdOfT,byte fmtKeyIdOfT,byte encMode,byte[] dataBlock) throws SDKException {
        final byte[] cmd = {(byte)0x1A, (byte)0x05};
        if(null == (dataBlock)){
            throw new SDKException("02");
        }
        // Three option bytes plus the two-byte length prefix make up the 5 extra bytes.
        byte[] data = new byte[dataBlock.length + 5];
        int pos = 0;
        data[pos++] = keyIdOfT;
        data[pos++] = fmtKeyIdOfT;
        data[pos++] = encMode;
        byte[] len = encodeLength(dataBlock.length);
        data[pos++] = len[0];
        data[pos++] = len[1];
        System.arraycopy(dataBlock, 0, data, pos, dataBlock.length);
        pos += dataBlock.length;

        CommandResponse response = transport.send(cmd, data, 0, CommandTransport.LengthMode.LONG, 0x00);
        if (!"00".equals(response.getCode())) {
            throw new SDKException(response.getCode());
        }
        byte[] result = response.getData();

        // The MAC is reply bytes 2 to 9; the first two reply bytes are skipped, and the reply must
        // hold at least 10 bytes.
        byte[] macResult = new byte[8];
        System.arraycopy(result,2,macResult,0,macResult.length);
        return macResult;
    }
    /**
     * 导入主密钥
     * @param keyIdOfT 密钥编号
     * @param key 密钥密文
     * @return 是否导入成功
     * @throws SDKException
     */
    public boolean loadMasterKey(byte keyIdOfT,byte[] key) throws SDKException {
        final byte[] cmd = {(byte)0x1C,(byte)0x01};
        byte[] data;
        // With a key the payload is the index, two length bytes split as in encodeLength, then the
        // key. A null key sends the index byte alone.
        if(key!=null){
            data = new byte[key.length + 3];
            data[0] = keyIdOfT;
            data[1] = (byte)(key.length / 100);
            data[2] = HexUtil.ByteToBcd(key.length % 100);
            System.arraycopy(key, 0, data, 3, key.length);
        }else {
            data = new byte[]{keyIdOfT};
        }

        CommandResponse response = transport.send(cmd,data,0,CommandTransport.LengthMode.SHORT,0);
        if(!"00".equals(response.getCode())){
            throw new SDKException(response.getCode());
        }
        return true;
    }
    /**
     * 导入工作密钥
     * @param keyIdOfT  所用密钥编号
     * @param key 密钥密文
     * @return 是否导入成功
     * @throws SDKException
     */
    public boolean loadWorkKey(byte keyIdOfT,byte[] key) throws SDKException {
        final byte[] cmd = {(byte)0x1C,(byte)0x02};
        byte[] data;
        // Same payload layout as loadMasterKey; only the command code differs.
        if(key!=null){
            data = new byte[key.length + 3];
            data[0] = keyIdOfT;
            data[1] = (byte)(key.length / 100);
            data[2] = HexUtil.ByteToBcd(key.length % 100);
            System.arraycopy(key, 0, data, 3, key.length);
        }else {
            data = new byte[]{keyIdOfT};
        }


        CommandResponse response = transport.send(cmd,data,0,CommandTransport.LengthMode.SHORT,0);
        if(!"00".equals(response.getCode())){
            throw new SDKException(response.getCode());
        }
        return true;
    }
    /**
     * 自定义查询传输数据
     * @param subCommandType  子命令类型
     * @param fData 传输数据
     * @return 数据回复
     * @throws SDKException
     */
    public byte[] queryCustom(int subCommandType,byte[] fData) throws SDKException {
        final byte[] cmd = {(byte)0x1C,(byte)0x05};
        if(null == (fData)){
            throw new SDKException("02");
        }
        // The request is the fData length prefix followed by fData.
        byte[] data = new byte[2 + fData.length];
        int pos = 0;
        byte[] len = encodeLength(fData.length);
        data[pos++] = len[0];
        data[pos++] = len[1];
        System.arraycopy(fData, 0, data, pos, fData.length);

        // subCommandType reaches the transport only as its last argument and is not written into
        // the payload.
        CommandResponse response = transport.send(cmd,data,0,CommandTransport.LengthMode.CUSTOM,subCommandType);

        if(!"00".equals(response.getCode())){
            throw new SDKException(response.getCode());
        }
        byte[] result = response.getData();

        pos = 0;
        checkRange(result, pos, 2);
        // The reply starts with a length prefix. Exactly that many following bytes are returned
        // and any bytes after them are dropped; a prefix decoding to 0 returns an empty array.
        byte[]fRData = new byte[decodeLength(result[pos++],result[pos++])];
        checkRange(result, pos, fRData.length);
        System.arraycopy(result,pos,fRData,0,fRData.length);
        return fRData;
    }
    /**
     * 清空密钥
     * @return 是否成功
     * @throws SDKException
     */
    public boolean clearKeys() throws SDKException {
        final byte[] cmd = {(byte)0x1C,(byte)0x07};
        CommandResponse response = transport.send(cmd,null,0,CommandTransport.LengthMode.SHORT,0);
        if(!"00".equals(response.getCode())){
            throw new SDKException(response.getCode());
        }
        return true;
    }
    /**
     * 查询密钥信息
     * @param index 密钥索引
     * @return 密钥信息
     * @throws SDKException
     */
    public byte[] queryKeyInfo(byte[] index) throws SDKException {
        final byte[] cmd = {(byte)0x1C,(byte)0x06};
        if(null == index){
            throw new SDKException("02");
        }
        byte[] data = new byte[2 + index.length];
        int pos = 0;
        byte[] len = encodeLength(index.length);
        data[pos++] = len[0];
        data[pos++] = len[1];
        System.arraycopy(index, 0, data, pos, index.length);
        pos += index.length;

        // Uses LONG length mode, where queryCustom uses CUSTOM with a sub-command value.
        CommandResponse response = transport.send(cmd,data,0,CommandTransport.LengthMode.LONG,0);
        if(!"00".equals(response.getCode())){
            throw new SDKException(response.getCode());
        }
        byte[] result = response.getData();

        pos = 0;
        checkRange(result, pos, 2);
        // Same prefixed-reply unpacking as queryCustom; checkRange throws "02" when the reply is
        // shorter than its prefix claims.
        byte[] keys = new byte[decodeLength(result[pos++],result[pos++])];
        checkRange(result, pos, keys.length);
        System.arraycopy(result,pos,keys,0,keys.length);
        return keys;
    }
    /**
     * 查询密钥状态
     * @param keyType 查询类型
     * @return 密钥状态
     * @throws SDKException
     */

    public byte[] queryKeyStatus(byte[] keyType) throws SDKException {
        final byte[] cmd = {(byte)0x1C,(byte)0x08};
        if(null == keyType){
            throw new SDKException("02");
        }
        byte[] data = new byte[2 + keyType.length];
        int pos = 0;
        byte[] len = encodeLength(keyType.length);
        data[pos++] = len[0];
        data[pos++] = len[1];
        System.arraycopy(keyType, 0, data, pos, keyType.length);

        CommandResponse response = transport.send(cmd,data,0,CommandTransport.LengthMode.LONG,0);
        if(!"00".equals(response.getCode())){
            throw new SDKException(response.getCode());
        }
        byte[] result = response.getData();

        pos = 0;
        checkRange(result, pos, 2);
        // The status bytes are returned exactly as the prefix sizes them, so a device reply of
        // prefix 0 yields an empty array.
        byte[] keyStatus = new byte[decodeLength(result[pos++],result[pos++])];
        checkRange(result, pos, keyStatus.length);
        System.arraycopy(result,pos,keyStatus,0,keyStatus.length);
        return keyStatus;
    }
    /**
     * 重启设备
     * @return 是否重启成功
     * @throws SDKException
     */
    public boolean reboot() throws SDKException {
        // The transport is reset first and given 300 ms before the reboot command goes out. An
        // interrupt during that pause is ignored and the command is still sent.
        transport.reset();
        try {
            Thread.sleep(300);
        } catch (InterruptedException ignored) {
        }
        final byte[] cmd ={(byte)0x1D,(byte)0x08};
        CommandResponse response = transport.send(cmd,null,0,CommandTransport.LengthMode.LONG,0);
        if(!"00".endsWith(response.getCode())){
            throw new SDKException(response.getCode());
        }
        return true;
    }
    /**
     * 写入固件到flash
     * @param data 写入数据
     * @return 是否写入成功
     * @throws SDKException
     */
    public boolean writeFirmware(byte[] data)throws SDKException{
        final byte[] cmd = {(byte)0x1D,(byte)0x04};

        // data is passed to the transport as given, with no length prefix or header added here.
        CommandResponse response1 = transport.send(cmd,data,0,CommandTransport.LengthMode.LONG,0);
        if(!"00".endsWith(response1.getCode())){
            throw new SDKException(response1.getCode());
        }
        return true;
    }

    /**
     * 查询固件扇区信息
     * @return 固件扇区信息
     * @throws SDKException
     */
    public byte[] readFirmwareInfo()throws SDKException{
        final byte[] cmd = {(byte)0x1D,(byte)0x05};

        CommandResponse response = transport.send(cmd,null,0,CommandTransport.LengthMode.LONG,0);
        if(!"00".endsWith(response.getCode())){
            throw new SDKException(response.getCode());
        }
        // The reply bytes are returned without parsing.
        return response.getData();
    }
    /**
     * 设置商户名
     * @param index 商户名索引
     * @param merchantName 商户名
     * @return 是否设置成功
     * @throws SDKException
     */
    public boolean setMerchantName(int index,String merchantName)throws SDKException{
        final byte[] cmd = {(byte)0xA1,(byte)0x0E};
        if(null == merchantName){
            throw new SDKException("02");
        }
        byte[] name = null;
        try {
            // The name is encoded as GBK bytes before its length is taken, so the prefix counts
            // bytes, not characters.
            name = merchantName.getBytes("GBK");
        } catch (UnsupportedEncodingException ignored) {
        }
        // Payload layout: two-byte length, name bytes, then index cut to one byte, so index 300 is
        // sent as 300 - 256 = 44.
        byte[] data = new byte[2+name.length+1];
        int pos = 0;
        byte[] len = encodeLength(name.length);
        data[pos++] = len[0];
        data[pos++] = len[1];
        System.arraycopy(name, 0, data, pos, name.length);
        pos += name.length;
        data[pos++] = (byte)index;
        CommandResponse response = transport.send(cmd,data,0,CommandTransport.LengthMode.LONG,0);
        if(!"00".endsWith(response.getCode())){
            throw new SDKException(response.getCode());
        }
        return true;
    }
    /**
     * 发送A1 01指令
     * @return 是否执行成功
     * @throws SDKException
     */
    public boolean sendMerchantCommand() throws SDKException{
        final byte[] cmd = {(byte)0xA1,(byte)0x01};

        // No payload; success means only that the reply code passed the "00" check.
        CommandResponse response = transport.send(cmd,null,0,CommandTransport.LengthMode.LONG,0);
        if(!"00".endsWith(response.getCode())){
            throw new SDKException(response.getCode());
        }
        return true;
    }
    /**
     * 设置上电限额
     * @param vOfcardOfPOnLimit  上电IC卡刷卡限额
     * @param vOfqpc 上电双免刷卡限额
     * @return 是否设置成功
     * @throws SDKException
     */
    public boolean setLimits(int vOfcardOfPOnLimit,int vOfqpc)throws SDKException{
        final byte[] cmd = {(byte)0xA1,(byte)0x04};
        byte[] data = new byte[4];
        int pos = 0;
        // Each limit is sent as two big-endian bytes of its low 16 bits. For example, 5000 becomes
        // 0x13, 0x88, and 70000 keeps only 70000 - 65536 = 4464.
        data[pos++] = (byte)((vOfcardOfPOnLimit>>8)&0xff);
        data[pos++] = (byte)(vOfcardOfPOnLimit&0xff);
        data[pos++] = (byte)((vOfqpc>>8)&0xff);
        data[pos++] = (byte)(vOfqpc&0xff);

        CommandResponse response = transport.send(cmd,data,0,CommandTransport.LengthMode.LONG,0);
        if(!"00".endsWith(response.getCode())){
            throw new SDKException(response.getCode());
        }
        return true;
    }
    /**
     * 获取上电限额
     * @return 限额信息
     * @throws SDKException
     */
    public byte[] getLimits()throws SDKException{
        final byte[] cmd = {(byte)0xA1,(byte)0x05};

        CommandResponse response = transport.send(cmd,null,0,CommandTransport.LengthMode.LONG,0);
        if(!"00".endsWith(response.getCode())){
            throw new SDKException(response.getCode());
        }
        // Raw reply bytes, returned without parsing.
        return response.getData();
    }
    /**
     * 导入用户密钥
     * @param encKey 密钥加密密钥
     * @param checkValue 密钥校验值
     * @param keyInfo 密钥数据
     * @param sig  数字签名
     * @return 是否导入成功
     * @throws SDKException
     */
    public boolean writeKeyBlock(byte[] encKey,byte[] checkValue,byte[] keyInfo,byte[] sig) throws SDKException {
        // All four parts are required; any null argument gives "02" before anything is sent.
        if(null == encKey || null == checkValue || null==keyInfo || null==sig){
            throw new SDKException("02");
        }
        final byte[] cmd = {(byte)0x1D,(byte)0x01};
        // The four parts are copied back to back into an 8-byte buffer, so their combined length
        // may not exceed 8. With fewer bytes, the remaining positions are sent as zero.
        byte[] data = new byte[4*2];
        int pos = 0;
        System.arraycopy(encKey,0,data,pos,encKey.length);
        pos+=encKey.length;
        System.arraycopy(checkValue,0,data,pos,checkValue.length);
        pos+=checkValue.length;
        System.arraycopy(keyInfo,0,data,pos,keyInfo.length);
        pos+=keyInfo.length;
        System.arraycopy(sig,0,data,pos,sig.length);

        CommandResponse response = transport.send(cmd,data,0,CommandTransport.LengthMode.SHORT,0);
        if(!"00".endsWith(response.getCode())){
            throw new SDKException(response.getCode());
        }
        return true;
    }
    /**
     * 签名数据
     * @param sigType 签名类别
     * @param rand 数据段一
     * @param modLen 带长度前缀的数据段
     * @param mod 数据段二
     * @return 设备应答数据
     * @throws SDKException
     */
    public byte[] signData(byte sigType,byte[] rand,byte[] modLen,byte[] mod) throws SDKException {
        // pos starts at 1, just after sigType, which is where rand goes when no modLen is given.
        int pos = 1;
        final byte[] cmd = {(byte)0x1D,(byte)0x09};
        byte[] data;
        // Without modLen the buffer is 11 bytes; with it, the buffer holds sigType, a two-byte
        // prefix, modLen and 10 more bytes. rand and mod are not counted in either size and land
        // in the space after the prefixed segment. In a firmware block step, a 1000-byte block
        // makes a 1011-byte payload.
        if(modLen == null){
            data = new byte[1+2*5];
        }else {
            data = new byte[1+2*3+modLen.length+2*2];
        }
        data[0] = sigType;

        if(modLen != null){
            byte[] mLen = encodeLength(modLen.length);
            data[1] = mLen[0];
            data[2] = mLen[1];
            System.arraycopy(modLen,0,data,3,modLen.length);
            pos = modLen.length + 3;
        }

        // rand is placed immediately after the prefixed segment and mod follows rand. A null rand
        // leaves pos unchanged, so mod then takes its place.
        if(rand != null){
            System.arraycopy(rand,0,data,pos,rand.length);
            pos+=rand.length;
        }

        if(mod != null){
            System.arraycopy(mod,0,data,pos,mod.length);
        }

        CommandResponse response = transport.send(cmd,data,0,CommandTransport.LengthMode.LONG,0);
        if(!"00".endsWith(response.getCode())){
            throw new SDKException(response.getCode());
        }
        return response.getData();
    }
    /**
     * 数据交换
     * @param dataLen1 第一字节
     * @param dataLen2 第二字节
     * @param data 数据，可为空
     * @return 设备应答数据
     * @throws SDKException
     */
    public byte[] exchangeData(byte dataLen1,byte dataLen2,byte[] data) throws SDKException {
        int pos = 0;
        final byte[] cmd = {(byte)0x1D,(byte)0x0D};
        byte[] fData;
        // The two leading bytes are always sent. With data, a length prefix and the data follow;
        // without it, two zero bytes fill out the four-byte payload.
        if(data == null){
            fData = new byte[2+2];
        }else {
            fData = new byte[2+2+data.length];
        }
        fData[pos++] = dataLen1;
        fData[pos++] = dataLen2;

        if(data != null){
            byte[] dLen = encodeLength(data.length);
            fData[pos++] = dLen[0];
            fData[pos++] = dLen[1];
            System.arraycopy(data,0,fData,pos,data.length);
        }
        CommandResponse response = transport.send(cmd,fData,0,CommandTransport.LengthMode.LONG,0);
        if(!"00".endsWith(response.getCode())){
            throw new SDKException(response.getCode());
        }
        return response.getData();
    }

    /**
     * 固件升级
     * @param in 固件数据流
     * @param callback 升级进度回调
     */

    public synchronized void updateFirmware(final InputStream in, final OnUpdateCallback callback)  {
        // Returns at once. The work runs on a new thread, and progress and errors reach the caller
        // only through callback. The updating flag is set here, before that thread starts.
        if(!updating){
            updating = true;
            // A second call while a transfer is running does nothing, because the flag is already
            // set, and the caller receives no callback for it.
            Thread updateThread = new Thread(){
                @Override
                public void run() {
                    try {
                        if(in != null){
                            // The whole stream is read before any command is sent. A read failure
                            // surfaces as IllegalStateException and is caught below as a
                            // RuntimeException with code "02".
                            byte[] fileData = readAll(in);
                            // The shared update state is reset for this run, and step 1 is the
                            // first command sent.
                            updateDone = false;
                            updateStep = 1;
                            reportedPercent = 0;
                            updateOffset = 0;
                            updating = true;
                            // The loop runs until updateStep passes 3, or until updateDone is set
                            // by a null reply or a reply whose code is not "00". An SDKException
                            // from a command leaves the loop through the catch instead.
                            do {
                                sendUpdateStep(fileData, callback);
                                if(updateStep <= 3 && !updateDone){
                                    continue;
                                }
                                break;
                            }while (true);
                            // After a rejected reply the run also ends here without onError; the
                            // callback learns of it only through onUpdateNotify(0, false).
                            updating = false;
                        }else {
                            updating = false;
                            if(callback!=null){
                                callback.onError("02","输入流不能为空");
                            }
                        }
                    } catch (SDKException e) {
                        e.printStackTrace();
                        // Clearing the flag on each failure path lets a later call start a new
                        // update.
                        updating = false;
                        if(callback!=null){
                            callback.onError(e.getErrCode(), e.getMessage());
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        updating = false;
                        if(callback!=null){
                            callback.onError("02", e.toString());
                        }
                    }
                }
            };
            updateThread.start();
        }
    }

    // region DOWNLOAD FUNC
    private void sendUpdateStep(byte[] fileData, OnUpdateCallback callback) throws SDKException {
        byte[] data = null;
        switch (updateStep) {
            case 1:
                // Step 1 sends signData type 0x01 with no data segments, which is an 11-byte
                // payload holding only the type.
                data = signData((byte)0x01,null,null,null);

                break;
            case 2:
                // Step 2 sends the next block together with the current offset and the total file
                // length.
                byte[] offsetByte = StringUtil.intToBytes2(updateOffset);
                byte[] fileLen = StringUtil.intToBytes2(fileData.length);
                byte[] blockData;

                // The last, shorter block is sized by the remainder. A 2500-byte file goes from
                // offset 0 to 1000 to 2000; then 2000 + 1000 > 2500 gives a 500-byte block and
                // offset 2500. An empty file sends a zero-length block at once.
                if (updateOffset + blockSize > fileData.length) {
                    blockData = new byte[fileData.length % blockSize];
                    System.arraycopy(fileData, updateOffset, blockData, 0, blockData.length);
                    updateOffset += blockData.length;
                } else {
                    blockData = new byte[blockSize];
                    System.arraycopy(fileData, updateOffset, blockData, 0, blockData.length);
                    updateOffset += blockData.length;
                }
                // getInstance returns this same object, so this call behaves like calling signData
                // directly.
                DeviceCommand device = getInstance();
                // The offset and file length go in as rand and mod, so in the payload they follow
                // the prefixed block.
                data = device.signData((byte)0x02,offsetByte,blockData,fileLen);
                break;
            case 3:
                // Step 3 sends signData type 0x03 with no data segments.
                data = signData((byte)0x03,null,null,null);
                break;
            default:
                break;
        }
        // This branch is also reached for any step value outside 1 to 3, since data stays null
        // there; setting updateDone ends the loop.
        if (data == null) {
            updateDone = true;
        } else {

            handleUpdateReply(fileData, data, callback);
        }
    }

    /**
     * 按类型发送固件升级的一步
     * @param type 升级类型
     */
    private void sendUpdateStepWithType(byte[] fileData, byte type, OnUpdateCallback callback) throws SDKException {
        byte[] data = null;
        switch (updateStep) {
            case 1:
                // Same three steps as sendUpdateStep, but sent through exchangeData, with the type
                // byte as the second leading byte.
                data = exchangeData((byte)0x01,type,null);
                break;
            case 2:
                byte[] blockData;

                // Blocks are cut exactly as in sendUpdateStep, sharing updateOffset and blockSize.
                if (updateOffset + blockSize > fileData.length) {
                    blockData = new byte[fileData.length % blockSize];
                    System.arraycopy(fileData, updateOffset, blockData, 0, blockData.length);
                    updateOffset += blockData.length;
                } else {
                    blockData = new byte[blockSize];
                    System.arraycopy(fileData, updateOffset, blockData, 0, blockData.length);
                    updateOffset += blockData.length;
                }
                DeviceCommand device = getInstance();
                // Step 2 here sends only the block; no offset or total length goes with it.
                data = device.exchangeData((byte)0x02,type,blockData);
                break;
            case 3:
                data = exchangeData((byte)0x03,type,null);
                break;
            default:
                break;
        }
        if (data == null) {
            updateDone = true;
        } else {

            handleUpdateReply(fileData, data, callback);
        }
    }

    /**
     * Reads the reply's first byte as the step it answers and bytes 1 and 2 as a two-character
     * result code, so the reply must hold at least 3 bytes.
     */
    private void handleUpdateReply(byte[] fileData, byte[] data, OnUpdateCallback callback) {
        int replyStepType = data[0];
        byte[] replyErrCode = new byte[2];
        replyErrCode[0] = data[1];
        replyErrCode[1] = data[2];
        // The two bytes become text through the platform default charset and must read as the
        // characters 0 and 0.
        if ("00".equals(new String(replyErrCode))) {
            // A reply that echoes a different step does not advance the step, so the same step is
            // sent again. In step 2 the offset has already moved, so the next block follows.
            if (replyStepType != updateStep) {
                // Progress is reported here with false and without the reportedPercent filter, so
                // the same percent can repeat.
                int percent = updateOffset * 100 / fileData.length;
                if (callback != null) {
                    callback.onUpdateNotify(percent, false);
                }
            } else {
                // Step 2 stays current until the offset reaches the file length. For a 2500-byte
                // file, after the first block 1000 * 100 / 2500 reports 40. Later blocks notify
                // only when the percent rises above the last one reported.
                if (updateStep == 2) {
                    // An empty file matches at once, since both values are 0, so step 3 follows
                    // the first block reply.
                    if (updateOffset == fileData.length) {
                        updateStep++;
                    } else {
                        int percent = updateOffset * 100 / fileData.length;
                        if (percent > reportedPercent) {
                            if (callback != null) {
                                callback.onUpdateNotify(percent, true);
                            }
                            reportedPercent = percent;
                        }
                    }
                } else {
                    // Steps 1 and 3 advance on a matching reply. After step 3, updateStep becomes
                    // 4 and the loop in the update thread stops.
                    updateStep++;
                }
                // 100 is reported when step 2 finishes, before step 3's command is sent.
                if (updateStep == 3) {
                    if (callback != null) {
                        callback.onUpdateNotify(100, true);
                    }
                }
            }
        } else {
            // Any other code reports 0 with false and ends the run by setting updateDone.
            if (callback != null) {
                callback.onUpdateNotify(0, false);
            }
            updateDone = true;
        }
    }

    private byte[] readAll(InputStream in){
        byte[] result=null;
        try {
            // Input is collected in a fixed 1,024,000-byte buffer, so a longer stream makes
            // System.arraycopy throw IndexOutOfBoundsException. On success the result is cut down
            // to the bytes actually read. The stream is closed in all cases.
            result = new byte[1024000];
            int fileLenth = 0;
            int theBytes = 0;
            // A read that returns 0 bytes is simply retried; only -1 ends the loop.
            while (theBytes != -1) {
                // A fresh 1024-byte buffer is used for each read, and only the theBytes actually
                // returned are copied.
                byte[] buffer = new byte[1024];
                theBytes = in.read(buffer, 0, 1024);
                if (theBytes > 0) {
                    System.arraycopy(buffer, 0, result, fileLenth, theBytes);
                    fileLenth += theBytes;
                }
            }
            byte[] bytes = result;
            result = new byte[fileLenth];
            System.arraycopy(bytes, 0, result, 0, fileLenth);
        } catch (IOException e) {
            e.printStackTrace();
            // The IOException is rethrown unchecked, so the update thread's RuntimeException
            // handler reports it with code "02".
            throw new IllegalStateException(e);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        return  result;
    }

    /**
     * Same worker as updateFirmware, but each step goes through sendUpdateStepWithType with type.
     * Both methods synchronize on the singleton and test the same updating flag, so while a
     * transfer runs neither can start another.
     */
    public synchronized void updateFirmwareWithType(final InputStream in,final byte type, final OnUpdateCallback callback)  {
        if(!updating){
            updating = true;
            Thread updateThread = new Thread(){
                @Override
                public void run() {
                    try {
                        if(in != null){
                            byte[] fileData = readAll(in);
                            updateDone = false;
                            updateStep = 1;
                            reportedPercent = 0;
                            updateOffset = 0;
                            updating = true;
                            do {
                                // type is captured by the anonymous thread, which is why it is
                                // final in the signature.
                                sendUpdateStepWithType(fileData,type, callback);
                                if(updateStep <= 3 && !updateDone){
                                    continue;
                                }
                                break;
                            }while (true);
                            updating = false;
                        }else {
                            updating = false;
                            if(callback!=null){
                                callback.onError("02","输入流不能为空");
                            }
                        }
                    } catch (SDKException e) {
                        e.printStackTrace();
                        updating = false;
                        if(callback!=null){
                            callback.onError(e.getErrCode(), e.getMessage());
                        }
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        updating = false;
                        if(callback!=null){
                            callback.onError("02", e.toString());
                        }
                    }

                }
            };
            updateThread.start();
        }
    }

    // endregion

    private byte[] trimZeros(byte[] data){
        // len counts the bytes up to the first zero, so {0x41, 0x42, 0x00, 0x43} gives 2 bytes and
        // everything after the first zero is dropped. An array with no zero is copied whole, and
        // one starting with zero gives an empty array.
        int len = 0;
        for(int i = 0;i < data.length;i++){
            if(data[i] != 0){
                len++;
            }else {
                break;
            }
        }
        byte[] result = new byte[len];
        System.arraycopy(data,0,result,0,len);
        return result;
    }
    private byte[] encodeLength(int length){
        byte[] bytes = new byte[2];
        // The hundreds go into the first byte as a plain value, and the last two decimal digits go
        // through HexUtil.ByteToBcd, so 123 gives 1 and ByteToBcd(23). The first byte's cast holds
        // up to 25599; 25600 wraps it to 0.
        bytes[0] = (byte)(length/100);
        bytes[1] = HexUtil.ByteToBcd(length%100);

        return bytes;
    }

    private int decodeLength(byte b1,byte b2){
        byte[] bytes = new byte[2];
        bytes[0] = b1;
        bytes[1] = b2;

        // The reverse of encodeLength: both bytes are turned into hex text and parsed as a decimal
        // number, so their hex digits are read as decimal digits. Integer.valueOf throws
        // NumberFormatException if the text is not a decimal number.
        return Integer.valueOf(StringUtil.byte2HexStr(bytes));
    }

    private void checkRange(byte[] data, int pos, int len) throws SDKException {
        // Comparing pos with data.length - len avoids computing pos + len, which could overflow.
        // For a 10-byte array, pos 8 with len 2 passes and len 3 throws "02"; a null array always
        // throws.
        if (data == null || pos < 0 || len < 0 || pos > data.length - len) {
            throw new SDKException("02");
        }
    }

    /**
     * Bytes per step-2 block; also the divisor that sizes the final partial block.
     */
    private int blockSize = 1000;
    /**
     * The highest percent sent to onUpdateNotify with true during step 2, so equal or lower values
     * are not sent again.
     */
    private int reportedPercent = 0;
    /**
     * Bytes of the file already sent. It advances in the step method before the reply is checked.
     */
    private int updateOffset = 0;
    /**
     * Values 1 to 3 select the command in the step methods; handleUpdateReply moves it past 3 to
     * end the run. It has no set value until a run starts it at 1.
     */
    private int updateStep;
    /**
     * Set when a reply is null or its code is not "00", which stops the update loop.
     */
    private boolean updateDone = false;
    /**
     * Volatile because the worker thread clears it while callers read it inside the synchronized
     * start methods.
     */
    private volatile boolean updating = false;
}
