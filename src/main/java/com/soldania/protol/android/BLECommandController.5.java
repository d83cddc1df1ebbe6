package com.soldania.protol.android;

import com.soldania.android.bluetooth.BluetoothConnection;
import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;
import java.util.ArrayList;

/*******************************************************************
 * BLECommandController 蓝牙SDK命令处理入口类 <br/>
 ******************************************************************/
public class BLECommandController {
    Logger logger = Logger.getInstance(BLECommandController.class);
    private BluetoothConnection bluetoothService;
    CommunicationListener listener;
    CommandAnalyze commandAnalyze;
    private ICommandConstant CMD = new ICommandConstant();
    private static int NORMAL_TIMEOUT = 5000;

    private static byte RESULT_DATALENERR = -9;
    private boolean userstop;

    private static int prtamount;
    private static int prtdatasum;
    private static byte[] printdata1;
    private static byte[] printdata2;

    private static byte[] copyFrame(byte[] src, int offset, int len) {
        if (len < 0 || offset < 0 || offset > src.length || len > src.length - offset) {
            return null;
        }
        byte[] out = new byte[len];
        System.arraycopy(src, offset, out, 0, len);
        return out;
    }

    public void disconnectDevice(String address) {
        bluetoothService.disconnect();
    }

    public void closeDevice() {
        logger.debug("Bluetooth CloseDevice");
        bluetoothService.close();
    }

    /**
     * 撤销上次命令
     */
    public void comm_reset() {
        try {
            logger.debug("撤销上次命令");
            bluetoothService.read(-2000L);
        } catch (Exception e) {
        }
    }

    public String getLibVersion() {
        return "Elvotro_Andorid_SDK_5.00_20171115";
    }

    /**
     * 获取电池状态
     *
     * @return
     */
    public CommandReturn getBatteryStatus() {
        logger.debug("getBatteryStatus");
        comm_sendcmd(ICommandConstant.GET_BATTERY_STATUS);
        CommandReturn cmdReturn = null;

        byte[] receiveData = this.comm_read(NORMAL_TIMEOUT);
        if (null != receiveData) {
            logger.debug("receiveData: " + Util.BinToHex(receiveData, 0, receiveData.length));

            cmdReturn = parseBatteryStatus(receiveData);
        } else {
            logger.debug("获取数据异常");
        }

        return cmdReturn;
    }

    /**
     * 获取KSN，先通过终端检测获取，取不到时再单独请求
     */
    public CommandReturn getKsnI21() {
        CommandReturn cmdReturn = new CommandReturn();
        cmdReturn = getTerminalTypeReI21();
        if (cmdReturn.Return_Result != 0 || cmdReturn.ksn == null) {
            byte[] recvData = exchangeData(ICommandConstant.I21_RRQUEST_GETKSN, 50000000L);
            if (recvData != null) {
                logger.debug("recvdata data " + Util.BinToHex(recvData, 0, recvData.length));
                cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
                if (cmdReturn.Return_Result == 0) {
                    parseKsn(recvData, cmdReturn);
                }
            } else {
                Timeout_error(cmdReturn);
            }
        }
        return cmdReturn;
    }

