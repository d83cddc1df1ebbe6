/*
 * Declares operations on a connected card device: connecting and disconnecting a DevInfo, showing
 * an amount, waiting for a card, PIN input, reading card and IC data, the IC online step, writing
 * keys, AIDs and RIDs, computing a MAC and fetching device info. Most operations answer through a
 * ResultCallback typed by what they produce, with Void when nothing is returned. Calls such as
 * pause, finish, release, reset, close and cancel take no callback.
 */
package com.norlemex.device;

import com.norlemex.config.DeviceType;
import com.norlemex.b.listener.ResultCallback;

public interface PbocService {
    interface ListenerCallback {

        void onDevicePlugged();

        void onReadingICCard();

        void onLoseConnect();
    }

    void disconnDevice(ResultCallback<Void> callback);

    void pause();

    void finish();

    void release();

    void reset();

    void finalPBOC(ResultCallback<Void> callback);

    void close();

    int getStatus();

    void display(String index, long amount, ResultCallback<Void> callback);

    /**
     * Delivers a CardInfo2. The PIN input and card data read methods take a CardInfo2 and deliver
     * one back.
     */
    void startWaitingCard(long transactionType, String numFormat, int timeout, ResultCallback<CardInfo2> callback);

    /**
     * Takes NamedData and answers with a NotifyPbocData, whose type code and raw result bytes
     * carry the outcome.
     */
    void onLineICProcess(NamedData namedData, ResultCallback<NotifyPbocData> callback);

    void inputPin(CardInfo2 cardInfo2, long timeout, String tag, ResultCallback<CardInfo2> callback);

    void readerCardIcData(CardInfo2 cardInfo2, byte length, String tag, ResultCallback<CardInfo2> callback);

    void inputPinNFC(CardInfo2 cardInfo2, String defaultString, long timeout, ResultCallback<CardInfo2> callback);

    void inputPin4IC(CardInfo2 cardInfo2, String features, long timeout, ResultCallback<CardInfo2> callback);

    void readerCardDataCipher(CardInfo2 cardInfo2, long amount, String field, ResultCallback<CardInfo2> callback);

    void readerCardNFCData(CardInfo2 cardInfo2, byte record, String field, ResultCallback<CardInfo2> callback);

    void fetchDeviceInfo(ResultCallback<FetchDevInfo2> callback);

    void updateWorkKey(byte[] args, ResultCallback<Void> callback);

    void writeAid(String[] args, ResultCallback<Void> callback);

    void connectDevice(DevInfo devInfo, ResultCallback<Void> callback);

    void writeRid(String[] args, ResultCallback<Void> callback);

    void cancel();

    /**
     * Reports through ListenerCallback's plugged, reading-IC-card and lost-connection hooks instead
     * of a ResultCallback.
     */
    void setDeviceListener(ListenerCallback listener);

    void calculateMac(String tag, ResultCallback<String> callback);

    DeviceType getSession();
}
