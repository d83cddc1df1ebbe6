package com.soldania.protol.android;

import com.soldania.android.bluetooth.BluetoothConnection;
import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;

public class BLECommandController {

    Logger logger = Logger.getInstance(BLECommandController.class);

    /**
     * These values are compared with PendingCommand.state after waitACK.
     */
    static int check_false = 2;
    private static int check_exit = 3;
    private static int check_timeout = 4;
    /**
     * Milliseconds, the same unit as the (timeout + 3) * 1000 reads below.
     */
    private static int NORMAL_TIMEOUT = 5000;
    /**
     * These local codes go into the same Return_Result byte that otherwise holds the device's ack
     * byte. The parsers also use RESULT_CRCERR for a frame that is too short or whose lengths do
     * not fit.
     */
    private static byte RESULT_TIMEOUT = 1;
    private static byte RESULT_CRCERR = -1;
    private static byte RESULT_EXIT = 10;

    private ICommandConstant CMD = new ICommandConstant();

    private boolean userstop;

    // ===================依赖===================//
    private BluetoothConnection bluetoothService;
    CommunicationListener listener;
    CommandAnalyze commandAnalyze;

    // =====================================================命令解析=====================================================//

    /**
     * 同步终端时间
     *
     * @param response
     * @return
     */
    private CommandReturn parseSyncTime(byte[] response) {
        CommandReturn commandReturn = new CommandReturn();
        // Only the ack byte at offset 5 is parsed.
        if (!inRange(response, 5, 1)) {
            commandReturn.Return_Result = RESULT_CRCERR;
            return commandReturn;
        }
        commandReturn.Return_Result = response[5];
        return commandReturn;
    }

    /**
     * 获取终端配置参数
     *
     * @param response
     * @return
     */
    private CommandReturn parseTerminalParameters(byte[] response) {
        CommandReturn commandReturn = new CommandReturn();
        if (!inRange(response, 0, 8)) {
            commandReturn.Return_Result = RESULT_CRCERR;
            return commandReturn;
        }
        commandReturn.Return_Result = response[5];
        // 解析终端配置参数
        int len = ((response[6] & 0x00FF) << 8) + ((response[7]) & 0x00FF);
        if (!inRange(response, 8, len)) {
            commandReturn.Return_Result = RESULT_CRCERR;
            return commandReturn;
        }
        commandReturn.terminalParameters = new byte[len];
        System.arraycopy(response, 8, commandReturn.terminalParameters, 0, len);
        return commandReturn;
    }

    /**
     * 获取终端时间
     *
     * @param response
     * @return
     */
    private CommandReturn parseTerminalTime(byte[] response) {
        CommandReturn commandReturn = new CommandReturn();
        // Needs the 8 leading bytes plus the 7 time bytes at offsets 8 to 14.
        if (!inRange(response, 0, 15)) {
            commandReturn.Return_Result = RESULT_CRCERR;
            return commandReturn;
        }
        commandReturn.Return_Result = response[5];
        // The time is copied whatever the ack byte says.
        commandReturn.terminalTime = new byte[7];
        System.arraycopy(response, 8, commandReturn.terminalTime, 0, 7);
        return commandReturn;
    }

    /**
     * <p>
     * 获取终端类型
     * </p>
     *
     * @param recvbuf
     * @return 终端类型
     */
    private ReturnData parseTerminalType(byte[] recvbuf) {
        byte[] Terminaltype = new byte[4];
        ReturnData rtndata = new ReturnData();
        rtndata.setReceiveData(recvbuf);
        if (!inRange(recvbuf, 5, 1)) {
            rtndata.setAckResult(RESULT_CRCERR);
            return rtndata;
        }
        rtndata.setAckResult(recvbuf[5]);
        // The four type bytes at offsets 8 to 11 are kept only when the ack is 0 and they are all
        // present; otherwise data stays unset.
        if (recvbuf[5] == 0 && recvbuf.length >= 12) {

            System.arraycopy(recvbuf, 8, Terminaltype, 0, 4);
            rtndata.setData(Terminaltype);
        }
        return rtndata;
    }