    /**
     * 获取KSN，按客户选择解析方式
     */
    public CommandReturn getKsnI21(Customer customer) {
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = exchangeData(ICommandConstant.I21_RRQUEST_GETKSN, 50000000L);
        if (recvData != null) {
            logger.debug("recvdata data " + Util.BinToHex(recvData, 0, recvData.length));
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            if (cmdReturn.Return_Result == 0) {
                if (customer != null && customer == Customer.HAN_YIN) {
                    parseKsnForHanyin(recvData, cmdReturn);
                } else {
                    parseKsn(recvData, cmdReturn);
                }
            }
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }

    /**
     * 获取PSAM卡号
     */
    public CommandReturn getPsamNo() {
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = exchangeData(ICommandConstant.RQUEST_GEEXTTKSN, NORMAL_TIMEOUT);
        if (recvData != null) {
            logger.debug("recvdata data " + Util.BinToHex(recvData, 0, recvData.length));
            CommandReturn preliminary = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + preliminary.Return_Result);
            if (preliminary.Return_RecvData != null) {
                cmdReturn = commandAnalyze.parsePSAMExtNo(preliminary);
            } else {
                logger.debug("ksn命令取消后");
                cmdReturn = getTerminalTypeReI21();
            }
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }

    /**
     * Pin 输入
     *
     * @param timeOut 等待时间(秒)
     */
    public CommandReturn Get_PIN(int kytype, int enctype, byte[] showpinstring, byte[] ptrbtm,
                                 byte[] ptrbtmtime, int timeOut) {
        comm_sendcmd(CMD.RQUEST_GETPIN(kytype, enctype, showpinstring, ptrbtm, ptrbtmtime, timeOut));
        listener.onWaitingPin();
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = comm_read((timeOut + 3) * 1000);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + cmdReturn.Return_Result);
            if (cmdReturn.Return_RecvData != null && cmdReturn.Return_Result == 0) {
                cmdReturn = commandAnalyze.Parse_PIN(cmdReturn.Return_RecvData, cmdReturn);
            }
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }

