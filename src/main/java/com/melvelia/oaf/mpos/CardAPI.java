/*
 * Builds card-reader request frames and posts them on EventBus as RequestData, each with a timeout
 * sized to how long the device may wait. Parsed reply objects come back as EventBus events and go
 * to the callback on the main thread. Without a callback they are dropped. Requests and replies
 * are matched only by type, so each reply type reaches exactly one callback method.
 */
package com.melvelia.oaf.mpos;

import com.melvelia.common.ByteUtils;
import com.melvelia.oaf.apiv2.CallBackCardInterface;
import com.melvelia.oaf.apiv2.RequestCardInterface;
import com.melvelia.oaf.card.CardTypeInfo;
import com.melvelia.oaf.card.CloseCard;
import com.melvelia.oaf.card.IDCardApduResult;
import com.melvelia.oaf.card.Result0LLVar;
import com.melvelia.oaf.card.ResultVar;
import com.melvelia.oaf.card.StartPbocOptionAttribute;
import com.melvelia.oaf.card.magcardinfonew;
import com.melvelia.oaf.datahub.protocol.PackageUtils;
import com.melvelia.oaf.datahub.protocol.RequestData;

import de.greenrobot.event.EventBus;

/**
 * 卡类接口: 发出寻卡、读磁道、PBOC 指令, 把 MPos 解析出的应答交给回调 (主线程)
 */
public class CardAPI implements RequestCardInterface {
    /** 设备等待之外留给链路往返的时间 */
    private static final int LINK_MARGIN_MS = 5000;
    /**
     * Timeout for PBOC start and second authorization, three times DEFAULT_OVERTIME_MS.
     */
    private static final int PBOC_OVERTIME_MS = 15000;

    private CallBackCardInterface callBackCardInterface;

    public CardAPI() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void setCallback(CallBackCardInterface callBackCardInterface) {
        this.callBackCardInterface = callBackCardInterface;
    }

    /**
     * The request is posted, not written here. The timeout covers the whole exchange.
     */
    private void writeData(byte[] cmdName, byte[] data, int timeout) {
        EventBus.getDefault().post(new RequestData(cmdName, data, timeout));
    }

    /**
     * 参数: 模式, 6 字节金额, 卡类型, 等待秒数, 8 字节保留
     */
    @Override
    public void requestCheckCard(int mode, byte[] amount, int payType, int timeout, byte[] reserved) {
        // timeout arrives in milliseconds and is clamped to 1..255 whole seconds so it fits one
        // byte. Examples: 30000 gives 30 seconds and a 35000 ms request timeout; 500 gives 1 and
        // 6000 ms; 400000 gives 255 and 260000 ms.
        int seconds = Math.max(1, Math.min(255, timeout / 1000));
        // 17 bytes: mode at 0, amount at 1-6, pay type at 7, seconds at 8, reserved at 9-16.
        byte[] data = new byte[1 + 6 + 1 + 1 + 8];
        data[0] = ByteUtils.intByte(mode);
        // A shorter amount leaves trailing zero bytes, and a longer one is cut to 6. amount and
        // reserved must not be null.
        System.arraycopy(amount, 0, data, 1, Math.min(6, amount.length));
        data[7] = ByteUtils.intByte(payType);
        data[8] = ByteUtils.intByte(seconds);
        System.arraycopy(reserved, 0, data, 9, Math.min(8, reserved.length));
        writeData(PackageUtils.CMD_MAGTRACK_OPEN, data, seconds * 1000 + LINK_MARGIN_MS);
    }

    /**
     * 参数: 磁道加密类型, 32 字节密钥因子
     */
    @Override
    public void requestGetMagCardData(byte[] key, int encryptType) {
        // One type byte followed by the whole key, whatever its length.
        byte[] data = new byte[1 + key.length];
        data[0] = ByteUtils.intByte(encryptType);
        System.arraycopy(key, 0, data, 1, key.length);
        writeData(PackageUtils.CMD_MAGTRACK_READ, data, RequestData.DEFAULT_OVERTIME_MS);
    }