    /**
     * MPOSII 获取终端类型
     *
     * @param commandReturn
     * @param recvbuf
     */
    private void parseTerminalTypeI21(CommandReturn commandReturn, byte[] recvbuf) {
        // Offsets 0 to 11 must exist: the ack at 5 and the four flag bytes at 8 to 11.
        if (!inRange(recvbuf, 0, 12)) {
            commandReturn.Return_Result = RESULT_CRCERR;
            return;
        }
        commandReturn.Return_Result = recvbuf[5];

        commandReturn.flagI21 = new byte[4];
        System.arraycopy(recvbuf, 8, commandReturn.flagI21, 0, 4);
        commandReturn.deviceType = commandReturn.flagI21[0];
        // Each char of temp that is '1' selects an optional length-prefixed field. These fields
        // are read from offset 12 in the order checked here, temp[7] down to temp[2], so the
        // blocks cannot be reordered.
        char[] temp = Util.byteTo8char(commandReturn.flagI21[2]);
        int index = 12;
        if (temp[7] == '1') {// 取唯一号
            if (!hasField(recvbuf, 12)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return;
            }
            commandReturn.ksn = new byte[recvbuf[12]];
            System.arraycopy(recvbuf, 13, commandReturn.ksn, 0,
                    commandReturn.ksn.length);
            index += (1 + commandReturn.ksn.length);
            logger.debug("上送终端ksn: " + Util.BinToHex(commandReturn.ksn, 0, commandReturn.ksn.length));
            // Return_PSAMNo gets its own array holding the same bytes as ksn.
            commandReturn.Return_PSAMNo = new byte[commandReturn.ksn.length];
            System.arraycopy(commandReturn.ksn, 0, commandReturn.Return_PSAMNo, 0, commandReturn.ksn.length);
        } else {
            logger.debug("不上终端ksn");
        }
        if (temp[6] == '1') {// 取版本号
            if (!hasField(recvbuf, index)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return;
            }
            commandReturn.Return_TerSerialNo = new byte[recvbuf[index]];
            index += 1;
            System.arraycopy(recvbuf, index, commandReturn.Return_TerSerialNo,
                    0, commandReturn.Return_TerSerialNo.length);
            index += commandReturn.Return_TerSerialNo.length;
            logger.debug("上送终端版本号: " + new String(commandReturn.Return_TerSerialNo));
        } else {
            logger.debug("不上送终端版本号");
        }
        if (temp[5] == '1') {// 蓝牙名称
            if (!hasField(recvbuf, index)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return;
            }
            commandReturn.btName = new byte[recvbuf[index]];
            index += 1;
            System.arraycopy(recvbuf, index, commandReturn.btName, 0,
                    commandReturn.btName.length);
            index += commandReturn.btName.length;
            logger.debug("上送蓝牙名称: " + new String(commandReturn.btName));
        } else {
            logger.debug("不上送蓝牙名称");
        }
        if (temp[4] == '1') {// 蓝牙版本
            if (!hasField(recvbuf, index)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return;
            }
            commandReturn.btVersion = new byte[recvbuf[index]];
            index += 1;
            System.arraycopy(recvbuf, index, commandReturn.btVersion, 0,
                    commandReturn.btVersion.length);
            index += commandReturn.btVersion.length;
            logger.debug("上送蓝牙版本号: " + new String(commandReturn.btVersion));
        } else {
            logger.debug("不上送蓝牙版本号");
        }
        if (temp[3] == '1') {// 蓝牙MAC地址
            if (!hasField(recvbuf, index)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return;
            }
            commandReturn.btMac = new byte[recvbuf[index]];
            index += 1;
            System.arraycopy(recvbuf, index, commandReturn.btMac, 0,
                    commandReturn.btMac.length);
            index += commandReturn.btMac.length;
            logger.debug("上送蓝牙MAC地址: " + new String(commandReturn.btMac));
        } else {
            logger.debug("不上送蓝牙MAC地址");
        }
        if (temp[2] == '1') {// 版本日期
            if (!hasField(recvbuf, index)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return;
            }
            // This is the last optional field, so index is not advanced after it.
            commandReturn.versionDate = new byte[recvbuf[index]];
            index += 1;
            System.arraycopy(recvbuf, index, commandReturn.versionDate, 0,
                    commandReturn.versionDate.length);
            logger.debug("上送版本日期: " + new String(commandReturn.versionDate));
        } else {
            logger.debug("不上送版本日期");
        }

    }