    /**
     * 获取PSAM卡随机数
     */
    public CommandReturn Get_PsamRandom(int mode) {
        comm_sendcmd(CMD.RQUEST_GETRANDOM(mode));
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + cmdReturn.Return_Result);
            if (cmdReturn.Return_RecvData != null && cmdReturn.Return_Result == 0) {
                cmdReturn = commandAnalyze.Parse_Random(cmdReturn, cmdReturn.Return_RecvData);
            }
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }

    /**
     * 密钥更新
     */
    public CommandReturn Get_RenewKey(int flag, byte[] areacode, byte[] regioncode, byte[] cityCode) {
        comm_sendcmd(ICommandConstant.RQUEST_RENEWKEY(flag, areacode, regioncode, cityCode));
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + cmdReturn.Return_Result);
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }

    /**
     * 密钥更新
     *
     * @param areacode   地区代码
     * @param regioncode 地区子代码
     * @param cityCode   城市子代码
     */
    public CommandReturn Get_RenewKey(byte[] areacode, byte[] regioncode, byte[] cityCode) {
        return Get_RenewKey(0, areacode, regioncode, cityCode);
    }

    /**
     * 更新VENDOR_CODE & TERMINAL_ID <br/>
     *
     * @param vendorcode vendor code
     * @param terid      terminal ID
     */
    public CommandReturn Get_RenewVendorTerID(byte[] vendorcode, byte[] terid) {
        comm_sendcmd(CMD.RQUEST_RENEWVT(vendorcode, terid));
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + cmdReturn.Return_Result);
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }

    /**
     * 更新单个密钥索引的TMK
     */
    public CommandReturn Get_TMK(int tmkindex, byte[] tmkdata) {
        ArrayList reskeys = new ArrayList();
        ResponseHolder temp = new ResponseHolder(this);
        temp.setStatus(tmkindex);
        temp.setPayload(tmkdata);
        reskeys.add(temp);
        return Get_TMK(reskeys);
    }

    /**
     * 更新密钥
     *
     * @param reskeys 要更新的密钥列表
     * @return
     */
    public CommandReturn Get_TMK(ArrayList reskeys) {
        CommandReturn cmdReturn = new CommandReturn();
        if (reskeys != null && reskeys.size() > 0) {
            String strTMK = "";
            byte[] keyData = null;
            for (int i = 0; i < reskeys.size(); i++) {
                ResponseHolder temp = (ResponseHolder) reskeys.get(i);
                int len = temp.getPayload().length;
                strTMK += "0" + temp.getStatus() + Util.toHexString(len) + Util.BinToHex(temp.getPayload(), 0, temp.getPayload().length);
            }
            logger.debug("TMKS count :" + reskeys.size());
            keyData = Util.HexToBin(strTMK);
            comm_sendcmd(CMD.RQUEST_UPDATETMK(reskeys.size(), keyData));
            byte[] recvData = comm_read(NORMAL_TIMEOUT);
            if (recvData != null) {
                cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
                logger.debug("返回结果：" + cmdReturn.Return_Result);
            } else {
                Timeout_error(cmdReturn);
            }
            return cmdReturn;
        } else {
            return cmdReturn;
        }

    }

    /**
     * 更新密钥索引0的TMK
     */
    public CommandReturn Get_TMK(byte[] tmkdata) {
        ArrayList reskeys = new ArrayList();
        ResponseHolder temp = new ResponseHolder(this);
        temp.setStatus(0);
        temp.setPayload(tmkdata);
        reskeys.add(temp);
        return Get_TMK(reskeys);
    }

    /**
     * 返回字段：<br/>
     * result<br/>
     * Return_PSAMRandom<br/>
     *
     * @param tmkdata
     */
    public CommandReturn Get_TMK2(byte[] tmkdata) {
        CommandReturn cmdReturn = new CommandReturn();
        comm_sendcmd(CMD.RQUEST_UPDATETMK2(tmkdata));
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + cmdReturn.Return_Result);
            if (cmdReturn.Return_Result == 0) {
                logger.debug("recvdata:" + Util.BinToHex(recvData, 0, recvData.length));
                byte[] Psamrandomdata = null;
                if (recvData.length >= 8) {
                    int Psamrandomlen = recvData[7] + recvData[6] * 256;
                    Psamrandomdata = copyFrame(recvData, 8, Psamrandomlen);
                }
                if (Psamrandomdata != null) {
                    cmdReturn.Return_PSAMRandom = Psamrandomdata;
                } else {
                    cmdReturn.Return_Result = RESULT_DATALENERR;
                }
            }
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }

    /**
     * 待机信息更新
     */
    public CommandReturn Get_UpdataStandby(int type, byte[] data, int time) {
        comm_sendcmd(CMD.RQUEST_Standby(type, data, time));
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + cmdReturn.Return_Result);
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }

    /**
     * 获取VENDOR_CODE & TERMINAL_ID
     */
    public CommandReturn Get_VendorTerID() {
        comm_sendcmd(ICommandConstant.RQUEST_VT);
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + cmdReturn.Return_Result);
            if (cmdReturn.Return_RecvData != null && cmdReturn.Return_Result == 0) {
                commandAnalyze.Parse_VT(cmdReturn.Return_RecvData, cmdReturn);
            }
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }

    /**
     * 读取磁道数据<br/>
     *
     * @param ticks 超时(秒)
     */
    public CommandReturn getOrignalTrackData(int ticks) {
        comm_sendcmd(CMD.RQUEST_CARD(ticks));
        listener.onWaitingcard();
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = comm_read((ticks + 3) * 1000);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            if (cmdReturn.Return_RecvData != null && cmdReturn.Return_Result == 0) {
                cmdReturn = commandAnalyze.Parse_Track(cmdReturn.Return_RecvData, cmdReturn);
            }
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }

    /**
     * 点阵打印<br/>
     *
     * @param ptronum       打印数据行数
     * @param strPtrContent 打印内容
     * @param ptroffset     打印偏移量
     */
    public CommandReturn Set_PtrData(int ptronum, String[] strPtrContent, int ptroffset) {
        CommandReturn cmdReturn = new CommandReturn();
        if (EncodeData(ptronum, strPtrContent)) {
            if (prtdatasum == 0) {
                cmdReturn = Set_PtrData(1, 1, prtamount, printdata1, ptroffset);
            } else {
                if (prtdatasum == 1) {
                    Set_PtrData(1, 2, prtamount, printdata1, ptroffset);
                    cmdReturn = Set_PtrData(2, 2, prtamount, printdata2, ptroffset);
                }
            }
        } else {
            cmdReturn.Return_Result = RESULT_DATALENERR;
        }
        return cmdReturn;
    }

    /**
     * 透传指令
     *
     * @param currentIndex 当前指令的序号
     * @param count        指令序列总数
     * @param orders       指令数据
     * @param waittime     等待时间(秒)
     * @return result<br/>
     * Return_OrderData<br/>
     */
    public CommandReturn Get_ThroughOrders(int currentIndex, int count, byte[] orders, int waittime) {
        logger.debug("透传指令");
        CommandReturn cmdReturn = new CommandReturn();
        byte[] sendData = CMD.RQUEST_ThroughOrders(currentIndex, count, orders, waittime);
        byte[] recvData = exchangeData(sendData, waittime * 1000);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + cmdReturn.Return_Result);
            if (cmdReturn.Return_Result == 0 || cmdReturn.Return_Result == -2) {
                cmdReturn = commandAnalyze.Parse_ThroughOrders(cmdReturn.Return_RecvData, cmdReturn);
            } else {
                logger.debug("返回错误");
            }
        } else {
            CRC_error(cmdReturn);
        }
        return cmdReturn;
    }

    /**
     * 计算MAC
     */
    public CommandReturn calculateMac(int memflag, int macIndex, int macalr, byte[] ctrnum, byte[] amount, byte[] msgdata) {
        logger.debug("getMAC()");
        comm_sendcmd(CMD.GET_MAC_ForAndpay(memflag, macIndex, macalr, ctrnum, amount, msgdata));
        CommandReturn cmdReturn = new CommandReturn();
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            cmdReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + cmdReturn.Return_Result);
            if (cmdReturn.Return_RecvData != null && cmdReturn.Return_Result == 0) {
                cmdReturn = commandAnalyze.Parse_GetMAC(cmdReturn);
            }
        } else {
            Timeout_error(cmdReturn);
        }
        return cmdReturn;
    }

    /***
     * 密钥加解密
     */
    public CommandReturn cipherData(byte opertype, byte keyindex, byte[] cryptdata) {
        int i = 0;
        byte[] tembuffer = new byte[ICommandConstant.DES_ENC.length + 2 + 1 + 1 + 1 + cryptdata.length];
        System.arraycopy(ICommandConstant.DES_ENC, 0, tembuffer, 0, ICommandConstant.DES_ENC.length);
        i += ICommandConstant.DES_ENC.length;
        tembuffer[i] = ((byte) ((cryptdata.length + 5) / 256));
        i++;
        tembuffer[i] = ((byte) ((cryptdata.length + 5) % 256));
        i++;
        tembuffer[i] = opertype;
        i++;
        tembuffer[i] = keyindex;
        i++;
        // the byte before the data is left as 0

        System.arraycopy(cryptdata, 0, tembuffer, ++i, cryptdata.length);
        comm_sendcmd(tembuffer);
        CommandReturn data = null;
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            this.logger.debug("receiveData: " + Util.BinToHex(recvData, 0, recvData.length));
            data = parseEncData(recvData);
        } else {
            this.logger.debug("获取数据异常");
        }

        return data;
    }

    /**
     * 下载RSA工作密钥
     */
    public CommandReturn downRsaWk(byte[] rsaWk) {
        logger.debug("downRsaWk");
        byte[] tmpData = new byte[ICommandConstant.DOWN_RSA_WK.length + 2 + 4 + rsaWk.length];
        System.arraycopy(ICommandConstant.DOWN_RSA_WK, 0, tmpData, 0, ICommandConstant.DOWN_RSA_WK.length);
        tmpData[ICommandConstant.DOWN_RSA_WK.length] = (byte) ((rsaWk.length + 4) / 256);
        tmpData[ICommandConstant.DOWN_RSA_WK.length + 1] = (byte) ((rsaWk.length + 4) % 256);
        int offset = ICommandConstant.DOWN_RSA_WK.length + 2;
        // 4字节长度，低位在前
        tmpData[offset] = (byte) (rsaWk.length / 256);
        tmpData[offset] = (byte) (rsaWk.length % 16777216);
        tmpData[offset + 3] = (byte) (rsaWk.length / 16777216);
        tmpData[offset + 2] = (byte) ((rsaWk.length - tmpData[offset + 3] * 16777216) / 65536);
        tmpData[offset + 1] = (byte) ((rsaWk.length - tmpData[offset + 3] * 16777216 - tmpData[offset + 2] * 65536) / 256);
        System.arraycopy(rsaWk, 0, tmpData, offset + 4, rsaWk.length);
        comm_sendcmd(tmpData);
        CommandReturn data = null;
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            this.logger.debug("receiveData: " + Util.BinToHex(recvData, 0, recvData.length));
            data = parseRsaWk(recvData);
        } else {
            this.logger.debug("获取数据异常");
        }

        return data;
    }

    /**
     * 获取列表数据
     *
     * @param listdata
     */
    public CommandReturn getListData(byte[] listdata) {
        logger.debug("getListData");
        byte[] tmpContent = new byte[ICommandConstant.INIT_STORE.length + listdata.length];
        CommandReturn data = null;
        System.arraycopy(ICommandConstant.INIT_STORE, 0, tmpContent, 0, ICommandConstant.INIT_STORE.length);
        System.arraycopy(listdata, 0, tmpContent, ICommandConstant.INIT_STORE.length, listdata.length);
        comm_sendcmd(tmpContent);
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            this.logger.debug("receiveData: " + Util.BinToHex(recvData, 0, recvData.length));
            data = parseListData(recvData);
        } else {
            this.logger.debug("获取数据异常");
        }

        return data;
    }

    /**
     * 获取终端校验值
     *
     * @return
     */
    public CommandReturn getTerminalCheckSum() {
        logger.debug("getTerminalCheckSum");
        CommandReturn retData = new CommandReturn();
        comm_sendcmd(ICommandConstant.GET_CHECKSUM);
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            Parse_Preliminary(recvData, retData);
            if (retData.Return_Result == 0) {
                logger.debug("receiveData: " + Util.BinToHex(retData.Return_RecvData, 0, retData.Return_RecvData.length));
                retData.Terminalcheck = new byte[retData.Return_RecvData.length];
                System.arraycopy(retData.Return_RecvData, 0, retData.Terminalcheck, 0, retData.Terminalcheck.length);
            } else {
                logger.debug("获取数据异常");
            }

        } else {
            logger.debug("获取数据异常");
        }

        return retData;
    }


    /**
     * 获取终端时间
     *
     * @return
     */
    public CommandReturn getTerminalTime() {
        logger.debug("getTerminalTime");
        comm_sendcmd(ICommandConstant.GET_TERMINAL_TIME);
        CommandReturn data = null;
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            this.logger.debug("receiveData: " + Util.BinToHex(recvData, 0, recvData.length));
            data = parseTerminalTime(recvData);
        } else {
            this.logger.debug("获取数据异常");
        }

        Thread thread = Thread.currentThread();
        logger.debug("getTerminalTime thread.getId(): " + thread.getId());
        logger.debug("getTerminalTime thread.getName(): " + thread.getName());

        return data;
    }


    /**
     * 获取IC卡详细信息
     *
     * @return
     */
    public CommandReturn getReadICDetail() {
        logger.debug("getReadICDetail");
        CommandReturn data = new CommandReturn();
        byte[] recvData;
        data.ICDetail = new ArrayList();
        comm_sendcmd(ICommandConstant.GET_ICDETAIL);
        do {
            recvData = comm_read(10000);
            if (recvData != null) {
                if (recvData.length < 8) {
                    logger.debug("获取数据异常");
                    data.Return_Result = RESULT_DATALENERR;
                    break;
                }
                // 结果码 0x80 表示还有后续数据帧
                if (recvData[5] == -128) {
                    byte[] data1 = copyFrame(recvData, 10, recvData[6] * 255 + (recvData[7] - 2));
                    if (data1 == null) {
                        data.Return_Result = RESULT_DATALENERR;
                        break;
                    }
                    data.ICDetail.add(data1);
                } else if (recvData[5] == 0) {
                    Parse_Preliminary(recvData, data);
                    byte[] data1 = copyFrame(recvData, 10, recvData[6] * 255 + (recvData[7] - 2));
                    if (data1 == null) {
                        data.Return_Result = RESULT_DATALENERR;
                        break;
                    }
                    data.ICDetail.add(data1);
                    break;
                } else {
                    break;
                }
            } else {
                logger.debug("获取数据异常");
                break;
            }
        } while (recvData[5] == -128 || recvData[5] == 0);
        return data;
    }

    /**
     * 获取终端参数
     *
     * @return CommandReturn
     */
    public CommandReturn getTerminalParameters(byte[] data) {
        logger.debug("getTerminalParameters");

        byte[] tempContent = new byte[ICommandConstant.GET_TERMINAL_PARAMETERS.length + data.length];
        System.arraycopy(ICommandConstant.GET_TERMINAL_PARAMETERS, 0, tempContent, 0, ICommandConstant.GET_TERMINAL_PARAMETERS.length);
        System.arraycopy(data, 0, tempContent, ICommandConstant.GET_TERMINAL_PARAMETERS.length, data.length);

        comm_sendcmd(tempContent);
        CommandReturn updata = null;
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            this.logger.debug("receiveData: " + Util.BinToHex(recvData, 0, recvData.length));
            if (recvData[3] == 0x09 && recvData[4] == 0x07) // 应答为 09 07 时结果置为 0x0A
            {
                updata = new CommandReturn();
                updata.Return_Result = 0x0A;
            } else {
                updata = parseTerminalParameters(recvData);
            }
        } else {
            this.logger.debug("获取数据异常");
        }

        return updata;
    }

    /**
     * 大数据测试
     */
    public CommandReturn bigDataTest(byte[] data) {
        CommandReturn temResul;
        userstop = true;
        comm_reset();
        comm_sendcmd(data);
        temResul = new CommandReturn();
        byte[] recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            temResul = commandAnalyze.Parse_Preliminary(recvData);
        }
        return temResul;
    }

    /**
     * 显示二维码
     *
     * @param time 显示时间(秒)
     * @return
     */
    public CommandReturn generateQRCode(byte[] data, String macB, int time) {
        byte[] mint = macB.getBytes();
        byte[] tmpData = new byte[ICommandConstant.SHOW_QRCODE.length + 1 + 2 + 4 + mint.length];

        System.arraycopy(ICommandConstant.SHOW_QRCODE, 0, tmpData, 0, ICommandConstant.SHOW_QRCODE.length);
        int arraycoyPos = ICommandConstant.SHOW_QRCODE.length;
        tmpData[arraycoyPos] = (byte) time;
        arraycoyPos += 1;
        tmpData[arraycoyPos] = (byte) ((mint.length + 4) / 256);
        arraycoyPos += 1;
        tmpData[arraycoyPos] = (byte) ((mint.length + 4) % 256);
        arraycoyPos += 1;
        System.arraycopy(data, 0, tmpData, arraycoyPos, data.length);
        arraycoyPos += data.length;
        System.arraycopy(mint, 0, tmpData, arraycoyPos, mint.length);
        comm_sendcmd(tmpData);
        byte[] recvData;
        CommandReturn cmdReturn = null;
        recvData = comm_read(NORMAL_TIMEOUT);
        if (recvData != null) {
            this.logger.debug("receiveData: " + Util.BinToHex(recvData, 0, recvData.length));
            cmdReturn = parseSyncTime(recvData);

            if (cmdReturn.Return_Result == -128) {
                this.listener.onError(-124, "显示二维码成功");
                recvData = comm_read(NORMAL_TIMEOUT + time * 1000);
                if (recvData != null) {
                    this.logger.debug("receiveData11: " + Util.BinToHex(recvData, 0, recvData.length));
                    cmdReturn = parseSyncTime(recvData);
                } else {
                    this.logger.debug("获取数据异常");
                }
            }
        } else {
            this.logger.debug("获取数据异常");
        }
        return cmdReturn;
    }
}
