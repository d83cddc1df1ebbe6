package com.norlemex.device;

import com.norlemex.config.DeviceType;
import com.norlemex.b.listener.ResultCallback;

/**
 * All operations except getStatus and getSession report their outcome asynchronously through a
 * callback rather than a return value.
 */
public interface PbocService {
    interface ListenerCallback {

        void onSucceeded();

        void onFailed();

        void onCancelled();
    }

    void confirm(ResultCallback<Void> callback);

    void pause();

    void finish();

    void release();

    void reset();

    void abort(ResultCallback<Void> callback);

    void close();

    int getStatus();

    void setAmount(String index, long amount, ResultCallback<Void> callback);

    /**
     * Delivers a CardInfo2. The field read and write methods take a CardInfo2 and deliver one
     * back.
     */
    void sendRequest(long transactionType, String numFormat, int timeout, ResultCallback<CardInfo2> callback);

    void readPbocData(NamedData namedData, ResultCallback<NotifyPbocData> callback);

    void readLongField(CardInfo2 cardInfo2, long timeout, String tag, ResultCallback<CardInfo2> callback);

    void readByteField(CardInfo2 cardInfo2, byte length, String tag, ResultCallback<CardInfo2> callback);

    void readStringField(CardInfo2 cardInfo2, String defaultString, long timeout, ResultCallback<CardInfo2> callback);

    void writeStringField(CardInfo2 cardInfo2, String features, long timeout, ResultCallback<CardInfo2> callback);

    void writeLongField(CardInfo2 cardInfo2, long amount, String field, ResultCallback<CardInfo2> callback);

    void writeByteField(CardInfo2 cardInfo2, byte record, String field, ResultCallback<CardInfo2> callback);

    void readStatus(ResultCallback<FetchDevInfo2> callback);

    void sendBytes(byte[] args, ResultCallback<Void> callback);

    void sendStrings(String[] args, ResultCallback<Void> callback);

    void sendDeviceInfo(DevInfo devInfo, ResultCallback<Void> callback);

    void sendList(String[] args, ResultCallback<Void> callback);

    void cancel();

    /**
     * Reports through ListenerCallback's succeeded, failed or cancelled hooks instead of a
     * ResultCallback.
     */
    void setListener(ListenerCallback listener);

    void queryString(String tag, ResultCallback<String> callback);

    DeviceType getSession();
}