    /**
     * <p>
     * 获取终端类型
     * </p>
     *
     * @param recvbuf
     * @return 终端类型
     */
    private ReturnData parseTerminalTypeNew(byte[] recvbuf) {
        ReturnData rtndata = new ReturnData();
        rtndata.setReceiveData(recvbuf);
        if (!inRange(recvbuf, 0, 12)) {
            rtndata.setAckResult(RESULT_CRCERR);
            return rtndata;
        }
        rtndata.setAckResult(recvbuf[5]);
        // The terminal type is byte 8; bytes 10 and 11 are the two flag bytes.
        rtndata.setTerminalType(recvbuf[8]);

        // Each bit of the first flag byte, from 0x01 upward, selects an optional field. Present
        // fields are read one after another from index, so these blocks must stay in bit order.
        byte frist = recvbuf[10];
        byte second = recvbuf[11];
        int index = 10;

        if (((frist) & 0x01) == 0x01) {
            if (!hasField(recvbuf, 12)) {
                rtndata.setAckResult(RESULT_CRCERR);
                return rtndata;
            }
            byte[] terminalnum = new byte[recvbuf[12]];
            System.arraycopy(recvbuf, 12 + 1, terminalnum, 0,
                    terminalnum.length);
            rtndata.setTerminalNum(terminalnum);
            logger.debug("终端号: " + Util.BinToHex(terminalnum, 0, terminalnum.length));
            index = 12 + terminalnum.length + 1;
        }
        if ((((frist) & 0x02) >> 1) == 0x01) {
            if (!hasField(recvbuf, index)) {
                rtndata.setAckResult(RESULT_CRCERR);
                return rtndata;
            }
            byte[] versionnum = new byte[recvbuf[index]];
            index += 1;
            System.arraycopy(recvbuf, index, versionnum, 0, versionnum.length);
            rtndata.setVersionNum(versionnum);
            index += versionnum.length;
            logger.debug("版本号: " + new String(versionnum, 0, versionnum.length));
        }
        if ((((frist) & 0x04) >> 2) == 0x01) {
            if (!hasField(recvbuf, index)) {
                rtndata.setAckResult(RESULT_CRCERR);
                return rtndata;
            }
            byte[] btname = new byte[recvbuf[index]];
            index += 1;
            System.arraycopy(recvbuf, index, btname, 0, btname.length);
            index += btname.length;
            rtndata.setBtName(btname);
            logger.debug("蓝牙名称: " + new String(btname, 0, btname.length));
        }
        if ((((frist) & 0x08) >> 3) == 0x01) {
            if (!hasField(recvbuf, index)) {
                rtndata.setAckResult(RESULT_CRCERR);
                return rtndata;
            }
            byte[] btversion = new byte[recvbuf[index]];
            index += 1;
            System.arraycopy(recvbuf, index, btversion, 0, btversion.length);
            index += btversion.length;
            rtndata.setBtVersion(btversion);
            logger.debug("蓝牙版本: " + new String(btversion, 0, btversion.length));
        }
        if ((((frist) & 0x10) >> 4) == 0x01) {
            if (!hasField(recvbuf, index)) {
                rtndata.setAckResult(RESULT_CRCERR);
                return rtndata;
            }
            byte[] macaddress = new byte[recvbuf[index]];
            index += 1;

            System.arraycopy(recvbuf, index, macaddress, 0, macaddress.length);
            index += macaddress.length;
            rtndata.setMacAddress(macaddress);
            logger.debug("mac地址: " + new String(macaddress, 0, macaddress.length));

        }
        if ((((frist) & 0x20) >> 5) == 0x01) {
            if (!hasField(recvbuf, index)) {
                rtndata.setAckResult(RESULT_CRCERR);
                return rtndata;
            }
            byte[] versiondate = new byte[recvbuf[index]];
            index += 1;
            System.arraycopy(recvbuf, index, versiondate, 0, versiondate.length);
            index += versiondate.length;
            rtndata.setVersionDate(versiondate);
            logger.debug("版本日期: " + new String(versiondate, 0, versiondate.length));
        }
        if ((((frist) & 0x40) >> 6) == 0x01) {
            // The PSAM field is a length byte L, then two status bytes, then L - 2 number bytes. L
            // = 10 gives an 8-byte number starting at index + 3. L below 2 is rejected.
            if (!inRange(recvbuf, index, 3) || recvbuf[index] < 2
                    || !inRange(recvbuf, index + 3, recvbuf[index] - 2)) {
                rtndata.setAckResult(RESULT_CRCERR);
                return rtndata;
            }
            byte[] psamnum = new byte[recvbuf[index] - 2];
            // The two status bytes only affect logging; the number is stored either way.
            if (recvbuf[index + 1] == (byte) 0x90 && recvbuf[index + 2] == (byte) 0x90) {
                logger.debug("psam卡卡号:" + "ok");
            }
            index += 3;
            System.arraycopy(recvbuf, index, psamnum, 0, psamnum.length);
            index += psamnum.length;
            rtndata.setPsamNum(psamnum);
            logger.debug("psam卡卡号: " + Util.BinToHex(psamnum, 0, psamnum.length));

        }
        if ((((frist) & 0x80) >> 7) == 0x01) {
            logger.debug("有密钥");
            // One byte is skipped before the key flag byte. Bits 0x01, 0x02, 0x04 and 0x08 of that
            // byte set the TMK, PIN, MAC and DES key flags.
            index += 1;
            if (!inRange(recvbuf, index, 1)) {
                rtndata.setAckResult(RESULT_CRCERR);
                return rtndata;
            }
            if ((((recvbuf[index]) & 0x01) == 0x01)) {
                rtndata.setTMK(true);
            }
            if ((((recvbuf[index]) & 0x02) == 0x02)) {
                rtndata.setPINkey(true);
            }
            if ((((recvbuf[index]) & 0x04) == 0x04)) {
                rtndata.setMACkey(true);
            }
            if ((((recvbuf[index]) & 0x08) == 0x08)) {
                rtndata.setDESkey(true);
            }
            // Steps past the key flag byte, so fields for the second flag byte start after it.
            index += 1;
        }
        if (rtndata.getTerminalType() == 10
                && recvbuf[2] == 0xFFFFFF80) {
            if ((((second) & 0x01) == 0x01)) {
                if (!hasField(recvbuf, index)) {
                    rtndata.setAckResult(RESULT_CRCERR);
                    return rtndata;
                }
                // The track packing format is only logged; it is read so that index moves past it.
                byte[] pkgFormat = new byte[recvbuf[index]];
                index += 1;
                System.arraycopy(recvbuf, index, pkgFormat, 0,
                        pkgFormat.length);
                index += pkgFormat.length;
                logger.debug("磁道打包格式: " + Util.BinToHex(pkgFormat, 0, pkgFormat.length));
            }
            if ((((second) & 0x02) >> 1) == 0x01) {
                if (!hasField(recvbuf, index)) {
                    rtndata.setAckResult(RESULT_CRCERR);
                    return rtndata;
                }
                byte[] hsmSpt = new byte[recvbuf[index]];
                index += 1;
                System.arraycopy(recvbuf, index, hsmSpt, 0,
                        hsmSpt.length);
                index += hsmSpt.length;
                logger.debug("hsm格式: " + Util.BinToHex(hsmSpt));
                // Both low bits of the first HSM byte must be set. An empty HSM field leaves the
                // flag unchanged.
                if (hsmSpt.length > 0 && (((hsmSpt[0]) & 0x01) == 0x01) && (((hsmSpt[0]) & 0x02) >> 1) == 0x01) {
                    logger.debug("支持上送银联21号文数据1");
                    rtndata.setReturn_UNIONPAY21(true);
                }

            }
            if ((((second) & 0x04) >> 2) == 0x01) {
                if (!inRange(recvbuf, index, 1)) {
                    rtndata.setAckResult(RESULT_CRCERR);
                    return rtndata;
                }
                // A negative length byte becomes 0, which then falls into the ignored range below.
                byte[] unionsn = new byte[Math.max(recvbuf[index], 0)];
                index += 1;
                // A TUSN shorter than 6 or longer than 50 bytes is skipped with no error result.
                // So is one that would not leave at least one byte after it in the buffer. The
                // 6-byte minimum also keeps substring(0, 6) in bounds.
                if (unionsn.length <= 5 || unionsn.length >= 51 || recvbuf.length <= (unionsn.length + index)) {

                } else {
                    System.arraycopy(recvbuf, index, unionsn, 0, unionsn.length);
                    logger.debug("TUSN: " + Util.BinToHex(unionsn));
                    // A TUSN that fails checkASCII clears the UnionPay 21 flag. A TUSN without the
                    // "000030" prefix is not stored and leaves the flag as the HSM field set it.
                    if (!checkASCII(unionsn)) {
                        rtndata.setReturn_UNIONPAY21(false);
                    } else {
                        if (new String(unionsn).substring(0, 6).equals("000030")) {
                            logger.debug("支持上送银联21号文数据");
                            if (rtndata.getReturn_UNIONPAY21()) {
                                rtndata.setReturn_UNIONPAY21(true);
                            }
                            rtndata.setTerminalSerialNo(unionsn);
                            logger.debug("终端硬件序列号: " + new String(unionsn, 0, unionsn.length));
                        }
                    }
                }
            } else {
                // Without a TUSN field the flag set from the HSM field is cleared.
                rtndata.setReturn_UNIONPAY21(false);
            }

        }
        return rtndata;
    }