    /**
     * 参数: 模式, 6 字节金额, 3 字节日期 yyMMdd, 3 字节时间 HHmmss, 卡类型
     */
    @Override
    public void requestPbocStart(int mode, StartPbocOptionAttribute attribute) {
        // 14 bytes: mode at 0, amount at 1-6, date at 7-9, time at 10-12, card type at 13.
        byte[] data = new byte[1 + 6 + 3 + 3 + 1];
        data[0] = ByteUtils.intByte(mode);
        // Each conversion must yield at least 6, 3 and 3 bytes in turn or arraycopy throws. Any
        // extra bytes are dropped.
        System.arraycopy(ByteUtils.str2Bcd(attribute.getAuthAmount()), 0, data, 1, 6);
        System.arraycopy(ByteUtils.str2Bcd(attribute.getTransDate()), 0, data, 7, 3);
        System.arraycopy(ByteUtils.str2Bcd(attribute.getTransTime()), 0, data, 10, 3);
        data[13] = ByteUtils.intByte(attribute.getcardType());
        writeData(PackageUtils.CMD_PBOC_OPTION_START, data, PBOC_OVERTIME_MS);
    }

    /**
     * 参数: 两字节长度加后台返回的 TLV (十六进制串)
     */
    @Override
    public void requestPbocSecondGAC(String hex) {
        byte[] tlv = ByteUtils.hexString2ByteArray(hex);
        byte[] data = new byte[2 + tlv.length];
        // Big-endian length. Example: a 300-byte TLV gives 0x01 0x2C. Only the low 16 bits of the
        // length are kept.
        data[0] = (byte) (tlv.length >> 8);
        data[1] = (byte) tlv.length;
        System.arraycopy(tlv, 0, data, 2, tlv.length);
        writeData(PackageUtils.CMD_PBOC_SECOND_AUTHORIZE, data, PBOC_OVERTIME_MS);
    }

    @Override
    public void requestPbocComplete(int result) {
        // Sends the result as a single byte with the default timeout.
        writeData(PackageUtils.CMD_PBOC_OPTION_END, new byte[]{ByteUtils.intByte(result)}, RequestData.DEFAULT_OVERTIME_MS);
    }

    @Override
    public void requestCloseCheckCard() {
        writeData(PackageUtils.CMD_MAGTRACK_CLOSE, new byte[0], RequestData.DEFAULT_OVERTIME_MS);
    }

    /**
     * Handlers run on the main thread via EventBus and ignore events while no callback is set.
     */
    public void onEventMainThread(CardTypeInfo cardTypeInfo) {
        if (callBackCardInterface != null) {
            callBackCardInterface.onReceiveCheckCard(cardTypeInfo);
        }
    }

    public void onEventMainThread(magcardinfonew magcardinfo) {
        if (callBackCardInterface != null) {
            callBackCardInterface.onReceiveEncryptedMagData(magcardinfo);
        }
    }

    public void onEventMainThread(CloseCard closeCard) {
        if (callBackCardInterface != null) {
            // Only the state of the CloseCard reply is passed on.
            callBackCardInterface.onReceiveCloseCheckCard(closeCard.getState());
        }
    }

    public void onEventMainThread(ResultVar resultVar) {
        if (callBackCardInterface != null) {
            callBackCardInterface.onReceivePbocStart(resultVar.getData());
        }
    }

    public void onEventMainThread(Result0LLVar result) {
        if (callBackCardInterface != null) {
            callBackCardInterface.onReceivePbocSecondAuthorize(result.getData());
        }
    }

    /**
     * Passes the state and data of the ID card reply as separate arguments.
     */
    public void onEventMainThread(IDCardApduResult result) {
        if (callBackCardInterface != null) {
            callBackCardInterface.onReceiverIDCard(result.getState(), result.getData());
        }
    }
}
