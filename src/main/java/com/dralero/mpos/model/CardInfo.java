/*
 * Holds card data read for a transaction as public fields: card number, random bytes, track 2 and
 * 3 bytes, EMV data, card type, serial, expiry date, PSAM PIN bytes and a username. Values arrive
 * through the fifteen-argument constructor, through the setters, or by direct field access. Byte
 * arrays are stored and returned as the same references and are never copied.
 */
package com.dralero.mpos.model;

import java.util.Arrays;

public class CardInfo {
    public String return_username;

    /*********** Return_PSAMPIN ***********/

    public byte[] Return_PSAMPIN;

    /*********** BIN Track Info***********/

    public String return_CardNo;

    /**
     * toString prints this array under the label return_Track1.
     */
    public byte[] return_Random;

    public byte[] return_Track2;

    public byte[] return_Track3;

    /***********EMV Data ************/

    public byte[] emvDataInfo;

    /*********EMV Card *********/

    public int cardType;

    public byte[] cardSerial;

    public byte[] cardexpiryDate;

    /**
     * Leaves every reference field null and cardType at 0 until setters or direct assignments fill
     * them.
     */
    public CardInfo(){

    }

    /**
     * Only the card, track, EMV and PSAM PIN values are stored; the remaining
     * arguments are accepted but ignored.
     */
    public CardInfo(
            byte psamPinFlag, String username, byte returnCardInfoLen, byte[] cardNoData, byte[] trackData,
            String return_CardNo, byte[] return_Random, byte[] return_Track2, byte[] return_Track3,
            byte[] emvDataInfo,
            int cardType, byte[] cardSerial, byte[] cardexpiryDate,
            byte[] extraData, byte[] return_PSAMPIN
    ) {

        // return_username is not among the stored values, so it stays null until
        // setReturn_username is called.
        this.return_CardNo = return_CardNo;
        this.return_Random = return_Random;
        this.return_Track2 = return_Track2;
        this.return_Track3 = return_Track3;
        this.emvDataInfo = emvDataInfo;
        this.cardType = cardType;
        this.cardSerial = cardSerial;
        this.cardexpiryDate = cardexpiryDate;

        this.Return_PSAMPIN = return_PSAMPIN;

    }

    @Override
    public String toString() {
        // Arrays.toString renders each byte array as a bracketed list of signed decimal values,
        // for example [18, -1], and prints null for an unset array. return_CardNo is appended as
        // is. The header reads InputPinBean with a comma right after the opening brace.
        return "InputPinBean" +
                "{" +
                ", return_CardNo=" + return_CardNo +
                ", return_Track1=" + Arrays.toString(return_Random) +
                ", return_Track2=" + Arrays.toString(return_Track2) +
                ", return_Track3=" + Arrays.toString(return_Track3) +
                ", emvDataInfo=" + Arrays.toString(emvDataInfo) +
                ", cardType=" + cardType +
                ", cardSerial=" + Arrays.toString(cardSerial) +
                ", cardexpiryDate=" + Arrays.toString(cardexpiryDate) +
                ", Return_PSAMPIN=" + Arrays.toString(Return_PSAMPIN) +
                '}';
    }

    /**
     * This is the only method that sets return_username; neither constructor assigns it.
     */
    public void setReturn_username(String return_username) {
        this.return_username = return_username;
    }

    public String getReturn_username() {
        return return_username;
    }

    /**
     * Each getter returns the stored array itself, so a caller's changes to it show up in this
     * object.
     */
    public byte[] getReturn_PSAMPIN() {
        return Return_PSAMPIN;
    }

    public void setReturn_PSAMPIN(byte[] return_PSAMPIN) {
        Return_PSAMPIN = return_PSAMPIN;
    }

    public String getReturn_CardNo() {
        return return_CardNo;
    }

    public void setReturn_CardNo(String return_CardNo) {
        this.return_CardNo = return_CardNo;
    }

    public byte[] getReturn_Random() {
        return return_Random;
    }

    public void setReturn_Random(byte[] return_Random) {
        this.return_Random = return_Random;
    }

    public byte[] getReturn_Track2() {
        return return_Track2;
    }

    public void setReturn_Track2(byte[] return_Track2) {
        this.return_Track2 = return_Track2;
    }

    public byte[] getReturn_Track3() {
        return return_Track3;
    }

    public void setReturn_Track3(byte[] return_Track3) {
        this.return_Track3 = return_Track3;
    }

    public byte[] getEmvDataInfo() {
        return emvDataInfo;
    }

    public void setEmvDataInfo(byte[] emvDataInfo) {
        this.emvDataInfo = emvDataInfo;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public byte[] getCardSerial() {
        return cardSerial;
    }

    public void setCardSerial(byte[] cardSerial) {
        this.cardSerial = cardSerial;
    }

    public byte[] getCardexpiryDate() {
        return cardexpiryDate;
    }

    public void setCardexpiryDate(byte[] cardexpiryDate) {
        this.cardexpiryDate = cardexpiryDate;
    }
}