    /**
     * 获取传输密钥
     *
     * @param recvbuf
     * @return
     */
    private CommandReturn parseTransPin(byte[] recvbuf) {
        CommandReturn commandReturn = new CommandReturn();
        if (!inRange(recvbuf, 5, 1)) {
            commandReturn.Return_Result = RESULT_CRCERR;
            return commandReturn;
        }
        commandReturn.Return_Result = recvbuf[5];
        // The key length and bytes are read only on ack 0; otherwise transPin stays null.
        if (commandReturn.Return_Result == 0) {
            if (!inRange(recvbuf, 6, 2)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return commandReturn;
            }
            int len = (((recvbuf[6]) & 0x00FF) << 8) + ((recvbuf[7]) & 0x00FF);
            if (!inRange(recvbuf, 8, len)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return commandReturn;
            }
            commandReturn.transPin = new byte[len];
            System.arraycopy(recvbuf, 8, commandReturn.transPin, 0, len);
        }
        return commandReturn;
    }

    /**
     * Fills and returns the caller's commandReturn rather than a new one.
     */
    private CommandReturn parseUploadOfflineTradeRecord(CommandReturn commandReturn, byte[] recvbuf) {
        if (!inRange(recvbuf, 5, 1)) {
            commandReturn.Return_Result = RESULT_CRCERR;
            return commandReturn;
        }
        commandReturn.Return_Result = recvbuf[5];
        if (commandReturn.Return_Result == 0) {
            // The check covers the card serial length byte at 8, the serial itself, the 3 CVM
            // bytes and the 2 data length bytes after them.
            if (!inRange(recvbuf, 8, 1) || !inRange(recvbuf, 9, (recvbuf[8] & 0x00FF) + 5)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return commandReturn;
            }
            commandReturn.CardSerialLen = recvbuf[8] & 0x00FF;
            commandReturn.CardSerial = new byte[commandReturn.CardSerialLen];
            System.arraycopy(recvbuf, 8 + 1, commandReturn.CardSerial, 0,
                    commandReturn.CardSerialLen);

            int index = 9 + commandReturn.CardSerialLen;
            commandReturn.CVM = new byte[3];
            System.arraycopy(recvbuf, index, commandReturn.CVM, 0, 3);
            index = index + 3;
            int DataLen = (((recvbuf[index] & 0x00FF) * 255) + (recvbuf[index + 1] & 0x00FF));
            if (!inRange(recvbuf, index + 2, DataLen)) {
                commandReturn.Return_Result = RESULT_CRCERR;
                return commandReturn;
            }
            commandReturn.emvDataInfo = new byte[DataLen];
            System.arraycopy(recvbuf, index + 2, commandReturn.emvDataInfo, 0,
                    DataLen);
        }
        return commandReturn;
    }

