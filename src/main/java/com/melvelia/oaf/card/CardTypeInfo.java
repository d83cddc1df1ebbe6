package com.melvelia.oaf.card;

/**
 * 寻卡结果: 1 磁条, 2 IC, 4 非接; 8~64 拒绝, 128 需重新插卡/挥卡, 0xFE 用户取消, 0xFF 超时
 */
public class CardTypeInfo {
    private final byte[] data;
    private int cardType;

    public CardTypeInfo(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }
}
