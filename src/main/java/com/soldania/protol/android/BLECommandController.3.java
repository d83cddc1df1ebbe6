package com.soldania.protol.android;

import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;
import com.soldania.android.lib.TypeConversion;

public class BLECommandController {
    Logger logger = Logger.getInstance(BLECommandController.class);

    private ReturnData parseStatEmvSwiperThirdEx(byte[] response){
        ReturnData returnData=new ReturnData();
        returnData.setReceiveData(response);
        byte ackResult=response[5];
        returnData.setAckResult(ackResult);

        byte cardType=response[12];
        if(ackResult==0){

            if(cardType==1){

                byte[] controlFlag=new byte[]{response[8],response[9],response[10],response[11]};//控制标识

                returnData.setControlFlag(controlFlag);
                returnData.setCardType(response[12]);
                byte byteCardDataLen=response[13];
                returnData.setCardDataLength(byteCardDataLen);
                byte[] cardData=new byte[byteCardDataLen];

                System.arraycopy(response, 14, cardData, 0, byteCardDataLen);
                returnData.setCardData(cardData);
                String s1="";
                String s2="";
                s1=Util.byteToBinaryStr(controlFlag[0]);
                s2=Util.byteToBinaryStr(controlFlag[3]);
                char[] linshi=s1.toCharArray();
                char[] linshi2=s2.toCharArray();
                boolean[] b=new boolean[8];
	            boolean[] b2=new boolean[8];
                for(int i=7;i>=0;--i){
                    if(linshi[i]=='1')
                        b[7-i]=true;
                    else
                        b[7-i]=false;
	                if(linshi2[i]=='1')
		                b2[7-i]=true;
	                else
		                b2[7-i]=false;
                }

                int start=0;

                if(b2[1]){// 随机数有数据
                    start=14+byteCardDataLen;
                    byte byteRandomLen=response[start];
                    returnData.setRandomLen(byteRandomLen);
                    byte[] bRandom=new byte[byteRandomLen];

                    System.arraycopy(response,start+1,bRandom,0,byteRandomLen);
                    returnData.setRandom(bRandom);
                    start=start+1+byteRandomLen;
                }else{// 随机数没有数据
                    start=14+byteCardDataLen;
                }

                if(b[7]){// 上送密文磁道信息
                    byte[] btrackLengths=new byte[3];
                    System.arraycopy(response, start, btrackLengths, 0, 3);
                    returnData.setCardTrackEncypedLength(btrackLengths);
                    start+=3;
                }

                if(b[3]){// 终端上送磁道的原始长度
                    logger.debug("终端上送磁道的原始长度");
                    byte[] btrackLengths=new byte[3];
                    System.arraycopy(response, start, btrackLengths, 0, 3);
                    returnData.setCardTrackLength(btrackLengths);
                    start+=3;

                }else{
                    logger.debug("终端不上送磁道的原始长度");
                }

                byte[] cardExpired=new byte[4];

                System.arraycopy(response, start, cardExpired, 0, 4);
                returnData.setCardValidDate(cardExpired);

                start+=4;

                byte byteCardNoLen=response[start];
                returnData.setCardNoLength(byteCardNoLen);

                byte[] btCardNoData=new byte[byteCardNoLen];

                System.arraycopy(response, start+1, btCardNoData, 0, btCardNoData.length);
                returnData.setCardNoData(btCardNoData);

                start+=byteCardNoLen+1;

                if(!b[5]){// 有pan
	                byte[] btpan=new byte[8];
	                System.arraycopy(response, start, btpan, 0, 8);
	                returnData.setPan(btpan);
                    start+=8;
                }

                byte cardSerialNoLen=response[start];
                returnData.setCardSeriNoLength(cardSerialNoLen);

                byte[] btCardSerialNo=new byte[cardSerialNoLen];

                System.arraycopy(response, start+1, btCardSerialNo, 0, btCardSerialNo.length);
                returnData.setCardSeriNo(btCardSerialNo);

                start+=cardSerialNoLen+1;

                byte[] btsCvmResults=new byte[3];
                System.arraycopy(response, start, btsCvmResults, 0, 3);
                returnData.setCvm(btsCvmResults);

                start=start+3;
                int word1=response[start]<<8;
                int lowByte=response[start+1];
	            int lenWord1=(lowByte<0?lowByte+256:lowByte)+word1;
	            returnData.setIc55DataLength(lenWord1);
                start+=2;

                byte[] bIcData=new byte[lenWord1];
                System.arraycopy(response, start, bIcData, 0, bIcData.length);
                returnData.setIc55Data(bIcData);

                start+=lenWord1;


                byte ksnLen=response[start];
                returnData.setKsnLength(ksnLen);
                start+=1;
                byte[] bKsn=new byte[ksnLen];
                System.arraycopy(response, start, bKsn, 0, bKsn.length);
                returnData.setKsn(bKsn);


                if(b[1]){
                    start+=ksnLen;
                    byte[] bMac=new byte[8];
                    System.arraycopy(response, start, bMac, 0, 8);
                    returnData.setMac(bMac);
                }


                if(response.length>start){
                    byte nameLen=response[start];
                    logger.debug("name length:"+nameLen);
                    if(nameLen>0&&start+nameLen+1<response.length){
                        byte[] nameData=new byte[nameLen];
                        System.arraycopy(response, start+1, nameData, 0, nameData.length);
                        returnData.setName(new String(nameData));
                    }
                }

            }else{

                byte[] controlFlag=new byte[]{response[8],response[9],response[10],response[11]};//控制标识

                returnData.setControlFlag(controlFlag);
                byte maskedCardType=(byte)(response[12]& 3);
                returnData.setCardType(maskedCardType);
                int dataStart=14;
                //非接触卡
                if(maskedCardType==3){
                    logger.debug("非接卡");
                    if ((response[12] & 0x20) == 0x20) {
                        logger.debug("终端是否存在待上送的脱机交易 :是");
                    } else {
                        logger.debug("终端是否存在待上送的脱机交易 :否");
                    }

                    if ((response[12] & 0x10) == 0x10) {
                        logger.debug("卡交易方式 :脱机\t");
                        returnData.setNfcResult(response[13]);
                        if(returnData.getNfcResult()==1){
                            returnData.setTradeTye(TradeType.ONLINE_TRADE);
                            logger.debug("联机交易");
                            byte bLen=response[14];
                            byte[] cardData=new byte[bLen];
                            System.arraycopy(response,15,cardData,0,bLen);
                            returnData.setCardData(cardData);
                            logger.debug("磁道数据和随机数: "+ Util.BinToHex(cardData));
                            dataStart=15;
                            dataStart=dataStart+bLen-4;
                            byte[] bSrandomData=new byte[4];
                            System.arraycopy(response,dataStart,bSrandomData,0,4);
                            returnData.setRandomData(bSrandomData);
                            logger.debug("随机数: "+ Util.BinToHex(bSrandomData));
                            dataStart=dataStart+4;

                            if((controlFlag[0]&0x80)==0x80){
                                logger.debug("上送了密文磁道长度");
                                byte[] trackLengths=new byte[3];
                                System.arraycopy(response, dataStart, trackLengths, 0, 3);
                                dataStart+=3;
                                returnData.setCardTrackEncypedLength(trackLengths);
                                logger.debug("trackLengths: "+ Util.BinToHex(trackLengths));
                            }else{
                                logger.debug("没有上送密文磁道长度");
                            }
                            if((controlFlag[0] & 0x08)==0x08){
                                logger.debug("上送了明文磁道长度");
                                byte[] orignalTrackLength=new byte[3];
                                System.arraycopy(response, dataStart, orignalTrackLength, 0, 3);
                                dataStart+=3;
                                returnData.setCardTrackLength(orignalTrackLength);
                                logger.debug("orignalTrackLengths: "+ Util.BinToHex(orignalTrackLength));
                            }else{
                                logger.debug("没有上送明文磁道长度");
                            }
                            logger.debug("有卡有效期");
                            byte[] bCardValidDate=new byte[4];
                            System.arraycopy(response, dataStart, bCardValidDate, 0, 4);
                            dataStart+=4;
                            returnData.setCardValidDate(bCardValidDate);
                            logger.debug("卡有效期: "+Util.BinToHex(bCardValidDate));
                            byte bCardNoLen=response[dataStart];
                            dataStart=dataStart+1;
                            byte[] bCardNo=new byte[bCardNoLen];
                            System.arraycopy(response, dataStart, bCardNo, 0, bCardNoLen);
                            dataStart=dataStart+bCardNoLen;
                            logger.debug("有卡号");
                            returnData.setCardNoData(bCardNo);
                            logger.debug("卡号: "+Util.BinToHex(bCardNo));
                            if((controlFlag[0] & 0x20)==0x20){
                                logger.debug("没有pan");
                            }else{
                                logger.debug("有pan");
                                byte[] bPan=new byte[8];
                                System.arraycopy(response, dataStart, bPan, 0, 8);
                                dataStart+=8;
                                returnData.setPan(bPan);
                                logger.debug("pan: "+Util.BinToHex(bPan));
                            }
                            byte bCardSerial=response[dataStart];
                            dataStart=dataStart+1;
                            byte[] cardSerial=new byte[bCardSerial];
                            System.arraycopy(response,dataStart,cardSerial,0,bCardSerial);
                            dataStart=dataStart+bCardSerial;
                            returnData.setCardSeriNo(cardSerial);
                            logger.debug("卡序列号: "+Util.BinToHex(cardSerial));
                            byte[] cvm=new byte[3];
                            System.arraycopy(response,dataStart,cvm,0,3);
                            dataStart=dataStart+3;
                            returnData.setCvm(cvm);
                            logger.debug("CVM: "+Util.BinToHex(cvm));
                            if((controlFlag[3]&0x08)==0x08){
                                logger.debug("上送了电子现金余额");
                                byte[] bElectronicCashBal=new byte[6];
                                System.arraycopy(response,dataStart,bElectronicCashBal,0,6);
                                dataStart=dataStart+6;
                                returnData.setElectronicCashBalances(bElectronicCashBal);
                                logger.debug("电子现金余额: "+Util.BinToHex(bElectronicCashBal,0,6));
                            }else{
                                logger.debug("没有上送电子现金余额");
                            }
                            int icDataLength = ((response[dataStart]&0xff) << 8) + (response[dataStart+1]&0xff);
                            dataStart = dataStart + 2;
                            byte[] bIcData=new byte[icDataLength];
                            System.arraycopy(response,dataStart,bIcData,0,icDataLength);
                            dataStart=dataStart+icDataLength;
                            returnData.setIc55Data(bIcData);
                            logger.debug("55域: "+Util.BinToHex(bIcData));
                            byte[] psamCardNo=new byte[response[dataStart]];
                            dataStart=dataStart+1;
                            System.arraycopy(response,dataStart,psamCardNo,0,psamCardNo.length);
                            dataStart=dataStart+psamCardNo.length;
                            returnData.setPasmNo(psamCardNo);
                            logger.debug("psam卡号: "+Util.BinToHex(psamCardNo));

                            if((controlFlag[1]&0x20)==0x20){
                                byte[] terminalNum=new byte[response[dataStart]];
                                dataStart=dataStart+1;
                                System.arraycopy(response,dataStart,terminalNum,0,terminalNum.length);
                                dataStart=dataStart+terminalNum.length;
                                returnData.setTerminalNum(terminalNum);
                                logger.debug("终端号: "+Util.BinToHex(terminalNum));
                            }else{
                                logger.debug("无终端号");
                            }
                            if((controlFlag[0] &0x02)==0x02){
                                byte[] macResult = new byte[8];
                                System.arraycopy(response,dataStart,macResult,0,8);
                                returnData.setMac(macResult);
                                logger.debug("mac: "+Util.BinToHex(macResult));
                            }else{
                                logger.debug("无mac");
                            }


                        }else if(returnData.getNfcResult()==2){
                            logger.debug("脱机交易拒绝");
                            returnData.setOfflineTradeFailExcuse(response[14]);
                            returnData.setTradeTye(TradeType.OFFLINE_TRADE);
                        }else if(returnData.getNfcResult()==3){
                            returnData.setTradeTye(TradeType.OFFLINE_TRADE);
                            logger.debug("脱机批准");
                            byte bLen=response[14];
                            byte[] cardData=new byte[bLen];
                            System.arraycopy(response,15,cardData,0,bLen);
                            returnData.setCardData(cardData);
                            logger.debug("磁道数据和随机数: "+ Util.BinToHex(cardData));
                            dataStart=15;
                            dataStart=dataStart+bLen-4;
                            byte[] bSrandomData=new byte[4];
                            System.arraycopy(response,dataStart,bSrandomData,0,4);
                            returnData.setRandomData(bSrandomData);
                            logger.debug("随机数: "+ Util.BinToHex(bSrandomData));
                            dataStart=dataStart+4;

                            if((controlFlag[0]&0x80)==0x80){
                                logger.debug("上送了密文磁道长度");
                                byte[] trackLengths=new byte[3];
                                System.arraycopy(response, dataStart, trackLengths, 0, 3);
                                dataStart+=3;
                                returnData.setCardTrackEncypedLength(trackLengths);
                                logger.debug("trackLengths: "+ Util.BinToHex(trackLengths));
                            }else{
                                logger.debug("没有上送密文磁道长度");
                            }
                            if((controlFlag[0] & 0x08)==0x08){
                                logger.debug("上送了明文磁道长度");
                                byte[] orignalTrackLength=new byte[3];
                                System.arraycopy(response, dataStart, orignalTrackLength, 0, 3);
                                dataStart+=3;
                                returnData.setCardTrackLength(orignalTrackLength);
                                logger.debug("orignalTrackLengths: "+ Util.BinToHex(orignalTrackLength));
                            }else{
                                logger.debug("没有上送明文磁道长度");
                            }
                            logger.debug("有卡有效期");
                            byte[] bCardValidDate=new byte[4];
                            System.arraycopy(response, dataStart, bCardValidDate, 0, 4);
                            dataStart+=4;
                            returnData.setCardValidDate(bCardValidDate);
                            logger.debug("卡有效期: "+Util.BinToHex(bCardValidDate));
                            byte bCardNoLen=response[dataStart];
                            dataStart=dataStart+1;
                            byte[] bCardNo=new byte[bCardNoLen];
                            System.arraycopy(response, dataStart, bCardNo, 0, bCardNoLen);
                            dataStart=dataStart+bCardNoLen;
                            logger.debug("有卡号");
                            returnData.setCardNoData(bCardNo);
                            logger.debug("卡号: "+Util.BinToHex(bCardNo));
                            if((controlFlag[0] & 0x20)==0x20){
                                logger.debug("没有pan");
                            }else{
                                logger.debug("有pan");
                                byte[] bPan=new byte[8];
                                System.arraycopy(response, dataStart, bPan, 0, 8);
                                dataStart+=8;
                                returnData.setPan(bPan);
                                logger.debug("pan: "+Util.BinToHex(bPan));
                            }
                            byte bCardSerial=response[dataStart];
                            dataStart=dataStart+1;
                            byte[] cardSerial=new byte[bCardSerial];
                            System.arraycopy(response,dataStart,cardSerial,0,bCardSerial);
                            dataStart=dataStart+bCardSerial;
                            returnData.setCardSeriNo(cardSerial);
                            logger.debug("卡序列号: "+Util.BinToHex(cardSerial));
                            byte[] cvm=new byte[3];
                            System.arraycopy(response,dataStart,cvm,0,3);
                            dataStart=dataStart+3;
                            returnData.setCvm(cvm);
                            logger.debug("CVM: "+Util.BinToHex(cvm));
                            if((controlFlag[3]&0x08)==0x08){
                                logger.debug("上送了电子现金余额");
                                byte[] bElectronicCashBal=new byte[6];
                                System.arraycopy(response,dataStart,bElectronicCashBal,0,6);
                                dataStart=dataStart+6;
                                returnData.setElectronicCashBalances(bElectronicCashBal);
                                logger.debug("电子现金余额: "+Util.BinToHex(bElectronicCashBal,0,6));
                            }else{
                                logger.debug("没有上送电子现金余额");
                            }
                            int icDataLength = ((response[dataStart]&0xff) << 8) + (response[dataStart+1]&0xff);
                            dataStart = dataStart + 2;
                            byte[] bIcData=new byte[icDataLength];
                            System.arraycopy(response,dataStart,bIcData,0,icDataLength);
                            dataStart=dataStart+icDataLength;
                            returnData.setIc55Data(bIcData);
                            logger.debug("55域: "+Util.BinToHex(bIcData));
                            byte[] psamCardNo=new byte[response[dataStart]];
                            dataStart=dataStart+1;
                            System.arraycopy(response,dataStart,psamCardNo,0,psamCardNo.length);
                            dataStart=dataStart+psamCardNo.length;
                            returnData.setPasmNo(psamCardNo);
                            logger.debug("psam卡号: "+Util.BinToHex(psamCardNo));

                            if((controlFlag[1]&0x20)==0x20){
                                byte[] terminalNum=new byte[response[dataStart]];
                                dataStart=dataStart+1;
                                System.arraycopy(response,dataStart,terminalNum,0,terminalNum.length);
                                dataStart=dataStart+terminalNum.length;
                                returnData.setTerminalNum(terminalNum);
                                logger.debug("终端号: "+Util.BinToHex(terminalNum));
                            }else{
                                logger.debug("无终端号");
                            }
                            if((controlFlag[0] &0x02)==0x02){
                                byte[] macResult = new byte[8];
                                System.arraycopy(response,dataStart,macResult,0,8);
                                returnData.setMac(macResult);
                                logger.debug("mac: "+Util.BinToHex(macResult));
                            }else{
                                logger.debug("无mac");
                            }

                        }
                    } else {
                        logger.debug("卡交易方式 :联机\t");
                        returnData.setTradeTye(TradeType.ONLINE_TRADE);
                        int cardDataLen = response[13]&0xff;
                        logger.debug("trackLen: "+cardDataLen);
                        byte[] cardData=new byte[cardDataLen];
                        System.arraycopy(response,14,cardData,0,cardDataLen);
                        returnData.setCardData(cardData);
                        logger.debug("磁道数据和随机数: "+ Util.BinToHex(cardData));
                        dataStart=14;
                        dataStart=dataStart+cardDataLen-4;
                        byte[] randomData=new byte[4];
                        System.arraycopy(response,dataStart,randomData,0,randomData.length);
                        returnData.setRandomData(randomData);
                        logger.debug("随机数: "+ Util.BinToHex(randomData));
                        dataStart=dataStart+4;
                        if((controlFlag[0]&0x80)==0x80){
                            logger.debug("上送了密文磁道长度");
                            byte[] trackLengths=new byte[3];
                            System.arraycopy(response, dataStart, trackLengths, 0, 3);
                            dataStart+=3;
                            returnData.setCardTrackEncypedLength(trackLengths);
                            logger.debug("trackLengths: "+ Util.BinToHex(trackLengths));
                        }else{
                            logger.debug("没有上送密文磁道长度");
                        }
                        if((controlFlag[0] & 0x08)==0x08){
                            logger.debug("上送了明文磁道长度");
                            byte[] orignalTrackLength=new byte[3];
                            System.arraycopy(response, dataStart, orignalTrackLength, 0, 3);
                            dataStart+=3;
                            returnData.setCardTrackLength(orignalTrackLength);
                            logger.debug("orignalTrackLengths: "+ Util.BinToHex(orignalTrackLength));
                        }else{
                            logger.debug("没有上送明文磁道长度");
                        }
                        logger.debug("有卡有效期");
                        byte[] bCardValidDate=new byte[4];
                        System.arraycopy(response, dataStart, bCardValidDate, 0, 4);
                        dataStart+=4;
                        returnData.setCardValidDate(bCardValidDate);
                        logger.debug("卡有效期: "+Util.BinToHex(bCardValidDate));
                        logger.debug("有卡号");
                        byte cardNoLen = response[dataStart];
                        logger.debug("cardNoLen: "+cardNoLen);
                        dataStart = dataStart + 1;
                        byte[] cardNo = new byte[cardNoLen];
                        System.arraycopy(response,dataStart,cardNo,0,cardNoLen);
                        dataStart +=cardNoLen;
                        returnData.setCardNoData(cardNo);
                        logger.debug("卡号: "+Util.BinToHex(cardNo));
                        if((controlFlag[0] & 0x20)==0x20){
                            logger.debug("没有pan");
                        }else{
                            logger.debug("有pan");
                            byte[] bPan=new byte[8];
                            System.arraycopy(response, dataStart, bPan, 0, 8);
                            dataStart+=8;
                            returnData.setPan(bPan);
                            logger.debug("pan: "+Util.BinToHex(bPan));
                        }
                        byte bCardSerial=response[dataStart];
                        dataStart=dataStart+1;
                        byte[] cardSerial=new byte[bCardSerial];
                        System.arraycopy(response,dataStart,cardSerial,0,bCardSerial);
                        dataStart=dataStart+bCardSerial;
                        returnData.setCardSeriNo(cardSerial);
                        logger.debug("卡序列号: "+Util.BinToHex(cardSerial));
                        byte[] cvm=new byte[3];
                        System.arraycopy(response,dataStart,cvm,0,3);
                        dataStart=dataStart+3;
                        returnData.setCvm(cvm);
                        logger.debug("CVM: "+Util.BinToHex(cvm));
                        if((controlFlag[3]&0x08)==0x08){
                            logger.debug("上送了电子现金余额");
                            byte[] bElectronicCashBal=new byte[6];
                            System.arraycopy(response,dataStart,bElectronicCashBal,0,6);
                            dataStart=dataStart+6;
                            returnData.setElectronicCashBalances(bElectronicCashBal);
                            logger.debug("电子现金余额: "+Util.BinToHex(bElectronicCashBal,0,6));
                        }else{
                            logger.debug("没有上送电子现金余额");
                        }
                        int icDataLength = ((response[dataStart]&0xff) << 8) + (response[dataStart+1]&0xff);
                        dataStart = dataStart + 2;
                        byte[] bIcData=new byte[icDataLength];
                        System.arraycopy(response,dataStart,bIcData,0,icDataLength);
                        dataStart=dataStart+icDataLength;
                        returnData.setIc55Data(bIcData);
                        logger.debug("55域: "+Util.BinToHex(bIcData));
                        byte[] psamCardNo=new byte[response[dataStart]];
                        dataStart=dataStart+1;
                        System.arraycopy(response,dataStart,psamCardNo,0,psamCardNo.length);
                        dataStart=dataStart+psamCardNo.length;
                        returnData.setPasmNo(psamCardNo);
                        logger.debug("psam卡号: "+Util.BinToHex(psamCardNo));

                        if((controlFlag[1]&0x20)==0x20){
                            byte[] terminalNum=new byte[response[dataStart]];
                            dataStart=dataStart+1;
                            System.arraycopy(response,dataStart,terminalNum,0,terminalNum.length);
                            dataStart=dataStart+terminalNum.length;
                            returnData.setTerminalNum(terminalNum);
                            logger.debug("终端号: "+Util.BinToHex(terminalNum));
                        }else{
                            logger.debug("无终端号");
                        }
                        if((controlFlag[0] &0x02)==0x02){
                            byte[] macResult = new byte[8];
                            System.arraycopy(response,dataStart,macResult,0,8);
                            returnData.setMac(macResult);
                            logger.debug("有mac"+"dest"+"comret"+"Return_PSAMMAC: "+Util.BinToHex(macResult));
                        }else{
                            logger.debug("无mac");
                        }
                    }
                    return returnData;
                }
                int bLen=(int) TypeConversion.bytesToSingleNum(response,13,1);
                returnData.setCardDataLength(response[13]);
                byte[] cardData=new byte[bLen];
                System.arraycopy(response,14,cardData,0,bLen);
                returnData.setCardData(cardData);
                String s1="";
                String s2="";
                s1=Util.byteToBinaryStr(controlFlag[0]);
                s2=Util.byteToBinaryStr(controlFlag[3]);
                char[] linshi=s1.toCharArray();
                char[] linshi2=s2.toCharArray();
                boolean[] b=new boolean[8];
                boolean[] b2=new boolean[8];
                for(int i=7;i>=0;--i){
                    if(linshi[i]=='1')
                        b[7-i]=true;
                    else
                        b[7-i]=false;
                    if(linshi2[i]=='1')
                        b2[7-i]=true;
                    else
                        b2[7-i]=false;
                }
                int start=0;
                if(b2[1]){// 随机数有数据
                    start=14+bLen;
                    byte byteRandomLen=response[start];
                    returnData.setRandomLen(byteRandomLen);
                    byte[] bRandom=new byte[byteRandomLen];

                    System.arraycopy(response,start+1,bRandom,0,byteRandomLen);
                    returnData.setRandom(bRandom);
                    start=start+1+byteRandomLen;
                }else{// 随机数没有数据
                    start=14+bLen;
                }
                if(b[7]){// 上送密文磁道信息
                    byte[] btrackLengths=new byte[3];
                    System.arraycopy(response, start, btrackLengths, 0, 3);
                    returnData.setCardTrackEncypedLength(btrackLengths);
                    start+=3;
                }

                if(b[3]){// 终端上送磁道的原始长度
                    byte[] btrackLengths=new byte[3];
                    System.arraycopy(response, start, btrackLengths, 0, 3);
                    returnData.setCardTrackLength(btrackLengths);
                    start+=3;
                }
                byte[] cardExpired=new byte[4];

                System.arraycopy(response, start, cardExpired, 0, 4);
                returnData.setCardValidDate(cardExpired);

                start+=4;

                byte byteCardNoLen=response[start];
                returnData.setCardNoLength(byteCardNoLen);

                byte[] btCardNoData=new byte[byteCardNoLen];

                System.arraycopy(response, start+1, btCardNoData, 0, btCardNoData.length);
                returnData.setCardNoData(btCardNoData);

                start+=byteCardNoLen+1;

                if(!b[5]){// 有pan
                    byte[] btpan=new byte[8];
                    System.arraycopy(response, start, btpan, 0, 8);
                    returnData.setPan(btpan);
                    start+=8;
                }

                byte ksnLen=response[start];
                returnData.setKsnLength(ksnLen);


                byte[] ksn=new byte[ksnLen];
                start+=1;
                System.arraycopy(response, start, ksn, 0, ksn.length);
                returnData.setKsn(ksn);
                if(b[1]){

                    byte[] sMac=new byte[8];
                    start+=ksnLen;
                    System.arraycopy(response, start, sMac, 0, sMac.length);
                    returnData.setMac(sMac);
                }
            }
            logger.debug("ic卡返回数据解析完成");
        }else if(ackResult==(byte)0x86){
            logger.debug("ic卡操作失败,ackResult:"+ackResult);
        }else{
            logger.debug("ic卡操作失败,ackResult:"+ackResult);
        }
        return returnData;
    }
}