    /**
     * 获取密钥加密密钥
     *
     * @param recvbuf
     * @return
     */
    private CommandReturn parsekek(byte[] recvbuf) {
        CommandReturn commandReturn = new CommandReturn();
        if (!inRange(recvbuf, 0, 8)) {
            commandReturn.Return_Result = RESULT_CRCERR;
            return commandReturn;
        }
        // The ack is stored but not checked; the kek is parsed whatever its value.
        commandReturn.Return_Result = recvbuf[5];
        int len = (((recvbuf[6]) & 0x00FF) << 8) + ((recvbuf[7]) & 0x00FF);
        if (!inRange(recvbuf, 8, len)) {
            commandReturn.Return_Result = RESULT_CRCERR;
            return commandReturn;
        }
        commandReturn.kek = new byte[len];
        System.arraycopy(recvbuf, 8, commandReturn.kek, 0, len);
        return commandReturn;
    }

    private static boolean inRange(byte[] buf, int offset, int len) {
        // Written as len <= buf.length - offset so that offset + len cannot overflow. For example,
        // with a length of 10, offset 8 allows len 2 but not 3, and offset 10 allows only len 0. A
        // null buffer, a negative offset or a negative len always fails.
        return buf != null && offset >= 0 && len >= 0 && len <= buf.length - offset;
    }

    private static boolean hasField(byte[] buf, int index) {
        // A field is one length byte followed by that many bytes. The length byte is signed, so a
        // prefix of 0x80 or above reads as negative and fails inRange. The index is checked first,
        // so buf[index] is never read out of bounds.
        return inRange(buf, index, 1) && inRange(buf, index + 1, buf[index]);
    }


