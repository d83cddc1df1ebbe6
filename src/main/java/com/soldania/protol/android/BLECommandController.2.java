package com.soldania.protol.android;

import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;
import com.soldania.android.lib.TypeConversion;

/*
 * Parses the second stage of a card-swipe response frame, filling a ReturnData
 * with card fields and logging them.
 */
public class BLECommandController {
	Logger logger = Logger.getInstance(BLECommandController.class);

	public boolean huifu=false;
	/**
	 * 随机数长度
	 */
	private int randomlength=0;
    
    private ReturnData parseStatEmvSwiperSecondEx(byte[] data, int macKey,
                                                  ProtocolType pt, Customer customer) {
        ReturnData refData = new ReturnData();
        refData.setReceiveData(data);
        byte b = data[5];
        refData.setAckResult(b);
        boolean[] controlFlag = new boolean[8];
        if (b == 0) {
            refData = parseStatEmvSwiperThirdEx(data);
            logger.debug("刷卡数据解析完成，正返回显示到界面");
            if (refData.getAckResult() != 0) {
                return refData;
            }
        } else if (b == 0) {
            logger.debug("已刷卡，返回刷卡数据");
            byte[] control = new byte[]{data[8], data[9], data[10], data[11]};
            refData.setControlFlag(control);
            char[] cs = Util.byteToBinaryStr(control[0]).toCharArray();
            for (int i = 7; i >= 0; i--) {// 控制字还原为boolean[8]
                if (cs[i] == '1') {
                    controlFlag[7 - i] = true;
                } else {
                    controlFlag[7 - i] = false;
                }
            }

            int cardType = data[12] & 0x0F;
            refData.setCardType((byte) cardType);
            if (cardType == 3) {
                return refData;
            }

            int dataLength = (int) TypeConversion.bytesToSingleNum(data, 13, 1);
            refData.setCardDataLength(data[13]);
            byte[] temp = new byte[dataLength];

            System.arraycopy(data, 14, temp, 0, dataLength);
            refData.setCardData(temp);

            int offset = 15 + dataLength - 1;

            if (controlFlag[7]) {// 终端上送磁道密文长度
                logger.debug("终端上送磁道密文长度");
                temp = new byte[3];
                System.arraycopy(data, offset, temp, 0, temp.length);
                refData.setCardTrackEncypedLength(temp);
                offset += 3;
            } else {// 终端不上送
                logger.debug("终端不上送磁道密文长度");
            }
            if (controlFlag[3]) {// 终端上送磁道的原始长度
                logger.debug("终端上送磁道的原始长度");
                temp = new byte[3];
                System.arraycopy(data, offset, temp, 0, temp.length);
                refData.setCardTrackLength(temp);
                offset += 3;
            } else {//终端不上送
                logger.debug("终端不上送磁道的原始长度");
            }
            temp = new byte[4];
            System.arraycopy(data, offset, temp, 0, temp.length);
            refData.setCardValidDate(temp);// 卡有效期
            offset += 4;
            byte cardNoLength = data[offset];
            refData.setCardNoLength(cardNoLength);
            offset += 1;
            temp = new byte[cardNoLength];
            System.arraycopy(data, offset, temp, 0, temp.length);
            refData.setCardNoData(temp);// 卡号
            offset += cardNoLength;

            if (!controlFlag[5]) {
                temp = new byte[8];
                System.arraycopy(data, offset, temp, 0, temp.length);
                refData.setPan(temp);
                offset += 8;
            }
            int ksnlen = data[offset];
            offset += 1;
            refData.setKsnLength((byte) ksnlen);
            temp = new byte[ksnlen];
            System.arraycopy(data, offset, temp, 0, temp.length);
            refData.setKsn(temp);
            offset += ksnlen;
            if (controlFlag[1]) {
                // 终端上送MAC值
                temp = new byte[8];
                System.arraycopy(data, offset, temp, 0, temp.length);
                refData.setMac(temp);
            }
        }
        String ksnstr = "";
        if (refData.getKsn() != null) {
            ksnstr = Util.BinToHex(refData.getKsn(), 0, refData.getKsn().length);
        }

        String encripData = "";
        if (refData.getCardData() != null) {
            encripData = Util.BinToHex(refData.getCardData(), 0,
                    refData.getCardData().length);
        }
        int track1len = 0;
        int track2len = 0;
        int track3en = 0;
        if (refData.getCardTrackEncypedLength() != null) {
            if (refData.getCardTrackEncypedLength().length >= 3) {
                track1len = refData.getCardTrackEncypedLength()[0];
                track2len = refData.getCardTrackEncypedLength()[1];
                track3en = refData.getCardTrackEncypedLength()[2];
            }
        }
        byte[] trackLengthByte = refData.getCardTrackLength();
        if (trackLengthByte != null && trackLengthByte.length >= 3) {
            track1len = trackLengthByte[0];
            track2len = trackLengthByte[1];
            track3en = trackLengthByte[2];
        }
        String random = "";
        if (refData.getRandomData() != null) {
            random = Util.BinToHex(refData.getRandomData(), 0, refData.getRandomData().length);
        }
        String cardnum = "";
        if (refData.getCardNoData() != null) {
            cardnum = new String(refData.getCardNoData());
        }
        String pan = "";
        if (refData.getPan() != null) {
            pan = Util.BinToHex(refData.getPan(), 0, refData.getPan().length);
        }
        String endDate = "";
        if (refData.getCardValidDate() != null) {
            endDate = new String(refData.getCardValidDate());
        }
        String mac = "";
        if (refData.getMac() != null) {
            mac = Util.BinToHex(refData.getMac(), 0, refData.getMac().length);
        }
        byte type = refData.getCardType();
        byte[] sernum = refData.getCardSeriNo();
        byte[] domain55 = refData.getIc55Data();
        if (refData.getName() != null) {
            logger.debug("name:" + refData.getName());
        }

        //位4为1磁道明文，0密文
        if ((refData.getControlFlag()[0] & 0x10) == 16) {
            logger.debug("磁道明文");
        } else {
            logger.debug("磁道原始数据:" + encripData);
            if (customer != null && (customer == Customer.HAN_YIN || customer == Customer.HAN_XIN)) {
                random = Util.BinToHex(refData.getRandom());
                refData.setRandomData(Util.HexToBin(random));
            } else if ((pt == null) || (pt == ProtocolType.PROTOCOL_32)) {
                random = encripData.substring(encripData.length() - (randomlength << 1));
                refData.setRandomData(Util.HexToBin(random));
                encripData = encripData.substring(0, (encripData.length() - (randomlength << 1)));
            }
            refData.setCardData(Util.HexToBin(encripData));
        }

        logger.debug("ksn:" + ksnstr);
        logger.debug("磁道:" + encripData);
        logger.debug("1磁道长度:" + track1len + "");
        logger.debug("2磁道长度:" + track2len + "");
        logger.debug("3磁道长度:" + track3en + "");
        logger.debug("随机数:" + random);
        logger.debug("卡号:" + cardnum);
        if (pan != null)
            logger.debug("PAN:" + pan);
        logger.debug("卡有效期:" + endDate);
        if (mac != null)
            logger.debug("MAC:" + mac);
        logger.debug("卡类型:" + type);
        if (sernum != null)
            logger.debug("卡序列号:" + Util.BinToHex(sernum, 0, sernum.length));
        if (domain55 != null)
            logger.debug("IC卡55域数据:" + Util.BinToHex(domain55, 0, domain55.length));
        if (huifu) {
            byte len2 = refData.getCardTrackEncypedLength()[1];
            String tmpEnData=encripData.substring(0, refData.getCardTrackEncypedLength()[1]<<1);
            logger.debug("2磁道密文长度:"+len2+"2磁道明文长度:"+track2len);
            logger.debug("2磁道密文"+tmpEnData);
            logger.debug("2磁道明文"+tmpEnData.substring(0,track2len));
            byte len3=refData.getCardTrackEncypedLength()[2];
            if(len3>0){
            	String tmp2EnData=encripData.substring((len2 << 1));
            	logger.debug("3磁道密文长度:"+len3+"3磁道明文长度:"+track3en);
            	logger.debug("3磁道密文"+tmp2EnData);
            	logger.debug("3磁道明文"+tmp2EnData.substring(0,track3en));
            	refData.setCardData(Util.HexToBin(tmpEnData.substring(0,track2len)+tmp2EnData.substring(0, track3en)));
            } else {
            	if (track2len%2==1) {
            		logger.debug("2磁道为奇数补0");
            		tmpEnData=tmpEnData+Integer.valueOf(0);
            		track2len++;
            	}
            	refData.setCardData(Util.HexToBin(tmpEnData.substring(0, track2len)));
            }
            byte[] lens=new byte[3];
            lens[1] = (byte)track2len;
            lens[2] = (byte)track3en;
            refData.setCardTrackEncypedLength(lens);
        }
        return refData;
    }
}