    /*****************************
     * 发送指令，并等待回复
     */
    private PendingCommand waitACK(byte[] data) {
        // Sends data, then returns the PendingCommand from isAcceptSuccess; callers branch on its
        // state.
        new PendingCommand(this);
        comm_sendcmd(data);
        return isAcceptSuccess();
    }

    public void BLEunregisterReceiver() {
        bluetoothService.unregisterReceiver();
    }

    /**
     * 显示文本
     *
     * @param text   显示文本
     * @param lineid 屏幕显示行
     */
    public CommandReturn Cmd_Display(byte[] text, int lineid) {
        CommandReturn commandReturn = new CommandReturn();
        PendingCommand recvackdata = waitACK(CMD.RQUEST_DISPLAY(text, lineid));
        if (recvackdata.state == check_timeout) {
            listener.onError(-1, "没有收到应答信息");
            commandReturn.Return_Result = RESULT_TIMEOUT;
            logger.debug("没有收到应答信息");
        } else if (recvackdata.state == check_exit) {
            commandReturn.Return_Result = RESULT_EXIT;
            logger.debug("USER EXIT");
        } else if (recvackdata.state == check_false) {
            // With check_false, no data means a checksum error, while data means the device's
            // non-zero result is parsed. Any state not checked here leaves Return_Result at its
            // default.
            if (recvackdata.data == null) {
                commandReturn.Return_Result = RESULT_CRCERR;
                listener.onError(-1, "应答信息校验和错误");
                logger.debug("应答信息校验和错误");
            } else {
                logger.debug("recvackdata.Ack_Recv: " + recvackdata.data);
                Parse_Preliminary(recvackdata.data, commandReturn);
                logger.debug("应答信息错误，应答结果为" + Util.toHex(commandReturn.Return_Result));
            }
        } else {
            logger.debug("收到了应答");
        }
        return commandReturn;
    }

    /**
     * 显示文本
     *
     * @param text     显示文本
     * @param lineid   屏幕显示行
     * @param waitTime 超时时间
     */
    public CommandReturn Cmd_Displayi36(byte[] text, int lineid, int waitTime) {

        CommandReturn rtnData = new CommandReturn();
        byte[] temp = CMD.RQUEST_DISPLAYI36(text, lineid, waitTime);
        // Unlike most commands here, an empty read returns a blank CommandReturn without
        // Timeout_error.
        this.userstop = true;
        comm_reset();// 复位串口，将残余的数据清除
        comm_sendcmd(temp);// 发送命令

        byte[] recvbuf = comm_read(NORMAL_TIMEOUT);
        if (recvbuf != null) {
            rtnData = commandAnalyze.Parse_Preliminary(recvbuf);
        }
        return rtnData;
    }

    /**
     * 获取磁卡卡号
     */
    public CommandReturn Get_CardNo(int timeout) {
        CommandReturn commandReturn = new CommandReturn();
        // 发送命令
        comm_sendcmd(CMD.RQUEST_GETCARDNO(30));
        listener.onWaitingOper();//等待操作

        // Loops until a frame with data and result 0 arrives. Each read waits timeout + 3 seconds,
        // for example 33000 ms for a timeout of 30. A result of -128 (0x80) notifies the listener
        // again. Other non-zero results also keep the loop going; only a read timeout ends it
        // early.
        do {
            byte[] recvbuf = comm_read((timeout + 3) * 1000);
            if (recvbuf == null) {
                Timeout_error(commandReturn);
                return commandReturn;
            } else {
                commandReturn = commandAnalyze.Parse_Preliminary(recvbuf);
                byte reult = commandAnalyze.Parse_ReturnResult(recvbuf);
                if (reult == -128) {
                    listener.onWaitingOper();//等待操作
                }
            }
            if (commandReturn.Return_RecvData != null && commandReturn.Return_Result == 0) {
                break;
            }
        } while (true);
        // Reached only after a successful frame.
        commandAnalyze.Parse_Cardno(commandReturn);
        return commandReturn;
    }

    /**
     * 获取磁卡卡号及二磁道信息
     */
    public CommandReturn Get_CardTrack(int timeout) {

        comm_sendcmd(CMD.RQUEST_CARD(timeout));
        listener.onWaitingcard();//等待刷卡
        CommandReturn commandReturn = new CommandReturn();
        // The read waits timeout + 3 seconds, for example 33000 ms for a timeout of 30.
        byte[] recvbuf = comm_read((timeout + 3) * 1000);

        if (recvbuf == null) {
            Timeout_error(commandReturn);
        } else {
            commandReturn = commandAnalyze.Parse_Preliminary(recvbuf);
            if (commandReturn.Return_RecvData != null
                    && commandReturn.Return_Result == 0) {
                commandReturn = commandAnalyze.Parse_Track(
                        commandReturn.Return_RecvData, commandReturn);
            }
        }
        return commandReturn;
    }

    /**
     * 加密数据
     */
    public CommandReturn Get_DataEnc(int enmode, int keysrc, byte[] monkeyno,
                                     byte[] data) {

        comm_sendcmd(CMD.RQUEST_GETDATAENC(enmode, keysrc, monkeyno,
                data));
        CommandReturn commandReturn = new CommandReturn();

        byte[] recvbuf = comm_read(NORMAL_TIMEOUT);
        if (recvbuf == null) {
            Timeout_error(commandReturn);
        } else {
            commandReturn = commandAnalyze.Parse_Preliminary(recvbuf);
            logger.debug("返回结果：" + commandReturn.Return_Result);
            if (commandReturn.Return_RecvData != null
                    && commandReturn.Return_Result == 0) {

                commandReturn = commandAnalyze.Parse_GetDataEnc(commandReturn);

            }
        }
        return commandReturn;
    }

    /**
     * 校验MAC
     */
    public CommandReturn Get_CheckMAC(int datalen, int datasrc, byte[] temp, byte[] cardno) {

        logger.debug("CheckMAC()");
        comm_sendcmd(CMD.RQUEST_CHECKMAC(datalen, datasrc, temp, cardno));
        CommandReturn commandReturn = new CommandReturn();
        byte[] recvbuf = comm_read(NORMAL_TIMEOUT);
        if (recvbuf == null) {
            Timeout_error(commandReturn);
        } else {
            commandReturn = commandAnalyze.Parse_Preliminary(recvbuf);
            logger.debug("返回的结果：" + commandReturn.Return_Result);
        }
        return commandReturn;
    }

    /***************************** 退出通讯 ****************************************/
    public CommandReturn Get_CommExit() {
        this.userstop = true;
        comm_reset();
        comm_sendcmd(ICommandConstant.RQUEST_EXIT);
        CommandReturn commandReturn = new CommandReturn();
        byte[] recvbuf = comm_read(NORMAL_TIMEOUT);
        // As in Cmd_Displayi36, an empty read returns a blank CommandReturn without Timeout_error.
        if (recvbuf != null) {
            commandReturn = commandAnalyze.Parse_Preliminary(recvbuf);
            logger.debug("get result=" + commandReturn.Return_Result);
        }

        return commandReturn;
    }

    /**
     * 获取伪码
     *
     * @return
     */
    public CommandReturn Get_ExtPsamNo() {
        CommandReturn commandResult = new CommandReturn();
        byte[] temp = ICommandConstant.RQUEST_GEEXTTKSN;
        byte[] recvData = exchangeData(temp, 3000);
        if (recvData != null) {
            logger.debug("recvdata data " + Util.BinToHex(recvData, 0, recvData.length));
            CommandReturn commandReturn = commandAnalyze.Parse_Preliminary(recvData);
            logger.debug("返回结果：" + commandReturn.Return_Result);
            // A frame with no data falls back to the terminal type query, and that result is
            // returned instead.
            if (commandReturn.Return_RecvData != null) {
                commandResult = commandAnalyze.Parse_PSAMExtNo(commandReturn);
            } else {
                logger.debug("ksn命令取消后");
                commandResult = getTerminalTypeReI21();
            }
        } else {
            Timeout_error(commandResult);
        }
        return commandResult;
    }

    /**
     * 动态口令
     *
     * @param sequence     伪码序列
     * @param mac          dukpt密钥
     * @param showType     显示样式
     * @param nullspan     输入值与结果值之间的间隔
     * @param para         动态口令加密参数
     * @param movepoint    输入数字移动的位数
     * @param macAlgorithm mac计算参数
     * @param waitTime     显示时间
     * @return CommandReturn
     */
    public CommandReturn Get_ExtCtrlConOperator(int para,
                                                int movepoint, int sequence, int macAlgorithm, byte nullspan,
                                                byte[] mac, byte[] showType, byte[] random, int waitTime) {
        byte[] temp = CMD.RQUEST_ExtCtrlConOper(para, movepoint, sequence,
                macAlgorithm, nullspan, mac, showType, random, waitTime);
        CommandReturn commandReturn = new CommandReturn();
        PendingCommand cmddata = waitACK(temp);
        // First waits for the command ack. Only when the ack is accepted does it read the
        // operation result, waiting waitTime + 3 seconds.
        if (cmddata.state == check_timeout) {
            commandReturn.Return_Result = RESULT_TIMEOUT;
            logger.debug("没有收到应答信息");
        } else if (cmddata.state == check_exit) {
            commandReturn.Return_Result = RESULT_EXIT;
            logger.debug("用户退出");
        } else if (cmddata.state == check_false) {

            if (cmddata.data == null) {
                commandReturn.Return_Result = RESULT_CRCERR;
                listener.onError(-1, "应答信息校验和错误");
                logger.debug("应答信息校验和错误");
            } else {
                commandReturn = commandAnalyze.Parse_Preliminary(cmddata.data);
                logger.debug("应答信息错误，应答结果为" + Util.toHex(commandReturn.Return_Result));
            }
        } else {
            listener.onWaitingOper();
            byte[] recvData = comm_read((waitTime + 3) * 1000);
            if (recvData == null) {
                Timeout_error(commandReturn);
            } else {
                commandReturn = commandAnalyze.Parse_Preliminary(recvData);
                if (commandReturn.Return_RecvData != null
                        && commandReturn.Return_Result == 0) {
                    commandReturn = commandAnalyze.parse_ExtCtrlOper(para,
                            commandReturn.Return_RecvData, commandReturn);
                }
            }
        }
        return commandReturn;
    }


    /**
     * 获取加密磁道信息
     *
     * @param trackline 磁道读选择
     * @param waittime  等待用户刷卡时间
     * @return
     */
    public CommandReturn Get_EncTrack(int trackline, int mode, byte[] psamno,
                                      int waittime) {
        comm_sendcmd(CMD.RQUEST_GETDES(trackline, mode, psamno, waittime));
        listener.onWaitingcard();//等待刷卡
        CommandReturn commandReturn = new CommandReturn();
        byte[] recvbuf = comm_read((waittime + 3) * 1000);
        if (recvbuf == null) {
            Timeout_error(commandReturn);
        } else {
            commandReturn = commandAnalyze.Parse_Preliminary(recvbuf);
            if (commandReturn.Return_RecvData != null && commandReturn.Return_Result == 0) {
                commandReturn = commandAnalyze.Parse_DES(commandReturn.Return_RecvData, commandReturn);
            }
        }
        return commandReturn;
    }

    /**
     * 获取mac
     *
     * @param WorkKeyType 工作密钥类型# 0：TPK；1：TDK；2：TAK#
     * @param WorkKeyIdx  工作密钥索引#
     * @param Cmac        #
     * @param Data        #
     * @return
     */
    public CommandReturn Get_MAC(int WorkKeyType, int WorkKeyIdx, byte[] Cmac, byte[] Data) {
        logger.debug("getMAC()");
        comm_sendcmd(ICommandConstant.RQUEST_GETMAC(WorkKeyType, WorkKeyIdx, Cmac, Data));
        CommandReturn commandReturn = new CommandReturn();
        byte[] recvbuf = comm_read(NORMAL_TIMEOUT);
        if (recvbuf == null) {
            Timeout_error(commandReturn);
        } else {
            commandReturn = commandAnalyze.Parse_Preliminary(recvbuf);
            logger.debug("返回结果：" + commandReturn.Return_Result);
            if (commandReturn.Return_RecvData != null
                    && commandReturn.Return_Result == 0) {
                commandReturn = commandAnalyze.Parse_GetMAC(commandReturn);
            }
        }
        return commandReturn;
    }

    /**
     * Same flow as the other Get_MAC; the request is built with data, MAC and mask instead.
     */
    public CommandReturn Get_MAC(int WorkKeyType, int WorkKeyIdx, byte[] data, byte[] MAC, boolean mask) {
        logger.debug("getMAC()");
        comm_sendcmd(ICommandConstant.RQUEST_GETMAC(WorkKeyType, WorkKeyIdx, data, MAC, mask));
        CommandReturn commandReturn = new CommandReturn();
        byte[] recvbuf = comm_read(NORMAL_TIMEOUT);
        if (recvbuf == null) {
            Timeout_error(commandReturn);
        } else {
            commandReturn = commandAnalyze.Parse_Preliminary(recvbuf);
            logger.debug("返回结果：" + commandReturn.Return_Result);
            if (commandReturn.Return_RecvData != null
                    && commandReturn.Return_Result == 0) {
                commandReturn = commandAnalyze.Parse_GetMAC(commandReturn);
            }
        }
        return commandReturn;
    }

}
